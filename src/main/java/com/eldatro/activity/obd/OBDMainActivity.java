package com.eldatro.activity.obd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.TabHostActivity;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.thread.SyncHistoryThread;
import com.eldatro.thread.SyncTripThread;
import com.eldatro.util.SystemUtils;
import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpRequestOBDClient;

import org.json.JSONObject;

/**
 * OBD模式的主界面：首页（OBDHomePageLinearLayout）、发现、更多标签页。负责蓝牙OBD设备的选择、添加、连接、断开和数据同步，
 * 页面通过startConectOBD、stopConectOBD、OpenDevicesList、startObdSync调用。
 * 连接状态由ObdController的handler消息通知。
 */
public class OBDMainActivity extends TabHostActivity {

	/** 页面: 布局, 标题, 图标, 选中图标 */
	private static final int[][] PAGES = {
		{ R.layout.obd_homepage, R.string.homepage, R.drawable.tab, R.drawable.tab_selected },
		{ R.layout.obd_find, R.string.tab_find, R.drawable.tab, R.drawable.tab_selected },
		{ R.layout.obd_more, R.string.tab_more, R.drawable.tab, R.drawable.tab_selected },
	};

	/** 设备列表（DeviceListActivity）返回 */
	public static final int REQUEST_DEVICE_LIST = 10001;
	/** 设备管理（OBDDeviceActivity）返回：选中的蓝牙设备地址以结果10001返回 */
	public static final int REQUEST_DEVICE = 10002;
	/** 设备管理（OBDEquListActivity）返回 */
	public static final int REQUEST_EQU_LIST = 10004;
	/** 车辆设置返回 */
	public static final int REQUEST_SETTING = 10009;
	/** 顶部菜单（OBDMainTopDialog）返回 */
	public static final int REQUEST_TOP_DIALOG = 10010;

	private static final int MSG_ADD_RESULT = 100;
	private static final int MSG_CHECK_DEVICE_ID = 101;
	/** 首次连接后等待设备回应、检查设备ID的时间 */
	private static final long CHECK_DEVICE_ID_DELAY = 10000;
	/** 设备ID：11位字母数字 */
	private static final String DEVICE_ID_PATTERN = "[0-9A-Za-z]{11}";

	private ObdController controller;
	private ObdDataAdapter dbAdapter;
	private String orgUID;
	private String cell;
	private ProgressDialog progress;
	/** 首次连接刚添加的设备，连接后要检查设备ID是否与采集器相符 */
	private boolean isFristConnect = false;
	/** 界面已销毁，添加设备的结果只存入数据库 */
	private boolean destroyed = false;
	/** 把采集器同步来的历史数据、当前行程上传到服务器 */
	private SyncHistoryThread syncHistoryThread;
	private SyncTripThread syncTripThread;

	@Override
	protected int[][] getPages() {
		return PAGES;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeiZhiTongApp.getInstance().setMainActivity(this);
		SharedPreferences sp = getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE);
		orgUID = sp.getString("orgUID", "");
		cell = sp.getString("cell", "");
		dbAdapter = new ObdDataAdapter(getApplicationContext());
		controller = ObdController.getObdController(getApplicationContext());
		controller.setHandler(obdHandler);
		syncHistoryThread = new SyncHistoryThread(getApplicationContext());
		syncHistoryThread.start();
		syncTripThread = new SyncTripThread(getApplicationContext());
		syncTripThread.start();
		setContentView(R.layout.obd_main, R.id.obd_tabFlipper, R.id.obd_Tabs);
		updateTitle();
		// 服务器记下这个用户在使用OBD
		new Thread() {
			public void run() {
				HttpRequestOBDClient.requestSetDefault(orgUID);
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		obdHandler.removeMessages(MSG_CHECK_DEVICE_ID);
		syncHistoryThread.cancel();
		syncTripThread.cancel();
		if (controller.getHandler() == obdHandler) {
			controller.setHandler(null);
		}
		dismissProgress();
		super.onDestroy();
	}

	/** 当前使用的设备 */
	public ObdDevice getCurrentDevice() {
		return dbAdapter.getDefalutDevice(orgUID);
	}

	/**
	 * 连接当前设备。没有设备时提示添加，设备还没有配对蓝牙时打开设备列表
	 */
	public void startConectOBD() {
		ObdDevice device = getCurrentDevice();
		if (device == null || TextUtils.isEmpty(device.getDeviceId())) {
			toast(getString(R.string.please_add_device));
			return;
		}
		if (TextUtils.isEmpty(device.getBtAddr())) {
			toast(getString(R.string.please_connect_bluetooth));
			OpenDevicesList();
			return;
		}
		if (controller.isContected()) {
			return;
		}
		showProgress(getString(isFristConnect ? R.string.progress_frist_connect : R.string.progress_connecting));
		controller.webLog(cell, device.getBtAddr(), getString(R.string.log_add_step3) + device.getDeviceId());
		controller.startObdService(device);
		updateTitle();
	}

	/**
	 * 断开设备
	 */
	public void stopConectOBD() {
		obdHandler.removeMessages(MSG_CHECK_DEVICE_ID);
		isFristConnect = false;
		dismissProgress();
		if (controller.obd != null) {
			controller.stopObdService();
			toast(getString(R.string.disconnect_finish));
		}
		updateTitle();
	}

	/**
	 * 打开蓝牙设备列表，选择后在onActivityResult中处理
	 */
	public void OpenDevicesList() {
		if (controller.isContected()) {
			toast(getString(R.string.please_disconnect));
		} else {
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_DEVICE_LIST);
		}
	}

