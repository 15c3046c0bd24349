/*
 * Lets the user share a device's location, and optionally its driving-diary footprint, with
 * another person chosen by phone number. The share can go in-app, by SMS or through an external
 * share. Typing an 11-digit number starts a background lookup whose JSON reply fills in the
 * target's identity and current rights. Confirming sends the share on another thread and, on
 * success, delivers the returned link. Worker threads set fields and post message codes to
 * myHandler, which closes the wait dialog and updates views on the main thread. Picker screens
 * return through onActivityResult and set shared fields such as type, time_period and orguid,
 * which the confirm step reads.
 */
package com.eldatro.activity.contacts;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.http.data.HttpRequestServiceClient;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.garrivik.http.data.HttpRequestShareClient;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.Validate;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与某人共享 界面
 */
public class ShareMyToActivity extends Activity implements View.OnClickListener{
	private TextView share_txt;
	private WaitDialog dialog;
	private Button back,share_confirm,open_contact;
	private EditText tel;
	private RelativeLayout share,location_share,share_time,share_method,share_footprint;
	/**
	 * Shared string state: orguid is the device being shared, localOrguid and userKey come from
	 * preferences, the target_* fields are filled by the number lookup, and web_address holds the
	 * link returned by a successful share.
	 */
	private String orguid,name,localOrguid,target_orguid,target_cell,target_name,userKey,currentCell,position_validate,current_time,web_address;
	private TextView share_method_txt,share_time_txt;
	private CheckBox location_share_check,share_footprint_check,share_history_check;
	/**
	 * type is the share method: 0 in-app, 1 SMS, 2 the weixin option; it starts at 1. The rights_*
	 * fields hold 0 or 1 flags sent to the server, and typeInt picks which contact picker opens.
	 */
	private int type=1,rights_diary,diary_function,typeInt;
	private boolean ifChecked;
	/**
	 * Lookup timeout of 60,000 ms, after which myRunnable posts TIME_OUT.
	 */
	private final long TIME_LIMIT =1000*60;
	private final int TIME_OUT =11;
	/**
	 * Message codes for myHandler; CODE_SUCCESS and CODE_FAILURE match the server's code values 2
	 * and 4, and SUCCESS and FIND_SUCCESS share the value 1. The literals 444 and 500 are also
	 * used, for a connection error and for no network.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int SHARE_SUCCESS=10;
	private final int SUCCESS=1;
	private final int FIND_SUCCESS=1;
	private final int CELL_NOT_EXISTS = 12;
	private final int HAS_DIARY = 13;
	private final int LOG_CHANGE=14;
	private final int POSITION_CHANGE=15;
	private final int TRACK_CHANGE=16;
	private final int TIME_CHANGE = 17;
	private int rights_track=1;
	private int rights_position;
	/**
	 * Share length in half-hour units, set by the time picker; the starting value is treated as
	 * unlimited.
	 */
	private int time_period =128;
    /**
     * One half-hour unit of time_period, 1,800,000 ms.
     */
    private final long TIME_MILLIS=1000*60*30;
	private RelativeLayout share_history_track;
	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_my_to_layout);
		// The order matters: getLastPageInfo falls back to localOrguid, so getLocalInfo runs
		// first; initViews reads name, and setListeners needs the views that initViews finds.
		getLocalInfo();
		getLastPageInfo();
		initViews();
		setListeners();
	}
	
	 /**
     * 描述：初始化界面
     * return void
     */
	private void initViews() {
		open_contact = (Button) findViewById(R.id.open_contact);
		back = (Button) findViewById(R.id.share_to_him_back);
		share_confirm = (Button) findViewById(R.id.share_confirm);
		share = (RelativeLayout) findViewById(R.id.i_wanna_share);
		location_share = (RelativeLayout) findViewById(R.id.location_share);
		share_time = (RelativeLayout) findViewById(R.id.share_valid_time);
		share_method = (RelativeLayout) findViewById(R.id.share_method);
		share_footprint  = (RelativeLayout) findViewById(R.id.share_footprint);
		share_txt = (TextView) findViewById(R.id.share_txt);
		share_time_txt = (TextView) findViewById(R.id.share_time_txt);
		share_method_txt = (TextView) findViewById(R.id.share_method_txt);
		location_share_check = (CheckBox) findViewById(R.id.location_share_right);
		share_footprint_check = (CheckBox) findViewById(R.id.share_footprint_right);
		tel = (EditText)findViewById(R.id.tel);
		// name comes from the launching intent; without it the label falls back to the user's own
		// cell text.
		if (name != null) {
			share_txt.setText(name);
		}else {
			share_txt.setText(getString(R.string.my_cell_location));
		}
		// target_orguid has not been set yet at creation, so this branch runs and SMS is the
		// starting method; the string "null" is also treated as unset.
		if (target_orguid ==null||"".equals(target_orguid)||"null".equals(target_orguid)) {
			share_method_txt.setText(R.string.sms);
			type =1;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the screen's resume and pause to the analytics agent, paired across onResume and
		// onPause.
		MobclickAgent.onResume(this);  
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
     * 描述：set listener
     * return void
     */
	private void setListeners() {
		share.setOnClickListener(this);
		back.setOnClickListener(this);
		location_share.setOnClickListener(this);
		share_time.setOnClickListener(this);
		share_method.setOnClickListener(this);
		share_confirm.setOnClickListener(this);
		open_contact.setOnClickListener(this);
		// The watcher, not a click, starts the target lookup once 11 characters are entered.
		tel.addTextChangedListener(new MyTextWatcher());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_to_him_back:
			finish();
			break;
		case R.id.open_contact:
			Intent intent;
			// Both contact pickers are started with request 118, and their reply reaches the
			// resultCode 117 branch of onActivityResult.
			if (typeInt==1) {
				intent = new Intent(ShareMyToActivity.this,DisContactsActivity.class);
			}else {
				intent = new Intent(ShareMyToActivity.this,WZQContactsActivity.class);
			}
			startActivityForResult(intent, 118);
			break;
		case R.id.i_wanna_share:
			Intent intent2 = new Intent(ShareMyToActivity.this,SelectEquActivity.class);
			startActivityForResult(intent2, 1320);
			break;
		case R.id.share_valid_time:
			// The time and method pickers open only while location sharing is checked; the current
			// time label is passed to the time picker as "time".
			if (location_share_check.isChecked()) {
				Intent intent3 = new Intent(ShareMyToActivity.this,ShareTimeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("time", share_time_txt.getText().toString().trim());
				intent3.putExtras(bundle);
				startActivityForResult(intent3, 1322);
			}else {
				toastInfo(getString(R.string.open_position_first));
			}
			break;
		case R.id.share_method:
			if (location_share_check.isChecked()) {
				Intent intent4 = new Intent(ShareMyToActivity.this,ShareMethodActivity.class);
				Bundle bundle2 = new Bundle();
				bundle2.putString("target_orguid", target_orguid);
				intent4.putExtras(bundle2);
				startActivityForResult(intent4, 1324);
			}else {
				toastInfo(getString(R.string.open_position_first));
			}
			break;
		case R.id.share_confirm:
			// Checks run in order and each one stops the click: empty number, invalid number,
			// in-app sharing (type 0) without a registered target, then sharing with one's own
			// orguid.
			if ("".equals(tel.getText().toString().trim())) {
				toastInfo(getString(R.string.cell_null));
				return;
			}else if (!Validate.validatePhoneNumber(tel.getText().toString().trim())) {
				toastInfo(getString(R.string.account_error));
				return;
			}else if ((target_orguid ==null||"".equals(target_orguid)) && type==0) {
				toastInfo(getString(R.string.not_a_user));
				return;
			}else if (target_orguid !=null&&target_orguid.equals(localOrguid)) {
				toastInfo(getString(R.string.share_to_self));
				return;
			}
			// Check boxes are read at confirm time and override the rights values the lookup may
			// have stored.
			rights_diary = share_footprint_check.isChecked()?1:0;
			rights_position = location_share_check.isChecked()?1:0;
			// 96 is 48 hours times 2, matching the ">48 means always" rule in onActivityResult.
			// Expiry is now + time_period * TIME_MILLIS (30 minutes). For example, 2 hours gives
			// time_period 4, so 2 hours are added. The default 128 is above 96, so it sends a
			// null expiry.
			if (time_period<=48*2) {
				Date date = new Date(System.currentTimeMillis()+(time_period*TIME_MILLIS));
				position_validate = dateToStr(date);
			}else {
				position_validate =null;
			}
			
			if (SystemUtils.isNetworkConnected(ShareMyToActivity.this)) {
				getProgressDialog();
				new Thread(){
					@Override
					public void run() {
						// target_cell and target_orguid are the values stored by the last lookup
						// in getInfo; the field is not re-read here. The reply goes through
						// ifSuccessForShare to myHandler.
						String result = HttpRequestShareClient.addShareManage(orguid, userKey, target_orguid, target_cell, rights_diary, rights_position, rights_track, position_validate, name, target_name,type);
						ifSuccessForShare(result);
					}
				}.start();
			}else {
				// With no network, code 500 makes myHandler show the no-connection toast.
				myHandler.sendEmptyMessage(500);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Time (1322) and device (1320) results return early. Contact (118) and method (1324)
		// results fall through to the resultCode 117 check below, and any other request returns.
		switch (requestCode) {
		case 1322:
			if (resultCode ==1323) {
				if (data !=null) {
					// The picker returns hours, with 0 meaning half an hour. time_period counts
					// half hours: 3 gives 6, and 0 maps to 1, that is 30 minutes; an hour count
					// above 48 is labelled as always.
					int time = data.getExtras().getInt("time");
					if (time !=0) {//选择具体时间进来
						time_period = time*2;
						if (time>48) {
							share_time_txt.setText(getString(R.string.always_share));
						}else {
							share_time_txt.setText(time+getString(R.string.hours));
						}
					}else {//半小时返回码为  0
						time_period = 1;
						share_time_txt.setText(getString(R.string.half_an_hour));
					}
				}
			}
			return;
		case 1320:
			if (resultCode ==1321) {
				if (data !=null) {
					share_txt.setText(data.getExtras().getString("name"));
					// Name and device id come from the device picker; a null orguid keeps the
					// current device.
					String orguid = data.getExtras().getString("orguid");
					if (orguid !=null) {
						this.orguid = orguid;
					}
				}
			}
			return;
		case 118:
			break;
		case 1324:
			switch (resultCode) {
			// Method picker codes: 0 is in-app, shown with the app name, and the footprint row
			// appears only if the looked-up target has the diary function; 1 (SMS) and 2 (the
			// weixin option) hide that row.
			case 0:
				share_method_txt.setText(getString(R.string.app_name));
				type =0;
				if (diary_function==1) {
					share_footprint.setVisibility(View.VISIBLE);
				}
				break;
			case 1:
				share_method_txt.setText(getString(R.string.sms));
				type =1;
				share_footprint.setVisibility(View.GONE);
				break;
			case 2:
				share_method_txt.setText(getString(R.string.weixin));
				type =2;
				share_footprint.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			break;
		default:
			return;
		}
		// Contact pickers reply with code 117 and the number under "mobile".
		if (resultCode == 117) {
			String mobile = data.getExtras().getString("mobile");
			// Clearing the field first makes the watcher see a length other than 11, which resets
			// its flag, so picking the same 11-digit number again starts a new lookup.
			tel.setText("");
			tel.setText(mobile);
		}
	}
	
	/**
	 * Creates a new wait dialog on each call and stores it in dialog so myHandler can close it;
	 * cancelling it, by the user or by myHandler, removes the pending timeout.
	 */
	private void getProgressDialog() {
		dialog = new WaitDialog(ShareMyToActivity.this);
		dialog.show("",getResources().getString(R.string.operating));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}
	
	/**
     * 描述：get userkey and orguid
     * return void
     */
	private void getLocalInfo() {
		// Missing values default to empty strings.
		sp = this.getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE);
		localOrguid = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
		currentCell = sp.getString("cell", "");
	}
	
	 /**
     * 描述：提示信息
     * return void
     */
    private void toastInfo(String str){
    	Toast.makeText(ShareMyToActivity.this, str, Toast.LENGTH_LONG).show();
    }
	
	private void getLastPageInfo() {
		// Extras are optional; with none, name, orguid and typeInt stay null or 0. An empty or
		// absent orguid in the extras means the user's own device, so localOrguid must already be
		// loaded.
		Bundle bundle = getIntent().getExtras();
		if (bundle !=null) {
			name = bundle.getString("name");
			orguid = bundle.getString("orguid");
			if (orguid==null||"".equals(orguid)) {
				this.orguid = localOrguid;
			}
			typeInt = bundle.getInt("type");
		}
	}
	
	/**
	 * Number lookup that feeds handleFindCellFeedback, which may then query the address rights
	 * through ifSuccess; it arms the same 60-second timeout as getInfo.
	 */
	private void findCell() {
		target_cell = tel.getText().toString().trim();
		if (target_cell != null && !"".equals(target_cell)) {
			if (!Validate.validatePhoneNumber(target_cell)) {
				tel.setError(getResources().getString(R.string.account_error));
			} else if(!SystemUtils.isNetworkConnected(
					ShareMyToActivity.this)){
				myHandler.sendEmptyMessage(500);
			}else if (SystemUtils.isNetworkConnected(
					ShareMyToActivity.this)) {
				getAddCellDialog(getResources().getString(R.string.searching));
				myHandler.postDelayed(myRunnable, TIME_LIMIT);
				new Thread() {
					
					public void run() {
						super.run();
						String result = HttpRequestServiceClient.requestUserInfoWithoutEqu(target_cell);
						System.out.println("userinfo is "+result);
						handleFindCellFeedback(result);
					}
				}.start();
			} else {
				myHandler.sendEmptyMessage(500);
			}
		} else {
			tel.setError(getResources().getString(R.string.account_hint));
		}
	}
	
	/**<p>
	 * 处理反馈内容
	 * </p>
	 * @param result
	 */
	private void handleFindCellFeedback(String result) {
		// A null or empty reply posts 444. Code 2 with userinfo 1 stores the target and makes a
		// second request on this same worker thread; its message keeps what 0, which myHandler
		// only uses to close the dialog. userinfo 0 reports an unregistered number, and other
		// values show the server desc. A JSONException or an unknown code posts nothing, so only
		// the timeout ends the wait.
		if (result != null &&!"".equals(result)) {
			try {
				JSONObject obj = new JSONObject(result);
				int code = obj.getInt("code");
				Message msg = null ;
				switch (code) {
				case CODE_SUCCESS:
					msg = new Message();
					JSONObject resObj = obj.getJSONObject("result");
					int res = Integer.parseInt(resObj.getString("userinfo"));
					if (res ==1) {
						target_name = resObj.getString("name");
						target_orguid = resObj.getString("orgUID");
						String getResult = HttpRequestSettingClient.requestMyAddress(orguid, target_orguid, userKey);
						ifSuccess(getResult);
					}else if (res ==0) {
						msg.what = CELL_NOT_EXISTS;
					}else {
						msg.what = CODE_FAILURE;
						Bundle bundle = new Bundle();
						bundle.putString("desc", obj.getString("desc"));
						msg.setData(bundle);
					}
					break;
				case CODE_FAILURE:
					msg = new Message();
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", obj.getString("desc"));
					msg.setData(bundle);
					break;
				default:
					break;
				}
				if (null!=msg)
					myHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			myHandler.sendEmptyMessage(444);
		}
	}
	
	/***
	 * 获取添加设备Dialog
	 */
	private void getAddCellDialog(String info) {
		// Same as getProgressDialog but with a caller-given message and no title.
		dialog = new WaitDialog(ShareMyToActivity.this);
		dialog.show(null, info);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}
	
	
	/**
	 * Posted with the TIME_LIMIT delay by the lookups; it turns the delay into a TIME_OUT message,
	 * so the timeout is handled by myHandler like any reply.
	 */
	Runnable myRunnable = new Runnable() {
		
		@Override
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};
	
	/**
	 * Created on the main thread with the activity, so messages sent from worker threads are
	 * handled there.
	 */
	private Handler myHandler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Each message first closes the current wait dialog, whose cancel listener removes the
			// pending timeout, so the first reply of any kind ends the wait.
			if (dialog != null)
				dialog.cancel();
			switch (msg.what) {
			case TIME_OUT:
				toastInfo(getResources().getString(R.string.overtime));
				break;
			case CODE_SUCCESS:
				toastInfo(getString(R.string.operate_success));
				break;
			case CODE_FAILURE:
				toastInfo(msg.getData().getString("desc"));
				break;
			case CELL_NOT_EXISTS:
				toastInfo(getString(R.string.user_not_register));
				share_footprint.setVisibility(View.GONE);
				break;
			case HAS_DIARY:
				share_footprint.setVisibility(View.VISIBLE);
				break;
			case LOG_CHANGE:
				// LOG_CHANGE, POSITION_CHANGE and TIME_CHANGE copy rights fields set by a worker
				// thread into the check boxes and the time label; TRACK_CHANGE has no case here.
				share_footprint_check.setChecked(rights_diary==1);
				break;
			case POSITION_CHANGE:
				location_share_check.setChecked(rights_position==1);
				break;
			case TIME_CHANGE:
				// Only a null expiry changes the label; ifSuccess sets it to null when track
				// rights are on.
				if (position_validate==null) {
					share_time_txt.setText(getString(R.string.always_share));
				}
				break;
				
			case FIND_SUCCESS:
				String str = getString(R.string.hint)+target_name;
				toastInfo(getString(R.string.cell_available)+"\n"+str);
				break;
			case 444:
				toastInfo(getResources().getString(R.string.connection_error));
				break;
			case 500:
				toastInfo(getResources().getString(R.string.no_connection_prompt));
				break;
			case SHARE_SUCCESS:
				// 分享设置界面（ShareSettingActivity）收到11（ADD_SUCCESS）后刷新列表
				setResult(11);
				switch (type) {
				case 1://sms
					if (location_share_check.isChecked()) {
						toastInfo(getString(R.string.share_success));
					}else {
						toastInfo(getString(R.string.remove_share_success));
					}
					share_footprint.setVisibility(View.GONE);
					// The text is the i_am_here string followed by the link returned by the
					// server, and it is sent only when position sharing is on and a target number
					// is known.
					if (rights_position==1) {
						toastInfo(getString(R.string.share_success));
						if (target_cell!=null) {
							SmsManager smsManager = SmsManager.getDefault();
							PendingIntent sentIntent = PendingIntent.getBroadcast(ShareMyToActivity.this, 0, new Intent(), 0);
							String smsContent = getString(R.string.i_am_here)+web_address;
							if (smsContent.length()>70) {//如果短信长度超过70 将短信内容分割
								// divideMessage chooses the part boundaries; each non-null part
								// goes to the same number with the same empty broadcast as its
								// sent intent.
								ArrayList<String> msgs = smsManager.divideMessage(smsContent);
								for (String m:msgs) {
									if (m!=null) {
										smsManager.sendTextMessage(target_cell, null, m, sentIntent,null);
									}
								}
							}else {
								smsManager.sendTextMessage(target_cell, null, smsContent, sentIntent,null);
							}
						}
					} else {
						toastInfo(getString(R.string.remove_share_success));
					}	
					break;
				case 0://self
					if (location_share_check.isChecked()) {
						toastInfo(getString(R.string.share_success));
					}else {
						toastInfo(getString(R.string.remove_share_success));
					}
					share_footprint.setVisibility(View.VISIBLE);
					break;
				case 2://weichat
					share_footprint.setVisibility(View.GONE);
					if (rights_position==1) {
								// Builds a plain-text send intent limited to one package and wraps
								// it in a chooser titled with the activity title.
								Intent wx_intent = new Intent(Intent.ACTION_SEND);
								wx_intent.setType("text/plain");
								wx_intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
								wx_intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.i_am_here)+web_address);
								wx_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								wx_intent.setPackage("com.tencent.mm");
								startActivity(Intent.createChooser(wx_intent, getTitle()));
					}else{
						toastInfo(getString(R.string.remove_share_success));
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			
		}
		
	};
	
	/**
     * 描述：utility function
     * @param dateDate
     * @return
     * return String
     */
	public static String dateToStr(Date dateDate) {
		// The zero-padded 24-hour format means two strings from it compare in time order under a
		// plain string comparison, which ifSuccess and ifSuccessForInfo rely on; it uses the
		// default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(dateDate);
		return dateString;
	}

	private void ifSuccessForShare(String resultStr) {
		// Code 2 stores the share link from result and posts SHARE_SUCCESS, and code 4 posts the
		// server desc. A null reply, any other code or unparseable JSON posts 444.
		if (resultStr!=null) {
			Message msg =null;
			try {
				JSONObject  obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				if (code == 2) {
					msg = new Message();
					web_address = obj.getString("result");
				   	msg.what = SHARE_SUCCESS;
				}else if (code ==4) {
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				}
				if (null!=msg)
					myHandler.sendMessage(msg);
				else
					myHandler.sendEmptyMessage(444);
			} catch (JSONException e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(444);
			}
		}else {
			myHandler.sendEmptyMessage(444);
		}
	}
	
	private void ifSuccess(String resultStr) {
		// With getOwnerAddress 1 it posts HAS_DIARY if the diary is on, then normalises the
		// rights: track rights 1 force position on with a null expiry; otherwise an empty expiry
		// means unlimited position sharing, and a past expiry turns position off. The four change
		// messages are posted before the CODE_SUCCESS message.
		if (resultStr!=null) {
			Message msg =null;
			try {
				JSONObject  obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				if (code == 2) {
					msg = new Message();
					JSONObject resObject = obj.getJSONObject("result");
					int getRights =  Integer.parseInt(resObject.getString("getOwnerAddress"));
					msg.what = CODE_SUCCESS;
					msg.arg1 = getRights;
					if (getRights ==1) {
						if (resObject.getInt("diary")==1) {
							myHandler.sendEmptyMessage(HAS_DIARY);
						}
						position_validate = resObject.getString("position_validate");
						rights_position  = resObject.getInt("rights_position");
						rights_track = resObject.getInt("rights_track");
						rights_diary = resObject.getInt("rights_diary");
						if (rights_track ==1) {
							rights_position = 1;
							position_validate = null;
						}else {
							Date date = new Date(System.currentTimeMillis());
							current_time = dateToStr(date);
							if (position_validate ==null||"".equals(position_validate)||"null".equals(position_validate)) {
								rights_position = 1 ;
								position_validate = "";
							}else {//if currenttime is after the position_validate, the position should be set to 0
								// Example: at 10:05:00, an expiry of 10:00:00 on the same day
								// sorts before now, so the comparison is positive and
								// rights_position becomes 0.
								if (current_time.compareToIgnoreCase(position_validate) >0) {
									rights_position = 0;
								}
							}
						}
						myHandler.sendEmptyMessage(LOG_CHANGE);
						myHandler.sendEmptyMessage(POSITION_CHANGE);
						myHandler.sendEmptyMessage(TRACK_CHANGE);
						myHandler.sendEmptyMessage(TIME_CHANGE);
					}
				}else if (code ==4) {
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				}
				if (null!=msg)
					myHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else {
			myHandler.sendEmptyMessage(444);
		}
	}
	
	private void getInfo() {
		target_cell = tel.getText().toString().trim();
		// Cleared first so a failed or pending lookup cannot leave the previous person's id for
		// the confirm step.
		target_orguid = null;
		if (target_cell != null && !"".equals(target_cell)) {
			if (!Validate.validatePhoneNumber(target_cell)) {
				tel.setError(getResources().getString(R.string.account_error));
			} else if(!SystemUtils.isNetworkConnected(
					ShareMyToActivity.this)){
				myHandler.sendEmptyMessage(500);
			} else {
				getProgressDialog();
				// The timeout is armed before the thread starts; the first reply message closes
				// the dialog and, with it, this timeout.
				myHandler.postDelayed(myRunnable, TIME_LIMIT);
				new Thread(){
					public void run() {
						String result = HttpRequestSettingClient.requestWhoseAddress(orguid, target_cell, userKey);
						ifSuccessForInfo(result);
					};
				}.start();
			}
		} else {
			tel.setError(getResources().getString(R.string.account_hint));
		}
	}

	private void ifSuccessForInfo(String resultStr) {
		// Code 2 with getInfoByMobile 1 fills the target fields and rights; any other
		// getInfoByMobile value clears target_orguid and reports an unregistered number. Code 4
		// shows the server desc.
		if (resultStr!=null) {
			Message msg =null;
			try {
				JSONObject  obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				if (code == 2) {
					JSONObject resObject = obj.getJSONObject("result");
					int getInfoByMobile =  Integer.parseInt(resObject.getString("getInfoByMobile"));
					if (getInfoByMobile==1) {//user is registered
						diary_function = resObject.getInt("diary");
						if (diary_function==1&&type==0) {//若对方的驾驶日记功能打开了 就让share_footprint显示出来
							myHandler.sendEmptyMessage(HAS_DIARY);
						}
						position_validate = resObject.getString("position_validate");
						String rights_position_str = resObject.getString("rights_position");
						String rights_diary_str = resObject.getString("rights_diary");
						// Missing or "null" rights strings count as 0 instead of reaching
						// parseInt.
						if (rights_position_str!=null&&!"".equals(rights_position_str)&&!"null".equals(rights_position_str)) {
							rights_position = Integer.parseInt(rights_position_str);
						}else {
							rights_position =0;
						}
						if (rights_diary_str!=null&&!"".equals(rights_diary_str)&&!"null".equals(rights_diary_str)) {
							rights_diary = Integer.parseInt(rights_diary_str);
						}else {
							rights_diary = 0;
						}
						target_orguid = resObject.getString("orguid");
						target_name = resObject.getString("name");
						Date date = new Date(System.currentTimeMillis());
						current_time = dateToStr(date);
						// Expiry is checked only when position is on: no expiry becomes an empty
						// string meaning unlimited, and an expiry earlier than now turns position
						// off.
						if (rights_position ==1) {
							if (position_validate ==null||"".equals(position_validate)||"null".equals(position_validate)) {
								rights_position = 1 ;
								position_validate = "";
							}else {//if currenttime is after the position_validate, the position should be set to 0
								if (current_time.compareToIgnoreCase(position_validate) >0) {
									rights_position = 0;
								}
							}
						}
						// FIND_SUCCESS shows the target's name; the other three sync the check
						// boxes and the time label.
						myHandler.sendEmptyMessage(FIND_SUCCESS);
						myHandler.sendEmptyMessage(LOG_CHANGE);
						myHandler.sendEmptyMessage(POSITION_CHANGE);
						myHandler.sendEmptyMessage(TIME_CHANGE);
					}else {
						target_orguid =null;
						myHandler.sendEmptyMessage(CELL_NOT_EXISTS);
					}
				}else if (code ==4) {
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				}
				if (null!=msg)
					myHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else {
			myHandler.sendEmptyMessage(444);
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first back-key event finishes the screen; held-key repeats and other keys get
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	
	/**
	 * <p>
	 * 输入事件监听器
	 * </p>
	 */
	class MyTextWatcher implements TextWatcher {
		
		/**
		 * Set once a lookup has started for the current 11-character text and cleared whenever the
		 * length differs, so each new arrival at 11 characters starts exactly one lookup.
		 */
		boolean flag; // 是否进行对象查询

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String str = tel.getText().toString().trim();
			// A change that keeps the length at 11, such as pasting over a selection of the same
			// length, does not start a new lookup.
			if (str.length() == 11) { // 当电话号码为11位时，判断其是否是用户，若是用户则名称一栏变为名字
				if (!flag) {
					flag = true;
					getInfo();
				}
			} else {
				flag = false;
			}
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
