/*
 * Lets the user edit a signature text and submits it to the server on a background thread, then
 * reports the outcome through myHandler on the main thread. onCreate reads the stored orguid and
 * an optional "orguid" extra before building views. When the extra is present, the request targets
 * that id and the new text is returned to the caller as a result; otherwise it is written to
 * shared preferences. Confirm shows a wait dialog and schedules a timeout; the first message
 * handled closes the dialog, and its cancel listener removes the pending timeout.
 */
package com.eldatro.activity.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.http.data.HttpRequestUserInfoClient;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.LengthWatcher;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureActivity extends Activity implements View.OnClickListener{
	private SharedPreferences sp;
	private String orguid;
	private Button back;
	private Button confirm;
	private EditText signature;
	private String equ_orguid;
	private WaitDialog dialog;
	private String signatureContent;
	
	/**
	 * CODE_SUCCESS and CODE_FAILURE match the server's "code" field and double as message what
	 * values; SUCCESS and USER_NOT_EXISTS match the "aut" value carried in arg1.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final static int SUCCESS = 1;
	private final static int FAILURE = 2;
	private final static int USER_NOT_EXISTS = 0;	
	/**
	 * TIME_OUT is the what value posted by myRunnable after TIME_LIMIT, 30 000 ms.
	 */
	private final int TIME_OUT = 7;
	private final long TIME_LIMIT = 30 * 1000;
	private final int MAX_COUNT = 100;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLocalInfo();
		getLastPageInfo();
		setContentView(R.layout.change_signature);
		initViews();
		setListeners();
	}
    
    private void initViews(){
    	back = (Button)findViewById(R.id.signature_back);
    	confirm = (Button)findViewById(R.id.signature_confirm);
    	signature = (EditText)findViewById(R.id.signature_content);
    	// getExtras() is dereferenced directly, so the launching intent must carry extras; a
    	// stored literal "null" is shown as empty text.
    	String signatureStr = getIntent().getExtras().getString("signature");
    	if(signatureStr!=null&&!"null".equals(signatureStr)
    			&&!"".equals(signatureStr)){
    		signature.setText(signatureStr);
    	}else{
    		signature.setText("");
    	}
    }
    
    private void setListeners(){
    	back.setOnClickListener(this);
    	confirm.setOnClickListener(this);
    	// The watcher receives the field and MAX_COUNT of 100.
    	signature.addTextChangedListener(new LengthWatcher(signature
    			, MAX_COUNT));
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signature_back:
			finish();
			break;

		case R.id.signature_confirm:
			getProgressDialog();
			// The trimmed text is kept in a field so the handler can later save or return exactly
			// what was sent.
			signatureContent = signature.getText().toString().trim();
			new Thread(){
				public void run(){
					String result = null;
					// A null equ_orguid means no "orguid" extra was passed, so the logged-in
					// user's stored id is used.
					if(equ_orguid==null){
						result = HttpRequestUserInfoClient
						.modifySignature(signatureContent,orguid);
					}else{
						result = HttpRequestUserInfoClient
						.modifySignature(signatureContent,equ_orguid);
					}
					// Runs on the worker thread; handleResult only posts messages, and all UI work
					// happens in myHandler.
					handleResult(result);
				}
			}.start();
			break;

		default:
			break;
		}
	}
    
    private void getLastPageInfo(){
    	Bundle bundle = getIntent().getExtras();
    	if(null!=bundle){
    		equ_orguid = bundle.getString("orguid");
    	}
    }
	
	private void handleResult(String result){
		if(result==null||"".equals(result)){
			// connection failure
			myHandler.sendEmptyMessage(1001);
			return;
		}
		JSONObject obj;
		try {
			obj = new JSONObject(result);
			int code = obj.getInt("code");
			Message msg = new Message();
			Log.i("devlog", "code is "+ code);
			// Example: {"code":2,"result":{"aut":"1"}} gives what 2 and arg1 1, a success; code 4
			// carries "desc" for a toast; any other code leaves what at 0, which only closes the
			// dialog.
			switch (code) {
			case CODE_SUCCESS:
				msg.what = CODE_SUCCESS;
				JSONObject resObj = obj.getJSONObject("result");
				int res = Integer.parseInt(resObj.getString("aut"));
				msg.arg1 = res;
				break;

			case CODE_FAILURE:
				msg.what = CODE_FAILURE;
				Bundle bundle = new Bundle();
				bundle.putString("desc", obj.getString("desc"));
				msg.setData(bundle);
				break;
				
			default:
				break;
			}
			myHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON or a missing key is reported as CODE_SUCCESS with arg1
			// USER_NOT_EXISTS (0), which the handler shows as operate_failure.
			myHandler.obtainMessage(CODE_SUCCESS, USER_NOT_EXISTS, 0).sendToTarget();
		}
	}
	
	private Handler myHandler = new Handler(){
		public void dispatchMessage(android.os.Message msg) {
			// Cancelling the dialog here fires its cancel listener, which removes the pending
			// timeout runnable.
			super.dispatchMessage(msg);
			if(dialog!=null&&dialog.isShowing()){
				dialog.cancel();
			}
			switch (msg.what) {
			case 1001:
				// connection failure
				toastInfo(getResources().getString(R.string.connect_fail));
				break;
				
			case CODE_FAILURE:
				toastInfo(msg.getData().getString("desc"));
				break;
			case TIME_OUT:
				toastInfo(getResources().getString(R.string.overtime));
				break;
			case CODE_SUCCESS:
				// Any arg1 other than SUCCESS, such as 0 from a parse error, shows operate_failure
				// and keeps the screen open.
				switch (msg.arg1) {
				case SUCCESS:
					toastInfo(getResources().getString(R.string.
							operate_success));
					if(equ_orguid==null){
						// UserInfoActivity rereads this "signature" key when this screen returns.
						sp.edit().putString("signature", signatureContent).commit();
					}else{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("signature", signatureContent);
						bundle.putInt("isResultFresh", 1);
						intent.putExtras(bundle);
						// result code telling the caller to refresh
						setResult(1329
								,intent);
					}
					finish();
					break;
					
				default:
					toastInfo(getResources().getString(R.string.
							operate_failure));
					break;
				}
			default:
				break;
			}
		};
	};
	
	private Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};
	
	private void getProgressDialog(){
		dialog = new WaitDialog(this);
		dialog.show(null, getResources().getString(R.string.operating));
		// The timeout shares myHandler, so removeCallbacks in onCancel can withdraw it.
		myHandler.postDelayed(myRunnable, TIME_LIMIT);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}

	private void toastInfo(String info) {
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}
	
	private void getLocalInfo(){
		sp = getSharedPreferences("www.weizhitong.com", MODE_PRIVATE);
		orguid = sp.getString("orgUID", "");
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first back press finishes; repeated key events go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
    protected void onResume() {
    	super.onResume();
    	// MobclickAgent sessions are paired: onResume here, onPause below.
    	MobclickAgent.onResume(this);
    }

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