	/**
	 * 同步采集器里的历史数据，进度由OBD_MSG_SYNC_*消息显示
	 */
	public void startObdSync() {
		if (!controller.isContected()) {
			toast(getString(R.string.not_connected));
			return;
		}
		showProgress(getString(R.string.progress_ready_sync));
		controller.startSync();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_DEVICE_LIST:
			if (resultCode == RESULT_OK && data != null) {
				String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				onDeviceSelected(address);
			}
			break;
		case REQUEST_DEVICE:
			if (resultCode == REQUEST_DEVICE_LIST && data != null) {
				onDeviceSelected(data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
			}
			break;
		case REQUEST_TOP_DIALOG:
			if (resultCode == 1) {
				OpenDevicesList();
			} else if (resultCode == 2) {
				startObdSync();
			} else if (resultCode == 3) {
				startActivity(new Intent().setClassName(this, "com.eldatro.activity.obd.MyOBDShareActivity"));
			}
			break;
		case REQUEST_EQU_LIST:
			// 换了设备：断开原来的设备
			if (resultCode == RESULT_OK && controller.obd != null) {
				ObdDevice device = getCurrentDevice();
				if (device == null || !TextUtils.equals(device.getDeviceId(), controller.obd.getObdSn())) {
					stopConectOBD();
				}
			}
			updateTitle();
			break;
		case REQUEST_SETTING:
			// 油品、排量改了，重新计算修正系数
			if (resultCode == RESULT_OK) {
				ObdDevice device = getCurrentDevice();
				if (device != null) {
					controller.fixData(device.getFuelType(), device.getEmissions());
				}
			}
			break;
		}
	}

	/**
	 * 选中了蓝牙设备：已添加的设备直接改用它并连接，否则输入设备ID添加到服务器
	 */
	private void onDeviceSelected(String address) {
		if (TextUtils.isEmpty(address)) {
			return;
		}
		String name = btName(address);
		controller.webLog(cell, address, getString(R.string.log_add_step1) + name);
		for (ObdDevice device : dbAdapter.getDevice(orgUID)) {
			if (address.equals(device.getBtAddr())) {
				useDevice(device);
				startConectOBD();
				return;
			}
		}
		inputDeviceId(address, name);
	}

