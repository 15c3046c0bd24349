/*
 * Shows a full-width pop-up for one device that offers bind or unbind, plus sharing, using details
 * passed in the launching Intent's extras. onCreate reads those extras first, because both
 * initViews and the bind click branch on bundle_mobile. Unbinding runs the HTTP request on a
 * worker thread. That thread turns the JSON reply into a Message for myHandler, which closes the
 * wait dialog and then either finishes with result 1334 or shows a toast. Binding is handed to
 * BindEquipmentActivity, and its result 13 for request 14 is passed back to the caller as result
 * 1333 with ifRefresh set to 1.
 */
package com.eldatro.activity.equ;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.http.data.HttpRequestSettingClient;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.contacts.ShareMyToActivity;
import com.eldatro.activity.more.BindEquipmentActivity;
import com.eldatro.ui.WaitDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备共享查询  顶部选择窗口
 *
 */
public class EquTopDialog extends Activity{

	private LinearLayout bind;            // 绑定设备 
	private LinearLayout share;           // 将设备分享给他人查看位置
	private LinearLayout layout;          // 外层布局
	private TextView bind_txt;            // 是否绑定提示文字
	/**
	 * Phone number the device is bound to. A value that is null, empty or the text "null" counts
	 * as unbound, and that test decides both the row label and what the bind row does.
	 */
	private String bundle_mobile;         // 绑定的电话号码
	private WaitDialog dialog;
	private String orguid,imeiStr,nameStr,localCell;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equ_top_dialog);
		// Stretches the window to full width while keeping its height to the content.
		getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		getLastPageInfo();                // 初始化此标签页的信息
		initViews();
		setListeners();
	}

	/**
	 * Activity.onTouchEvent only receives touches that no view consumed, so a tap outside the
	 * content closes the pop-up.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	private void initViews(){
		layout=(LinearLayout)findViewById(R.id.layout);
		bind=(LinearLayout)findViewById(R.id.bind);
		share=(LinearLayout)findViewById(R.id.share);
		bind_txt=(TextView)findViewById(R.id.bind_txt);

		if(bundle_mobile!=null&&!"".equals(bundle_mobile)&&!"null".equals(bundle_mobile)){
			bind_txt.setText(R.string.unbind);
		}
	}

	private void setListeners(){
		layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the outer layout itself is consumed here and shows a hint instead of
				// closing the pop-up.
				Toast.makeText(getApplicationContext(), getString(R.string.click_hint), 
						Toast.LENGTH_SHORT).show();
			}
		});
		bind.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(bundle_mobile!=null&&!"".equals(bundle_mobile)&&!"null".equals(bundle_mobile)){

					// The wait dialog is shown and a TIME_OUT message is queued to arrive 30
					// seconds later, so a request that never answers still ends with the overtime
					// toast.
					getProgressDialog();
					myHandler.sendEmptyMessageDelayed(TIME_OUT, TIME_LIMIT);
					new Thread(){
						@Override
						public void run() {
							String result=HttpRequestSettingClient.requestUnbindEqu(bundle_mobile);
							if(result!=null&&!result.equals("")){
								try {
									JSONObject obj=new JSONObject(result);
									int code=obj.getInt("code");

									Message msg=null;
									switch (code) {
									case CODE_SUCCESS:
										// delEqu arrives as a string. A value of 1 means the
										// server removed the device; any other number is reported
										// with the generic operate_failure text.
										int res=Integer.parseInt(obj.getJSONObject("result").getString("delEqu"));
										msg=new Message();
										if(res==1){
											msg.what=SUCCESS;

											// Local state is reset only when the unbound number is
											// this phone's own number (localCell). In that case
											// ifBind becomes "0", isReport becomes 1, and the
											// position parameters are reapplied with the stored
											// intervals, which default to 60 and 300 when none are
											// stored.
											if(bundle_mobile.equals(localCell)){
												SharedPreferences sp=getSharedPreferences("setpositionparam", MODE_PRIVATE);
												int time1=sp.getInt("time1", 60);
												int time2=sp.getInt("time2", 300);

												SharedPreferences sp1=getSharedPreferences("www.weizhitong.com", MODE_PRIVATE);
												SharedPreferences.Editor ed1=sp1.edit();
												ed1.putString("ifBind", "0");
												ed1.commit();

												SharedPreferences.Editor ed2=sp.edit();
												ed2.putInt("isReport", 1);
												ed2.commit();

												((WeiZhiTongApp)getApplication()).getinstance().setPositionParam(1, time1, time2);
											}
										}else{
											msg.what=CODE_FAILURE;
											Bundle bundle=new Bundle();
											bundle.putString("desc", getString(R.string.operate_failure));
											msg.setData(bundle);
										}
										break;
									// CODE_FAILURE is both the server's failure code and the
									// handler's message type, so the server's desc text is shown
									// unchanged. Any other code leaves msg null and sends nothing.
									case CODE_FAILURE:
										msg=new Message();
										Bundle bundle=new Bundle();
										bundle.putString("desc", obj.getString("desc"));
										msg.what=CODE_FAILURE;
										msg.setData(bundle);
										break;
									default:
										break;
									}
									if(msg!=null)
										myHandler.sendMessage(msg);
								} catch (JSONException e) {
									e.printStackTrace();
									myHandler.sendEmptyMessage(FAILURE);
								}
							}else{
								myHandler.sendEmptyMessage(CONNCTION_ERROR);
							}
						}
					}.start();
				}else{
					// Unbound case: the bind screen gets the device IMEI and name, and it answers
					// through onActivityResult with request code 14.
					Intent intent=new Intent(EquTopDialog.this,BindEquipmentActivity.class);
					Bundle bundle=new Bundle();
					bundle.putString("IMEINO", imeiStr);
					bundle.putString("name", nameStr);
					intent.putExtras(bundle);
					startActivityForResult(intent, 14);
				}
			}
		});
		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The share screen receives the device orguid and name, plus type 2.
				Intent intent=new Intent(EquTopDialog.this,ShareMyToActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("orguid", orguid);
				bundle.putString("name", nameStr);
				bundle.putInt("type", 2);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	
	private void getLastPageInfo(){

		Bundle bundle=getIntent().getExtras();
		imeiStr=bundle.getString("imei");
		nameStr=bundle.getString("name");
		orguid=bundle.getString("orguid");
		bundle_mobile=bundle.getString("bundle_mobile");
		localCell=bundle.getString("localCell");
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a result of 13 from the bind screen (request 14) is acted on. It is handed up as
		// 1333 with ifRefresh 1 so the caller can reload, and this pop-up then closes.
		if(resultCode==13&&requestCode==14){
			Intent intent=new Intent();
			Bundle bundle=new Bundle();
			bundle.putInt("ifRefresh", 1);
			intent.putExtras(bundle);
			setResult(1333,intent);
			finish();
		}
	}

	private void getProgressDialog(){
		dialog=new WaitDialog(this);
		dialog.show("",getResources().getString(R.string.operating));
		// Cancelling the wait dialog drops the queued TIME_OUT message and runnable, so no
		// overtime toast follows.
		dialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnable);
				myHandler.removeMessages(TIME_OUT);
			}
		});
	}

	private void toastInfo(String str){
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Delay in milliseconds (30 000) before the queued TIME_OUT message is handled.
	 */
	private final long TIME_LIMIT=30*1000;
	private final int TIME_OUT=11;
	Runnable myRunnable=new Runnable() {

		@Override
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};

	/**
	 * Message types must stay distinct, because 1, 3, 4, 11, 444 and 500 each select a separate
	 * handler case. The values 2 and 4 are also compared against the server's code field.
	 */
	private final int CODE_SUCCESS=2;
	private final int CODE_FAILURE=4;
	private final int CONNCTION_ERROR=444;

	private final int SUCCESS=1;
	private final int FAILURE=3;

	private Handler myHandler=new Handler(){
		@Override
		public void dispatchMessage(Message msg) {

			// Every message, including the timeout, first closes the wait dialog.
			if(dialog!=null){
				dialog.cancel();
			}

			switch (msg.what) {
			case SUCCESS:
				// 1334 tells the caller that the device was unbound.
				setResult(1334);
				finish();
				break;
			case FAILURE:
				toastInfo(getString(R.string.unbind_failure));
				break;
			case CODE_FAILURE:
				toastInfo(msg.getData().getString("desc"));
				break;
			case TIME_OUT:
				toastInfo(getResources().getString(R.string.overtime));
				break;
			case CONNCTION_ERROR:
				toastInfo(getResources().getString(R.string.connection_error));
				break;
			case 500:
				toastInfo(getResources().getString(R.string.no_connection_prompt));
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the pop-up at once and ignores key repeats.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {  
			finish();
			return true;  
		}

		return super.onKeyDown(keyCode, event); 
	}
}
