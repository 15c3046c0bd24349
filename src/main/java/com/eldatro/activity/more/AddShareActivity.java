/*
 * Lets the user look up another account by phone number and then grant it log, location and track
 * sharing, each chosen with an on/off toggle. The lookup (findCell) and the grant (sendAddRequest)
 * each run their HTTP call on a new thread when a network is present. Each turns the JSON reply
 * into a Message whose what code comes from the constants below and posts it to myHandler, which
 * runs on the main thread, closes the wait dialog and updates the UI. The lookup stores the
 * target's orgUID and name in fields that the grant later reads, so a successful lookup must come
 * before confirm.
 */
package com.eldatro.activity.more;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.http.data.HttpRequestServiceClient;
import com.garrivik.http.data.HttpRequestShareClient;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.Validate;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class AddShareActivity extends Activity implements View.OnClickListener {
	private Button backBtn;
	private Button cellBtn;
	private TextView nameTxt;
	private EditText cellEdt;
	private Button logImg;
	private Button locationImg;
	private Button trackImg;
	private Button confirmBtn;
	private TableRow logShare;
	/**
	 * Toggle states use OPEN (1) and CLOSE (0); int fields start at 0, so every toggle begins
	 * closed, and these ints are sent as they are in the add request.
	 */
	private int logState;
	private final int OPEN = 1;
	private final int CLOSE = 0;
	private String currentCell;
	private String cellNo;
	private String localOrgUID;
	private String targetOrgUID;
	private int locationState;
	private int trackState;
	private String userKey;
	private String username;
	private String nickname;
	private SharedPreferences sp;
	private WaitDialog dialog;

	/**
	 * Message what codes handled by myHandler; 500 is also used for no connection, both when the
	 * device is offline and when the server returns code 500.
	 */
	private final int TIME_OUT = 10;
	/**
	 * Ten seconds, used only by the lookup timeout.
	 */
	private final long TIME_LIMIT = 1000 * 10;
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int FIND_SUCCESS = 1;
	private final int ADD_SUCCESS = 3;
	private final int CELL_NOT_EXISTS = 12;
	/**
	 * Result code returned to the caller by the header back button and after a successful add.
	 */
	private final int RESULT_CODE = 11;
	/**
	 * Written by both JSON handlers on worker threads; each handler builds a fresh Message before
	 * posting it.
	 */
	private Message msg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wzt_more_add_share);
		// getLocalData runs before getLastPageInfo, so the username from the intent extras
		// replaces the one read from preferences.
		getLocalData();
		getLastPageInfo();
		initViews();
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
		case R.id.add_share_back:
			// The header back button reports RESULT_CODE, while the hardware back key in onKeyDown
			// finishes without setting a result.
			setResult(RESULT_CODE);
			finish();
			break;
		case R.id.add_share_confirm:
			sendAddRequest();
			break;
		case R.id.add_share_cellBtn:
			findCell();
			break;
		case R.id.add_share_log_img:
			// Each toggle flips between CLOSE and OPEN and swaps the on/off drawable; the buttons
			// stay disabled until a lookup succeeds.
			switch (logState) {
				case CLOSE:
					logImg.setBackgroundResource(R.drawable.on);
					logState = OPEN;
					break;
	
				case OPEN:
					logImg.setBackgroundResource(R.drawable.off);
					logState = CLOSE;
					break;
	
				default:
					break;
			}
			break;
		case R.id.add_share_location_img:
			switch (locationState) {
				case CLOSE:
					locationImg.setBackgroundResource(R.drawable.on);
					locationState = OPEN;
					break;
	
				case OPEN:
					locationImg.setBackgroundResource(R.drawable.off);
					locationState = CLOSE;
					break;
	
				default:
					break;
			}
			break;
		case R.id.add_share_track_img:
			switch (trackState) {
				case CLOSE:
					trackImg.setBackgroundResource(R.drawable.on);
					trackState = OPEN;
					break;
	
				case OPEN:
					trackImg.setBackgroundResource(R.drawable.off);
					trackState = CLOSE;
					break;
	
				default:
					break;
			}
			break;

		default:
			break;
		}
	}

	private void sendAddRequest() {
		// targetOrgUID is non-empty only after a lookup returned FIND_SUCCESS; any other lookup
		// result resets it to empty, which stops the request here.
		if(targetOrgUID==null||"".equals(targetOrgUID)){
			toastInfo(getResources().getString(R.string.cell_confirm));
			return;
		}
		if (SystemUtils.isNetworkConnected(this)) {
			getAddCellDialog(getResources().getString(R.string.adding));
			// No timeout is posted for this request; the dialog closes when myHandler receives the
			// parsed result.
			new Thread() {
				@Override
				public void run() {
					super.run();
					// nickname here is the name returned by the last successful lookup.
					String result = HttpRequestShareClient.addShareData(localOrgUID,targetOrgUID, logState, locationState,
							trackState, userKey,username,nickname);
					handleAddCellFeedback(result);
				}
			}.start();
		} else {
			// Offline: post 500 at once so the handler shows the no-connection toast.
			myHandler.sendEmptyMessage(500);	
		}
	}

	private void handleAddCellFeedback(String result) {
		JSONObject obj;
		try {
			obj = new JSONObject(result);
			int code = obj.getInt("code");
			switch (code) {
				case CODE_SUCCESS:
					msg = new Message();
					int flag = obj.getInt("result");
					// A top-level code 2 is not enough: the result field must also be 1, otherwise
					// the generic failure text is shown.
					if (flag==1) {
						msg.what = ADD_SUCCESS;
					}else{
						msg.what = CODE_FAILURE;
						Bundle bundle = new Bundle();
						bundle.putString("desc", getString(R.string.operate_failure));
						msg.setData(bundle);
					}
					break;
	
				case CODE_FAILURE:
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
					break;
				// A server code of 500 reuses the offline what code, so it shows the no-connection
				// toast.
				case 500:
					msg = new Message();
					msg.what = 500;
					break;
				default:
					// Unknown codes post nothing.
					msg = null;
					break;
			}
			if (msg!=null) {
				myHandler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// An unparseable reply becomes a CODE_FAILURE carrying the generic failure text.
			Message failMsg = myHandler.obtainMessage(CODE_FAILURE);
			Bundle failData = new Bundle();
			failData.putString("desc", getString(R.string.operate_failure));
			failMsg.setData(failData);
			myHandler.sendMessage(failMsg);
		}
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		cellBtn.setOnClickListener(this);
		logImg.setOnClickListener(this);
		locationImg.setOnClickListener(this);
		trackImg.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
	}

	private void findCell() {
		// Checks run in order: empty, phone format, network, then a check that the number is not
		// the user's own cell from preferences.
		cellNo = cellEdt.getText().toString().trim();
		if (cellNo == null || "".equals(cellNo)) {
			cellEdt.setError(getResources().getString(R.string.account_hint));
		}else if(!Validate.validatePhoneNumber(cellNo)){
			cellEdt.setError(getResources().getString(R.string.account_error));
		} else {
			if (SystemUtils.isNetworkConnected(this)) {				
				if(currentCell.equals(cellNo)){
					toastInfo(getResources().getString(R.string.share_to_self));					
				}else{
					getAddCellDialog(getResources().getString(R.string.searching));
					// TIME_OUT fires after 10 s unless the dialog is cancelled first; myHandler
					// cancels the dialog on every message, and the cancel listener removes this
					// runnable.
					myHandler.postDelayed(myRunnable, TIME_LIMIT);
					new Thread() {
						@Override
						public void run() {
							super.run();
							String result = HttpRequestServiceClient
									.requestUserInfo(cellNo);
							System.out.println("userinfo is " + result);
							handleFindCellFeedback(result);
						}

					}.start();
				}
			} else {
				myHandler.sendEmptyMessage(500);	
			}
		}
	}

	private void handleFindCellFeedback(String result) {
		JSONObject obj;
		try {
			obj = new JSONObject(result);
			int code = obj.getInt("code");

			switch (code) {
				case CODE_SUCCESS:// 请求成功
					msg = new Message();
					JSONObject resObj = obj.getJSONObject("result");
					// userinfo is a string holding a number: 1 means found, 0 means no such
					// account, and anything else is a failure carrying the top-level desc.
					int res = Integer
							.parseInt(resObj.getString("userinfo"));
					if (res == FIND_SUCCESS) {
						//成功查找到该帐号
						nickname = resObj.getString("name");
						targetOrgUID = resObj.getString("orgUID");
						msg.what = FIND_SUCCESS;
					} else if (res == 0) {
						//不存在该帐号
						targetOrgUID = "";
						msg.what = CELL_NOT_EXISTS;
					} else {
						targetOrgUID = "";
						// 查找失败
						msg.what = CODE_FAILURE;
						Bundle bundle = new Bundle();
						bundle.putString("desc", obj.getString("desc"));
						msg.setData(bundle);
					}
					break;
	
				case CODE_FAILURE:// 查找失败
					msg = new Message();
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", obj.getString("desc"));
					msg.setData(bundle);
					break;
				default:
					msg = null;
					break;
			}
			if (msg != null) {
				myHandler.sendMessage(msg);
			}
		} catch (JSONException e) {
			// A malformed reply posts nothing, so only the timeout message closes the dialog.
			e.printStackTrace();
		}
	}

	/**
	 * main Handler
	 */
	private Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			// Every message, TIME_OUT included, cancels the current wait dialog, and through its
			// cancel listener also removes the pending timeout.
			if (dialog != null) {
				dialog.cancel();
			}
			super.dispatchMessage(msg);
			switch (msg.what) {			
			case CODE_FAILURE:
				toastInfo(msg.getData().getString("desc"));
				break;
			case 500:
				toastInfo(getResources().getString(R.string.no_connection_prompt));
				break;
			case FIND_SUCCESS:
				String str1 = getString(R.string.hint);
				String str2 = str1+nickname;
				SpannableStringBuilder ssb = new SpannableStringBuilder(str2);
				// The colour span starts at index 3, so it covers just the nickname when the hint
				// text is three characters; for a four-character nickname it colours indices 3 to
				// 6.
				ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.vblue)), 3, 3+nickname.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				toastInfo(getResources().getString(
						R.string.cell_available)+"\n"+str2);
				nameTxt.setText(ssb);
				// The sharing toggles become usable only after a target is found.
				logImg.setEnabled(true);
				locationImg.setEnabled(true);
				trackImg.setEnabled(true);
				break;			
			case CELL_NOT_EXISTS:
				toastInfo(getResources().getString(
						R.string.cell_not_exists));
				break;
			case ADD_SUCCESS:
				toastInfo(getResources().getString(
						R.string.operate_success));
				setResult(RESULT_CODE);
				finish();
				break;
			// Reached when the lookup gave no reply within TIME_LIMIT.
			case TIME_OUT:
				toastInfo(getResources().getString(
						R.string.not_related));
				break;				
			default:
				break;
			}
		}
	};

	/**
	 * 超时计时器Runnable
	 */
	Runnable myRunnable = new Runnable() {
		public void run() {
			// Posted by findCell with a 10 s delay; arriving means no lookup reply came in time.
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};

	private void getAddCellDialog(String info) {
		// Each call replaces the dialog field with a new dialog; its cancel listener drops the
		// timeout runnable so a late TIME_OUT cannot follow a reply.
		dialog = new WaitDialog(this);
		dialog.show(null, info);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}

	private void toastInfo(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	private void initViews() {
		backBtn = (Button) findViewById(R.id.add_share_back);
		cellBtn = (Button) findViewById(R.id.add_share_cellBtn);
		cellEdt = (EditText) findViewById(R.id.add_share_cellEdt);
		nameTxt = (TextView) findViewById(R.id.add_share_cellTxt);
		logImg = (Button) findViewById(R.id.add_share_log_img);
		locationImg = (Button) findViewById(R.id.add_share_location_img);
		trackImg = (Button) findViewById(R.id.add_share_track_img);
		confirmBtn = (Button) findViewById(R.id.add_share_confirm);
		logShare = (TableRow) findViewById(R.id.log_share_layout);
		logImg.setEnabled(false);
		locationImg.setEnabled(false);
		trackImg.setEnabled(false);
	}

	private void getLocalData() {
		// Reads the stored user key, username and the user's own cell number, each defaulting to
		// empty when absent.
		sp = getSharedPreferences(
				"www.weizhitong.com", Context.MODE_PRIVATE);
		userKey = sp.getString("userKey", "");
		username = sp.getString("username",
				"");
		currentCell = sp.getString("cell",
				"");
	}
	
	private void getLastPageInfo(){
		// The starting intent must carry extras with orguid and name; a null extras bundle throws
		// NullPointerException here.
		Bundle bundle = getIntent().getExtras();
		localOrgUID = bundle.getString("orguid");
		username = bundle.getString("name");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press (no key repeat) is handled, finishing without a result code.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