	private String btName(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return address;
		}
		BluetoothDevice device = adapter.getRemoteDevice(address);
		return TextUtils.isEmpty(device.getName()) ? address : device.getName();
	}

	private void useDevice(ObdDevice device) {
		device.setIsDefault(System.currentTimeMillis());
		dbAdapter.updateDevice(device);
		updateTitle();
	}

	/**
	 * 输入设备背面的设备ID
	 */
	private void inputDeviceId(final String address, final String name) {
		final EditText input = new EditText(this);
		input.setHint(R.string.hint_device_id);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		new AlertDialog.Builder(this).setTitle(R.string.title_input_device_id).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String deviceId = input.getText().toString().trim().toUpperCase();
						if (!deviceId.matches(DEVICE_ID_PATTERN)) {
							toast(getString(R.string.error_input_device_id));
							return;
						}
						addDevice(deviceId, address, name);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * 在服务器上添加这个蓝牙OBD设备，结果由MSG_ADD_RESULT处理
	 */
	private void addDevice(final String deviceId, final String address, final String name) {
		if (!SystemUtils.isNetworkConnected(this)) {
			toast(getString(R.string.add_obd_network_disable));
			return;
		}
		showProgress(getString(R.string.progress_adding));
		controller.webLog(cell, address, getString(R.string.log_add_step2) + deviceId);
		new Thread() {
			public void run() {
				Message msg = obdHandler.obtainMessage(MSG_ADD_RESULT, -1, 0);
				Bundle bundle = new Bundle();
				bundle.putString("deviceId", deviceId);
				bundle.putString("address", address);
				bundle.putString("name", name);
				String result = HttpRequestOBDClient.requestAddOBDEqu(orgUID, deviceId, address, name);
				try {
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							JSONObject res = obj.getJSONObject("result");
							// 1 添加成功，3 已经添加过，4 已被其他用户绑定，其余为失败
							msg.arg1 = Integer.parseInt(res.getString("addOBD"));
							bundle.putString("orguid", res.optString("orguid"));
						} else {
							msg.arg1 = 2;
							bundle.putString("desc", obj.optString("desc"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.arg1 = 2;
				}
				msg.setData(bundle);
				msg.sendToTarget();
			}
		}.start();
	}

	private void onAddResult(Message msg) {
		dismissProgress();
		Bundle data = msg.getData();
		switch (msg.arg1) {
		case 1:
		case 3:
			ObdDevice device = new ObdDevice();
			device.setOrgUID(orgUID);
			device.setOwnOrgUID(orgUID);
			device.setDeviceId(data.getString("deviceId"));
			device.setBtAddr(data.getString("address"));
			device.setObdName(data.getString("name"));
			device.setDeviceOrgUID(data.getString("orguid"));
			device.setIsShare(0);
			device.setDeviceType(1);
			device.setIsDefault(System.currentTimeMillis());
			dbAdapter.addDevice(device);
			toast(getString(msg.arg1 == 1 ? R.string.add_obd_success : R.string.obd_device_id_added));
			if (destroyed) {
				break;
			}
			isFristConnect = true;
			updateTitle();
			startConectOBD();
			break;
		case 4:
			toast(getString(R.string.already_bind_user));
			break;
		case -1:
			toast(getString(R.string.cannot_connection_server));
			break;
		default:
			String desc = data.getString("desc");
			toast(TextUtils.isEmpty(desc) ? getString(R.string.add_obd_system_error) : desc);
			break;
		}
	}

	/**
	 * 标题：已连接的设备名、正在连接或未连接
	 */
	void updateTitle() {
		ObdDevice device = getCurrentDevice();
		if (controller.isContected() && device != null) {
			setTitle(getString(R.string.title_connected_to) + device.getObdName());
		} else if (controller.obd != null && controller.mBluetoothSet != null) {
			setTitle(R.string.title_connecting);
		} else {
			setTitle(R.string.title_not_connected);
		}
	}

	private void showProgress(String message) {
		if (progress == null) {
			progress = new ProgressDialog(this);
			progress.setCancelable(true);
		}
		progress.setMessage(message);
		if (!progress.isShowing()) {
			progress.show();
		}
	}

	private void dismissProgress() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	private void toast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * ObdController和BluetoothService的消息
	 */
	private final Handler obdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ObdController.OBD_MSG_CONTECTED:
				dismissProgress();
				toast(getString(R.string.connect_success));
				if (controller.obd != null) {
					controller.webLog(cell, controller.obd.getObdAddr(), getString(R.string.log_add_step4) + controller.obd.getObdSn());
				}
				if (isFristConnect) {
					obdHandler.sendEmptyMessageDelayed(MSG_CHECK_DEVICE_ID, CHECK_DEVICE_ID_DELAY);
				}
				updateTitle();
				break;
			case ObdController.OBD_MSG_CONTECT_FAIL:
				dismissProgress();
				toast(getString(R.string.cannot_connect_device));
				updateTitle();
				break;
			case ObdController.OBD_MSG_CONTECT_LOST:
				toast(getString(R.string.connect_lost_reconnecting));
				controller.retryObdService();
				updateTitle();
				break;
			case ObdController.OBD_MSG_NO_RESPONSE:
				toast(getString(R.string.no_response_reconnecting));
				controller.retryObdService();
				break;
			case ObdController.OBD_MSG_SYNC_START:
				showProgress(getString(R.string.progress_syncing));
				break;
			case ObdController.OBD_MSG_SYNC_PROGRESS:
				showProgress(getString(R.string.sync_progress) + msg.arg1 + "%");
				break;
			case ObdController.OBD_MSG_SYNC_END:
				dismissProgress();
				toast(getString(R.string.sync_finish));
				if (controller.obd != null) {
					syncHistoryThread.startSync(controller.obd.getObdSn());
				}
				syncTripThread.startSync();
				break;
			case ObdController.OBD_MSG_SYNC_TIMEOUT:
				dismissProgress();
				toast(getString(R.string.sync_timeout));
				break;
			case ObdController.OBD_MSG_SYNC_CANCEL:
				dismissProgress();
				toast(getString(R.string.sync_cancel));
				break;
			case MSG_ADD_RESULT:
				onAddResult(msg);
				break;
			case MSG_CHECK_DEVICE_ID:
				// 首次连接：采集器发来的数据都不带这个设备ID，说明输错了
				isFristConnect = false;
				if (controller.obd != null) {
					if (controller.obd.isMacthDeviceId()) {
						controller.webLog(cell, controller.obd.getObdAddr(), getString(R.string.log_add_step5) + controller.obd.getObdSn());
					} else {
						stopConectOBD();
						toast(getString(R.string.frist_check_obd_error));
					}
				}
				break;
			}
		}
	};
}
