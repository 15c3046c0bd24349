/*
 * Shows the user's contacts as an indexed, searchable list with three fixed header rows, and runs
 * per-contact actions (delete, call, track, share, navigate, pick location) chosen from a
 * long-press dialog. Contacts are fetched from the server on a worker thread, cached in the local
 * PhoneAdapter database, then read back into listBasicData. The list field holds the filtered
 * subset that ContactAdapter displays. Background results return as ContactHandler messages, whose
 * handling dismisses the wait dialog, shows toasts and starts activities. onCreate must run first
 * because it sets the context, keys and database; onDestroy closes the database and removes the
 * floating index-letter view.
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
import com.eldatro.activity.contacts.AddContactsActivity;
import com.eldatro.activity.contacts.ContactDetailActivity;
import com.eldatro.activity.contacts.ShareToHimActivity;
import com.eldatro.activity.gps.GPSMainActivity;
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

public class GPSContactLinearLayout  extends wztLinearLayout implements View.OnClickListener {
	private Context mContext ;
	private SharedPreferences settings;
	private SharedPreferences sp;
	private Button contacts_add;
	private Button button_fresh;
	private String nicknameStr;
	private SideBar indexBar;
	private TextView mDialogText;
	private WindowManager mWindowManager;
	private View head,contact_view,head2,head3;
	private EditText editinput;
	/**
	 * Rows currently shown. The search watcher and initShowData clear and refill this same object
	 * rather than replacing it; item positions map to it after subtracting the m_index header
	 * rows.
	 */
	private ArrayList<PhoneResult> list = new ArrayList<PhoneResult>();
	private ListView mListView;
	/**
	 * Index into list of the contact whose long-press menu was opened. Menu actions and the worker
	 * threads they start read it later, so they use whatever value it holds when they run.
	 */
	private int position;
	private String userKey;
	private String localOrgUID;
	private ContactAdapter adapter;
	private PhoneAdapter ldb ;
	/**
	 * Full contact set read from the database and the source for both search filtering and
	 * initShowData; worker threads in CONTACT_FIND and onRefresh replace it.
	 */
	private ArrayList<PhoneResult> listBasicData;
	/**
	 * Wait dialog from getProgressDialog; ContactHandler cancels it at the start of every message
	 * it handles.
	 */
	private WaitDialog dialog;
	/** 定位服务使用到的变量 */
	private String _lng;
	private String _lat;
	private String _address;
	/**
	 * The target contact's location and rights. ifSuccess or ifNaviSuccess writes them on a worker
	 * thread only when getRights is 1, and ContactHandler reads them after the message arrives; a
	 * refused request leaves earlier values in place.
	 */
	private double longitude;
	private double latitude;
	private int rights_position;
	private int rights_track;
	private String update_datetime;
	private String address;
	/**
	 * A Handler built without a Looper binds to the constructing thread's looper, so every message
	 * code below is handled on that thread.
	 */
	private ContactHandler mContactHandler = new ContactHandler();

	public GPSContactLinearLayout(Context context) {
		super(context);
	}
	public GPSContactLinearLayout(Context context,AttributeSet attri){
		super(context, attri);
	}
	@Override
	public void onCreate(Context ctx) {
		mContext = ctx;
		sp = mContext.getSharedPreferences("www.weizhitong.com",
				mContext.MODE_PRIVATE);
		// Missing keys default to empty strings, which are then passed unchanged to the database
		// and server calls.
		localOrgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
		nicknameStr = sp.getString("username", "");
		// The database helper is scoped to the organisation id and stays open until onDestroy
		// closes it.
		ldb = new PhoneAdapter(mContext,localOrgUID);
		ldb.open();
		// Views must exist before setListeners attaches click handlers to them.
		initViews();
		setListeners();
	}
	private void initViews(){
		mListView = (ListView) findViewById(R.id.wzt_contact_list);
		indexBar = (SideBar) findViewById(R.id.sideBar);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Inflated without a parent because it becomes a floating window overlay, not part of this
		// layout; SideBar uses it to show the current index letter.
		mDialogText = (TextView)inflater.inflate(R.layout.list_position, null);
		contacts_add = (Button) findViewById(R.id.contacts_add);
		button_fresh = (Button) findViewById(R.id.wzt_contact_map);
		// Three header rows: the search box, an entry that traces the user's own position, and an
		// entry for share settings.
		head = ((Activity) mContext).getLayoutInflater().inflate(R.layout.contact_head, null);
		head2 = ((Activity) mContext).getLayoutInflater().inflate(R.layout.contact_head2, null);
		head3 = ((Activity) mContext).getLayoutInflater().inflate(R.layout.contact_head3, null);
		contact_view = findViewById(R.id.contacts_view);
		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager) mContext.getSystemService("window");
		((Activity) mContext).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The overlay is neither focusable nor touchable, so touches pass through to the list
		// beneath it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDialogText, lp);
		indexBar.setTextView(mDialogText);
		editinput = (EditText) head.findViewById(R.id.editText1);
		// Adding the headers in this order puts the first contact at adapter position 3, which is
		// the m_index offset used throughout.
		mListView.addHeaderView(head);
		mListView.addHeaderView(head2);
		mListView.addHeaderView(head3);
		editinput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
					PinyinSearch pys = new PinyinSearch();
					boolean isContains = false;
					String condition = arg0.toString();
					if(list!=null){
						list.clear();		
					}
				if (condition.length() > 0) {
					if (listBasicData != null && listBasicData.size() > 0) {
						for (PhoneResult m_data : listBasicData) {
							String sort_key = m_data.getSort_key();
							String name = m_data.getRemake_name();
							if (pys.isPinYin(condition)) {
								if (pys.containCn(sort_key)) {
									// Spaces are stripped from the query before pinyin matching,
									// so "z s" is matched the same as "zs".
									isContains = pys.pyMatches(sort_key, condition
											.replaceAll(" ", ""));
								} else {
									if (name != null&&name.startsWith(condition)) {
										isContains = true;
									}
									else {
										isContains = false;
									}
								}
							}
							else {
								if (name != null && name.contains(condition)) {
									isContains = true;
								}
								else {
									isContains = false;
								}
							}
							if (isContains) {
								list.add(m_data);
							}
						}
					}
					}
					else if (listBasicData != null) {
						for (int i = 0; i < listBasicData.size(); i++) {
							list.add(listBasicData.get(i));
						}
					}
					// adapter stays null until the first CONTACT_DISPLAY, so earlier typing only
					// fills list.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
			}
		});
		// Gives the filter an empty source until the first fetch finishes; findContacts then
		// starts the server load through the handler.
		listBasicData = new ArrayList<PhoneResult>();
		mContactHandler.findContacts();
	}
	/**
	 * Loads the user's own stored coordinates and address into _lng, _lat and _address for the
	 * self-trace header and navigation.
	 */
	public void getPosition(Context context) {
		settings = context.getSharedPreferences("writeposition",0);
		_lng = settings.getString("my_longitude", "0");
		_lat = settings.getString("my_latitude", "0");
		_address = settings.getString("address", "");
		
	}
	/*
	 * 设置监听器 
	 */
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
		// Traces the user's own position: the target and own org ids are both localOrgUID,
		// tracking rights are fixed to "1", and the current time is used as the record time.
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
		// Context menu events go through the hosting GPSMainActivity, so mContext must be that
		// activity or this cast fails.
		mListView.setOnCreateContextMenuListener((GPSMainActivity)mContext);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Converts the adapter position to a list index; for example, tapping adapter
				// position 5 opens list.get(2).
				PhoneResult phoneResult = list.get(arg2-m_index);
				Intent intent = new Intent(mContext,
						ContactDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("phoneResult", phoneResult);
				intent.putExtras(bundle);
				((Activity)mContext).startActivityForResult(intent, 113);
			}
		});
	}

	/**
	 * Always shows the full data set, discarding any typed filter. A new ContactAdapter is built
	 * each time and given the header count m_index.
	 */
	private void initShowData(){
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
	@Override
	public void onRestart() {
	}

	@Override
	public void onUpdate() {
	}

	@Override
	public void onDestroy() {
		// Releases the two resources onCreate acquired: the database and the overlay added in
		// initViews.
		ldb.close();
		mWindowManager.removeView(mDialogText);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Subtracts the header rows. If menuInfo is not an AdapterContextMenuInfo, the cast
			// throws and is ignored, so position keeps its old value and no dialog is shown.
			position = info.position - m_index;
			((GPSMainActivity)mContext).showDialog(1020);
		}catch(ClassCastException e){}
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		 switch (id) {
	        case 1020:
	        	// A header row gives a negative position (info.position 1 becomes -2), so no
	        	// dialog is built and null is returned.
	        	if (position >= 0 && position < list.size()) {
					String nickName = list.get(position).getRemake_name();
					// Falls back to the contact's name when the remark name is null, empty or the
					// literal text "null".
					if (nickName == null || nickName.equals("")||nickName.equals("null")) {
						nickName = list.get(position).getName();
					}
					dialog =  new AlertDialog.Builder(mContext)
			        .setTitle(nickName)
			        .setItems(R.array.contact_array, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	// After a choice the managed dialog is removed, so the next
			            	// showDialog(1020) calls onCreateDialog again and the title matches
			            	// the newly pressed contact.
			            	onMenuItemClick(1020,which);
			            	((GPSMainActivity)mContext).removeDialog(1020);
			            }
			        })
			         .setOnCancelListener(new DialogInterface.OnCancelListener() {
			            public void onCancel(DialogInterface dialog) {
			            	((GPSMainActivity)mContext).removeDialog(1020);
			            }
			        })
			         .setOnKeyListener(new KeyClick(1020)).create();;
				}
	        	break;
		 }
		return dialog;
	}
	public void onMenuItemClick(int id,int which) {
		switch (id) {
		case 1020:
			// The which values follow the item order of R.array.contact_array: delete, call,
			// track, share, navigate, pick address.
			if (which == 0) {// 删除
					mContactHandler.DeleteContacts();
			}else if (which == 1) {// 电联
				// ACTION_CALL places the call directly instead of only opening the dialer.
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + (list.get(position).getTel())));
				mContext.startActivity(intent);
			}
			else if (which == 2) {// 跟踪
				// Tracking starts the network request in getPosition(); its answer comes back as
				// CONTACT_GETPS_SUCCESS or CONTACT_GETPS_FAILTURE.
				getPosition();
			}
			else if (which == 3) {// 分享
				Intent intent2 = new Intent(mContext,
						ShareToHimActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("orguid", ((GPSMainActivity)mContext).getOrgId());
				// Unlike the dialog title, this fallback checks only null and empty, not the text
				// "null".
				if (list.get(position).getRemake_name() == null
						|| "".equals(list.get(position)
								.getRemake_name())) {
					bundle.putString("target_name", list.get(position)
							.getName());
				} else {
					bundle.putString(
							"target_name",
							list.get(position).getRemake_name());
				}
				bundle.putString("target_orguid", list.get(position)
						.getTarget_orguid());
				bundle.putString("cell", list.get(position).getTel());
				intent2.putExtras(bundle);
				mContext.startActivity(intent2);
			}
			 else if (which == 4) {// 导航
				// Navigation is queued as CONTACT_NAVI, and the handler then calls
				// getNaviPosition.
				mContactHandler.NaviContacts();
			} 
			 else if (which == 5) {// 选中地址
				String orguid = list.get(position).getTarget_orguid();
				// Picking a location needs the contact's target org id; without one a no_guide
				// toast is shown.
				if (orguid != null && !"".equals(orguid)) {
					Intent intent5 = new Intent(mContext,
							PickLocationActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("orguid", orguid);
					intent5.putExtras(bundle);
					mContext.startActivity(intent5);
				} else {
					Toast.makeText(mContext, mContext.getString(R.string.no_guide),
							Toast.LENGTH_LONG).show();
				}
				
			}
			break;
		}
	}
	@Override
	public void onBuddyActivityResult(int requestCode, int resultCode,Intent data) {
		super.onBuddyActivityResult(requestCode, resultCode, data);
	}
	/** 点击后退键 */
	@Override
	public void onKeyDown() {
		super.onKeyDown();
	}
	/*
	 * 更新联系人
	 */
	public void onRefresh() {
		// Shows the loading view, which CONTACT_DISPLAY hides again.
		contact_view.setVisibility(View.VISIBLE);
		new Thread(){
			public void run(){
				// Reads only the local cache; unlike CONTACT_FIND it makes no server call.
				listBasicData = ldb.queryAllData();
				mContactHandler.sendEmptyMessage(mContactHandler.CONTACT_DISPLAY);
			}
		}.start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_add:
			Intent intent = new Intent(mContext, AddContactsActivity.class);
			((Activity) mContext).startActivityForResult(intent,
					113);
			break;
		case R.id.wzt_contact_map:
			// The refresh button fetches the contacts from the server again.
			mContactHandler.findContacts();
			break;
		}
	}
	/**
	 * Requests a contact's sharing rights and position for tracking. When online it shows the wait
	 * dialog, schedules a TIME_OUT message after TIME_LIMIT, and calls the server on a worker
	 * thread. When offline it sends message 500.
	 */
	private void getPosition() {
		if (SystemUtils.isNetworkConnected(mContext)) {
			getProgressDialog();
			mContactHandler.postDelayed(myRunnable, TIME_LIMIT);
			new Thread() {
				public void run() {

					String result = HttpRequestSettingClient
							.requestShareAndPosition(localOrgUID, list.get(position)
									.getTarget_orguid(), userKey);
					ifSuccess(result);

				}
			}.start();
		} else {
			mContactHandler.sendEmptyMessage(500);
		}
	}
	/**
	 * Same request as getPosition(), but the answer is routed to ifNaviSuccess for navigation.
	 */
	private void getNaviPosition() {
		if (SystemUtils.isNetworkConnected(mContext)) {
			getProgressDialog();
			mContactHandler.postDelayed(myRunnable, TIME_LIMIT);
			new Thread() {
				public void run() {

					String result = HttpRequestSettingClient
							.requestShareAndPosition(localOrgUID, list.get(position)
									.getTarget_orguid(), userKey);
					ifNaviSuccess(result);
				}
			}.start();
		} else {
			mContactHandler.sendEmptyMessage(500);
		}
	}
	/** 判断获取定位信息是否成功 */
	private void ifNaviSuccess(String resultStr) {
		if (resultStr != null){
			Message msg = null;
			try {
				JSONObject obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				switch (code) {
				case CODE_SUCCESS:// 成功

					msg = new Message();
					JSONObject resObject = obj.getJSONObject("result");

					int getRights = Integer.parseInt(resObject.getString("getRights"));
					msg.what = mContactHandler.CONTACT_NAVI_SUCCESS;
					msg.arg1 = getRights;
					if (getRights == 1) {
						longitude = resObject.getDouble("longitude");
						latitude = resObject.getDouble("latitude");
						rights_position = resObject.getInt("rights_position");
						rights_track = resObject.getInt("rights_track");
						update_datetime = resObject.getString("update_datetime");
						address = resObject.getString("address");
					}
					break;
				case CODE_FAILURE:// 查询失败
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = mContactHandler.CONTACT_NAVI_FAILTURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
					break;
				}

				if (msg != null) {
					mContactHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			mContactHandler.sendEmptyMessage(444);
		}
	}
	/** 判断获取定位信息是否成功 */
	private void ifSuccess(String resultStr) {
		if (resultStr != null){
			Message msg = null;
			try {
				JSONObject obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				switch (code) {
				case CODE_SUCCESS:// 成功

					msg = new Message();
					JSONObject resObject = obj.getJSONObject("result");

					int getRights = Integer.parseInt(resObject.getString("getRights"));
					msg.what = mContactHandler.CONTACT_GETPS_SUCCESS;
					msg.arg1 = getRights;
					if (getRights == 1) {
						longitude = resObject.getDouble("longitude");
						latitude = resObject.getDouble("latitude");
						rights_position = resObject.getInt("rights_position");
						rights_track = resObject.getInt("rights_track");
						update_datetime = resObject.getString("update_datetime");
						address = resObject.getString("address");
					}
					break;
				case CODE_FAILURE:// 查询失败
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = mContactHandler.CONTACT_GETPS_FAILTURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
					break;
				}

				if (msg != null) {
					mContactHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			mContactHandler.sendEmptyMessage(444);
		}
	}
	/**
	 * Cancelling this dialog is the one place that removes the pending myRunnable timeout.
	 */
	private void getProgressDialog() {
		dialog = new WaitDialog(mContext);
		dialog.show("",
				getResources().getString(R.string.operating));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mContactHandler.removeCallbacks(myRunnable);
			}
		});
	}
	/**
	 * Codes 0 to 5 start work, 10 to 15 and 2001/2002 report results, and 500, 444 and TIME_OUT
	 * (16) arrive from outside the class; the values do not collide.
	 */
	class ContactHandler extends Handler{
		private final int CONTACT_FIND = 0;
		private final int CONTACT_SORT = 1;
		private final int CONTACT_DISPLAY = 2;
		private final int CONTACT_DELETE = 3;
		private final int CONTACT_HOMEPAGE = 4;
		private final int CONTACT_NAVI = 5;
		private final int CONTACT_DELETE_SUCCESS = 10;
		private final int CONTACT_DELETE_FAILTURE = 11;
		private final int CONTACT_HOMEPAGE_SUCCESS=12;
		private final int CONTACT_HOMEPAGE_FAILTURE=13;
		private final int CONTACT_GETPS_SUCCESS = 14;
		private final int CONTACT_GETPS_FAILTURE = 15;
		private final int CONTACT_NAVI_SUCCESS = 2001;
		private final int CONTACT_NAVI_FAILTURE = 2002;
		@Override
		public void handleMessage(final Message msg) {
			if (dialog != null) {
				dialog.cancel();
			}
			switch(msg.what)
			{
				case CONTACT_FIND:
					// A non-null server result replaces the whole cached table before the cache is
					// read back. A null result keeps the old cache, which is still displayed.
					new Thread(){
						public void run() {
							ContractsResultSearch contractlist = new ContractsResultSearch();
							ArrayList<PhoneResult> fetched = contractlist.getAllContractsListObj(localOrgUID,userKey);
							if (fetched != null) {
								ldb.deleteAllData();
								ldb.insertContractsResult(fetched);
								listBasicData = ldb.queryAllData();
							} else {
								listBasicData = ldb.queryAllData();
							}
							sendEmptyMessage(mContactHandler.CONTACT_DISPLAY);
						}
					}.start();
					break;
				case CONTACT_DISPLAY:
					contact_view.setVisibility(View.GONE);
					initShowData();
					indexBar.setListView(mListView,0);
					indexBar.setVisibility(View.VISIBLE);
					break;
				case CONTACT_DELETE:
					// Sends the delete request. A null answer reports failure with the no_data
					// text. Code 4 uses the server's "result" field as the description, and code 2
					// passes the raw answer along.
					new Thread(){
						public void run(){
							String result = HttpRequestContactClient
									.deletecontact(list.get(position)
											.getAddress_id(), localOrgUID, userKey);
							if (result == null) {
								Message msg = new Message();
								msg.what = CONTACT_DELETE_FAILTURE;
								Bundle bundle = new Bundle();
								bundle.putString("desc", mContext
										.getString(R.string.no_data));
								msg.setData(bundle);
								mContactHandler.sendMessage(msg);
							} else {
								try {
									JSONObject obj = new JSONObject(result);
									int code = obj.getInt("code");
									Message msg = null;
									switch (code) {
									case CODE_SUCCESS:// 删除成功
										msg = new Message();
										msg.what = CONTACT_DELETE_SUCCESS;
										Bundle bundle = new Bundle();
										bundle.putString("result", result);
										msg.setData(bundle);
										break;
									case CODE_FAILURE:// 删除失败
										msg = new Message();
										msg.what = CONTACT_DELETE_FAILTURE;
										Bundle bundleFailed = new Bundle();
										String resultStr = obj.getString("result");
										bundleFailed.putString("desc", resultStr);
										msg.setData(bundleFailed);
										break;
									}
									if (msg != null) {
										mContactHandler.sendMessage(msg);
									}
								} catch (JSONException e) {e.printStackTrace();}
								// Queued behind the result message on the same handler, so the
								// redraw comes after a success handler has already removed the
								// row.
								sendEmptyMessage(mContactHandler.CONTACT_DISPLAY);
							}
						}
					}.start();
					break;
				case CONTACT_HOMEPAGE:
					// Marks a contact for the home page using the same request and reply pattern
					// as delete, but without a redraw.
					new Thread(){
						public void run(){
							String result = HttpRequestContactClient
									.addhomepage(list.get(position)
											.getAddress_id(), localOrgUID, userKey,list.get(position)
											.getTarget_orguid());
							if (result == null) {
								Message msg = new Message();
								msg.what = CONTACT_HOMEPAGE_FAILTURE;
								Bundle bundle = new Bundle();
								bundle.putString("desc", mContext
										.getString(R.string.no_data));
								msg.setData(bundle);
								mContactHandler.sendMessage(msg);
							} else {
								try {
									JSONObject obj = new JSONObject(result);
									int code = obj.getInt("code");
									Message msg = null;
									switch (code) {
									case CODE_SUCCESS:// 添加成功
										msg = new Message();
										msg.what = CONTACT_HOMEPAGE_SUCCESS;
										Bundle bundle = new Bundle();
										bundle.putString("result", result);
										msg.setData(bundle);
										break;
									case CODE_FAILURE:// 添加失败
										msg = new Message();
										msg.what = CONTACT_HOMEPAGE_FAILTURE;
										Bundle bundleFailed = new Bundle();
										String resultStr = obj.getString("result");
										bundleFailed.putString("desc", resultStr);
										msg.setData(bundleFailed);
										break;
									}
									if (msg != null) {
										mContactHandler.sendMessage(msg);
									}
								} catch (JSONException e) {e.printStackTrace();}
						}}
					}.start();
					break;
				case CONTACT_NAVI:
					getNaviPosition();
					break;
				case CONTACT_DELETE_SUCCESS:
					toastInfo(getResources().getString(R.string.contacts_delete_db_success));
					// Removes the row from the database and listBasicData; position must still
					// point at the deleted contact.
					ldb.deleteOneByID(list.get(position).getId());
					listBasicData.remove(list.get(position));
					sendEmptyMessage(mContactHandler.CONTACT_DISPLAY);
					break;
				case CONTACT_DELETE_FAILTURE:
					String desc = getResources().getString(R.string.contacts_delete_db_failture)+msg.getData().getString("desc");
					toastInfo(desc);
					break;
				case CONTACT_HOMEPAGE_SUCCESS:
					toastInfo(getResources().getString(R.string.contacts_add_homepage_success));
					// The list entries are the same objects taken from listBasicData, so these
					// updates reach one contact as long as indexOf finds it.
					ldb.updateHomePage(list.get(position).getId(), 1);
					list.get(position).setHomepage(1);
					int index = listBasicData.indexOf(list.get(position));
					listBasicData.get(index).setHomepage(1);
					break;
				case CONTACT_HOMEPAGE_FAILTURE:
					String str = getResources().getString(R.string.contacts_add_homepage_failture)+msg.getData().getString("desc");
					toastInfo(str);
					break;
				case CONTACT_GETPS_SUCCESS:// 获取定位信息成功
					// arg1 carries getRights. Only 1 opens TraceActivity with the fields ifSuccess
					// stored; any other value shows a toast.
					switch(msg.arg1){
					case 1:// 允许定位
						Intent intent = new Intent(mContext, TraceActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("target_orgid", list.get(position)
								.getTarget_orguid());
						bundle.putString("orgid", localOrgUID);
						bundle.putString("latitude", String.valueOf(latitude));
						bundle.putString("longitude", String.valueOf(longitude));
						bundle.putString("rights_track", String.valueOf(rights_track));
						bundle.putString("targetUserName", list.get(position).getName());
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
				case CONTACT_GETPS_FAILTURE:// 获取定位信息失败
					String strFileTure = getResources().getString(R.string.contacts_add_homepage_failture)+msg.getData().getString("desc");
					toastInfo(strFileTure);
					break;
				case CONTACT_NAVI_SUCCESS:// 获取定位信息成功
					switch(msg.arg1){
					case 1:// 允许定位
						// Reloads the user's own stored coordinates and navigates from them to the
						// contact. Stored "0" defaults parse to 0.0.
						getPosition(mContext);
						BaiduMapUtils.baiduNavi(
								(Activity) mContext,
								Float.parseFloat(_lat), 
								Float.parseFloat(_lng), 
								(float)latitude,
								(float)longitude);
						break;
					default:
						toastInfo(mContext.getString(R.string.no_relative_position_info));
						break;
					}
					break;
				case CONTACT_NAVI_FAILTURE:// 获取定位信息失败
					String strNaviFileTure = getResources().getString(R.string.contacts_navi_failture)+msg.getData().getString("desc");
					toastInfo(strNaviFileTure);
					break;
				// 500 means getPosition or getNaviPosition found no network, 16 means the timeout
				// fired, and 444 means the server call returned null.
				case 500:
					toastInfo(getResources().getString(R.string.no_connection_prompt));
					break;
				case TIME_OUT:
					toastInfo(getResources().getString(R.string.overtime));
					break;
				case 444:
					toastInfo(getResources().getString(R.string.connection_error));
					break;
			}
		}
		private void toastInfo(String str) {
			Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
		}
		/**
		 * These helpers only queue a message, so the work starts later on the handler's thread.
		 */
		public void findContacts(){
			sendEmptyMessage(mContactHandler.CONTACT_FIND);
		}
		public void addtohomepage(){
			sendEmptyMessage(mContactHandler.CONTACT_HOMEPAGE);
		}
		public void DeleteContacts(){
			sendEmptyMessage(mContactHandler.CONTACT_DELETE);
		}
		public void NaviContacts(){
			sendEmptyMessage(mContactHandler.CONTACT_NAVI);
		}	
	}
	/**
	 * Posted with a TIME_LIMIT delay to report a timeout toast. It is removed only through the
	 * wait dialog's cancel listener.
	 */
	Runnable myRunnable = new Runnable() { 
		@Override
		public void run() {
			mContactHandler.sendEmptyMessage(TIME_OUT); 
		}
	};
	
		/** 返回键点击事件监听器 */
	class KeyClick implements DialogInterface.OnKeyListener {
		int id;

		public KeyClick(int id) {
			this.id = id;
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean flag = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				((GPSMainActivity) mContext).removeDialog(id);
				flag = true;
			}
			return flag;
		}
	}
	
	/**
	 * Server "code" values: 2 for success and 4 for failure; any other value produces no message.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private final int SUCCESS = 1;
	/**
	 * 30000 milliseconds, so the timeout fires after 30 seconds.
	 */
	private final long TIME_LIMIT = 30000;
	private final int TIME_OUT = 16;
	/**
	 * Number of header views added in initViews; onItemClick, onCreateContextMenu and
	 * ContactAdapter all subtract or use it.
	 */
	private int m_index = 3;
}
