package com.eldatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.widget.ImageView;

import com.eldatro.activity.LoginActivity;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.StartActivity;
import com.eldatro.activity.gps.GPSMainActivity;
import com.eldatro.activity.obd.OBDHomeActivity;
import com.eldatro.download.MulThreadDownloader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class StartTest extends AppTestBase {

	private StartActivity start() {
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	@Test
	public void splashShowsVersionAndGoesToLogin() throws Exception {
		Settings.System.putInt(context().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		StartActivity a = start();
		Intent next = waitForStart(a);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// the app's screens keep from turning; the device's auto-rotate stays on
		assertEquals(1, Settings.System.getInt(context().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, a.getRequestedOrientation());
		// versionName 1.0.0
		assertEquals(R.drawable.one, shadowOf(((ImageView) a.findViewById(R.id.second)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.zero, shadowOf(((ImageView) a.findViewById(R.id.fourth)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void savedLoginOpensHomeOfSavedMode() throws Exception {
		context().getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE).edit()
				.putString("cell", "13900000001").putString("pwd", "pw").commit();
		Class<?>[] homes = { OBDHomeActivity.class, GPSMainActivity.class, MainActivity.class };
		for (int mode = 0; mode < 3; mode++) {
			WeiZhiTongApp.getInstance().setWhatApp(mode);
			Intent next = waitForStart(start());
			assertEquals(homes[mode].getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		backend.offeredVersionCode = 200;
		try {
			ActivityController<StartActivity> splash = Robolectric.buildActivity(StartActivity.class).setup();
			StartActivity a = splash.get();
			waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Intent download = waitForStart(a);
			assertEquals(MulThreadDownloader.class.getName(), download.getComponent().getClassName());
			ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
			ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
			MulThreadDownloader d = launch(download);
			waitFor("download finished", () -> d.isFinishing());
			File saved = new File(android.os.Environment.getExternalStorageDirectory(), "weizhitong.apk");
			assertEquals(null, ShadowToast.getTextOfLatestToast());
			assertTrue(Arrays.equals(backend.updateFile, Files.readAllBytes(saved.toPath())));
			// back on the splash screen: the update is offered again, and "later" goes on to log in
			splash.pause().resume();
			waitFor("update offered again", () -> dialog.isShowing());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertEquals(LoginActivity.class.getName(), waitForStart(a).getComponent().getClassName());
		} finally {
			backend.offeredVersionCode = 0;
		}
	}
}
