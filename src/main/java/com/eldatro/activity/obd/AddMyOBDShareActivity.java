/*
 * Searches for another user by phone number and then shares a device, identified by the imei and
 * username passed in the launching intent, with that user. findCell checks the input and queries
 * the user service on a worker thread. handleFindCellFeedback turns the JSON reply into a message
 * for myHandler, which runs on the main thread and updates the UI. When the found row is clicked,
 * myHandler posts the share request on a second worker thread. The fields nickname and
 * targetOrgUID carry the search result into that request, so a search must succeed before a share
 * can be sent.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.http.data.HttpRequestOBDClient;
import com.garrivik.http.data.HttpRequestServiceClient;
import com.eldatro.R;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.Validate;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMyOBDShareActivity extends Activity implements View.OnClickListener{
	private EditText cellEdt;
	private TextView nameTxt , resultTxt;
	private WaitDialog dialog;
	private String nickname, targetOrgUID, username, imei;
	/*** 所查找的目标手机号 **/
	private String cellNo;
	private TableRow logShare;
	/**后退按钮**/
	private Button backBtn, confirmBtn;
	private final int TIME_OUT = 10;
	/**
	 * The search timeout: 10 seconds as milliseconds (10 * 1000 = 10000). TIME_OUT itself is also
	 * the message code that reports the timeout.
	 */
	private final long TIME_LIMIT = TIME_OUT * 1000;
	/**
	 * CODE_SUCCESS and CODE_FAILURE are the server's "code" values; CODE_FAILURE is also used as a
	 * message code when a share reply can't be parsed.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int FIND_SUCCESS = 1;
	private final int ADD_CONTACT = 6;
	private final int FIND_FAILTURE = 5;
	private final int ADD_SUCCESS = 3;
	private final int ADD_FAILTURE = 7;
	private final int CELL_NOT_EXISTS = 12;
	private final int RESULT_CODE = 11;
	/**
	 * Sent back as the isResultFresh extra when the back key closes this screen.
	 */
	private int isResultFresh = 0;
	private SharedPreferences sp;
	private String currentCell;
	/**
	 * Written on the search worker thread, where handleFindCellFeedback builds the reply message
	 * here before posting it.
	 */
	private Message msg;
	private String localOrgUID;
	private String userKey;
	private int type;
	private View search_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_my_share_activity);
		this.getLastPageInfo();
		this.getLocalData();
		this.initViews();
		this.setListeners();
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button : {
				finish();
				break;
			}
			case R.id.search_button: {
				this.findCell();
				break;
			}

			case R.id.wzt_contact_search_info : {
				myHandler.sendEmptyMessage(ADD_CONTACT);
				break;
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Bundle bundle = new Bundle();
			bundle.putInt("isResultFresh", isResultFresh);
			// Result code 115 returns the launching intent with isResultFresh added, so the caller
			// gets its own extras back as well.
			setResult(115, this.getIntent().putExtras(bundle));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		// search_info acts as the add button; it starts hidden and only FIND_SUCCESS shows it, so
		// it can be clicked only after a search has set nickname and targetOrgUID.
		search_info.setOnClickListener(this);
	}

	private void findCell() {
		cellNo = cellEdt.getText().toString().trim();
		// Checks run in order: empty input, then phone format, then network, then sharing to one's
		// own number; each failure stops before any request is made.
		if(cellNo== null || "".equals(cellNo)) {
			cellEdt.setError(getResources().getString(R.string.account_hint));
			return ;
		}
		// 格式验证
		if (!Validate.validatePhoneNumber(cellNo)) {
			cellEdt.setError(getResources().getString(R.string.account_error));
			return ;
		}
		if (!SystemUtils.isNetworkConnected(this)) {
			// 500: no network connection
			myHandler.sendEmptyMessage(500);
		} else {
			// The self-share check runs only when online, so an offline user who enters their own
			// number sees the no-network message instead.
			if(this.currentCell.equals(cellNo)) {
				this.toastInfo(getResources().getString(R.string.share_to_self));
				return ;
			}
			this.getAddCellDialog(getResources().getString(R.string.searching));
			// Schedules the timeout message 10000 ms ahead; the cancel listener set in
			// getAddCellDialog removes it when the dialog is cancelled.
			myHandler.postDelayed(myRunnable, TIME_LIMIT);
			new Thread() {
				@Override
				public void run() {
					super.run();
					String userinfo = HttpRequestServiceClient.requestUserInfoWithoutEqu(cellNo);
					System.out.println("userinfo is " + userinfo);
					// Runs on this worker thread, not the main thread; the UI is touched only
					// through the messages it posts to myHandler.
					handleFindCellFeedback(userinfo);
				}
			}.start();
		}
	}

	Runnable myRunnable = new Runnable() {

		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}

	};

	/**
	 * Every message first cancels the current wait dialog, so a reply, an error or the timeout all
	 * end the waiting state before the switch handles the code.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			if (dialog != null)
				dialog.cancel();
			super.dispatchMessage(msg);
			switch (msg.what) {
				case CODE_FAILURE : {
					toastInfo(getString(R.string.just_add_failure));
					break;
				}
				case 444 : {// 服务器无返回
					toastInfo(getResources().getString(R.string.connection_error));
					break;
				}
				case 500 : {// 无网络连接
					toastInfo(getResources().getString(R.string.no_connection_prompt));
					break;
				}
				case CELL_NOT_EXISTS : {//号码没有绑定微知通
					toastInfo(getResources().getString(R.string.not_wzq_user));
					break;
				}
				case FIND_SUCCESS : {
					nameTxt.setText(nickname);
					search_info.setVisibility(View.VISIBLE);
					break;
				}
				case FIND_FAILTURE : {
					search_info.setVisibility(View.GONE);
					toastInfo(getResources().getString(R.string.contacts_search_num_result));
					break;
				}
				case TIME_OUT : {
					toastInfo(getResources().getString(R.string.not_related));
					break;
				}
				case ADD_FAILTURE : {
					// desc holds the reply's result string, or no_data when the share request
					// returned null.
					toastInfo((msg.getData().getString("desc")));
					break;
				}
				case ADD_SUCCESS : {
					toastInfo((getString(R.string.just_add_success)));
					// RESULT_OK tells the caller a share was added, unlike the back key, which
					// returns 115.
					setResult(RESULT_OK);
					finish();
					break;
				}
				case ADD_CONTACT : {
					// This dialog is created after dispatchMessage has already cancelled the
					// previous one, so it stays up until the share reply message arrives.
					getAddCellDialog(getResources().getString(R.string.adding));
					if (SystemUtils.isNetworkConnected(AddMyOBDShareActivity.this)) {
						new Thread() {
							@Override
							public void run() {
								String result = HttpRequestOBDClient.requestAddMyOBDShare(
										localOrgUID,
										imei,
										username,
										targetOrgUID,
										nickname,
										String.valueOf(new Date().getTime()));
								if (result == null) {
									Message msg = new Message();
									msg.what = ADD_FAILTURE;
									Bundle bundle = new Bundle();
									bundle.putString("desc", getString(R.string.no_data));
									msg.setData(bundle);
									sendMessage(msg);
								} else {
									try {
										JSONObject obj = new JSONObject(result);
										int code = obj.getInt("code");
										Message msg = null;
										switch (code) {
										case CODE_SUCCESS : {
											msg = new Message();
											msg.what = ADD_SUCCESS;
											break;
										}
										case CODE_FAILURE : {
											msg = new Message();
											msg.what = ADD_FAILTURE;
											Bundle bundle = new Bundle();
											bundle.putString("desc", obj.getString("result"));
											msg.setData(bundle);
											break;
										}
										}
										// Codes other than CODE_SUCCESS and CODE_FAILURE post no
										// message. A JSONException posts CODE_FAILURE.
										if (msg != null)
											sendMessage(msg);
									} catch (JSONException e) {
										e.printStackTrace();
										sendEmptyMessage(CODE_FAILURE);
									}
								}
							}
						}.start();
					} else {
						sendEmptyMessage(500);
					}
					break;
				}
			}
		}

	};

	/**
	 * Maps the search reply to one message. Code 2 with result.userinfo "1" stores name and orgUID
	 * and posts FIND_SUCCESS; "0" posts CELL_NOT_EXISTS; any other number clears targetOrgUID and
	 * posts FIND_FAILTURE. Code 4 posts FIND_FAILTURE. A null or empty reply posts 444, and a JSON
	 * error posts FIND_FAILTURE. Other codes post nothing, so only the timeout ends the wait.
	 */
	private void handleFindCellFeedback(String result) {
		if (result == null || "".equals(result)) {
			myHandler.sendEmptyMessage(444);
		} else {
			try {
				JSONObject obj = new JSONObject(result);
				int code = obj.getInt("code");
				msg = null;
				switch (code) {
					case CODE_SUCCESS : {
						msg = new Message();
						JSONObject resObj = obj.getJSONObject("result");
						int res = Integer.parseInt(resObj.getString("userinfo"));
						if (res == 1) {
							nickname = resObj.getString("name");
							targetOrgUID = resObj.getString("orgUID");
							msg.what = FIND_SUCCESS;
						} else if (res == 0) {
							msg.what = CELL_NOT_EXISTS;
						} else {
							targetOrgUID = "";
							msg.what = FIND_FAILTURE;
							Bundle bundle = new Bundle();
							bundle.putString("desc", obj.getString("desc"));
							msg.setData(bundle);
						}
						break;
					}
					case CODE_FAILURE : {
						msg = new Message();
						msg.what = FIND_FAILTURE;
						Bundle bundle = new Bundle();
						bundle.putString("desc", obj.getString("desc"));
						msg.setData(bundle);
						break;
					}
				}
				if (msg != null)
					myHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(FIND_FAILTURE);
			}
		}
	}

	/**
	 * Each call replaces the dialog field, which myHandler cancels on the next message it
	 * receives.
	 */
	private void getAddCellDialog(String info) {
		dialog = new WaitDialog(this);
		dialog.show(null, info);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}

	private void toastInfo(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	private void initViews() {
		backBtn = (Button) findViewById(R.id.back_button);
		cellEdt = (EditText) findViewById(R.id.search);
		nameTxt = (TextView) findViewById(R.id.wzt_contacts_name);
		resultTxt = (TextView)findViewById(R.id.search_contact_result);
		confirmBtn = (Button) findViewById(R.id.search_button);
		search_info = findViewById(R.id.wzt_contact_search_info);
		search_info.setVisibility(View.GONE);
		search_info.setClickable(true);
	}

	private void getLocalData() {
		// Keys that are missing become empty strings; orgUID and cell identify the signed-in user
		// for the share request and the self-share check.
		sp = getSharedPreferences("www.weizhitong.com", Activity.MODE_PRIVATE);
		userKey = sp.getString("userKey", "");
		localOrgUID = sp.getString("orgUID", "");
		currentCell = sp.getString("cell", "");
	}

	private void getLastPageInfo() {
		// Requires the launching intent to carry extras; imei and username are sent unchanged in
		// the share request.
		imei = getIntent().getExtras().getString("imei");
		username = getIntent().getExtras().getString("username");
	}
}
