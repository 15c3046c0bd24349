package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldatro.R;
import com.eldatro.obd.bluetooth.ObdController;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * This Activity lists the devices detected in the area during discovery. When a device is chosen by the user, the MAC
 * address of the device is sent back to the parent Activity in the result Intent.
 */
public class DeviceListActivity extends Activity {
	// Debugging
	private static final String TAG = "DeviceListActivity";
	private static final boolean D = true;
	// Return Intent extra
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	ProgressDialog openProgress;
	private volatile boolean destroyed = false;
	// Member fields
	private BluetoothAdapter mBtAdapter;

	private ProgressDialog mpDialog = null;
	List<BtDevice> data = new ArrayList<DeviceListActivity.BtDevice>();
	private static Boolean hasDevices;

	private static final int MSG_CANCEL = 0;
	private static final int MSG_FINISH = 1;
	private static final int MSG_FIND = 2;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FINISH:
				// A null openProgress means the user cancelled the "turning on" dialog, so
				// discovery is not started automatically; the scan button still works.
				if (openProgress != null) {
					openProgress.dismiss();
					openProgress = null;
					doDiscovery();
				}
				break;
			// Posted by the cancel message of openProgress, so a later MSG_FINISH sees null and
			// skips discovery.
			case MSG_CANCEL:
				openProgress = null;
				break;
			case MSG_FIND:
				String name = msg.getData().getString("name");
				String addr = msg.getData().getString("addr");
				// Only devices whose name contains the fixed marker, in any case, are logged with
				// the stored cell number. Null or empty names are skipped.
				if (!TextUtils.isEmpty(name) && name.toLowerCase().contains("garrivik")) {
					ObdController.getObdController(DeviceListActivity.this).webLog(cell, addr,
							DeviceListActivity.this.getString(R.string.log_add_step0) + name);
				}
				break;
			default:
				break;
			}
		}
	};

	// Member fields
	ListAdapter adapter;
	View emptyView;

	ListView newDevicesListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the window
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_device_list);
		// Must run before any device is found, since MSG_FIND logs with cell. cell is "" when no
		// value is stored.
		getUserInfo();
		// Set result CANCELED in case the user backs out
		setResult(RESULT_CANCELED);

		// Initialize the button to perform device discovery
		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
			}
		});

		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Initialize the adapter for discovered devices
		adapter = new ListAdapter(this);

		emptyView = findViewById(R.id.empty_viewstub);

		newDevicesListView = (ListView) findViewById(R.id.new_devices);

		newDevicesListView.setAdapter(adapter);

		// Register for broadcasts when a device is discovered
		IntentFilter found_filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// One receiver is registered under two filters. The single unregisterReceiver in onDestroy
		// removes both.
		this.registerReceiver(mReceiver, found_filter);

		// Register for broadcasts when discovery has finished
		IntentFilter discovery_filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, discovery_filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Without an adapter, a toast is shown and no scan is started. The list stays empty.
		if (mBtAdapter == null) {
			Toast.makeText(this.getApplicationContext(), this.getString(R.string.not_support_bluetooth),
					Toast.LENGTH_LONG).show();
		} else {
			if (!mBtAdapter.isEnabled()) {
				openBluetooth();
			} else {
				doDiscovery();
			}
		}
	}

	String cell;

	private void getUserInfo() {
		SharedPreferences pref = this.getSharedPreferences("www.weizhitong.com", Context.MODE_APPEND);
		cell = pref.getString("cell", "");
	}

	public void openBluetooth() {

		openProgress = new ProgressDialog(this);

		openProgress.setMessage(this.getString(R.string.bluetooth_turing_on));
		openProgress.setCancelable(true);
		openProgress.setCancelMessage(Message.obtain(handler, MSG_CANCEL));
		openProgress.show();

		mBtAdapter.enable();

		new Thread(new Runnable() {

			@Override
			public void run() {
				Log.i("THREAD", "thread run!");
				// Wait until the adapter reports STATE_ON
				while (!destroyed) {
					// Polls every 50 ms because enable() returns before the adapter is on. The
					// loop also ends when the activity is destroyed; MSG_FINISH then finds no
					// dialog and starts no discovery.
					if (mBtAdapter.getState() == 12) {
						break;
					} else {
						try {
							Thread.sleep(50);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Dialog and discovery calls must run on the UI thread, so the worker thread hands
				// off through the handler.
				handler.obtainMessage(MSG_FINISH).sendToTarget();
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		if (openProgress != null) {
			openProgress.dismiss();
			openProgress = null;
		}
		if (mpDialog != null) {
			mpDialog.dismiss();
			mpDialog = null;
		}

		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		this.unregisterReceiver(mReceiver);
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		if (D) Log.d(TAG, "doDiscovery()");

		// No Bluetooth on this device
		if (mBtAdapter == null) {
			return;
		}

		// Indicate scanning in the title
		setTitle(R.string.scanning);
		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}

		// Must be reset before startDiscovery so a broadcast from the new scan cannot be
		// overwritten.
		hasDevices = false;
		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();

		// A new dialog is built on each call. The finished broadcast cancels only the latest one.
		mpDialog = new ProgressDialog(DeviceListActivity.this);
		// 设置进度条风格，风格为圆形，旋转的
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 设置ProgressDialog 标题
		mpDialog.setTitle(R.string.prompt_title);
		// 设置ProgressDialog提示信息
		mpDialog.setMessage(this.getString(R.string.progress_scanning));
		// 设置ProgressDialog 的进度条是否不明确
		mpDialog.setIndeterminate(false);
		// 设置ProgressDialog 是否可以按退回按键取消
		mpDialog.setCancelable(true);
		mpDialog.setButton(this.getString(R.string.stop_scan), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling discovery here also triggers ACTION_DISCOVERY_FINISHED, which resets
				// the title.
				dialog.cancel();
				// Make sure we're not doing discovery anymore
				if (mBtAdapter.isDiscovering()) {
					mBtAdapter.cancelDiscovery();
				}
			}
		});
		// 让ProgressDialog显示
		mpDialog.show();
	}

	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String tempString;
				if (device.getBondState() == BluetoothDevice.BOND_NONE) {
					tempString = DeviceListActivity.this.getString(R.string.unpaired);
				} else {
					tempString = DeviceListActivity.this.getString(R.string.paired);
				}
				BtDevice bt = new BtDevice();
				bt.setName(device.getName());
				bt.setAddress(device.getAddress());
				bt.setState(tempString);
				boolean add = true;
				// Deduplicates by MAC address across all scans. A device seen again keeps its
				// first name and paired state, and is logged only once.
				for (BtDevice temp : data) {
					if (bt.getAddress().equals(temp.getAddress())) {
						add = false;
						break;
					}
				}
				if (add) {
					Log.i(TAG, "添加设备" + device.getName());
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("name", bt.getName());
					bundle.putString("addr", bt.getAddress());
					msg.what = MSG_FIND;
					msg.setData(bundle);
					handler.sendMessage(msg);
					data.add(bt);
					adapter.notifyDataSetChanged();
				}
				// Set for every found broadcast, including duplicates already in the list.
				hasDevices = true;
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// A newer scan is already running, so this broadcast belongs to a cancelled one
				if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
					return;
				}
				// When discovery is finished, change the Activity title
				setTitle(R.string.select_device);
				// The empty view is attached only when no scan so far has found anything.
				if (data.size() == 0) {
					hasDevices = false;
					newDevicesListView.setEmptyView(emptyView);
				}
				if (null != mpDialog) {
					mpDialog.cancel();
				}
			}
		}
	};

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

	private class BtDevice {
		private String name;
		private String address;
		private String state;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

	}

	private class ListAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public ListAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.activity_device_list_item, null);
			}

			TextView text1 = (TextView) convertView.findViewById(R.id.list_item_text01);
			TextView text2 = (TextView) convertView.findViewById(R.id.list_item_text02);
			TextView text3 = (TextView) convertView.findViewById(R.id.list_item_text03);

			BtDevice bt = data.get(position);

			text1.setText(bt.getName());
			text2.setText(bt.getAddress());
			text3.setText(bt.getState());

			// Rows are recycled, so the tag is rewritten on every bind to keep it matching the
			// row's current position.
			convertView.setTag(position);
			convertView.setOnClickListener(clickListener);

			return convertView;
		}

		private OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				int pos = (Integer) view.getTag();
				switch (view.getId()) {
				// Acts only when the clicked view is the row's root layout.
				case R.id.activity_device_lsit_item_layout:
					// Cancel discovery because it's costly and we're about to
					// connect
					mBtAdapter.cancelDiscovery();
					// hasDevices is reset on every scan and set on the next ACTION_FOUND. Because
					// data is never cleared, rows left from an earlier scan stay listed, but
					// tapping them does nothing until the current scan finds a device.
					if (hasDevices) {
						Intent intent = new Intent();
						intent.putExtra(EXTRA_DEVICE_ADDRESS, data.get(pos).getAddress());
						// Set result and finish this Activity
						setResult(RESULT_OK, intent);
						finish();
					}
					break;

				default:
					break;
				}
			}
		};
	}
}
