/*
 * Shows the user's equipment as a pull-to-refresh list with a search header (head), a share header
 * (head1) and, while a bound device exists, a locate header (head2). A load fetches the list on a
 * worker thread into orgList and posts codes to myHandler, which on the main thread rewrites the
 * local table, reads it back, copies it into list and redraws. Search text filters orgList into
 * list. Clicks and the long-press dialog index list by subtracting the header count (three, or
 * four with head2). Network actions show a wait dialog and post a 30-second TIME_OUT that the
 * dialog's cancel removes.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.ObdDevice;
import com.garrivik.bean.SelectEquInfo;
import com.garrivik.db.EquAdapter;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpRequestSettingClient;
import com.eldatro.R;
import com.eldatro.activity.contacts.ShareMyToActivity;
import com.eldatro.activity.equ.AddMoreEquipmentActivity;
import com.eldatro.activity.equ.ShareEquActivity;
import com.eldatro.activity.gps.GPSMainActivity;
import com.eldatro.activity.obd.VehicleMonitorActivity;
import com.eldatro.activity.map.TraceActivity;
import com.eldatro.adapter.EquListAdapter;
import com.eldatro.ui.PullToRefreshListview;
import com.eldatro.ui.SideBar;
import com.eldatro.ui.WaitDialog;
import com.eldatro.ui.wztLinearLayout;
import com.eldatro.util.BaiduMapUtils;
import com.eldatro.util.PinyinSearch;
import com.eldatro.util.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSHomePageLinearLayout extends wztLinearLayout {

	/**
	 * Read from private preferences in getLocalInfo; m_orgUID keys the local table, the list
	 * request and the default-device record written on click.
	 */
	private String cellStr, m_orgUID;
	private SharedPreferences sp, sp1;
	private EquListAdapter adapter;

	/**
	 * Index into list of the long-pressed row, set in onCreateContextMenu after subtracting the
	 * header count; it is negative when a header was long-pressed, which onCreateDialog checks.
	 */
	private int position;
	private View head, head1, head2, loadMoreView;
	/** head2 is one of the list's header views (set by BIND_ADAPTER and UNBIND_ADAPTER) */
	private boolean head2Shown;
	private TextView foot_more, characterTxt;
	private Button add, refresh;
	private ProgressBar foot_progress;
	/**
	 * Full result of the last load, replaced as a whole by the worker threads; list holds the
	 * subset currently shown.
	 */
	private List<SelectEquInfo> orgList = new ArrayList<SelectEquInfo>();
	/**
	 * Backing list handed to EquListAdapter; it is changed from the main thread (handler, search
	 * watcher, refresh listener) and then redrawn with notifyDataSetChanged.
	 */
	private List<SelectEquInfo> list = new ArrayList<SelectEquInfo>();
	private List<SelectEquInfo> bindList;
	/**
	 * longitude and latitude come from getLocation, target_orguid and target_name from the list
	 * response, and address and update_datetime from ifSuccess.
	 */
	private String userKey, target_orguid, longitude, latitude,
			address, update_datetime, target_name;
	/**
	 * Codes for myHandler; CODE_SUCCESS and CODE_FAILURE are also the server's code values. The
	 * literal codes 444, 500 and 1001 mean connection error, no network and end of refresh, and
	 * NOT_REPORT is an arg1 value for POSITION_SUCCESS.
	 */
	private final int CODE_SUCCESS = 2, CODE_FAILURE = 4, NO_EQUIPMENT = 12,
			REMOVE_LIST = 14, MODIFY_LIST = 111, EQU_DISPLAY = 18,
			SET_ADAPTER = 19, BIND_ADAPTER = 20, UNBIND_ADAPTER = 21,
			NOT_REPORT = 0, NAVI_SUCCESS = 10001, NAVI_FAIL = 10002,
			TIME_OUT = 7;
	/**
	 * 30,000 ms before a pending network action is reported as TIME_OUT.
	 */
	private final long TIME_LIMIT = 1000 * 30;
	private int totalCount = 0;
	/**
	 * SUCCESS is the value of the server's getRights and getAddress fields meaning the action is
	 * allowed.
	 */
	private final int ADD_SUCCESS = 11, ROW_COUNT = 20,
			SUCCESS = 1, POSITION_SUCCESS = 13;
	/**
	 * Both set to SUCCESS in ifSuccess; rights_track is passed on to the trace screen.
	 */
	private int rights_position, rights_track;
	private String ifBind;
	/**
	 * Bound device position from ifSuccess, passed as strings to the trace screen.
	 */
	private double longitude_double, latitude_double;
	private WindowManager windowManager;
	private SideBar sideBar;
	private EditText search;
	private PinyinSearch pysearch;
	private EquAdapter equAdapter;
	private PullToRefreshListview listView ;
	private WaitDialog dialog;
	/**
	 * Navigation destination filled by ifNaviSuccess before NAVI_SUCCESS is sent.
	 */
	private double navi_latitude, navi_longitude;
	private Context mContext;
	public GPSHomePageLinearLayout(Context context) {
		super(context);
	}

	public GPSHomePageLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onCreate(Context ctx) {
		super.onCreate(ctx);
		mContext = ctx;
		getLocalInfo();
		getLocation();
		initViews();
		initAdapter();
		setAdapter();
		setListeners();
		
		listView.clickRefresh();
	}
	@Override
	public void onUpdate() {
		super.onUpdate();
	}
	/**
	 * Only head and head1 are added here; head2 is added by BIND_ADAPTER. characterTxt is placed
	 * in the window rather than in this layout and given to the side bar, so onDestroy has to
	 * remove it from the window manager.
	 */
	private void initViews() {
		listView = (PullToRefreshListview) findViewById(R.id.wzt_equ_list);
		sideBar = (SideBar) findViewById(R.id.sideBar);
		characterTxt = (TextView) LayoutInflater.from(mContext).inflate(
				R.layout.list_position, null);
		head = ((GPSMainActivity)mContext).getLayoutInflater().inflate(R.layout.contact_head, null);
		search = (EditText) head.findViewById(R.id.editText1);
		head1 = ((GPSMainActivity)mContext).getLayoutInflater().inflate(R.layout.equ_head, null);
		refresh = (Button) findViewById(R.id.wzt_equ_map);
		head2 = ((GPSMainActivity)mContext).getLayoutInflater().inflate(R.layout.equ_head2, null);
		listView.addHeaderView(head);
		listView.addHeaderView(head1);
		// The add button is looked up in the activity's views, not inside this layout.
		add = (Button) ((Activity)mContext).findViewById(R.id.wzt_equ_add);
		characterTxt.setVisibility(View.INVISIBLE);
		windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// The not-touchable and not-focusable flags let touches and focus pass through the overlay
		// to the list beneath it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(characterTxt, lp);
		sideBar.setTextView(characterTxt);
		pysearch = new PinyinSearch();

	}

	/**
	 * Missing keys default to an empty string, so the requests below get "" rather than null
	 * before login data is saved.
	 */
	private void getLocalInfo() {
		sp = mContext.getSharedPreferences("www.weizhitong.com",
				Activity.MODE_PRIVATE);
		cellStr = sp.getString("cell", "");
		m_orgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
		ifBind = sp.getString("ifBind", "");
	}

	/**
	 * The table is opened here and closed in onDestroy; the row adapter receives the same list
	 * object and myHandler.
	 */
	private void initAdapter() {
		equAdapter = new EquAdapter(mContext, m_orgUID);
		adapter = new EquListAdapter(mContext,list,myHandler);
		equAdapter.open();
	}

	private void setAdapter() {
		listView.setAdapter(adapter);
	}

	/**
	 * Undoes the two acquisitions of setup: the table opened in initAdapter and the overlay added
	 * to the window in initViews.
	 */
	@Override
	public void onDestroy() {
		equAdapter.close();
		windowManager.removeView(characterTxt);
	}
	/**
	 * Fetches the list on a new thread with the location saved by getLocation, and reports only
	 * through myHandler: rows go through bindRefresh, no rows give NO_EQUIPMENT, a server failure
	 * gives CODE_FAILURE with its desc, a parse error gives 444, an empty body gives CODE_FAILURE
	 * then 1001, and no network gives 500. A code other than 2 or 4 sends nothing.
	 */
	private synchronized void getShareInfoData() {
		if (SystemUtils.isNetworkConnected(mContext)) {
			new Thread() {
				public void run() {
					super.run();
					String result = HttpRequestSettingClient.requestListEqu(m_orgUID, longitude,latitude);
					if (result != null && !"".equals(result)) {
						try {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							Message msg = null;
							switch (code) {
							case CODE_SUCCESS:
								List<SelectEquInfo> newList = new ArrayList<SelectEquInfo>();
								JSONObject resultObj = obj.getJSONObject("result");
								if (resultObj != null) {
									// getlist 1 means rows follow; any other value empties orgList
									// and shows the no-equipment toast.
									int listAE = Integer.parseInt(resultObj.getString("getlist"));
									target_orguid = resultObj.getString("bundle_orguid");
									target_name = resultObj.getString("name");
									boolean ifEmpty = false;
									// A missing, empty or literal "null" bundle_orguid means no
									// bound device; ifEmpty then decides in bindRefresh whether
									// head2 is shown.
									if (target_orguid == null || "".equals(target_orguid) || "null".equals(target_orguid)) {
										ifEmpty = true;
									}
									if (listAE == 1) {
										JSONArray resArray = resultObj.getJSONArray("list");
										for (int i = 0; i < resArray.length(); i++) {
											SelectEquInfo ei = new SelectEquInfo();
											JSONObject object = resArray.getJSONObject(i);
											String nameStr = object.getString("NAME");
											
											ei.setNAME(nameStr);
											ei.setAddress(object.getString("address"));
											ei.setAutograph(object.getString("autograph"));
											ei.setDevice_type(object.getString("device_type"));
											// The text "null" is stored as a distance of 0.
											String dis = object.getString("distance");
											if (dis != null && !"null".equals(dis)) 
											{
												ei.setDistance(Double.parseDouble(dis));
											} else 
											{
												ei.setDistance(0);
											}
											ei.setTime(object.getString("update_datetime"));
											// Without a usable server sort key the pinyin of the
											// name is used, so the pinyin search in the watcher
											// still has a key to match.
											String sort_key = object.getString("sort_key");
											if(sort_key == null ||"null".equals(sort_key) ||"".equals(sort_key))
											{
												sort_key = pysearch.getPingYin(nameStr);
											}
											ei.setSort_key(sort_key);
											ei.setOrguid(object.getString("orguid"));
											ei.setBundle_orguid(object.getString("bundle_orguid"));
											newList.add(ei);
											Log.i("joey", "orglist "+ (orgList==null));
										}
										// orgList is replaced before bindRefresh posts its
										// message, so the handler reads the new rows.
										orgList = newList;
										bindRefresh(ifEmpty);
									} else {
										orgList = newList;
										msg = new Message();
										msg.what = NO_EQUIPMENT;
									}
								} else {
									myHandler.sendEmptyMessage(444);
									return;
								}
								break;
							case CODE_FAILURE:
								msg = new Message();
								msg.what = CODE_FAILURE;
								Bundle bundle = new Bundle();
								bundle.putString("desc", obj.getString("desc"));
								msg.setData(bundle);
								break;
							}
							if (msg != null) {
								myHandler.sendMessage(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							myHandler.sendEmptyMessage(444);
						}
					} else {
						Message msg = new Message();
						msg.what = CODE_FAILURE;
						Bundle bundle = new Bundle();
						bundle.putString("desc",
								mContext.getString(R.string.bad_connection));
						msg.setData(bundle);
						myHandler.sendMessage(msg);
						// 1001 makes sure the pull-to-refresh indicator stops after the failure
						// toast.
						myHandler.sendEmptyMessage(1001);
					}
				}
			}.start();
		} else {
			// No network: toast and stop the refresh without starting a thread.
			myHandler.sendEmptyMessage(500);
		}

	}

	
	private void toastInfo(String str) {
		Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
	}

	private void setListeners() {
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clears the shown rows and the search filter before loading, so the new result is
				// not filtered by old search text.
				if (SystemUtils.isNetworkConnected(mContext)) {
					list.clear();
					search.setText("");
					search.clearFocus();
					getShareInfoData();
				} else {
					myHandler.sendEmptyMessage(500);
				}
			}
		});

		// 点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// arg2 counts header rows. Without head2, positions 0 to 2 are headers and
			// list.size()+3 is the footer; with head2 everything shifts by one. Example: head2
			// shown and 5 items, position 4 is list[0] and 9 is the footer.
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				SelectEquInfo equInfo = null;
				if (!head2Shown) {
					if (arg2 == 0 || arg2 == 1 || arg2 == 2 || arg2 == list.size() + 3) {
						return;
					} else {
						equInfo = list.get(arg2 - 3);
					}
				} else {
					if (arg2 == 0 || arg2 == 1 || arg2 == 2 || arg2 == 3 || arg2 == list.size() + 4)
					{
						return;
					} else 
					{
						equInfo = list.get(arg2 - 4);
					}
				}
				// 定位器模式：点击设备进入车辆监控。监控的各页面读取本地的默认设备，
				// 所以先把该设备记为默认设备（isDefault 为毫秒时间，最近选的排在最前）
				ObdDataAdapter obdDBAdapter = new ObdDataAdapter(mContext);
				// An existing record keeps its ids and share flag and only gets its name, type and
				// default time refreshed; a new one is created as the user's own, unshared device
				// of type 2.
				ObdDevice device = obdDBAdapter.getDeviceByDeviceId(m_orgUID, equInfo.getOrguid());
				boolean isNew = device == null;
				if (isNew) {
					device = new ObdDevice();
					device.setOrgUID(m_orgUID);
					device.setOwnOrgUID(m_orgUID);
					device.setDeviceOrgUID(equInfo.getOrguid());
					device.setDeviceId(equInfo.getOrguid());
					device.setIsShare(0);
					device.setDeviceType(2);
				}
				device.setObdName(equInfo.getNAME());
				device.setCarType(equInfo.getDevice_type());
				device.setIsDefault(System.currentTimeMillis());
				if (isNew) {
					obdDBAdapter.addDevice(device);
				} else {
					obdDBAdapter.updateDevice(device);
				}
				// Started for result with request 1330; onBuddyActivityResult only reacts to 1326.
				Intent intent = new Intent(mContext, VehicleMonitorActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("equInfo", equInfo);
				intent.putExtras(bundle);
				((Activity) mContext).startActivityForResult(intent, 1330);
			}
		});
		// 上下文菜单
		listView.setOnCreateContextMenuListener((GPSMainActivity)mContext);
		// 添加设备按钮
		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 1326 pairs with result 1327 in onBuddyActivityResult, which reloads the list.
				Intent intent = new Intent(mContext, AddMoreEquipmentActivity.class);
				((Activity) mContext).startActivityForResult(intent, 1326);
			}
		});

		// 搜索框
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				boolean show;
				PinyinSearch search = new PinyinSearch();
				String condition = s.toString();
				if (list != null) {
					list.clear();
				}
				if (condition.length() > 0) 
				{

					if (orgList != null && orgList.size() > 0) 
					{
						for(SelectEquInfo m_data:orgList)
						{
							show = false;
							String sort_key = m_data.getSort_key();
							String name = m_data.getNAME();
							if(search.isPinYin(condition))
							{
								if (search.containCn(sort_key)) 
								{
									show = search.pyMatches(sort_key, condition.replaceAll(" ", ""));
								}
								else if(name != null && name.startsWith(condition)) 
								{
									show = true;
								}
							}
							else
							{
								if(name.contains(condition))
								{
									show = true;
								}
							}
							if(show)
							{
								list.add(m_data);
							}
						}
					}
				} else 
				{
					for (int i = 0; i < orgList.size(); i++) {
						list.add(orgList.get(i));
					}
				}
				// One redraw after list has been refilled.
				adapter.notifyDataSetChanged();
			
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 分享设备
		head1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ShareEquActivity.class);
				mContext.startActivity(intent);
			}
		});

		// 定位
		head2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// head2 exists in the list only while a bound device is known, so target_orguid is
				// set when this runs.
				getPosition();
			}
		});
		// 刷新地图按钮
		refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listView.clickRefresh();
			}
		});
	}

	/**
	 * Coordinates are stored as strings defaulting to "0.0"; they are sent with the list request
	 * and parsed to floats as the navigation start.
	 */
	private void getLocation() {
		sp1 = mContext.getSharedPreferences("writeposition",
				Activity.MODE_PRIVATE);
		longitude = sp1.getString("my_longitude","0.0" );
		latitude = sp1.getString("my_latitude", "0.0");
	}

	/**
	 * Copies all of orgList into list without applying the search text, so a typed filter is no
	 * longer reflected in the rows.
	 */
	private void initShowData() {
		list.clear();
		if (orgList != null) {
			for (int i = 0; i < orgList.size(); i++) {
				list.add(orgList.get(i));
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (!head2Shown) {
				position = info.position - 3;
			} else {
				position = info.position - 4;
			}
			((GPSMainActivity)mContext).showDialog(1325);
		} catch (ClassCastException e) {
		}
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

	/**
	 * Builds the long-press menu only for a valid position, otherwise returns null. An item click,
	 * the back key and cancel each call removeDialog, so the next long press rebuilds the dialog
	 * with the new row's title.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1325:
			if (position >= 0 && position < list.size()) {
				String nickName = list.get(position).getNAME();
				// 定义一个长按弹出窗口
				dialog = new AlertDialog.Builder(mContext)

				.setTitle(nickName)
						.setItems(R.array.equ_click,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										onMenuItemClick(
												1325,
												which);
										((GPSMainActivity)mContext).removeDialog(1325);
									}
								})
						.setOnKeyListener(new KeyClick(1325))
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								((GPSMainActivity) mContext).removeDialog(1325);
							}
						})
						.create();
			}
			break;
		}
		return dialog;
	}

	/**
	 * Menu item 0 deletes the device on the server, 1 opens sharing and 2 starts navigation; each
	 * acts on the position saved at long press.
	 */
	public void onMenuItemClick(int type, int pos) {
		switch (type) {
		// 功能按钮
		case 1325:
			if (pos == 0) {
				if (SystemUtils.isNetworkConnected(mContext)) {
					getProgressDialog();
					// The timeout is armed before the thread starts; any reply message cancels the
					// wait dialog, and its cancel listener removes this timeout.
					myHandler.postDelayed(myRunnable, TIME_LIMIT);
					new Thread() {
						public void run() {
							SelectEquInfo info = list.get(position);
							final String bundel_orguid = info.getBundle_orguid();

							String result = HttpRequestSettingClient.requestDelEqu(list.get(position).getOrguid());
							if (result != null && !"".equals(result) && !"".equals(result)) {
								try {
									JSONObject obj = new JSONObject(result);
									int code = obj.getInt("code");
									Message msg = null;
									switch (code) {
									case CODE_SUCCESS:
										JSONObject resObject = obj.getJSONObject("result");
										// delAE 1 means the server removed the device; any other
										// value shows operate_failure.
										int res = Integer.parseInt(resObject.getString("delAE"));
										if (res == 1) {
											/*
											 * 如果删除的不是该用户自己绑定的设备，则将删除后的数据更新到List列表中
											 * 如果删除的是自己绑定的设备，则绑定设备地址发生变化 ，因此重新进行绑定设备点请求
											 */
											long i = equAdapter.deleteOneByID(list.get(position).getId());
											// The same object is removed from orgList so a later
											// redraw from orgList does not bring it back.
											orgList.remove(info);
											// This runs only when exactly one local row was
											// removed. If a bound device exists and the deleted
											// device was bound to this user, head2 is dropped via
											// bindRefresh(true). Otherwise the list is reloaded
											// from the local table.
											if (i == 1) {
												if (!(target_orguid == null || ""
																.equals(target_orguid))
														&& !(bundel_orguid == null) && bundel_orguid.equals(m_orgUID)) {
													bindRefresh(true);
												} else {
													onRefresh();
												}
											}
										} else {
											msg = new Message();
											msg.what = CODE_FAILURE;
											Bundle bundle = new Bundle();
											bundle.putString("desc",
													mContext.getString(R.string.operate_failure));
											msg.setData(bundle);
										}
										break;
									case CODE_FAILURE:
										msg = new Message();
										Bundle bundle = new Bundle();
										bundle.putString("desc",obj.getString("desc"));
										msg.what = CODE_FAILURE;
										msg.setData(bundle);
										break;
									}
									if (msg != null) {
										myHandler.sendMessage(msg);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									myHandler.sendEmptyMessage(444);
								}
							} else {
								// An empty body is reported as the connection error 444.
								myHandler.sendEmptyMessage(444);
							}
						}
					}.start();
					break;
				} else {
					myHandler.sendEmptyMessage(500);
					break;
				}
			}else 
			{
			// Sharing passes the row's name and orguid with type 2.
			if (pos == 1) {
				Intent intent = new Intent(mContext,ShareMyToActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("name", list.get(position).getNAME());
				bundle.putString("orguid", list.get(position).getOrguid());
				bundle.putInt("type", 2);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
				break;
			} else if (pos == 2) {
				getNaviPosition();
				break;
			}
		}
		}
	}

	/**
	 * Asks for the device's position and this user's navigation right; ifNaviSuccess turns the
	 * reply into NAVI_SUCCESS (arg1 is the right) or NAVI_FAIL.
	 */
	private void getNaviPosition() {
		if (SystemUtils.isNetworkConnected(mContext)) {
			getProgressDialog();
			myHandler.postDelayed(myRunnable, TIME_LIMIT);
			new Thread() {
				public void run() {
					String result = HttpRequestSettingClient.requestShareAndPosition(m_orgUID, list.get(position).getOrguid(), userKey);
					ifNaviSuccess(result);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(500);
		}

	}

	/**
	 * Coordinates are written to fields before the message is sent, so the handler reads them
	 * afterwards. A parse error only prints its trace, and the wait dialog then stays until
	 * TIME_OUT.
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
					int getRights = Integer.parseInt(resObject.getString("getRights"));// 1，允许
					msg.what = NAVI_SUCCESS;
					msg.arg1 = getRights;
					if (getRights == 1) {
						navi_longitude = resObject.getDouble("longitude");
						navi_latitude = resObject.getDouble("latitude");
					}
				} else if (code == CODE_FAILURE) {
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = NAVI_FAIL;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				}
				if (msg != null) {
					myHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			myHandler.sendEmptyMessage(444);
		}

	}

	/**
	 * The back key removes the dialog by its id and consumes the key; other keys return false and
	 * get default handling.
	 */
	class KeyClick implements DialogInterface.OnKeyListener {
		int id;

		public KeyClick(int id) {
			this.id = id;
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean z = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				((GPSMainActivity)mContext).removeDialog(id);
				z = true;
			}
			return z;
		}
	}

	/**
	 * Every message first cancels the wait dialog if it is showing; its cancel listener removes
	 * the pending TIME_OUT, so any reply ends the timeout.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
			switch (msg.what) {
			case CODE_SUCCESS:
				// Server rows replace the local table and orgList is re-read from it, so list
				// holds the table's records; the delete action later looks rows up by their getId.
				if (orgList != null) {
					equAdapter.deleteAllData();
					equAdapter.inserEqusResult(orgList);
					orgList = equAdapter.queryAllData();
				}
				initShowData();
				// The adapter is attached again because BIND_ADAPTER and UNBIND_ADAPTER set it to
				// null before posting CODE_SUCCESS.
				setAdapter();
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(mContext.getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				sideBar.setListView(listView, 1);
				sideBar.setVisibility(View.VISIBLE);
				break;
			case CODE_FAILURE:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(msg.getData().getString("desc"));
				break;
			case NO_EQUIPMENT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(R.string.no_equ_added));
				break;
			case 444:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(mContext.getResources().getString(R.string.connection_error));
				break;
			case 1001:
				listView.onRefreshComplete();
				break;
			// arg1 is an index into list; MODIFY_LIST replaces the entry at arg1 with msg.obj.
			case REMOVE_LIST:
				list.remove(msg.arg1);
				adapter.notifyDataSetChanged();

				break;
			case MODIFY_LIST:
				list.remove(msg.arg1);// 删除
				list.add(msg.arg1, (SelectEquInfo) msg.obj); // 添加msg.arg1位置的新数据
				adapter.notifyDataSetChanged();
				break;
			case EQU_DISPLAY:
				initShowData();
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(mContext.getString(R.string.pull_to_refresh_update)+ new Date().toLocaleString());
				sideBar.setListView(listView, 1);
				sideBar.setVisibility(View.VISIBLE);
				break;
			case SET_ADAPTER:
				listView.setAdapter(adapter);
				break;
			// Headers are reordered by removing them all and re-adding them with the adapter
			// detached; head2 goes between head and head1, so the first row moves to position 4.
			// The row adapter gets 3 here and 2 in UNBIND_ADAPTER, then CODE_SUCCESS reattaches
			// and refills.
			case BIND_ADAPTER:
				listView.rHeadView();
				listView.removeHeaderView(head);
				listView.removeHeaderView(head2);
				listView.removeHeaderView(head1);
				listView.setAdapter(null);
				listView.aHeadView();
				listView.addHeaderView(head);
				listView.addHeaderView(head2);
				head2Shown = true;
				listView.addHeaderView(head1);
				adapter.setPosition(3);
				myHandler.sendEmptyMessage(CODE_SUCCESS);
				break;
			case 500:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(mContext.getResources().getString(R.string.no_connection_prompt));
				break;
			// The start point is the saved location, re-read from preferences; the destination
			// comes from ifNaviSuccess. Any arg1 other than 1 shows the no-position toast.
			case NAVI_SUCCESS:
				switch (msg.arg1) {
				case SUCCESS:// 1说明有导航权限
					getLocation();
					BaiduMapUtils.baiduNavi(
							(GPSMainActivity)mContext,
							Float.parseFloat(latitude),
							Float.parseFloat(longitude), (float)navi_latitude,
							(float)navi_longitude);
					break;
				default:
					toastInfo(mContext.getString(R.string.no_relative_position_info));
					break;
				}
				break;
			// arg1 is the server's getAddress: 1 opens the trace screen with the values ifSuccess
			// stored, 0 shows not_report, and anything else shows no_relative_info.
			case POSITION_SUCCESS:// 跳转到查看位置页面
				switch (msg.arg1) {
				case SUCCESS:// 1说明有定位权限
					Intent intent = new Intent(mContext, TraceActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("target_orgid", target_orguid);
					bundle.putString("orgid", m_orgUID);
					bundle.putString("latitude", String.valueOf(latitude_double));
					bundle.putString("longitude", String.valueOf(longitude_double));
					bundle.putString("rights_track", String.valueOf(rights_track));
					bundle.putString("targetUserName", target_name);
					bundle.putString("record_time", update_datetime);
					bundle.putString("address", address);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
					break;
				case NOT_REPORT:

					toastInfo(mContext.getString(R.string.not_report));
					break;
				default:
					toastInfo(mContext.getString(R.string.no_relative_info));
					break;
				}

				break;
			case NAVI_FAIL:
				toastInfo(getResources().getString(R.string.contacts_navi_failture)
						+ msg.getData().getString("desc"));
				break;
			case TIME_OUT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				toastInfo(getResources().getString(R.string.login_overtime));
				break;
			// Mirror of BIND_ADAPTER without head2, so rows start at position 3 again.
			case UNBIND_ADAPTER:
				listView.rHeadView();
				listView.removeHeaderView(head);
				listView.removeHeaderView(head2);
				listView.removeHeaderView(head1);
				listView.setAdapter(null);
				listView.aHeadView();
				listView.addHeaderView(head);
				listView.addHeaderView(head1);
				head2Shown = false;
				adapter.setPosition(2);
				myHandler.sendEmptyMessage(CODE_SUCCESS);
				break;
			}
		}
	};
	/**
	 * Posted with TIME_LIMIT by each network action; the wait dialog's cancel listener removes it
	 * when a reply arrives first.
	 */
	Runnable myRunnable = new Runnable() {

		@Override
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};

	/**
	 * Reloads orgList from the local table on a worker thread and shows it through EQU_DISPLAY,
	 * without a network request.
	 */
	public void onRefresh() {
		new Thread() {
			public void run() {
				orgList = equAdapter.queryAllData();
				myHandler.sendEmptyMessage(EQU_DISPLAY);
			}
		}.start();
	}

	/**
	 * The dialog field is replaced on each call; the handler cancels whichever dialog is current.
	 */
	private void getProgressDialog() {
		dialog = new WaitDialog(mContext);
		dialog.show("",mContext.getString(R.string.operating));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}

	public void refresh() {
		listView.clickRefresh();
	}

	/** A device added (request 1326, result 1327) reloads the list. */
	@Override
	public void onBuddyActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1326 && resultCode == 1327) {
			refresh();
		}
	}

	/**
	 * 点击定位查看位置
	 */
	private void getPosition() {
		// target_orguid comes from the last list load; the reply is handled by ifSuccess on this
		// worker thread.
		if (SystemUtils.isNetworkConnected(mContext)) {
			getProgressDialog();
			myHandler.postDelayed(myRunnable, TIME_LIMIT);
			new Thread() {
				public void run() {
					String result = HttpRequestSettingClient.requestBindEquPosition(target_orguid, userKey);
					ifSuccess(result);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(500);
		}

	}

	/**
	 * 点击定位判断绑定成功与否
	 * 
	 * @param resultStr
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
					int getAddress = Integer.parseInt(resObject.getString("getAddress"));// 1，允许
					msg.what = POSITION_SUCCESS;
					msg.arg1 = getAddress;

					if (getAddress == SUCCESS) {
						rights_position = SUCCESS;
						rights_track = SUCCESS;
						longitude_double = resObject.getDouble("longitude");
						latitude_double = resObject.getDouble("latitude");
						update_datetime = resObject.getString("update_datetime");
						address = resObject.getString("address");
					}
				} else if (code == CODE_FAILURE) {
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
				}
				if (msg != null) {
					myHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			myHandler.sendEmptyMessage(444);
		}
	}

	/**
	 * The header layout is changed only when it disagrees with the server. If head2 is absent and
	 * a bound device exists, it is added. If head2 is present and there is none, it is removed. In
	 * every other case the list is just redrawn. The CODE_SUCCESS handler refills list.
	 */
	public void bindRefresh(final boolean ifEmpty) {
		bindList = new ArrayList<SelectEquInfo>();
		bindList.addAll(list);
		// The shown rows are replaced by initShowData on the main thread (CODE_SUCCESS); this runs
		// on the request thread, where emptying the adapter's list under a layout crashes the list.
		if (!head2Shown) {
			// Example: first load with a bound device has head2Shown false and ifEmpty false, so
			// BIND_ADAPTER runs and then posts CODE_SUCCESS itself.
			if (!ifEmpty) {

				myHandler.sendEmptyMessage(BIND_ADAPTER);
			} else {

				myHandler.sendEmptyMessage(CODE_SUCCESS);
			}
		} else {
			if (ifEmpty) {
				myHandler.sendEmptyMessage(UNBIND_ADAPTER);
			} else {
				myHandler.sendEmptyMessage(CODE_SUCCESS);
			}
		}

	}

}
