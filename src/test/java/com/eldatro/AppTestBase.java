package com.eldatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.eldatro.activity.LoginActivity;
import com.eldatro.stub.StubBackend;
import com.eldatro.stub.StubServers;
import com.garrivik.http.data.HttpRequestServiceClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Starts the stand-in servers and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubBackend backend;
	private static int nextMobile = 1000;

	@Before
	public void startServers() throws Exception {
		backend = StubServers.get().backend;
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, false);
	}

	/** Lets the main looper's clock run, for messages sent with a delay. */
	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Checks that the list's rows have not changed behind its back (its data changes on the UI
	 * thread, with a notify), now and after the app's background work ran a moment while the UI
	 * thread stood still.
	 */
	protected static void assertRowsChangeOnlyOnTheUiThread(ListView list) throws Exception {
		assertEquals("rows changed without a notify", list.getCount(), list.getAdapter().getCount());
		Thread.sleep(500);
		assertEquals("rows changed off the UI thread", list.getCount(), list.getAdapter().getCount());
	}

	protected static void waitForToast(String text) throws Exception {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static Intent waitForStart(Activity from) throws Exception {
		Intent[] started = new Intent[1];
		waitFor("next activity", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue("view shown", v != null);
		v.performClick();
	}

	protected static String newMobile() {
		return "139" + String.format("%08d", nextMobile++ + (int) (System.nanoTime() % 10000) * 1000);
	}

	/** Registers an account through the app's own requests, as the register screens do. */
	protected String registerUser(String mobile, String password, String name) throws Exception {
		HttpRequestServiceClient.requestVerifyForRegister(mobile);
		String code = backend.state.codes.get(mobile);
		HttpRequestServiceClient.requestInfo(mobile, new com.eldatro.util.MD5().getMD5ofStr(password),
				name, "0", code);
		return backend.state.user(mobile).orgUID;
	}

	/** Logs in on the login screen in the given mode and returns the home screen it opens. */
	protected Intent logIn(String mobile, String password, int mode) throws Exception {
		WeiZhiTongApp.getInstance().setWhatApp(mode);
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = c.get();
		type(login, R.id.login_account, mobile);
		type(login, R.id.login_password, password);
		// screens started earlier in the test are not the home screen
		while (shadowOf(login).getNextStartedActivity() != null) {
		}
		click(login, R.id.login_loginBtn);
		return waitForStart(login);
	}

	/** The next service the app started of the given class (others started before are skipped). */
	protected static Intent startedService(Class<?> cls) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(cls.getSimpleName() + " started", () -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (cls.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The phone's location as Android's LocationManager holds it (the location stand-in reads it). */
	protected static void setMyLocation(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** Launches an activity from an intent that the app started. */
	protected static <T extends Activity> T launch(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The phone's SMS inbox: the stand-in's last SMS to the given mobile. */
	public static class SmsInbox extends ContentProvider {
		public static StubBackend backend;
		public static String mobile;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "body" });
			String body = backend.state.lastSms(mobile);
			if (body != null) {
				c.addRow(new Object[] { body });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Delivers the stand-in's last SMS to the phone, as its SMS inbox changes. */
	protected void receiveSms(String mobile) {
		SmsInbox.backend = backend;
		SmsInbox.mobile = mobile;
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		context().getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
	}
}
