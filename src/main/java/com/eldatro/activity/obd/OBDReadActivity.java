package com.eldatro.activity.obd;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.obd.bluetooth.ObdController;
import com.garrivik.bean.ObdPid;
import com.umeng.analytics.MobclickAgent;

/**
 * 读取车辆数据：逐项向采集器发送通用PID指令（"16"），从ObdPid中取回应答并换算显示。
 * 列表的名称是数组obd_read_list，顺序与PIDS一致。
 */
public class OBDReadActivity extends Activity implements View.OnClickListener {

	/** 每项对应的模式01 PID，顺序同obd_read_list */
	static final String[] PIDS = { "010D", "010C", "0105", "012F", "0104", "0111", "010F", "010B", "0110",
			"010E", "010A", "0133", "0146", "0142", "0103", "0112", "011C", "0151", "011F", "0121" };

	/** 支持的PID位图 */
	private static final String[] SUPPORT_PIDS = { "0100", "0120", "0140" };

	private static final int MSG_ITEM = 1;
	private static final int MSG_FINISH = 2;
	private static final int MSG_TIMEOUT = 3;
	/** 每条指令等待应答的时间 */
	private static final long READ_WAIT = 5000;

	private ListView listView;
	private Button backBtn;
	private Button readBtn;
	private String[] names;
	private String[] values;
	private ReadAdapter adapter;
	private ObdController controller;
	private ReadThread readThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_read);
		WeiZhiTongApp.getInstance().addActivity(this);
		controller = ObdController.getObdController(getApplicationContext());
		names = getResources().getStringArray(R.array.obd_read_list);
		values = new String[names.length];
		listView = (ListView) findViewById(R.id.obd_read_list);
		backBtn = (Button) findViewById(R.id.back_button);
		readBtn = (Button) findViewById(R.id.car_status_other_btn);
		backBtn.setOnClickListener(this);
		readBtn.setOnClickListener(this);
		adapter = new ReadAdapter(this);
		listView.setAdapter(adapter);
		startRead();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.car_status_other_btn:
			startRead();
			break;
		}
	}

	/**
	 * 未连接采集器时只提示；正在读取时不重复开始
	 */
	private void startRead() {
		if (controller.obd == null || !controller.isContected()) {
			Toast.makeText(this, getString(R.string.please_connect_bluetooth), Toast.LENGTH_LONG).show();
			return;
		}
		if (readThread != null) {
			return;
		}
		for (int i = 0; i < values.length; i++) {
			values[i] = null;
		}
		adapter.notifyDataSetChanged();
		readBtn.setText(R.string.progress_reading);
		readThread = new ReadThread();
		readThread.start();
	}

	@Override
	protected void onDestroy() {
		if (readThread != null) {
			readThread.cancel();
			readThread = null;
		}
		WeiZhiTongApp.getInstance().removeActivity(this);
		super.onDestroy();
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

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ITEM:
				values[msg.arg1] = (String) msg.obj;
				adapter.notifyDataSetChanged();
				break;
			case MSG_FINISH:
			case MSG_TIMEOUT:
				readThread = null;
				readBtn.setText(R.string.click_read);
				if (msg.what == MSG_TIMEOUT) {
					Toast.makeText(OBDReadActivity.this, getString(R.string.read_timeout), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};

	/**
	 * 先读支持的PID位图，再逐项读取；车辆不支持的项显示car_not_support，
	 * 一项也没有应答时算作超时
	 */
	private class ReadThread extends Thread {
		private volatile boolean stop = false;

		@Override
		public void run() {
			ObdPid pid = controller.obd.getPid();
			for (String cmd : SUPPORT_PIDS) {
				if (stop) return;
				if (pid.isSupport(cmd)) {
					request(pid, cmd);
				}
			}
			int answered = 0;
			for (int i = 0; i < PIDS.length && !stop; i++) {
				String value;
				if (!pid.isSupport(PIDS[i])) {
					value = getString(R.string.car_not_support);
				} else {
					String data = request(pid, PIDS[i]);
					if (data == null) {
						value = "--";
					} else {
						answered++;
						value = convert(PIDS[i], data);
					}
				}
				handler.obtainMessage(MSG_ITEM, i, 0, value).sendToTarget();
			}
			if (!stop) {
				handler.obtainMessage(answered == 0 ? MSG_TIMEOUT : MSG_FINISH).sendToTarget();
			}
		}

		/** 发出指令并等待应答，超时返回null */
		private String request(ObdPid pid, String cmd) {
			pid.clearData(cmd);
			controller.addCmd(controller.convertCmd("16", cmd));
			long end = System.currentTimeMillis() + READ_WAIT;
			while (!stop && System.currentTimeMillis() < end && controller.obd != null) {
				String data = pid.getData(cmd);
				if (data != null) {
					return data;
				}
				try {
					sleep(50);
				} catch (InterruptedException e) {
					return null;
				}
			}
			return null;
		}

		public void cancel() {
			stop = true;
		}
	}

	/**
	 * 按SAE J1979的公式把应答数据换算成显示文字
	 */
	String convert(String cmd, String data) {
		try {
			int a = Integer.parseInt(data.substring(0, 2), 16);
			int b = data.length() >= 4 ? Integer.parseInt(data.substring(2, 4), 16) : 0;
			int pid = Integer.parseInt(cmd.substring(2, 4), 16);
			switch (pid) {
			case 0x03:
				return bitName(R.array.obd_fuel_system, a);
			case 0x04:
			case 0x11:
			case 0x2F:
				return (a * 100 / 255) + "%";
			case 0x05:
			case 0x0F:
			case 0x46:
				return (a - 40) + "°C";
			case 0x0A:
				return (a * 3) + "kPa";
			case 0x0B:
			case 0x33:
				return a + "kPa";
			case 0x0C:
				return ((a * 256 + b) / 4) + "rpm";
			case 0x0D:
				return a + "km/h";
			case 0x0E:
				return (a / 2 - 64) + "°";
			case 0x10:
				return String.format("%.2f", (a * 256 + b) / 100f) + "g/s";
			case 0x12:
				return bitName(R.array.obd_air_status, a);
			case 0x1C:
				return item(R.array.obd_standards, a - 1);
			case 0x1F:
				return (a * 256 + b) + "s";
			case 0x21:
				return (a * 256 + b) + "km";
			case 0x42:
				return String.format("%.1f", (a * 256 + b) / 1000f) + "V";
			case 0x51:
				return item(R.array.obd_fuel_type, a);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/** 按位表示状态的值：取最低的置位所对应的名称 */
	private String bitName(int array, int value) {
		String[] items = getResources().getStringArray(array);
		for (int i = 0; i < items.length; i++) {
			if ((value & (1 << i)) != 0) {
				return items[i];
			}
		}
		return "--";
	}

	private String item(int array, int index) {
		String[] items = getResources().getStringArray(array);
		return index >= 0 && index < items.length ? items[index] : "--";
	}

	private class ReadAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		ReadAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return names.length;
		}

		@Override
		public Object getItem(int position) {
			return values[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.obd_read_list_item, null);
			}
			((TextView) convertView.findViewById(R.id.list_item_text01)).setText(names[position]);
			((TextView) convertView.findViewById(R.id.list_item_text02))
					.setText(values[position] == null ? "" : values[position]);
			return convertView;
		}
	}
}
