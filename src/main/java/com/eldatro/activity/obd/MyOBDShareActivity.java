/*
 * Shows the shares of the default OBD device that this account has granted to other users, loaded
 * from the server in pages of 100 into a pull-to-refresh list. Network calls run on plain
 * background threads, which parse the JSON reply and report to myHandler by message code. List
 * changes are posted to that same handler, so the adapter's list only changes on the UI thread. A
 * share is added by phone number (findCell, then handleFindCellFeedback, then doAdd) or through
 * AddMyOBDShareActivity, and removed by long press; each success clears the list and reloads from
 * row 0.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.MyOBDShare;
import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpRequestOBDClient;
import com.garrivik.http.data.HttpRequestServiceClient;
import com.eldatro.R;
import com.eldatro.adapter.MyOBDShareAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.Validate;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOBDShareActivity extends Activity implements View.OnClickListener {
	/**
	 * Backing list handed to the adapter in setAdapter; worker threads never change it directly
	 * but post runnables to myHandler.
	 */
	private List<MyOBDShare> list = new ArrayList<MyOBDShare>();
	private MyOBDShareAdapter adapter;

	private SharedPreferences sp;
	private String orgUID;
	private String myCellNo;

	/**
	 * CODE_SUCCESS and CODE_FAILURE equal the server's reply "code" values 2 and 4, so one
	 * constant serves both as reply code and as handler message code.
	 */
	private final int REFRESH = 11;
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	/**
	 * Server-reported "sum" from the last page, compared against end to decide whether the footer
	 * says everything is loaded.
	 */
	private int totalCount = 0;
	/**
	 * Paging window is inclusive: the first request asks for rows 0 to 99, and each successful
	 * page moves it to 100 to 199, and so on.
	 */
	private final int ROW_COUNT = 100;
	private int start = 0;
	private int end = start + ROW_COUNT - 1;

	/**
	 * Request code for AddMyOBDShareActivity, matched in onActivityResult to reload the list.
	 */
	private final int ADD_SHARE = 13;

	private String currentOrgid;
	private String currentUserKey;
	private String currentUsername;
	private ObdDataAdapter dbAdapter;

	/**
	 * Receives the rows that were showing before getSearchData replaced them with search results;
	 * isRestore is set at the same moment.
	 */
	private List<MyOBDShare> listOrg = new ArrayList<MyOBDShare>();

	/**
	 * Message code sent by myRunnable once TIME_LIMIT passes without a reply.
	 */
	private final int TIME_OUT = 15;// 超时项
	private boolean isRestore = false;// 是否回复数据状态

	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private WaitDialog dialog;
	private EditText search_edt;
	private Button back_btn, search_btn;
	private ImageButton add_btn;
	private PullToRefreshListview listView;

	/**
	 * Further handler message codes; the literals 500 (no network) and 444 (empty lookup reply)
	 * are used alongside them.
	 */
	private final int FIND_SUCCESS = 1;
	private final int ADD_CONTACT = 6;
	private final int FIND_FAILTURE = 5;
	private final int ADD_SUCCESS = 3;
	private final int ADD_FAILTURE = 7;
	private final int CELL_NOT_EXISTS = 12;
	private String cellNo;

	/**
	 * Timeout for the phone-number lookup: 10 * 1000 = 10000 ms.
	 */
	private final long TIME_LIMIT = (long) 10 * 1000;

	/**
	 * currentDevice is read in getBasicInfo; device is read in onCreate and drives every share,
	 * add and filter decision.
	 */
	private ObdDevice currentDevice;
	private ObdDevice device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_my_share);

		// Must run before getData, because it sets currentOrgid, the account whose shares are
		// requested.
		getBasicInfo();
		initViews();// 初始化界面
		setListeners();// 设置监听
		setAdapter();// 设置适配器
		orgUID = getSharedPreferences("www.weizhitong.com",
				MODE_APPEND).getString("orgUID", "");
		myCellNo = getSharedPreferences("www.weizhitong.com",
				MODE_APPEND).getString("cell", "");
		ObdDataAdapter dbAdapter = new ObdDataAdapter(this);
		device = dbAdapter.getDefalutDevice(orgUID);

		// Shares are loaded only for an existing default device with isShare 0; otherwise the list
		// is hidden and nothing is requested.
		if (device != null && device.getIsShare() == 0) {
			getData();
		} else {
			listView.setVisibility(View.GONE);
		}
	}

	private void initViews() {

		back_btn = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.list);
		// The footer holds the progress bar and "more" text that the CODE_SUCCESS and 500 cases
		// update; it is disabled so tapping it does nothing.
		loadMoreView = getLayoutInflater().inflate(
				R.layout.listview_footer_obd, null);// 加载列表底部布局
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);// 设置列表底部视图
		// search view and search button
		search_btn = (Button) findViewById(R.id.search_button);
		search_edt = (EditText) findViewById(R.id.search);
		add_btn = (ImageButton) findViewById(R.id.obd_add);

	}

	private void setListeners() {
		back_btn.setOnClickListener(this);
		search_btn.setOnClickListener(this);
		add_btn.setOnClickListener(this);
		// All three callbacks are empty, so typing in the search box triggers nothing until the
		// search button is pressed.
		search_edt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int location, long id) {
				// The tapped position maps to list index location - 1, so position 1 is the first
				// share.
				if (location <= list.size())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MyOBDShareActivity.this);
					builder.setMessage(getString(R.string.wanna_delete_this_share_record));
					builder.setPositiveButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// The delete request runs off the UI thread; without a network
									// it sends 500 and stops.
									new Thread() {
										@Override
										public void run() {
											if (!SystemUtils
													.isNetworkConnected(MyOBDShareActivity.this)) {
												myHandler.obtainMessage(500)
														.sendToTarget();
												return;
											}
											// The share's numeric id is sent as a string.
											String a = HttpRequestOBDClient
													.requestDelMyOBDShare(""
															+ list.get(
																	location - 1)
																	.getId());
											// A null reply is reported as CODE_FAILURE without a
											// description bundle.
											if (a == null)// 返回数据为空
											{
												myHandler.obtainMessage(4)
														.sendToTarget();
											} else {
												try {
													JSONObject obj = new JSONObject(
															a);
													int flag = obj.getInt("code");
													switch (flag) {
													case CODE_SUCCESS:
														// The local row is dropped (on the UI thread) only
														// after the server answers code 2; on code 4 the
														// list stays unchanged, and a parse error sends no
														// message at all.
														myHandler.post(new Runnable() {
															public void run() {
																list.remove(location - 1);
															}
														});
														myHandler
																.obtainMessage(
																		CODE_SUCCESS)
																.sendToTarget();
														break;

													case CODE_FAILURE:
														myHandler.obtainMessage(
																CODE_FAILURE)
																.sendToTarget();
														break;

													default:
														break;
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										}
									}.start();
								}
							});
					builder.setNegativeButton(getString(R.string.btn_cancel),
							null);
					builder.show();
				}
				// Returning false leaves the long press unconsumed by this listener.
				return false;
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			public void onRefresh() {

				// A refresh resets the window to rows 0 to 99 and clears the list before
				// reloading, so pages are not appended twice.
				if (SystemUtils.isNetworkConnected(MyOBDShareActivity.this)) {
					list.clear();
					start = 0;
					end = ROW_COUNT - 1;
					getData();
				} else {
					myHandler.sendEmptyMessage(500);
				}
			}
		});
	}

	/**
	 * dispatchMessage also handles posted runnables, so every message and every posted list update
	 * closes the wait dialog and cancels the pending lookup timeout.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (dialog != null) {
				dialog.cancel();
				dialog = null;
			}
			myHandler.removeCallbacks(myRunnable);
			switch (msg.what) {
			// A found user leads straight into doAdd with the orgUID and name taken from the
			// lookup reply.
			case FIND_SUCCESS:
				getAddCellDialog(getResources().getString(R.string.adding));
				doAdd(msg.getData().getString("targetOrgUID"), msg.getData()
						.getString("targetNickname"));
				break;

			case CODE_SUCCESS:
				// The posted list.addAll was queued before this message, so the list already holds
				// the new rows when the adapter is notified.
				adapter.notifyDataSetChanged();
				if (list.size() == 0)// 如果搜尾结果为空，则隐藏这个listview
				{
					listView.setVisibility(View.GONE);
				} else // 当搜尾结果不为空时,显示这个listview的全部内容
				{
					listView.setVisibility(View.VISIBLE);
				}
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				// end has already been advanced by getData, hence the -1: after the first page end
				// is 199, so a totalCount of 30 gives 30 <= 198 and the footer reads all loaded.
				if ((totalCount <= end - 1)) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.all_loaded);
				}
				break;
			// After adding a share, the search box is cleared and the list is rebuilt from the
			// first page.
			case ADD_SUCCESS:
				search_edt.setText("");
				toastInfo(getString(R.string.just_add_success));
				list.clear();
				start = 0;
				end = ROW_COUNT - 1;
				getData();
				break;

			case CODE_FAILURE:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(msg.getData().getString("desc"));
				break;

			// 500 is the no-network code; the footer then offers a retry instead of a spinner.
			case 500:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(
						R.string.no_connection_prompt));
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;

			case FIND_FAILTURE:
				toastInfo(msg.getData().getString("desc"));
				break;

			case ADD_FAILTURE:
				toastInfo(msg.getData().getString("desc"));
				break;
			case CELL_NOT_EXISTS:
				toastInfo(getString(R.string.not_wzq_user));
				break;
			case TIME_OUT:
				toastInfo(getResources().getString(R.string.overtime));
				break;
			// 444 means the user lookup returned a null or empty reply.
			case 444:
				toastInfo(getString(R.string.connection_error));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 查找好友超时的Runnable
	 */
	private Runnable myRunnable = new Runnable() {

		@Override
		public void run() {
			// Fires only if no message reached myHandler within TIME_LIMIT and the dialog was not
			// cancelled; it only shows a toast and does not stop the lookup thread, so a late
			// reply is still handled.
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.search_button:
			// Both share paths need a default device that is not itself marked isShare 1.
			if (device == null) {
				Toast.makeText(MyOBDShareActivity.this,
						getString(R.string.share_current_obd), 1).show();
				break;
			}
			if (device.getIsShare() == 1) {
				Toast.makeText(MyOBDShareActivity.this,
						getString(R.string.cannot_share), 1).show();
				break;
			}
			findCell();
			break;
		case R.id.obd_add: // 查找要共享给的人再共享当前设备，返回后重新加载列表
			if (device == null) {
				Toast.makeText(MyOBDShareActivity.this,
						getString(R.string.share_current_obd), 1).show();
				break;
			}
			if (device.getIsShare() == 1) {
				Toast.makeText(MyOBDShareActivity.this,
						getString(R.string.cannot_share), 1).show();
				break;
			}
			// The device IMEI and name go to the add screen; its RESULT_OK comes back through
			// onActivityResult with ADD_SHARE.
			Intent intent = new Intent(this, AddMyOBDShareActivity.class);
			intent.putExtra("imei", device.getDeviceId());
			intent.putExtra("username", device.getObdName());
			startActivityForResult(intent, ADD_SHARE);
			break;
		default:
			break;
		}
	}

	private void findCell() {
		// Checks run in order: not empty, valid phone number, network present, not the user's own
		// number; only then are the dialog and timeout started.
		cellNo = search_edt.getText().toString().trim();

		if ((cellNo == null) || "".equals(cellNo)) {
			search_edt.setError(getResources().getString(R.string.account_hint));
			return;
		}

		if (!Validate.validatePhoneNumber(cellNo)) {
			search_edt.setError(getResources().getString(
					R.string.account_error));
			return;
		}

		if (!SystemUtils.isNetworkConnected(MyOBDShareActivity.this)) {
			myHandler.sendEmptyMessage(500);
			return;
		}

		if (myCellNo.equals(cellNo)) {
			toastInfo(getResources().getString(R.string.share_to_self));
			return;
		}

		getAddCellDialog(getResources().getString(R.string.searching));

		// The timeout is queued before the thread starts, so a reply that arrives first finds it
		// pending and removes it in dispatchMessage.
		myHandler.postDelayed(myRunnable, TIME_LIMIT);

		new Thread() {
			public void run() {
				super.run();
				String cellInfo = HttpRequestServiceClient
						.requestUserInfoWithoutEqu(cellNo);
				handleFindCellFeedback(cellInfo);
			}
		}.start();

	}

	/**
	 * 解析查找用户的返回结果并通知界面
	 */
	private void handleFindCellFeedback(String cellInfo) {
		// Runs on the lookup thread and turns the reply into one message: userinfo 1 means found,
		// 0 means not a user, anything else carries the server's desc.
		if (!TextUtils.isEmpty(cellInfo)) {
			Message msg = new Message();
			try {
				JSONObject obj = new JSONObject(cellInfo);
				int code = obj.getInt("code");
				switch (code) {
				case CODE_SUCCESS:
					JSONObject resObj = obj.getJSONObject("result");
					int res = Integer.parseInt(resObj.getString("userinfo"));
					if (res == 1) {
						Bundle bundle = new Bundle();
						bundle.putString("targetNickname",
								resObj.getString("name"));
						bundle.putString("targetOrgUID",
								resObj.getString("orgUID"));
						msg.what = FIND_SUCCESS;
						msg.setData(bundle);
					} else if (res == 0) {
						msg.what = CELL_NOT_EXISTS;
					} else {
						msg.what = FIND_FAILTURE;
						Bundle bundle = new Bundle();
						bundle.putString("desc", obj.getString("desc"));
						msg.setData(bundle);
					}
					break;
				case CODE_FAILURE:
					msg.what = FIND_FAILTURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", obj.getString("desc"));
					msg.setData(bundle);
					break;
				// Any other code leaves msg.what at 0; that matches no handler case, but
				// dispatching it still closes the dialog and the timeout.
				default:
					break;
				}
			} catch (JSONException e) {
				// A malformed reply is shown to the user as a find failure carrying the exception
				// message.
				e.printStackTrace();
				msg.what = FIND_FAILTURE;
				Bundle bundle = new Bundle();
				bundle.putString("desc", e.getMessage());
				msg.setData(bundle);
			}
			myHandler.sendMessage(msg);
		} else {
			// A null or empty reply skips parsing and is reported as 444.
			myHandler.sendEmptyMessage(444);
		}
	}

	private void getAddCellDialog(String content) {
		// The dialog is kept in a field so myHandler can close it; if the user cancels it, the
		// timeout is withdrawn so no stray timeout toast appears.
		dialog = new WaitDialog(this);
		dialog.show(null, content);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void setAdapter() {
		adapter = new MyOBDShareAdapter(MyOBDShareActivity.this, list);
		listView.setAdapter(adapter);// 设置适配器

	}

	/**
	 * 获取初次进入页面的数据
	 */
	private void getData() {
		// Checked before starting the thread, so without a network no request is sent and the
		// retry footer is shown.
		if (!SystemUtils.isNetworkConnected(MyOBDShareActivity.this)) {
			myHandler.sendEmptyMessage(500);
			return;
		}
		new Thread() {
			public void run() {
				super.run();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Asks for the window start..end of currentOrgid's shares, with both bounds sent
				// as strings.
				String a = HttpRequestOBDClient.requestDisplayMyOBDShare(
						currentOrgid, start+"", end+"");
				if (a == null)
					{
						Message msg = new Message();
						msg.what = CODE_FAILURE;
						Bundle bundle = new Bundle();
						bundle.putString("desc", getString(R.string.no_data));
						msg.setData(bundle);
						myHandler.sendMessage(msg);
					}
				else {
					try {
						JSONObject obj = new JSONObject(a);
						int flag = obj.getInt("code");
						Message msg = null;
						switch (flag) {
						case CODE_SUCCESS:
							msg = new Message();
							// totalCount takes the server's sum before filtering, so it can exceed
							// the rows actually shown.
							totalCount = obj.getJSONObject("result").getInt(
									"sum");
							JSONArray resArray = obj.getJSONObject("result")
									.getJSONArray("result");
							final List<MyOBDShare> page = new ArrayList<MyOBDShare>();
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject resObj = resArray.getJSONObject(i);
								MyOBDShare info = new MyOBDShare();
								info.setId(resObj.getInt("id"));
								info.setTarget_orgUID(resObj
										.getString("target_orgUID"));
								info.setIMEI(resObj.getString("IMEI"));
								info.setUsername(resObj.getString("username"));
								info.setTarget_username(resObj
										.getString("target_username"));
								// Only rows for the default device's IMEI are kept, and their
								// username is replaced with the device's local name.
								if (device.getDeviceId().equals(info.getIMEI())) {
									info.setUsername(device.getObdName());
									page.add(info);
								}
							}
							// Rows are appended on the UI thread; this post is queued before the
							// CODE_SUCCESS message below, which keeps the adapter refresh after
							// the append.
							myHandler.post(new Runnable() {
								public void run() {
									list.addAll(page);
								}
							});
							// The window moves forward only on a successful page, e.g. 0..99
							// becomes 100..199.
							start = end + 1;
							end += ROW_COUNT;
							msg.what = CODE_SUCCESS;
							break;
						case CODE_FAILURE:
							msg = new Message();
							msg.what = CODE_FAILURE;
							Bundle bundle = new Bundle();
							bundle.putString("desc", obj.getString("desc"));
							msg.setData(bundle);
							break;
						// Other codes and JSON errors send no message, so the list stays as it
						// was.
						default:
							break;
						}
						if (msg != null) {
							myHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first, non-repeated press of the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void getBasicInfo() {
		// Read with MODE_PRIVATE; onCreate reads the same preference file again for orgUID and
		// cell.
		sp = getSharedPreferences("www.weizhitong.com", MODE_PRIVATE);
		currentOrgid = sp.getString("orgUID", "");
		currentUserKey = sp.getString("userKey", "");
		currentUsername = sp.getString("username", "");
		dbAdapter = new ObdDataAdapter(this);
		currentDevice = dbAdapter.getDefalutDevice(currentOrgid);
	}

	/**
	 * Shares the current device with the user found by findCell; the request also carries the
	 * current time in milliseconds as a string.
	 */
	private void doAdd(final String targetOrgUID, final String targetNickname) {
		if (!SystemUtils.isNetworkConnected(MyOBDShareActivity.this)) {
			myHandler.sendEmptyMessage(500);
			return;
		}
		new Thread() {
			public void run() {
				Message msg = new Message();
				String requestAddRecResult = HttpRequestOBDClient
						.requestAddMyOBDShare(
								orgUID,
								device.getDeviceId(),
								device.getObdName(),
								targetOrgUID,
								targetNickname,
								String.valueOf(new Date().getTime()));
				// A null reply becomes an add failure with the connection-error text.
				if (requestAddRecResult == null) {
					msg.what = ADD_FAILTURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", getString(R.string.connection_error));
					msg.setData(bundle);
					myHandler.sendMessage(msg);
				} else {
					try {
						JSONObject obj = new JSONObject(requestAddRecResult);
						int resultCode = obj.getInt("code");
						// Only codes 2 and 4 set a message code; any other code sends a message
						// with what 0, which just closes the dialog.
						switch (resultCode) {
						case 2:
							msg.what = ADD_SUCCESS;
							break;
						case 4:
							msg.what = ADD_FAILTURE;
							Bundle bundle = new Bundle();
							bundle.putString("desc", obj.getString("result"));
							msg.setData(bundle);
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						msg.what = ADD_FAILTURE;
						Bundle bundle = new Bundle();
						bundle.putString("desc", e.getMessage());
						msg.setData(bundle);
					}
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	private void toastInfo(String result) {
		Toast.makeText(this, result, 1).show();
	}

	/**
	 * Searches the shares received by currentOrgid for the typed text and swaps the results into
	 * the list.
	 */
	private void getSearchData() {
		if (!SystemUtils.isNetworkConnected(MyOBDShareActivity.this)) {
			myHandler.sendEmptyMessage(500);
			return;
		}
		getProgressDialog(getString(R.string.searching));
		new Thread() {
			public void run() {
				super.run();
				String a = HttpRequestOBDClient.requestSearchReceivedOBDShare(
						currentOrgid, search_edt.getText().toString().trim());
				System.out.println("log history " + a);
				if (a == null)// 返回数据为空
				{
					Message msg = new Message();
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", getString(R.string.no_data));
					msg.setData(bundle);
					myHandler.sendMessage(msg);
				} else {
					try {
						JSONObject obj = new JSONObject(a);
						int flag = obj.getInt("code");
						Message msg = null;
						switch (flag) {
						case CODE_SUCCESS:
							msg = new Message();
							JSONArray resArray = obj.getJSONObject("result")
									.getJSONArray("result");
							final List<MyOBDShare> found = new ArrayList<MyOBDShare>();
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject resObj = resArray.getJSONObject(i);
								MyOBDShare info = new MyOBDShare();
								info.setId(resObj.getInt("id"));
								info.setTarget_orgUID(resObj
										.getString("target_orgUID"));
								info.setIMEI(resObj.getString("IMEI"));
								info.setUsername(resObj.getString("username"));
								info.setTarget_username(resObj
										.getString("target_username"));
								found.add(info);
							}
							// The rows shown before the search are copied into listOrg, then
							// replaced with the results, all on the UI thread ahead of the
							// CODE_SUCCESS message.
							myHandler.post(new Runnable() {
								public void run() {
									for (int l = 0; l < list.size(); l++) {
										listOrg.add(list.get(l));
									}
									list.clear();
									list.addAll(found);
									isRestore = true;
								}
							});
							msg.what = CODE_SUCCESS;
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
						if (msg != null) {
							myHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return from the ADD_SHARE screen reloads the list from row 0; other
		// results and request codes leave it unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case ADD_SHARE:
				list.clear();
				start = 0;
				end = ROW_COUNT - 1;
				getData();
				break;

			default:
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void getProgressDialog(String message) {
		// Same as getAddCellDialog but with an empty title; cancelling it also withdraws the
		// lookup timeout.
		dialog = new WaitDialog(this);
		dialog.show("", message);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnable);

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics session calls are paired: onResume here and onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
