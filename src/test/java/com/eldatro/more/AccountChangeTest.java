package com.eldatro.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.eldatro.R;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.more.ChangeCellActivity;
import com.eldatro.activity.more.ChangeCellNextActivity;
import com.eldatro.activity.more.ChangePwdActivity;
import com.eldatro.activity.more.UserInfoActivity;
import com.eldatro.linearlayout.MoreLinearLayout;

import org.junit.Test;

public class AccountChangeTest extends MoreTestBase {

	private UserInfoActivity userInfo(String mobile) throws Exception {
		return open(home(mobile, PWD, MoreLinearLayout.class), R.id.wzt_more_personal_info);
	}

	@Test
	public void changePhoneNumberInTwoStepsThenLogInWithIt() throws Exception {
		String mobile = user("c");
		String newCell = newMobile();
		ChangeCellActivity cell = open(userInfo(mobile), R.id.userinfo_cellno);
		type(cell, R.id.change_cell_new_cell, newCell);
		click(cell, R.id.change_cell_send_verify);
		waitFor("code sent", () -> backend.state.lastSms(newCell) != null);
		receiveSms(newCell);
		EditText code = (EditText) cell.findViewById(R.id.change_cell_verifycodeTxt);
		waitFor("code filled in", () -> code.getText().length() == 6);
		ChangeCellNextActivity next = open(cell, R.id.change_cell_next);
		assertEquals(mobile, text(next, R.id.change_cell_next_oldaccount));
		type(next, R.id.change_cell_old_pwd, "wrong");
		click(next, R.id.change_cell_next_confirm);
		shown("密码错误");
		type(next, R.id.change_cell_old_pwd, PWD);
		click(next, R.id.change_cell_next_confirm);
		shown(next.getString(R.string.new_cell_success));
		assertEquals(UserInfoActivity.class.getName(), waitForStart(next).getComponent().getClassName());
		assertNull(backend.state.user(mobile));
		Intent home = logIn(newCell, PWD, 2);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
	}

	@Test
	public void changePasswordThenLogInWithIt() throws Exception {
		String mobile = user("w");
		ChangePwdActivity pwd = open(userInfo(mobile), R.id.userinfo_pwd);
		type(pwd, R.id.change_pwd_account, mobile);
		type(pwd, R.id.change_pwd_old_pwd, "notmine");
		type(pwd, R.id.change_pwd_new_pwd, "newpass");
		type(pwd, R.id.change_pwd_repwd, "newpass");
		click(pwd, R.id.change_pwd_confirm);
		shown(pwd.getString(R.string.old_pwd_error));
		type(pwd, R.id.change_pwd_old_pwd, PWD);
		type(pwd, R.id.change_pwd_repwd, "other");
		click(pwd, R.id.change_pwd_confirm);
		assertEquals(pwd.getString(R.string.pwd_same), error(pwd, R.id.change_pwd_repwd));
		type(pwd, R.id.change_pwd_repwd, "newpass");
		click(pwd, R.id.change_pwd_confirm);
		shown(pwd.getString(R.string.modify_pwd_success));
		assertEquals(MainActivity.class.getName(), logIn(mobile, "newpass", 2).getComponent().getClassName());
	}
}
