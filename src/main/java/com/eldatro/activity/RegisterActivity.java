/*
 * Registration form for a phone number verified on a previous screen: it takes a password, its
 * repeat, a nickname, a gender and agreement consent, then sends them to the server on a
 * background thread. onCreate reads the cell number and optional verification code from the intent
 * extras and sets up the gender spinner. On confirm, validateInfo fills the pwd, nickname and sex
 * fields, a wait dialog appears and a 30-second timeout is posted, and the worker turns the JSON
 * reply into a Message for myHandler. myHandler closes the dialog, toasts the outcome and may move
 * on to the login or phone-verification screen, finishing this one.
 */
package com.eldatro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.http.data.HttpRequestServiceClient;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.LengthWatcher;
import com.eldatro.util.MD5;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面
 * 
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
	/**
	 * Views found in initViews; all must exist before setAdapter and setListeners run in onCreate.
	 */
	private Button backBtn, confirmBtn;
	private EditText pwdEdt, repwdEdt,nickEdt;
	private Spinner genderSpn;
	private CheckBox ifReadChk;
	private TextView agreementTxt;
	
	private WaitDialog dialog;
	/**
	 * Filled from the intent extras by getLastPageInfo and sent with every registration request.
	 */
	private String cellNo;
	/**
	 * pwd, repwd, nickname and sex are refreshed by each validateInfo call and read by the worker
	 * thread.
	 */
	private String pwd;
	private String repwd;
	private String nickname;
	private String sex;
	/**
	 * May be null or empty, which makes the worker send the request without a verification code.
	 */
	private String verifyCode;
	
	private MD5 md5;
	private ArrayAdapter<CharSequence> adapter;
	
	/**
	 * Used as msg.what by the timeout runnable; it does not clash with the server codes 2 and 4.
	 */
	private static final int TIME_OUT = 10;	//返回消息
	/**
	 * SUCCESS, EXISTS, ILLEGAL_PARM, SEND_VERIFY_FAILURE and NAME_EXISTS are matched against
	 * msg.arg1, the register value from the reply.
	 */
	private final int SUCCESS = 1;      	//注册成功
	private final int EXISTS = 2;		   	//用户已存在
	private final int ILLEGAL_PARM = 3;	//非法参数
	private final int SEND_VERIFY_FAILURE = 4; //发送验证码失败
	private final int NAME_EXISTS = 5;
	/**
	 * CODE_SUCCESS and CODE_FAILURE are matched against msg.what, the top-level code of the reply.
	 * EXISTS shares the value 2 but is only compared with arg1.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	
	/**
	 * 30000 ms, so the timeout toast appears 30 seconds after confirm unless the wait is cancelled
	 * first.
	 */
	private final long TIME_LIMIT = 30000;	 //注册超时时间
	/**
	 * Values sent as sex: "1" when the spinner shows the male string, "0" for any other item.
	 */
	private final String MALE = "1";
	private final String FEMALE = "0";
	private final int SELECT_HEAD = 101;
	
	/**
	 * Posted with TIME_LIMIT when confirm is pressed and removed by the wait dialog's cancel
	 * listener.
	 */
	private Runnable myRunnale = new Runnable() {
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		// Runs on the main thread for messages from the worker, from the timeout runnable and for
		// the no-network case. Each message first closes the wait dialog. A non-null intent at the
		// end opens that screen and finishes this one.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			// For the no-network message (500) the dialog may not have been created.
			if (dialog != null) // 要确保 dialog 不为空，否则 cancel 方法会出错
				dialog.cancel();

			Intent intent = null;
			switch (msg.what) {
			case TIME_OUT:
				toastInfo(getResources().getString(R.string.register_overtime));
				break;
			case CODE_SUCCESS:
				// arg1 holds the register value. Only success moves on to login; the exists,
				// bad-parameter and send-failure cases go back to phone verification, and a taken
				// nickname keeps the user here.
				switch (msg.arg1) {
				case SUCCESS: {
					toastInfo(getResources().getString(R.string.register_ok));

					intent = new Intent(RegisterActivity.this,
							LoginActivity.class);
				}
					break;
				case EXISTS: {
					toastInfo(getResources().getString(R.string.cell_exists));
					// 返回验证手机号页面
					intent = new Intent(RegisterActivity.this,
							VerifyRegisterActivity.class);
				}
					break;
				case ILLEGAL_PARM: {
					toastInfo(getResources().getString(R.string.parm_error));
					// 返回验证手机号页面
					intent = new Intent(RegisterActivity.this,
							VerifyRegisterActivity.class);
				}
					break;
				case SEND_VERIFY_FAILURE: {
					toastInfo(getResources().getString(R.string.send_verify_error));
					// 返回验证手机号页面
					intent = new Intent(RegisterActivity.this,
							VerifyRegisterActivity.class);
				}
					break;
				case NAME_EXISTS: {
					toastInfo(getResources().getString(R.string.name_exists));
				}
					break;
				default:
					break;

				}
				break;
			case CODE_FAILURE:
				// The server's description travels in the message bundle under "desc".
				String desc = msg.getData().getString("desc");
				toastInfo(desc);

				break;

			// Sent by onClick when there is no network, before any dialog or request.
			case 500:
				toastInfo(getResources().getString(R.string.no_connection_prompt));
				break;

			// Also reached by msg.what 0, which the worker sends for unparseable JSON or for a
			// top-level code other than 2 or 4. The dialog is still closed above.
			default:
				break;
			}

			if(intent!=null){
				startActivity(intent);
				finish();
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		// initData and initViews must come before the adapter and listener steps, which use md5
		// and the views.
		initData();
		initViews();
		getLastPageInfo();
		initAdapter();
		setAdapter();
		setListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);	
	}
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private void initViews(){
		backBtn = (Button) findViewById(R.id.register_back);
		confirmBtn = (Button) findViewById(R.id.register_confirm);
		pwdEdt = (EditText) findViewById(R.id.register_pwdEdt);
		repwdEdt = (EditText) findViewById(R.id.register_repwdEdt);
		nickEdt = (EditText) findViewById(R.id.register_nickEdt);
		genderSpn = (Spinner) findViewById(R.id.register_genderSpinner);
		ifReadChk = (CheckBox) findViewById(R.id.register_ifReadChk);
		agreementTxt = (TextView) findViewById(R.id.register_agreement);
	}
	
	private void initAdapter() {
		adapter = ArrayAdapter.createFromResource(this, R.array.gender,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	private void initData(){
		md5 = new MD5();
	}
	
	private void setAdapter() {
		genderSpn.setAdapter(adapter);
	}
	/**
	 * Creates a new wait dialog for each submit. Its cancel listener removes the pending timeout,
	 * so a result that arrives first stops the timeout toast.
	 */
	private void getProgressDialog() {
		dialog = new WaitDialog(this);
		dialog.show(getResources().getString(R.string.verifying), getResources().getString(R.string.wait));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnale);
			}
		});
	}
	

	private void toastInfo(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Expects extras with "cellNo" and optionally "verifyCode" from the previous screen.
	 */
	private void getLastPageInfo(){
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		verifyCode = bundle.getString("verifyCode");
		cellNo = bundle.getString("cellNo");
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.register_back:
			finish();
			break;
		case R.id.register_confirm:
			// Nothing is sent unless every field check passes; validateInfo has already shown the
			// reason for a failure.
			if (validateInfo()) {
				//连接网络
				if(SystemUtils.isNetworkConnected(this)){
				getProgressDialog();
				// 调用 Handler 来处理超时
				myHandler.postDelayed(myRunnale, TIME_LIMIT);
				new Thread(){
					
					public void run(){
						super.run();
						String result = "";
						// Chooses the overload by whether a verification code arrived; the
						// password is always sent as its MD5 string.
						if(TextUtils.isEmpty(verifyCode)){
							result = HttpRequestServiceClient.requestInfo(cellNo, md5.getMD5ofStr(pwd), nickname,sex);
						}else{
							result = HttpRequestServiceClient.requestInfo(cellNo, md5.getMD5ofStr(pwd), nickname,sex,verifyCode);
						}
						
						System.out.println("result " + result);
						// On a null result no message is sent and only the timeout message ends
						// the wait.
						if (result != null) {
							try {
								JSONObject obj = new JSONObject(result);
								int code = obj.getInt("code");
								Message msg = new Message();
								// An unmatched code leaves msg.what at 0, which myHandler treats
								// as default.
								switch(code){
								case CODE_SUCCESS:{
									//注册码  1 注册成功  2 失败，该用户已经存在   3 失败，非法参数
									int res = Integer.parseInt(obj.getJSONObject("result").getString("register"));
									msg.what = CODE_SUCCESS;
									msg.arg1 = res;
									
								}break;
								case CODE_FAILURE:{
									String desc = obj.getString("desc");
									Bundle bundle = new Bundle();
									bundle.putString("desc", desc);
									
									msg.what = CODE_FAILURE;
									msg.setData(bundle);
									
								}break;
								}
								myHandler.sendMessage(msg);
							} catch (JSONException e){
								e.printStackTrace();
								myHandler.sendEmptyMessage(0);
							}
						}
					}
					
				}.start();
				}else{
					myHandler.sendEmptyMessage(500);
				}
			}
			
			break;
		case R.id.register_agreement:
			new AlertDialog.Builder(this)
	        .setIcon(R.drawable.ic_launcher)
	        .setTitle(R.string.agreement_no_underline)
	        .setMessage(R.string.agreement_wzt)
	        .setPositiveButton(getString(R.string.close),
	                null)
	        .show();
			break;

		default:
			break;
		}

	}
	
	private void setListeners(){
		backBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		agreementTxt.setOnClickListener(this);
		// 密码限制为9位
		pwdEdt.addTextChangedListener(new LengthWatcher(pwdEdt, 9));
		// 密码限制为9位
		repwdEdt.addTextChangedListener(new LengthWatcher(repwdEdt, 9));
		// Same watcher on the nickname, with 15 in place of 9.
		nickEdt.addTextChangedListener(new LengthWatcher(nickEdt, 15));
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press (repeat count 0) finishes the screen; the event still goes on
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);

	}
	
	/**
	 * Checks run in order and stop at the first failure, so only one field shows an error: empty
	 * password, then a mismatched repeat, then an empty nickname, then the unchecked agreement.
	 * For example, "abc" and "abd" mark only the repeat field. Returns true only when all four
	 * pass.
	 */
	private boolean validateInfo() {
		boolean qualified = false;
		pwd = pwdEdt.getText().toString().trim();
		repwd = repwdEdt.getText().toString().trim();
		nickname = nickEdt.getText().toString().trim();
		// Sex is set before validation, so it is updated even when the checks fail.
		String gender = genderSpn.getSelectedItem().toString();
		System.out.println("gender is " + gender);
		if (gender.equals(getResources().getString(R.string.male))) {
			sex = MALE;
		} else {
			sex = FEMALE;
		}
		System.out.println("sex is " + sex);

		if (pwd == null||"".equals(pwd)) {
			pwdEdt.setError(getResources().getString(R.string.pwd_null));
		} else {
			if (!pwd.equals(repwd)) {
				repwdEdt.setError(getResources().getString(R.string.pwd_same));
			} else {
				if (nickname==null||"".equals(nickname)) {
					nickEdt.setError(getResources().getString(R.string.nickname_null));
				} else {
					if(!ifReadChk.isChecked()){
						toastInfo(getString(R.string.agree_register));
					}else{
						qualified =true;
					}
				}
			}
		}
		return qualified;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == 101) {
			Bundle extras = data.getExtras();
			int code = extras.getInt("head");
	
		}
	}
}
