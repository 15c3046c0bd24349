/*
 * Shows the signed-in user's contacts inside MainActivity, with search, a side index bar and a
 * long-press action menu. onCreate must run first: it reads session values from SharedPreferences,
 * opens the local PhoneAdapter table, builds the views and queues the first load. ContactHandler
 * is the hub. Worker threads fetch or change data over the network or in the local table, then
 * send it result codes, and its handleMessage updates views and shows toasts on the handler's
 * thread. The full set lives in listBasicData, and the rows on screen live in list; ListView
 * positions reach list only after subtracting the three header rows held in m_index.
 */
package com.eldatro.linearlayout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.PhoneResult;
import com.garrivik.db.PhoneAdapter;
import com.garrivik.http.data.HttpRequestContactClient;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.garrivik.http.object.ContractsResultSearch;
import com.eldatro.R;
import com.eldatro.activity.MainActivity;
import com.eldatro.activity.contacts.AddContactsActivity;
import com.eldatro.activity.contacts.ContactDetailActivity;
import com.eldatro.activity.contacts.ShareToHimActivity;
import com.eldatro.activity.map.PickLocationActivity;
import com.eldatro.activity.map.TraceActivity;
import com.eldatro.activity.more.ShareSettingActivity;
import com.eldatro.adapter.ContactAdapter;
import com.eldatro.ui.SideBar;
import com.eldatro.ui.WaitDialog;
import com.eldatro.ui.wztLinearLayout;
import com.eldatro.util.BaiduMapUtils;
import com.eldatro.util.PinyinSearch;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.TimeUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactLinearLayout extends wztLinearLayout implements
		View.OnClickListener {
	private Context mContext;
	private SharedPreferences sp;
	/**
	 * Session values read once in onCreate and sent with every server request made here.
	 */
	private String localOrgUID;

	private ListView mListView;
	private ContactAdapter adapter;
	/**
	 * Rows currently given to the adapter: a filtered or full copy of listBasicData. position and
	 * item-click indexes refer to this list, not to listBasicData.
	 */
	private ArrayList<PhoneResult> list = new ArrayList<PhoneResult>();
	private String nicknameStr;

	private SideBar indexBar;
	private WindowManager mWindowManager;
	private TextView mDialogText;
	private EditText editinput;

	private Button contacts_add;
	private Button button_fresh;
	private PhoneAdapter ldb;

	private View head;
	private View head2;
	private View head3;
	private String userKey;
	private View contact_view;
	private SharedPreferences settings;
	/**
	 * Full contact set from the last load, replaced by the worker threads in CONTACT_FIND and
	 * onRefresh. Search and redisplay copy entries from it into list by reference.
	 */
	private ArrayList<PhoneResult> listBasicData;
	/**
	 * Created when the field is initialised with the no-argument Handler constructor, so it is
	 * bound to the constructing thread's Looper, and every handleMessage runs on that thread.
	 */
	private ContactHandler mContactHandler = new ContactHandler();
	/**
	 * Index into list of the contact picked by long-press. It is set in onCreateContextMenu and
	 * read later by the dialog, the menu actions and the worker threads.
	 */
	private int position;

	private int rights_position;
	private int rights_track;
	private String update_datetime;
	/**
	 * Contact location and rights, filled by ifSuccess or ifNaviSuccess only when getRights equals
	 * SUCCESS, then read by the matching handler case.
	 */
	private double longitude;
	private double latitude;
	private String address;
	/**
	 * The user's own stored position as strings, filled by getPosition(Context); missing keys give
	 * "0", "0" and "".
	 */
	private String _lng;
	private String _lat;
	private String _address;
	/**
	 * Compared with the "code" field of server replies; they are not handler message codes.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int SUCCESS = 1;
	/**
	 * Delay of 30 000 ms before myRunnable posts TIME_OUT.
	 */
	private final long TIME_LIMIT = 30 * 1000;
	/**
	 * Message code handled by ContactHandler. Its value 16 differs from every handler code (0–5,
	 * 10–15, 444, 500, 2001, 2002).
	 */
	private final int TIME_OUT = 16;
	/**
	 * Number of header views added in initViews. A ListView position of 3 is the first contact,
	 * list.get(0).
	 */
	private int m_index = 3;

	public ContactLinearLayout(Context context) {
		super(context);
	}

	public ContactLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * mContext must be a MainActivity, since initViews and the handlers cast it. The ldb opened
	 * here is closed in onDestroy.
	 */
	public void onCreate(Context ctx) {
		mContext = ctx;
		sp = mContext.getSharedPreferences("www.weizhitong.com", 0);
		localOrgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
		nicknameStr = sp.getString("username", "");
		ldb = new PhoneAdapter(mContext, localOrgUID);
		ldb.open();
		initViews();
		setListeners();
	}

	/**
	 * Builds the list with three headers, in the order that m_index assumes. It also adds the
	 * floating index letter as a window overlay, wires live search, and ends by queueing the first
	 * server load.
	 */
	private void initViews() {
		mListView = (ListView) this.findViewById(R.id.wzt_contact_list);
		indexBar = (SideBar) this.findViewById(R.id.sideBar);
		mDialogText = (TextView) LayoutInflater.from(mContext).inflate(
				R.layout.list_position, null);
		contacts_add = (Button) this.findViewById(R.id.contacts_add);
		button_fresh = (Button) this.findViewById(R.id.wzt_contact_map);
		head = ((MainActivity) mContext).getLayoutInflater().inflate(
				R.layout.contact_head, null);
		head2 = ((MainActivity) mContext).getLayoutInflater().inflate(
				R.layout.contact_head2, null);
		head3 = ((MainActivity) mContext).getLayoutInflater().inflate(
				R.layout.contact_head3, null);
		contact_view = (View) findViewById(R.id.contacts_view);
		// 不显示悬浮textview
		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		((MainActivity) mContext).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The overlay cannot be touched or focused, so touches pass through to the list. It is
		// added straight to the WindowManager and must be removed in onDestroy.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// 添加视图到窗口
		mWindowManager.addView(mDialogText, lp);
		indexBar.setTextView(mDialogText);
		// The search box belongs to the first header, so it is found through head and not through
		// this layout.
		editinput = (EditText) head.findViewById(R.id.editText1);
		mListView.addHeaderView(head);
		mListView.addHeaderView(head2);
		mListView.addHeaderView(head3);
		// Rebuilds list from listBasicData on every change. For input PinyinSearch treats as
		// pinyin, a sort key containing Chinese is matched with pyMatches; otherwise the remark
		// name must start with the input. Any other input matches when the remark name contains
		// it. Clearing the box copies every entry back.
		editinput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				PinyinSearch search = new PinyinSearch();
				String condition = s.toString();
				
				if (list != null) {
					list.clear();
				}
				// 判断输入框是否为空
				if(condition.length() > 0){
				// 查询基础数据库，是否有匹配数据
				if (listBasicData != null && listBasicData.size() > 0) {
					// 循环遍历需要显示的数据集合
					for (PhoneResult m_data : listBasicData) {
						boolean isMatched = false;
						String sort_key = m_data.getSort_key();
						String name = m_data.getRemake_name();
						if (search.isPinYin(condition)) {
							if (search.containCn(sort_key)) {
								// Spaces are removed only for pinyin matching, so "zhang san" is
								// matched as "zhangsan".
								isMatched = search.pyMatches(sort_key,
										condition.replaceAll(" ", ""));
							} else {
								if (name != null && name.startsWith(condition)) {
									isMatched = true;
								}
							}
						} else {
							if (name != null && name.contains(condition)) {
								isMatched = true;
							}
						}
						if (isMatched)
							list.add(m_data);
					}
				}
				}else if (listBasicData != null) {
					for(int i=0;i<listBasicData.size(); i++ ){
						list.add(listBasicData.get(i));
					}
				}
				// adapter is null until the first CONTACT_DISPLAY. It holds list itself, so a
				// notify is enough to show the new rows.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Starts empty; the CONTACT_FIND worker replaces it, and search works on the empty list
		// until then.
		listBasicData = new ArrayList<PhoneResult>();
		// Only queues CONTACT_FIND, so setListeners in onCreate still runs before the load begins.
		mContactHandler.findContacts();
	}

	/**
	 * Reads the user's own last stored position. It differs from the private getPosition(), which
	 * asks the server for the selected contact's position. The "0" defaults let Float.parseFloat
	 * in CONTACT_NAVI_SUCCESS yield 0.0.
	 */
	public void getPosition(Context context) {
		settings = context.getSharedPreferences("writeposition", 0);
		_lng = settings.getString("my_longitude", "0");
		_lat = settings.getString("my_latitude", "0");
		_address = settings.getString("address", "");
	}

	private void setListeners() {
		contacts_add.setOnClickListener(this);
		button_fresh.setOnClickListener(this);
		head3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						ShareSettingActivity.class);
				mContext.startActivity(intent);
			}
		});
		// Opens TraceActivity for the user's own stored position, with the user's org id as both
		// target and viewer and rights_track fixed at "1".
		head2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPosition(mContext);
				Intent intent = new Intent(mContext, TraceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("target_orgid", localOrgUID);
				bundle.putString("orgid", localOrgUID);
				bundle.putString("longitude", _lng);
				bundle.putString("latitude", _lat);
				bundle.putString("targetUserName", nicknameStr);
				bundle.putString("rights_track", "1");
				bundle.putString("record_time", TimeUtils.getCurrentDateTime());
				bundle.putString("address", _address);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		mListView.setOnCreateContextMenuListener((MainActivity) mContext);
		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// arg2 counts the header rows, so tapping the first contact gives arg2 3
						// and list.get(0). Request code 113 brings the result back to
						// onBuddyActivityResult.
						PhoneResult result = list.get(arg2 - m_index);
						Intent intent = new Intent(mContext,
								ContactDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("phoneResult", result);
						intent.putExtras(bundle);
						((Activity) mContext).startActivityForResult(intent, 113);
					}
				});
	}

	/**
	 * Drops any search filter by copying every entry into list. It then creates a fresh adapter,
	 * gives it the header offset and installs it; it runs on every CONTACT_DISPLAY.
	 */
	private void initShowData() {
		list.clear();
		if (listBasicData != null) {
			for (int i = 0; i < listBasicData.size(); i++) {
				list.add(listBasicData.get(i));
			}
		}
		adapter = new ContactAdapter(mContext, list, mListView);
		adapter.setPosition(m_index);
		adapter.notifyDataSetChanged();
		mListView.setAdapter(adapter);
	}

	public void onRestart() {

	}

	public void onUpdate() {

	}

	/**
	 * Pairs with onCreate and initViews: closes the table opened there and removes the overlay
	 * added to the window.
	 */
	public void onDestroy() {
		ldb.close();
		mWindowManager.removeView(mDialogText);
	}

	/**
	 * Request codes 0–5 start work, and codes 10–15, 2001 and 2002 carry results sent back by
	 * worker threads. 444, 500 and TIME_OUT come from the outer class's fetchers.
	 */
	class ContactHandler extends Handler {
		private final int CONTACT_FIND = 0;
		private final int CONTACT_SORT = 1;
		private final int CONTACT_DISPLAY = 2;
		private final int CONTACT_DELETE = 3;
		private final int CONTACT_HOMEPAGE = 4;
		private final int CONTACT_NAVI = 5;
		private final int CONTACT_DELETE_SUCCESS = 10;
		private final int CONTACT_DELETE_FAILTURE = 11;
		private final int CONTACT_HOMEPAGE_SUCCESS = 12;
		private final int CONTACT_HOMEPAGE_FAILTURE = 13;
		private final int CONTACT_GETPS_SUCCESS = 14;
		private final int CONTACT_GETPS_FAILTURE = 15;
		private final int CONTACT_NAVI_SUCCESS = 2001;
		private final int CONTACT_NAVI_FAILTURE = 2002;

		@Override
		public void handleMessage(Message msg) {
			// Every message first cancels the wait dialog, if one was ever created, so any reply
			// or timeout ends the progress shown by getProgressDialog.
			if (null != dialog) {
				dialog.cancel();
			}
			switch (msg.what) {
			case CONTACT_FIND:
				// After a non-null fetch, the worker replaces the local table and reads it back,
				// so listBasicData holds stored rows. A null fetch leaves listBasicData null and
				// the table unchanged, so the display shows no rows.
				Thread contacts_thread = new Thread() {
					public void run() {
						ContractsResultSearch contractlist = new ContractsResultSearch();
						listBasicData = contractlist.getAllContractsListObj(
								localOrgUID, userKey);
						if (listBasicData != null) {
							// 删除数据库数据
							ldb.deleteAllData();
							// 数据写入数据库
							ldb.insertContractsResult(listBasicData);
							// 重新获取数据
							listBasicData = ldb.queryAllData();
						}

						mContactHandler.sendEmptyMessage(CONTACT_DISPLAY);
					}
				};
				contacts_thread.start();
				break;
			// Hides the loading view, rebuilds the adapter and attaches the side index bar to the
			// list.
			case CONTACT_DISPLAY:
				contact_view.setVisibility(View.GONE);
				initShowData();
				indexBar.setListView(mListView, 0);
				indexBar.setVisibility(View.VISIBLE);
				break;
			case CONTACT_DELETE:
				// Reply code 2 queues DELETE_SUCCESS and code 4 queues a failure carrying the
				// server's "result" text; any other code queues nothing. A parsed reply or a JSON
				// error both queue CONTACT_DISPLAY next, but a null reply only queues the no_data
				// failure.
				Thread mythread = new Thread() {
					public void run() {
						String result = HttpRequestContactClient.deletecontact(
								list.get(position).getAddress_id(),
								localOrgUID, userKey);
						if (result == null) {
							Message msg1 = new Message();
							msg1.what = CONTACT_DELETE_FAILTURE;
							Bundle bundle1 = new Bundle();
							bundle1.putString("desc",
									mContext.getString(R.string.no_data));
							msg1.setData(bundle1);
							mContactHandler.sendMessage(msg1);
						} else {
							try {
								JSONObject obj = new JSONObject(result);
								int code = obj.getInt("code");
								Message msg = null;
								switch (code) {
								case 2:
									msg = new Message();
									msg.what = CONTACT_DELETE_SUCCESS;
									Bundle bundle = new Bundle();
									bundle.putString("result", result);
									msg.setData(bundle);
									break;
								case 4:
									msg = new Message();
									msg.what = CONTACT_DELETE_FAILTURE;
									Bundle bundle1 = new Bundle();
									bundle1.putString("desc",
											obj.getString("result"));
									msg.setData(bundle1);
									break;
								}
								if (msg != null)
									mContactHandler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							mContactHandler.sendEmptyMessage(CONTACT_DISPLAY);
						}

					}
				};
				mythread.start();
				break;
			case CONTACT_HOMEPAGE:
				// Same reply handling as delete, but without a redisplay; a success updates the
				// entry in place.
				Thread mycontactthread = new Thread() {
					public void run() {
						String result = HttpRequestContactClient.addhomepage(
								list.get(position).getAddress_id(), localOrgUID,
								userKey, list.get(position).getTarget_orguid());
						if (result == null) {
							Message msg1 = new Message();
							msg1.what = CONTACT_HOMEPAGE_FAILTURE;
							Bundle bundle1 = new Bundle();
							bundle1.putString("desc",
									mContext.getString(R.string.no_data));
							msg1.setData(bundle1);
							mContactHandler.sendMessage(msg1);
						} else {
							try {
								JSONObject obj = new JSONObject(result);
								int code = obj.getInt("code");
								Message msg = null;
								switch (code) {
								case 2:
									msg = new Message();
									msg.what = CONTACT_HOMEPAGE_SUCCESS;
									Bundle bundle = new Bundle();
									bundle.putString("result", result);
									msg.setData(bundle);
									break;
								case 4:
									msg = new Message();
									msg.what = CONTACT_HOMEPAGE_FAILTURE;
									Bundle bundle1 = new Bundle();
									bundle1.putString("desc",
											obj.getString("result"));
									msg.setData(bundle1);
									break;
								}
								if (msg != null)
									mContactHandler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}
				};
				mycontactthread.start();
				break;
			case CONTACT_NAVI:
				getNaviPosition();
				break;
			// arg1 holds getRights. Only SUCCESS (1) opens TraceActivity with the fields ifSuccess
			// just stored; any other value shows a toast.
			case CONTACT_GETPS_SUCCESS:
				switch (msg.arg1) {
				case SUCCESS:
					Intent intent = new Intent(mContext, TraceActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("target_orgid",
							list.get(position).getTarget_orguid());
					bundle.putString("orgid", localOrgUID);
					bundle.putString("latitude", String.valueOf(latitude));
					bundle.putString("longitude", String.valueOf(longitude));
					bundle.putString("rights_track",
							String.valueOf(rights_track));
					bundle.putString("targetUserName", list.get(position)
							.getName());
					bundle.putString("record_time", update_datetime);
					bundle.putString("address", address);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
					break;
				default:
					toastInfo(mContext.getString(R.string.no_relative_info));
					break;
				}
				break;
			// Reloads the user's own stored position, then passes it first and the contact's
			// coordinates second.
			case CONTACT_NAVI_SUCCESS:
				switch (msg.arg1) {
				case SUCCESS:
					getPosition(mContext);
					BaiduMapUtils.baiduNavi((MainActivity) mContext,
							Float.parseFloat(_lat), Float.parseFloat(_lng),
							(float) latitude, (float) longitude);
					break;
				default:
					toastInfo(mContext
							.getString(R.string.no_relative_position_info));
					break;
				}
				break;
			case CONTACT_GETPS_FAILTURE:
				toastInfo(getResources().getString(
						R.string.contacts_add_homepage_failture)
						+ msg.getData().getString("desc"));
				break;
			case CONTACT_NAVI_FAILTURE:
				toastInfo(getResources().getString(
						R.string.contacts_navi_failture)
						+ msg.getData().getString("desc"));
				break;
			// Sent when the share-and-position request returns null; 500 is sent when SystemUtils
			// reports no network.
			case 444:
				toastInfo(getResources().getString(R.string.connection_error));
				break;
			case 500:
				toastInfo(getResources().getString(
						R.string.no_connection_prompt));
				break;
			case TIME_OUT:
				toastInfo(getResources().getString(R.string.overtime));
				break;
			// Reads list.get(position) before CONTACT_DISPLAY rebuilds list. The row is deleted
			// from the table by id and the same entry is removed from listBasicData by equality.
			case CONTACT_DELETE_SUCCESS:
				toastInfo(getResources().getString(
						R.string.contacts_delete_db_success));
				ldb.deleteOneByID(list.get(position).getId());
				listBasicData.remove(list.get(position));
				sendEmptyMessage(CONTACT_DISPLAY);
				break;
			case CONTACT_DELETE_FAILTURE:
				toastInfo(getResources().getString(
						R.string.contacts_delete_db_failture)
						+ msg.getData().getString("desc"));
				break;
			// Marks the contact as a home-page entry in the table, in the shown entry and in the
			// listBasicData entry found with indexOf.
			case CONTACT_HOMEPAGE_SUCCESS:
				toastInfo(getResources()
						.getString(R.string.contacts_add_homepage_success));
				ldb.updateHomePage(list.get(position).getId(), 1);
				list.get(position).setHomepage(1);
				int index = listBasicData.indexOf(list.get(position));
				listBasicData.get(index).setHomepage(1);
				break;
			case CONTACT_HOMEPAGE_FAILTURE:
				toastInfo(getResources().getString(
						R.string.contacts_add_homepage_failture)
						+ msg.getData().getString("desc"));
				break;
			}
		}

		private void toastInfo(String str) {
			Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
		}

		/**
		 * These helpers only queue a request code; the work starts later in handleMessage.
		 */
		public void findContacts() {
			this.sendEmptyMessage(CONTACT_FIND);
		}

		public void addtohomepage() {
			this.sendEmptyMessage(CONTACT_HOMEPAGE);
		}

		public void DeleteContacts() {
			this.sendEmptyMessage(CONTACT_DELETE);
		}

		public void NaviContacts() {
			this.sendEmptyMessage(CONTACT_NAVI);
		}
	}

	/**
	 * Converts the ListView position into a list index, then asks MainActivity to show dialog
	 * 1020, which onCreateDialog builds. A menuInfo of another type throws ClassCastException,
	 * which is ignored, leaving position unchanged.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			AdapterView.AdapterContextMenuInfo info;
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			position = info.position - m_index;
			((MainActivity) mContext).showDialog(1020);
		} catch (ClassCastException e) {
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds only dialog 1020, and only while position is a valid list index; otherwise it returns
	 * null. The title is the remark name, falling back to the account name when that is null,
	 * empty or the text "null". Each exit path calls removeDialog, so the next long-press builds a
	 * new dialog with the new title.
	 */
	public Dialog onCreateDialog(int id) {
		AlertDialog selectDialog = null;
		switch (id) {
		case 1020:
			if (position >= 0 && position < list.size()) {
				String nickName = list.get(position).getRemake_name();
				if (nickName == null || nickName.equals("")
						|| nickName.equals("null")) {
					nickName = list.get(position).getName();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
						.setTitle(nickName)
						.setItems(R.array.contact_array,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										onMenuItemClick(1020, which);
										((MainActivity) mContext)
												.removeDialog(1020);
									}
								});
				selectDialog = builder.setOnKeyListener(new KeyClick(1020))
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								((MainActivity) mContext).removeDialog(1020);
							}
						})
						.create();
			}
			break;
		}
		return selectDialog;
	}

	/**
	 * which indexes R.array.contact_array: 0 deletes, 1 calls, 2 fetches the contact's position
	 * for tracing, 3 shares, 4 navigates, and 5 picks a location.
	 */
	public void onMenuItemClick(int type, int which) {
		switch (type) {
		case 1020:
			if (which == 0) {
				// 删除联系人
				mContactHandler.DeleteContacts();
			} else if (which == 1) {
				Intent intent = new Intent("android.intent.action.CALL",
						Uri.parse("tel:" + list.get(position).getTel()));
				mContext.startActivity(intent);
			} else if (which == 2) {
				getPosition();
			} else if (which == 3) {
				Intent intent = new Intent(mContext,
						ShareToHimActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("orguid", ((MainActivity) mContext).getOrgId());
				// Unlike the dialog title, this falls back to the account name only for a null or
				// empty remark name, not for "null".
				if (list.get(position).getRemake_name() == null
						|| "".equals(list.get(position).getRemake_name())) {
					bundle.putString("target_name", list.get(position)
							.getName());
				} else {
					bundle.putString("target_name", list.get(position)
							.getRemake_name());
				}
				bundle.putString("target_orguid", list.get(position)
						.getTarget_orguid());
				bundle.putString("cell", list.get(position).getTel());
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			} else if (which == 4) {
				mContactHandler.NaviContacts();
			} else if (which == 5) {
				String orguid = list.get(position).getTarget_orguid();
				// Opens the location picker only when the contact has a target org uid; otherwise
				// shows a toast.
				if(null!=orguid&&!"".equals(orguid)){
				Intent intent = new Intent(mContext,
						PickLocationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("orguid", orguid);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
				}else{
					Toast.makeText(mContext, mContext.getString(R.string.no_guide), Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
	}

	/**
	 * Shows the wait dialog and schedules a timeout 30 s ahead, then requests on a worker thread.
	 * ifNaviSuccess turns the reply into a handler message.
	 */
	private void getNaviPosition() {
		if (SystemUtils.isNetworkConnected(mContext)) {
			getProgressDialog();
			mContactHandler.postDelayed(myRunnable, TIME_LIMIT);
			Thread shareandPosition = new Thread() {
				public void run() {
					String result = HttpRequestSettingClient
							.requestShareAndPosition(localOrgUID, list.get(
									position).getTarget_orguid(), userKey);
					ifNaviSuccess(result);
				}
			};
			shareandPosition.start();
		} else {
			mContactHandler.sendEmptyMessage(500);
		}
	}

	/**
	 * Code 2 sends CONTACT_NAVI_SUCCESS with arg1 set to getRights parsed from a string. When that
	 * is 1, the coordinates, rights, time and address are stored in fields before sending, so the
	 * handler reads them after. Code 4 sends the failure with "desc", and other codes send
	 * nothing. For example, getRights "0" gives arg1 0 and a toast.
	 */
	private void ifNaviSuccess(String resultStr) {
		if (resultStr != null) {
			Message msg = null;
			try {
				JSONObject obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				if (code == CODE_SUCCESS) {
					msg = new Message();
					JSONObject resObject = obj.getJSONObject("result");
					int getRights = Integer.parseInt(resObject
							.getString("getRights"));
					msg.what = mContactHandler.CONTACT_NAVI_SUCCESS;
					msg.arg1 = getRights;
					if (getRights == SUCCESS) {
						longitude = resObject.getDouble("longitude");
						latitude = resObject.getDouble("latitude");
						rights_position = resObject.getInt("rights_position");
						rights_track = resObject.getInt("rights_track");
						update_datetime = resObject.getString("update_datetime");
						address = resObject.getString("address");
					}
				} else if (code == CODE_FAILURE) {
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = mContactHandler.CONTACT_NAVI_FAILTURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				}
				if (msg != null)
					mContactHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			mContactHandler.sendEmptyMessage(444);
		}
	}

	/**
	 * Posted 30 s ahead by both fetchers and removed only by the wait dialog's cancel listener.
	 */
	Runnable myRunnable = new Runnable() {
		public void run() {
			mContactHandler.sendEmptyMessage(TIME_OUT);
		}
	};

	/**
	 * Same flow as getNaviPosition, except that ifSuccess tags the reply with the GETPS codes.
	 */
	private void getPosition() {
		if (SystemUtils.isNetworkConnected(mContext)) {
			getProgressDialog();
			mContactHandler.postDelayed(myRunnable, TIME_LIMIT);
			Thread shareandPosition = new Thread() {
				public void run() {
					String result = HttpRequestSettingClient
							.requestShareAndPosition(localOrgUID, list.get(
									position).getTarget_orguid(), userKey);
					ifSuccess(result);
				}
			};
			shareandPosition.start();
		} else {
			mContactHandler.sendEmptyMessage(500);
		}
	}

	/**
	 * Parses the same reply shape as ifNaviSuccess. A success leads to TraceActivity instead of
	 * navigation.
	 */
	private void ifSuccess(String resultStr) {
		if (resultStr != null) {
			Message msg = null;
			try {
				JSONObject obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				if (code == CODE_SUCCESS) {
					msg = new Message();
					JSONObject resObject = obj.getJSONObject("result");
					int getRights = Integer.parseInt(resObject
							.getString("getRights"));
					msg.what = mContactHandler.CONTACT_GETPS_SUCCESS;
					msg.arg1 = getRights;
					if (getRights == SUCCESS) {
						longitude = resObject.getDouble("longitude");
						latitude = resObject.getDouble("latitude");
						rights_position = resObject.getInt("rights_position");
						rights_track = resObject.getInt("rights_track");
						update_datetime = resObject.getString("update_datetime");
						address = resObject.getString("address");
					}
				} else if (code == CODE_FAILURE) {
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = mContactHandler.CONTACT_GETPS_FAILTURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				}
				if (msg != null)
					mContactHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			mContactHandler.sendEmptyMessage(444);
		}
	}

	/**
	 * The back key removes dialog id and consumes the event; other keys return false and keep
	 * their default handling.
	 */
	class KeyClick implements DialogInterface.OnKeyListener {
		int id;
		public KeyClick(int id) {
			this.id = id;
		}

		@Override
		public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
			boolean isKonwn = false;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				isKonwn = true;
				((MainActivity) mContext).removeDialog(id);
				break;
			}
			return isKonwn;
		}
	}

	/**
	 * 子功能页面返回
	 */
	public void onBuddyActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onBuddyActivityResult(requestCode, resultCode, data);
		// 添加联系人、联系人详情返回(114)时，若有更新(isResultFresh 为1)则从本地数据库重新加载
		if (requestCode == 113 && resultCode == 114 && data != null
				&& data.getIntExtra("isResultFresh", 0) == 1) {
			onRefresh();
		}
	}

	/**
	 * 系统按键返回
	 */
	@Override
	public void onKeyDown() {
		super.onKeyDown();
	}

	@Override
	public void onClick(View v) {
		// The wzt_contact_map button reloads from the server. Add contact uses request code 113,
		// which onBuddyActivityResult checks.
		switch (v.getId()) {
		case R.id.wzt_contact_map:
			mContactHandler.findContacts();
			break;
		case R.id.contacts_add:
			Intent intent = new Intent(mContext, AddContactsActivity.class);
			((Activity) mContext).startActivityForResult(intent,113);

			break;
		}
	}

	/**
	 * 从本地数据库重新加载联系人
	 */
	public void onRefresh() {
		// Reloads from the local table only, with no server call. The loading view shown here is
		// hidden again by CONTACT_DISPLAY.
		contact_view.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				listBasicData = ldb.queryAllData();
				mContactHandler
						.sendEmptyMessage(mContactHandler.CONTACT_DISPLAY);
			}
		}.start();
	}

	/**
	 * Created by getProgressDialog and cancelled at the start of every handled message.
	 */
	private WaitDialog dialog;

	/**
	 * Creates a new dialog on each call. Its cancel listener removes the pending myRunnable, so a
	 * reply that arrives in time stops the later timeout toast.
	 */
	private void getProgressDialog() {
		dialog = new WaitDialog(mContext);
		dialog.show("", getResources().getString(R.string.operating));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mContactHandler.removeCallbacks(myRunnable);
			}
		});
	}
}
