/*
 * Lists the OBD devices stored locally for the organisation and lets the user pick the default one
 * or delete one. It also shows a second, paged list of devices shared to this account. Picking a
 * row stores the current time as that device's isDefault value in the local database and finishes
 * with RESULT_OK. A long press asks for confirmation and sends the delete request on a worker
 * thread; through handler, it then removes the device and its trips, fault codes and data from the
 * database. The shared list is fetched by ReceiveThread, whose replies reach myHandler and move
 * the start/end window forward ten rows at a time.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.adapter.ReceivedOBDShareAdapter;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.ui.LinearLayoutForListView;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OBDEquListActivity extends Activity implements View.OnClickListener{
	private Button backButton;
	private LinearLayoutForListView listView;
	private ImageView imageView;

	ObdDataAdapter obdDBAdapter;
	ObdController obdController;
	private SharedPreferences sp;
	DeviceAdapter adapter;
	/**
	 * Device marked default in the database; DeviceAdapter ticks the row whose _id matches it, and
	 * null leaves every box clear.
	 */
	ObdDevice currentDevice;
	/**
	 * Backing list for DeviceAdapter, which reads this field on every call instead of keeping a
	 * copy, so removing an element and re-setting the adapter is enough to redraw.
	 */
	List<ObdDevice> devices;
	private String currentOrgid;
	private String currentUserKey;
	private String currentUsername;
	
	/**
	 * Views are bound before listeners are attached because setListeners dereferences them, and
	 * getBasicInfo runs first so currentOrgid is filled before any ReceiveThread reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_equ_list);
		initViews();
		setListeners();
		getBasicInfo();
		// Reads orgUID a second time, into the orgUID field used for every local database query;
		// currentOrgid from getBasicInfo is used only for the shared-device request.
		SharedPreferences sp=this.getSharedPreferences("www.weizhitong.com", Context.MODE_APPEND);
		orgUID=sp.getString("orgUID", "");
		obdDBAdapter = new ObdDataAdapter(getApplicationContext());
		devices=obdDBAdapter.getDevice(orgUID);
		// 存放接收的设备信息
		receive_devices = new ArrayList<ObdDevice>();
		currentDevice =obdDBAdapter.getDefalutDevice(orgUID);;
		adapter= new DeviceAdapter(getApplicationContext());
		// Built over receive_devices, the list myHandler appends each fetched page to before
		// calling notifyDataSetChanged.
		receivedAdapter = new ReceivedOBDShareAdapter(this, receive_devices);
		receivedListView.setAdapter(receivedAdapter);
		listView.setAdapter(adapter);
		
		// Registers in the application's activity list; both back paths remove it again before
		// finishing.
		WeiZhiTongApp.getInstance().addActivity(this);
	}

	// 点击接收设备布局
	RelativeLayout share_layout;
	// 接收设备
	private TextView received_equ_txt;
	// 添加的设备
	private TextView my_equ_txt;
	// 接收设备的布局
	private ListView receivedListView;
	// 更多提示布局
	private View loadMoreView;
	// 进度
	private ProgressBar foot_progress;
	// 接收设备的适配器
	private ReceivedOBDShareAdapter receivedAdapter;
	// 存放接收的OBD设备信息的list
	List<ObdDevice> receive_devices;
	// 加载更多提示
	private TextView foot_more;

	private void initViews() {
		backButton = (Button) findViewById(R.id.wzt_equ_back);
		listView = (LinearLayoutForListView) findViewById(R.id.wzt_obd_equ_list);		
		receivedListView = (ListView) findViewById(R.id.wzt_obd_receive_list);
		imageView = (ImageView) findViewById(R.id.no_img);
		my_equ_txt = (TextView) findViewById(R.id.my_equ_click);
		received_equ_txt = (TextView) findViewById(R.id.my_receive_equ_click);
		// The footer is neither clickable nor enabled, so it only reports loading state through
		// foot_more and foot_progress, which myHandler updates.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer_obd,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		// Added before onCreate calls setAdapter, the order older ListView versions require for
		// footers.
		receivedListView.addFooterView(loadMoreView);
		share_layout = (RelativeLayout) findViewById(R.id.share_obd_layout);
	}

	/**
	 * Each missing key yields an empty string, which is then sent unchanged in the shared-device
	 * request.
	 */
	private void getBasicInfo() {
		sp = getSharedPreferences("www.weizhitong.com", MODE_PRIVATE);
		currentOrgid = sp.getString("orgUID", "");
		currentUserKey = sp.getString("userKey", "");
		currentUsername = sp.getString("username", "");
	}

	/**
	 * Back clears the registry entry and finishes with result 0 (RESULT_CANCELED); the two headers
	 * toggle their lists; the share row opens ReceivedOBDShareActivity with the layout id as
	 * request code, which onActivityResult matches.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wzt_equ_back:
			WeiZhiTongApp.getInstance().removeActivity(this);
			setResult(0);
			this.finish();
			break;
		case R.id.my_equ_click:
			// With no stored devices the list is left as it is and only a toast is shown.
			if (devices.size() == 0) {
				toastInfo(getString(R.string.no_device_added));
				break;
			}
			if (listView.getVisibility() == View.VISIBLE) {
				listView.setVisibility(View.GONE);
			} else {
				listView.setVisibility(View.VISIBLE);
			}
			break;
		// 接收别人OBD设备分享界面
		case R.id.share_obd_layout:
			Intent intent = new Intent(OBDEquListActivity.this,
					ReceivedOBDShareActivity.class);
			startActivityForResult(intent, R.id.share_obd_layout);
			break;
		// 显示全部接收设备的布局
		case R.id.my_receive_equ_click:
			// Only the hide-to-show change starts a request, and only with a network up. Because
			// start moves only when a page is applied, each reopening asks for the next unfetched
			// window, for example 10..19 after the first page.
			if (receivedListView.getVisibility() == View.GONE) {
				receivedListView.setVisibility(View.VISIBLE);
				if (SystemUtils.isNetworkConnected(this)) {
					// 查询接当前账号时所有的接收设备信息
					new ReceiveThread().start();
				}
			} else {
				receivedListView.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * A held back key repeats with getRepeatCount above zero; only the first press finishes, and
	 * later repeats fall through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			WeiZhiTongApp.getInstance().removeActivity(this);
			setResult(0);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setListeners() {
		backButton.setOnClickListener(this);
		my_equ_txt.setOnClickListener(this);
		received_equ_txt.setOnClickListener(this);
		share_layout.setOnClickListener(this);
	}

	/**
	 * Message codes for handler; the delete replies also carry CODE_SUCCESS or CODE_FAILURE in
	 * arg1.
	 */
	private final static int MSG_REQ_DELETE_FINISH = 0;
	private final static int MSG_REQ_DELETE_TIMEOUT = 1;
	/**
	 * Non-null only while a delete is in flight; both handler cases check and clear it, so
	 * whichever of the reply and the timeout arrives second is ignored.
	 */
	ProgressDialog progress;
	/**
	 * Row index of the last long press; showMenu receives the same value as pos, and handler uses
	 * sel to pick the device to remove locally.
	 */
	private int sel;

	/**
	 * The network is checked before anything is sent; on success a non-cancelable spinner is shown
	 * and a 30-second timeout (30 * 1000 ms) is armed.
	 */
	private void showMenu(final int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.sure_delete_obd_device));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!SystemUtils
								.isNetworkConnected(getApplicationContext())) {
							toast(getString(R.string.network_disabled));
						} else {
							progress = new ProgressDialog(OBDEquListActivity.this);
							progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progress.setMessage(getString(R.string.progress_deleteing));
							progress.setCancelable(false);
							progress.show();
							// Removing any earlier pending timeout first keeps this delete from
							// inheriting an older deadline.
							handler.removeCallbacks(timeout);
							handler.postDelayed(timeout, 30 * 1000);
							new Thread() {
								@Override
								public void run() {
									String result="";
									// Type 1 goes to the OBD-only delete call; any other type uses
									// the combined call, which also receives the type.
									if(devices.get(pos).getDeviceType() ==1 ){
										result=HttpRequestOBDClient
											.requestDelOBDEqu(devices.get(pos)
													.getDeviceOrgUID());	
									}else{
										result=HttpRequestOBDClient
										.requestDelOBDAndGPSEqu(devices.get(pos)
												.getDeviceOrgUID(),devices.get(pos).getDeviceType());
											
									}
									
									// Runs on this worker thread and only builds a Message for
									// handler, so all view and database changes happen on the UI
									// thread.
									ifReqDeleteOBDEquSuccess(result);
								}
							}.start();
						}
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Server status codes, reused as message codes: 2 means the request succeeded, and 4 carries
	 * an error text in desc.
	 */
	private final static int CODE_SUCCESS = 2;
	private final static int CODE_FAILURE = 4;

	/**
	 * A null reply, each server code and a JSONException all end in one MSG_REQ_DELETE_FINISH
	 * message: code 2 puts the parsed delOBD value in arg2, code 4 forwards desc, and other cases
	 * carry an error text.
	 */
	private void ifReqDeleteOBDEquSuccess(String resultStr) {
		Message msg=null;
		if (resultStr != null) {
			try {
				JSONObject obj = new JSONObject(resultStr);
				int code = obj.getInt("code");
				switch (code) {
				case CODE_SUCCESS:// 请求成功
					msg = new Message();
					// delOBD arrives as a string and is parsed to an int; for example "1" gives
					// arg2 1, which handler reports as deleted.
					int state = Integer.parseInt(obj.getJSONObject("result").getString("delOBD"));;
					msg.what = MSG_REQ_DELETE_FINISH;
					msg.arg1 = CODE_SUCCESS;
					msg.arg2 = state;
					break;

				case CODE_FAILURE:// 出错
					msg = new Message();
					String desc = obj.getString("desc");
					msg.what = MSG_REQ_DELETE_FINISH;
					msg.arg1 = CODE_FAILURE;
					Bundle bundle = new Bundle();
					bundle.putString("desc", desc);
					msg.setData(bundle);
					break;
				default:// 出错
					msg = new Message();
					msg.what = MSG_REQ_DELETE_FINISH;
					msg.arg1 = CODE_FAILURE;
					Bundle bundle1 = new Bundle();
					bundle1.putString("desc", getString(R.string.system_error));
					msg.setData(bundle1);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msg = new Message();
				msg.what = MSG_REQ_DELETE_FINISH;
				msg.arg1 = CODE_FAILURE;
				Bundle bundle = new Bundle();
				bundle.putString("desc", e.toString());
				msg.setData(bundle);
			}
		} else {// 网络连接异常
			msg = new Message();
			msg.what = MSG_REQ_DELETE_FINISH;
			msg.arg1 = CODE_FAILURE;
			Bundle bundle = new Bundle();
			bundle.putString("desc",
					getString(R.string.network_connection_error));
			msg.setData(bundle);
		}
		if(msg!=null)handler.sendMessage(msg);
	}

	/**
	 * Runs on the UI thread; clearing progress before acting means a finish message and a timeout
	 * for the same request never both take effect.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 请求删除OBD设备
			case MSG_REQ_DELETE_FINISH:
				if (progress != null) {
					progress.dismiss();
					progress = null;
					if (msg.arg1 == CODE_SUCCESS) {
						// 0：该OBD编号不存在；1：该OBD编号已存在，删除成功
						 if(msg.arg2 == 1 || msg.arg2 == 0){
							// The device is looked up by sel, which holds the same long-pressed
							// row as the worker's pos. Local removal happens for arg2 0 as well as
							// 1, so a device the server no longer knows is still cleared locally.
							ObdDevice device = devices.get(sel);
							obdDBAdapter.deleteDevice(device.get_id());
							obdDBAdapter.deleteTrip(device.getDeviceId());
							obdDBAdapter.deleteAllFaultCode2(device.getDeviceId());
							obdDBAdapter.deleteAll(device.getDeviceId());
							devices.remove(sel);
							// The default is re-read because the removed row may have been it; if
							// none remains, the list is hidden.
							currentDevice = obdDBAdapter.getDefalutDevice(orgUID);
							// Re-setting the same adapter redraws the rows from the shortened
							// devices list.
							listView.setAdapter(adapter);
							if(currentDevice == null) listView.setVisibility(View.GONE);
							if(msg.arg2 == 1)toast(getString(R.string.delete_obd_success));
							if(msg.arg2 == 0)toast(getString(R.string.obd_not_exists));
						}else{
							toast(getString(R.string.system_error));
						}
					} else if (msg.arg1 == CODE_FAILURE) {
						String desc = msg.getData().getString("desc");
						toast(desc);
					}
				}
				break;
			// 请求删除OBD设备超时处理
			case MSG_REQ_DELETE_TIMEOUT:
				// Reached 30 seconds after the request if no reply has cleared progress; a reply
				// arriving later finds progress null and is dropped, so the local records stay.
				if (progress != null) {
					progress.dismiss();
					progress = null;
					toast(getString(R.string.network_overtime));
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Posted by showMenu; it only sends MSG_REQ_DELETE_TIMEOUT, so the dialog is closed on the UI
	 * thread.
	 */
	private Runnable timeout = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(MSG_REQ_DELETE_TIMEOUT);
		}
	};

	/**
	 * Item ids are positions, and positions are also stored as view tags, so both listeners index
	 * devices by the row's position at bind time.
	 */
	public class DeviceAdapter extends BaseAdapter{

		private Context context;
		private LayoutInflater inflater;
		
		public DeviceAdapter(Context context){
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView ==null){
				convertView =inflater.inflate(R.layout.obd_equ_list_item, null);
			}
			TextView text1 = (TextView) convertView.findViewById(R.id.obd_equ_list_item_text01);
			CheckBox checkBox1 = (CheckBox) convertView.findViewById(R.id.obd_equ_list_item_checkbox01);
			ObdDevice device = devices.get(position);
			text1.setText(device.getObdName()+"(ID:"+device.getDeviceId()+")");
			// One device uses the single shape; otherwise row 0 gets the top shape, the last row
			// the bottom one, and rows between the middle one, so three devices give top, middle,
			// bottom.
			if (devices.size() == 1)convertView.setBackgroundResource(R.drawable.obd_single_bg);
			else if(position == 0 )convertView.setBackgroundResource(R.drawable.obd_top_bg_f);
			else if(position == (devices.size()-1))  convertView.setBackgroundResource(R.drawable.obd_bottom_bg_f);
			else convertView.setBackgroundResource(R.drawable.obd_middle_bg);
			
			// Recycled views keep their old tick, so it is cleared before the default check.
			checkBox1.setChecked(false);
			if(currentDevice != null) 
				if(currentDevice.get_id()==device.get_id()) checkBox1.setChecked(true);
			
			checkBox1.setTag(position);
			convertView.setTag(position);
			convertView.setOnClickListener(clickListener);
			convertView.setOnLongClickListener(longClickListener );
			return convertView;
		}

		/**
		 * Acts only when the clicked view's id is obd_equ_list_item_layout; it then stores the
		 * current time as isDefault, saves the device and finishes with RESULT_OK.
		 */
		private View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				int pos=(Integer) v.getTag();
				switch(v.getId()){
				case R.id.obd_equ_list_item_layout:
					currentDevice = devices.get(pos);
					currentDevice.setIsDefault(System.currentTimeMillis());
					obdDBAdapter.updateDevice(currentDevice);
					adapter.notifyDataSetChanged();
					setResult(RESULT_OK);
					OBDEquListActivity.this.finish();
					break;
				}
			}
		};

		/**
		 * Returning true consumes the long press so the row's click does not also fire.
		 */
		private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				int pos = (Integer) v.getTag();
				sel = pos;
				showMenu(pos);
				return true;
			}
		};
	
	}

	void toast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
	
	// 分页请求接收设备
	private int start = 0;
	/**
	 * Inclusive row window sent to the server: 0..9 first, then 10..19, and so on, each step
	 * ROW_COUNT wide.
	 */
	private int end = 9;
	private final int ROW_COUNT = 10;
	/**
	 * Server-reported total of shared devices, stored from each applied page.
	 */
	private int totalCount = 0;
	private final int TIME_OUT = 13;
	/**
	 * Overrides dispatchMessage rather than handleMessage; the superclass call reaches the default
	 * no-op handleMessage, then the list is refreshed before the switch runs.
	 */
	private Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			receivedAdapter.notifyDataSetChanged();
			switch (msg.what) {
			// 获得最新数据时
			case CODE_SUCCESS:
				// Only a reply for the current window is applied, so a repeated request adds no page twice.
				if (msg.arg1 == start && msg.obj != null) {
					totalCount = msg.arg2;
					receive_devices.addAll((List<ObdDevice>) msg.obj);
					// Example: after the first page, start becomes 9 + 1 = 10 and end 9 + 10 = 19,
					// the window the next request asks for.
					start = end + 1;
					end += ROW_COUNT;
				}
				// dialog is set only by getProgressDialog and is nulled after cancelling, so it is
				// closed once.
				if (dialog != null) {
					dialog.cancel();
					dialog = null;
				}
				receivedAdapter.notifyDataSetChanged();
				if (receive_devices.size() == 0) {
					receivedListView.setVisibility(View.GONE);
				} else {
					receivedListView.setVisibility(View.VISIBLE);
				}
				// With the first page fetched, start becomes 10, so only a sum of at most 10
				// switches the footer to "all loaded".
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.all_loaded);
				}
				break;
			// 获得最新数据异常
			case CODE_FAILURE:
				if (dialog != null) {
					dialog.cancel();
					dialog = null;
				}
				receivedAdapter.notifyDataSetChanged();
				toastInfo(msg.getData().getString("desc"));
				break;
			// 请求超时
			case TIME_OUT:
				if (dialog != null) {
					dialog.cancel();
					dialog = null;
				}
				// Only the dialog and a toast; the footer text and any fetched pages are left as
				// they were.
				toastInfo(getResources().getString(R.string.overtime));
				break;
			// 请求异常
			case 500:
				// Sent by ReceiveThread when the JSON cannot be read; the footer switches from the
				// spinner to a retry text.
				receivedAdapter.notifyDataSetChanged();
				toastInfo(getResources().getString(
						R.string.no_connection_prompt));
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			}
		}
	};

	// 超时处理
	private Runnable myRunnable = new Runnable() {

		// Sends TIME_OUT through myHandler so the dialog is closed and the toast shown on the UI
		// thread.
		@Override
		public void run() {
			myHandler.sendEmptyMessage(TIME_OUT);
		}
	};

	// 网络请求接收设备
	class ReceiveThread extends Thread {
		/**
		 * Field initialisers run when the thread is constructed on the UI thread, so the request
		 * and the arg1 of its reply name the same window even if start moves before the reply.
		 */
		private final int reqStart = start;
		private final int reqEnd = end;

		@Override
		public void run() {
			// 请求分享过来的设备列表
			String result = HttpRequestOBDClient.requestDisplayReceivedOBDShare(
					currentOrgid, String.valueOf(reqStart), String.valueOf(reqEnd));

			System.out.println("log history " + result);
			// No response at all is reported as CODE_FAILURE with a no-data text, not as the 500
			// case.
			if (result == null) {
				Message msg = new Message();
				msg.what = CODE_FAILURE;
				Bundle bundle = new Bundle();
				bundle.putString("desc", getString(R.string.no_data));
				msg.setData(bundle);
				myHandler.sendMessage(msg);
			} else {
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					Message msg = null;
					// Any code other than 2 or 4 leaves msg null and sends nothing, so the dialog
					// and footer are untouched.
					switch (code) {
					// 查询接收的设备列表成功
					case CODE_SUCCESS:
						msg = new Message();
						List<ObdDevice> page = new ArrayList<ObdDevice>();
						// sum is the total on the server, not the size of this page; arg2 carries
						// it to totalCount.
						msg.arg2 = obj.getJSONObject("result").getInt("sum");
						JSONArray resArray = obj.getJSONObject("result")
								.getJSONArray("result");
						for (int i = 0; i < resArray.length(); i++) {
							// Each getString throws JSONException when its key is absent, which
							// turns the whole page into the 500 message; nothing from a partly
							// parsed page is sent.
							JSONObject resObj = resArray.getJSONObject(i);
							ObdDevice info = new ObdDevice();
							info.setDeviceOrgUID(resObj.getString("ORGUID"));
							info.setDeviceId(resObj.getString("IMEI"));
							info.setOrgUID(resObj.getString("orgUID"));
							info.setBtAddr(resObj.getString("blu_address"));
							info.setObdName(resObj.getString("username"));
							info.setCarBrand(resObj.getString("car_drand_id"));
							info.setCarType(resObj.getString("carmodel_id"));
							info.setStore4S(resObj.getString("carshop_id"));
							info.setMaintainAlert(resObj
									.getString("mai_distance"));
							info.setMaintainTime(resObj.getString("start_time"));
							info.setEmissions(resObj.getString("displacement"));
							info.setFuelType(resObj.getString("grade"));
							info.setBelongTo(resObj.getString("NAME"));
							// Shared devices get isDefault 0, unlike a picked row, which gets the
							// current time.
							info.setIsDefault(0L);
							page.add(info);
						}
						msg.obj = page;
						// arg1 echoes the requested start so myHandler can tell whether the reply
						// still matches its window.
						msg.arg1 = reqStart;
						msg.what = CODE_SUCCESS;
						break;
					// 请求出现错误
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
					myHandler.sendEmptyMessage(500);
				}
			}
		}
	}

	/**
	 * myHandler cancels it and sets it to null on every outcome except the 500 case.
	 */
	private WaitDialog dialog;

	private void toastInfo(String str) {
		Toast.makeText(OBDEquListActivity.this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * The cancel listener removes a pending myRunnable, so no timeout toast follows a dismissed
	 * wait dialog.
	 */
	private void getProgressDialog(String str) {
		dialog = new WaitDialog(this);
		dialog.show("", str);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(myRunnable);
			}
		});
	}
	
	String orgUID;
	
	/**
	 * A RESULT_OK from the share screen is passed straight up and this screen closes too; other
	 * results leave it open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == R.id.share_obd_layout && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			OBDEquListActivity.this.finish();
		}
	}
	/**
	 * Reports resume and pause to the Umeng analytics agent, paired with the call in onPause.
	 */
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
}
