package com.eldatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.eldatro.activity.FindPwdActivity;
import com.eldatro.activity.LoginActivity;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.RegisterActivity;
import com.eldatro.activity.VerifyRegisterActivity;
import com.eldatro.activity.gps.GPSMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends AppTestBase {

	@Test
	public void registeredUserLogsInToSavedMode() throws Exception {
		String mobile = newMobile();
		registerUser(mobile, "secret1", "u" + mobile);
		Intent home = logIn(mobile, "secret1", WeiZhiTongApp.WHAT_APP_GPS);
		assertEquals(GPSMainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(backend.state.user(mobile).userKey, context()
				.getSharedPreferences("www.weizhitong.com", 0).getString("userKey", ""));
		// the password is neither kept on the phone nor put in a request's URL
		String digest = new com.eldatro.util.MD5().getMD5ofStr("secret1");
		assertEquals(digest, context().getSharedPreferences("www.weizhitong.com", 0).getString("pwd", ""));
		synchronized (backend.queries) {
			for (String query : backend.queries) {
				assertFalse(query, query.contains(digest));
			}
		}
		launch(home);
	}

	@Test
	public void invisibleLoginTurnsOffThePositionReport() throws Exception {
		String mobile = newMobile();
		registerUser(mobile, "secret1", "u" + mobile);
		WeiZhiTongApp.getInstance().setWhatApp(WeiZhiTongApp.WHAT_APP_WZQ);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_account, mobile);
		type(login, R.id.login_password, "secret1");
		((CheckBox) login.findViewById(R.id.login_checkbox)).setChecked(true);
		click(login, R.id.login_loginBtn);
		waitForStart(login);
		assertEquals(0, context().getSharedPreferences("setpositionparam", 0).getInt("isReport", -1));
	}

	@Test
	public void wrongPasswordAndEmptyFieldsShowMessages() throws Exception {
		String mobile = newMobile();
		registerUser(mobile, "secret1", "u" + mobile);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_loginBtn);
		assertEquals(login.getString(R.string.account_null),
				((EditText) login.findViewById(R.id.login_account)).getError().toString());
		type(login, R.id.login_account, mobile);
		click(login, R.id.login_loginBtn);
		assertEquals(login.getString(R.string.pwd_null),
				((EditText) login.findViewById(R.id.login_password)).getError().toString());
		type(login, R.id.login_password, "wrong");
		click(login, R.id.login_loginBtn);
		waitForToast(login.getString(R.string.wrong_pwd));
		type(login, R.id.login_account, newMobile());
		click(login, R.id.login_loginBtn);
		waitForToast(login.getString(R.string.account_not_exists));
	}

	@Test
	public void registerWithSmsCodeThenLogIn() throws Exception {
		String mobile = newMobile();
		VerifyRegisterActivity verify = Robolectric.buildActivity(VerifyRegisterActivity.class).setup().get();
		type(verify, R.id.verify_register_cellTxt, mobile);
		click(verify, R.id.verify_register_sendVerifyBtn);
		waitFor("code sent", () -> backend.state.lastSms(mobile) != null);
		receiveSms(mobile);
		EditText code = (EditText) verify.findViewById(R.id.verify_register_verifycodeTxt);
		waitFor("code filled in", () -> code.getText().length() == 6);
		assertEquals(backend.state.codes.get(mobile), code.getText().toString());
		click(verify, R.id.verify_register_registerBtn);
		RegisterActivity register = launch(waitForStart(verify));
		type(register, R.id.register_nickEdt, "n" + mobile);
		type(register, R.id.register_pwdEdt, "newpass");
		type(register, R.id.register_repwdEdt, "newpass");
		click(register, R.id.register_confirm);
		Intent next = waitForStart(register);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("n" + mobile, backend.state.user(mobile).name);
		assertEquals(MainActivity.class.getName(),
				logIn(mobile, "newpass", WeiZhiTongApp.WHAT_APP_WZQ).getComponent().getClassName());
	}

	@Test
	public void resetForgottenPasswordThenLogIn() throws Exception {
		String mobile = newMobile();
		registerUser(mobile, "oldpass", "u" + mobile);
		FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
		type(find, R.id.find_pwd_cell, mobile);
		click(find, R.id.find_pwd_verifyBtn);
		waitFor("code sent", () -> backend.state.codes.get(mobile) != null);
		receiveSms(mobile);
		EditText code = (EditText) find.findViewById(R.id.find_pwd_verify);
		waitFor("code filled in", () -> code.getText().length() == 6);
		click(find, R.id.find_pwd_confirm);
		waitForToast(find.getString(R.string.find_pwd_success));
		String sms = backend.state.lastSms(mobile);
		String newPassword = sms.substring(sms.indexOf("新密码") + 3, sms.indexOf("，"));
		assertNotNull(logIn(mobile, newPassword, WeiZhiTongApp.WHAT_APP_OBD).getComponent());
	}
}
