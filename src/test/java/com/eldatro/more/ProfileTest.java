package com.eldatro.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.eldatro.R;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.more.ChangeGenderActivity;
import com.eldatro.activity.more.ChangeNameActivity;
import com.eldatro.activity.more.PhotoPortraitActivity;
import com.eldatro.activity.more.SignatureActivity;
import com.eldatro.activity.more.UserInfoActivity;
import com.eldatro.linearlayout.MoreLinearLayout;
import com.eldatro.service.UploadPortraitService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ProfileTest extends MoreTestBase {

	private UserInfoActivity userInfo(String mobile) throws Exception {
		MainActivity m = home(mobile, PWD, MoreLinearLayout.class);
		return open(m, R.id.wzt_more_personal_info);
	}

	/** Opens an editor from the profile, lets it work, and hands its result back. */
	private <T extends Activity> T edit(UserInfoActivity info, int row, Edit<T> work) throws Exception {
		click(info, row);
		Intent started = waitForStart(info);
		T editor = launch(started);
		work.on(editor);
		waitFor("editor finished", editor::isFinishing);
		returnResult(info, editor, started);
		return editor;
	}

	interface Edit<T> {
		void on(T editor) throws Exception;
	}

	@Test
	public void nameGenderSignatureAndPortraitShowAgainAfterNewLogIn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String mobile = user("p");
		String name = "新名" + mobile.substring(7);
		UserInfoActivity info = userInfo(mobile);
		edit(info, R.id.userinfo_nickname_re, (ChangeNameActivity n) -> {
			type(n, R.id.change_name_name, name);
			click(n, R.id.change_name_confirm);
		});
		assertEquals(name, text(info, R.id.nickname_txt));
		edit(info, R.id.userinfo_gender, (ChangeGenderActivity g) -> click(g, R.id.female));
		assertEquals("女", text(info, R.id.gender_txt));
		// the back key leaves the gender as it was
		edit(info, R.id.userinfo_gender, (ChangeGenderActivity g) -> g.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("女", text(info, R.id.gender_txt));
		edit(info, R.id.userinfo_gender, (ChangeGenderActivity g) -> click(g, R.id.male));
		assertEquals("男", text(info, R.id.gender_txt));
		edit(info, R.id.userinfo_signature_re, (SignatureActivity s) -> {
			type(s, R.id.signature_content, "今天天气不错");
			click(s, R.id.signature_confirm);
		});
		assertEquals("今天天气不错", text(info, R.id.signature_txt));
		File picked = File.createTempFile("picked", ".png");
		ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", picked);
		edit(info, R.id.userinfo_portrait, (PhotoPortraitActivity p) -> {
			click(p, R.id.btn_album);
			shadowOf(p).receiveResult(waitForStart(p), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			Intent upload = startedService(UploadPortraitService.class);
			Robolectric.buildService(UploadPortraitService.class, upload).create().startCommand(0, 1);
			shown(p.getString(R.string.upload_portrait_success));
		});
		waitFor("stored", () -> backend.state.user(mobile).sex == 1 && !backend.state.user(mobile).photo.isEmpty());
		assertEquals(name, backend.state.user(mobile).name);
		assertEquals("今天天气不错", backend.state.user(mobile).autograph);

		// A new log in on a phone that kept nothing shows what the server holds.
		context().getSharedPreferences("www.weizhitong.com", 0).edit().clear().commit();
		MainActivity m = home(mobile, PWD, MoreLinearLayout.class);
		waitFor("profile read", () -> name.equals(m.getSharedPreferences("www.weizhitong.com", 0).getString("username", "")));
		UserInfoActivity again = open(m, R.id.wzt_more_personal_info);
		assertEquals(name, text(again, R.id.nickname_txt));
		assertEquals("男", text(again, R.id.gender_txt));
		assertEquals("今天天气不错", text(again, R.id.signature_txt));
		ImageView portrait = (ImageView) again.findViewById(R.id.portrait_img);
		waitFor("portrait", () -> portrait.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() == 120);
	}

	@Test
	public void emptyTakenOrTooLongNameShowsTheMessages() throws Exception {
		String other = user("o");
		String mobile = user("n");
		UserInfoActivity info = userInfo(mobile);
		click(info, R.id.userinfo_nickname);
		ChangeNameActivity n = launch(waitForStart(info));
		type(n, R.id.change_name_name, "");
		click(n, R.id.change_name_confirm);
		assertEquals(n.getString(R.string.nickname_null), error(n, R.id.change_name_name));
		type(n, R.id.change_name_name, "一二三四五六七八九十一二三四五六七");
		assertEquals("一二三四五六七八九十一二三四五", text(n, R.id.change_name_name));
		type(n, R.id.change_name_name, backend.state.user(other).name);
		click(n, R.id.change_name_confirm);
		shown(n.getString(R.string.name_exists));
		assertFalse(n.isFinishing());
	}
}
