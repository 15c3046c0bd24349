/*
 * Final step of the phone change. It shows the old and new numbers passed from ChangeCellActivity,
 * asks for the password, and sends the old number, new number, code and MD5 of the password to the
 * server on a worker thread. handleFeedBack turns the JSON reply into a Message for myHandler. On
 * the main thread, myHandler closes the wait dialog and shows the outcome. On success it saves the
 * new number under "cell" and opens UserInfoActivity. A delayed runnable posts TIME_OUT 30 seconds
 * after confirming unless the dialog's cancel listener removes it first.
 */
package com.eldatro.activity.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.http.data.HttpRequestServiceClient;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.MD5;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeCellNextActivity extends Activity implements View.OnClickListener{
	
	private Button backBtn;
	private Button confirmBtn;
	private EditText newCellEdt;
	private EditText oldCellEdt;
	private EditText passwordEdt;
	
	private MD5 md5;
	private SharedPreferences sp;
	
	private String oldMobile;
	private String newMobile;
	private String password;
	private String verifyCode;
	private WaitDialog dialog;
	
	private static final long TIME_LIMIT = 30*1000;
	private static final int TIME_OUT = 10;
	private static final int REQUEST_FAILED = 11;
	
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	
	//修改手机返回值
	private final int EXISTS = 0;    //手机号存在
	private final int SUCCESS = 1;	 //成功
	private final int CELL_ERROR = 3;//手机号格式错误
	private final int VERIFY_ERROR = 4;  //验证码错误
	
	private final int VERIFY_OUT_OF_DATE = 5;//验证码过期
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_cell_next);
		
		md5 = new MD5();
		initViews();
		// Must run after initViews, because it writes into the number fields; it also requires the
		// intent extras set by ChangeCellActivity.
		getLastPageInfo();
		setListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_cell_next_back:
			finish();
			break;
		case R.id.change_cell_next_confirm:   //确认
			// Only the password is checked; newMobile is re-read from the field, so an edited
			// number is what gets sent.
			if(validateInfo()){
				
				getProgressDialog();
				// Arms the timeout before the request starts, so a request that never answers
				// still gets a message.
				myHandler.postDelayed(myRunnale, TIME_LIMIT);
				
				new Thread(){
					@Override
					public void run() {
						super.run();
						// md5 is created in onCreate; the plain password is never sent.
						String result = HttpRequestServiceClient.requestModifyCell(oldMobile,newMobile,verifyCode,md5.getMD5ofStr(password));
						handleFeedBack(result);
					}
				}.start();
			}
			break;
		}
	}
	
	private void getProgressDialog(){
		dialog = new WaitDialog(this);
		dialog.show(getResources().getString(R.string.verifying), getResources().getString(R.string.wait));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				// Removes the pending timeout so that no TIME_OUT message arrives after the dialog
				// is cancelled.
				myHandler.removeCallbacks(myRunnale);
			}
		});
	}
	
	private Runnable myRunnale = new Runnable(){
		@Override
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};
	
	private Handler myHandler = new Handler(){
		
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Every message closes the dialog first, whether it is a server reply, the timeout or
			// a parse failure.
			if(dialog != null && dialog.isShowing()){
				dialog.cancel();
			}
			switch (msg.what) {
			case CODE_SUCCESS:
				// arg1 holds the server's modifyMobile value; values with no case show no message.
				switch (msg.arg1) {
				case SUCCESS:
					toastInfo(getResources().getString(R.string.new_cell_success));
					sp = getSharedPreferences("www.weizhitong.com", 0);
					// commit writes at once, so ChangeCellActivity reads the new number as the old
					// one the next time it opens.
					sp.edit().putString("cell", newMobile).commit();
					Intent intent = new Intent(ChangeCellNextActivity.this,UserInfoActivity.class);
					startActivity(intent);
					finish();
					break;
				case EXISTS:
					toastInfo(getResources().getString(R.string.cell_exists));
					break;
				case CELL_ERROR:
					toastInfo(getResources().getString(R.string.account_error));
					break;
				case VERIFY_ERROR:
					toastInfo(getResources().getString(R.string.verify_error));
					break;
				case VERIFY_OUT_OF_DATE:
					toastInfo(getResources().getString(R.string.verify_out_of_date));
					break;
				default:
					
					break;
				}
				break;
			case CODE_FAILURE:
				Bundle bundle = msg.getData();
				toastInfo(bundle.getString("desc"));
				break;
				
			case TIME_OUT:
				toastInfo(getResources().getString(R.string.login_overtime));
				break;
			case REQUEST_FAILED:
				toastInfo(getResources().getString(R.string.operate_failure));
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Runs on the worker thread. A code of 2 or 4 becomes a handler message. Other codes post
	 * nothing, so the dialog stays until the timeout. Any exception, such as unparsable JSON or a
	 * non-numeric modifyMobile, posts REQUEST_FAILED instead.
	 */
	private void handleFeedBack(String jsonStr){
		
		JSONObject obj = null;
		try {
			System.out.println(jsonStr);
			Message msg = null;
			obj = new JSONObject(jsonStr);
			int code = obj.getInt("code");
			switch (code) {
			case CODE_SUCCESS:
				msg = new Message();
				JSONObject obj1 = obj.getJSONObject("result");
				int res = Integer.parseInt(obj1.getString("modifyMobile"));
				msg.what = CODE_SUCCESS;
				msg.arg1 = res;
				break;
			case CODE_FAILURE:
				msg = new Message();
				Bundle bundle = new Bundle();
				String desc = obj.getString("desc");
				bundle.putString("desc", desc);
				msg.what = CODE_FAILURE;
				msg.setData(bundle);
				break;
			}
			if(msg != null){
				myHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			myHandler.sendEmptyMessage(REQUEST_FAILED);
		}
	}
	
	private void getLastPageInfo(){
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		oldMobile = bundle.getString("oldMobile");
		verifyCode = bundle.getString("verifyCode");
		newMobile=bundle.getString("newCell");
		oldCellEdt.setText(oldMobile);
		newCellEdt.setText(newMobile);
	}
	
	private void toastInfo(String str){
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	
	private boolean validateInfo(){
		boolean qualified = false;
		newMobile = newCellEdt.getText().toString().trim();
		password = passwordEdt.getText().toString().trim();
		
		if(password == null || "".equals(password)){
			passwordEdt.setError(getResources().getString(R.string.pwd_null));
		}else{
			qualified = true;
		}
		
		return qualified;
	}
	
	private void initViews(){
		backBtn = (Button)findViewById(R.id.change_cell_next_back);
		confirmBtn = (Button)findViewById(R.id.change_cell_next_confirm);
		newCellEdt = (EditText)findViewById(R.id.change_cell_next_account);
		oldCellEdt = (EditText)findViewById(R.id.change_cell_next_oldaccount);
		passwordEdt = (EditText)findViewById(R.id.change_cell_old_pwd);
	}
	
	private void setListeners(){
		backBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true, so this back press is consumed and not passed on.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
