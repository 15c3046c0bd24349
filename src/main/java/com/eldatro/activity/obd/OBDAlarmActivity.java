/*
 * Shows the fault codes stored for the organisation's default OBD device in a list, filling it
 * from the local database and fetching missing definitions over the network. A type 2 device first
 * pulls its latest fault codes from the server on a background thread and writes them to the
 * database; a type 1 device is read straight from the database. LoadDetailsThread works through a
 * queue of codes that have no definition, saves each result and posts REFRESH so the main-thread
 * handler rebuilds the list. The top-right menu returns a choice that starts diagnosis or clearing
 * through the controller, with a cancelable spinner and a 15-second timeout, and controller
 * messages reach the handler only between onStart and onStop.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.garrivik.bean.ErrorDesp;
import com.garrivik.bean.ObdDevice;
import com.garrivik.bean.ObdFaultCode2;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpRequestOBDClient;
import com.eldatro.R;
import com.eldatro.adapter.AlarmAdapter;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OBD诊断列表界面
 * 
 */
public class OBDAlarmActivity extends Activity implements View.OnClickListener {

	private Button backButton;
	private ImageButton rightButton;
	private ImageView imageView;
	private ListView listView;
	LinearLayout loading_layout;
	/**
	 * Backing list shared with listAdapter; it is cleared and refilled in place so
	 * notifyDataSetChanged picks up the new rows.
	 */
	List<ErrorDesp> data;
	AlarmAdapter listAdapter;

	ObdDataAdapter obdDBAdapter;

	/**
	 * Default device for orgUID; null when none is set. refresh rereads it, and LoadDetailsThread
	 * reads its device id.
	 */
	ObdDevice current;
	String orgUID;// 机构ID
	ObdController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_alarm);
		 controller =
		 ObdController.getObdController(getApplicationContext());
		SharedPreferences sp = this.getSharedPreferences("www" + "."
				+ "weizhitong" + "." + "com", Context.MODE_APPEND);
		orgUID = sp.getString("orgUID", "");
		obdDBAdapter = new ObdDataAdapter(getApplicationContext());

		backButton = (Button) findViewById(R.id.obd_alarm_back_button);
		rightButton = (ImageButton) findViewById(R.id.obd_alarm_right_button);
		imageView = (ImageView) findViewById(R.id.no_img);
		listView = (ListView) findViewById(R.id.obd_alarm_listview);
		loading_layout = (LinearLayout) findViewById(R.id.loading_layout);

		setListener();

		// A null result leaves getData with an empty list, so the "no data" image is shown.
		current = obdDBAdapter.getDefalutDevice(orgUID);
		data = new ArrayList<ErrorDesp>();
		listAdapter = new AlarmAdapter(this, data);
		listView.setAdapter(listAdapter);

		cancelNotifiy();
		// loadThread must exist before getData runs, because getData can queue codes on it.
		loadThread = new LoadDetailsThread();
		loadThread.start();
		getData();
	}

	private void setListener() {
		backButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
	}

	/**
	 * Resets the list, then either starts a remote fetch (type 2) or builds rows from the database
	 * (type 1); any other type or a null device ends with the empty image.
	 */
	public void getData() {
		if (data.size() > 0) {
			data.clear();
		}
		// The list stays hidden behind the loading view until REFRESH arrives, from either the
		// fetch thread or the 20-second timeout, and refresh redraws it.
		if (current != null && current.getDeviceType() == 2) {
			listView.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
			loading_layout.setVisibility(View.VISIBLE);

			getLastFaultCode();
		} else {
			if (current != null && current.getDeviceType() == 1) {
				List<ObdFaultCode2> codes = obdDBAdapter.getAllFaultCode2(current
						.getDeviceId());
				for (ObdFaultCode2 temp : codes) {
					ErrorDesp errorDesp = new ErrorDesp();
					errorDesp.setDevice_id(temp.getDeviceId());
					// In Android's DateFormat, "kk" is the hour of day in the 1 to 24 range.
					errorDesp.setError_time(DateFormat.format("yyyy-MM-dd kk:mm",
							temp.getEndTime()).toString());
					errorDesp.setError_code(temp.getFaultCode());
					errorDesp.setError_content(temp.getDefinition());
					data.add(errorDesp);
					// Codes without a definition are queued for lookup; the row is shown at once
					// and filled in when a later REFRESH rebuilds the list.
					if (TextUtils.isEmpty(temp.getDefinition())) {
						loadThread.load(temp.getFaultCode());
					}
				}
			}

			listAdapter.notifyDataSetChanged();
			loading_layout.setVisibility(View.GONE);

			if (data.size() == 0) {
				listView.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rebuilds the rows from every stored code of the reread default device, whatever its type. It
	 * runs on the main thread through REFRESH. For example, two stored codes, one with no
	 * definition, give two rows, and the blank one is queued again only if it is not already
	 * waiting.
	 */
	public void refresh() {
		ObdDataAdapter tempDB = new ObdDataAdapter(getApplicationContext());
		data.clear();
		current = tempDB.getDefalutDevice(orgUID);
		if (current != null) {
			List<ObdFaultCode2> codes = tempDB.getAllFaultCode2(current
					.getDeviceId());
			for (ObdFaultCode2 temp : codes) {
				ErrorDesp errorDesp = new ErrorDesp();
				errorDesp.setDevice_id(temp.getDeviceId());
				errorDesp.setError_time(DateFormat.format("yyyy-MM-dd kk:mm",
						temp.getEndTime()).toString());
				errorDesp.setError_code(temp.getFaultCode());
				errorDesp.setError_content(temp.getDefinition());
				data.add(errorDesp);
				if (TextUtils.isEmpty(temp.getDefinition())) {
					loadThread.load(temp.getFaultCode());
				}
			}
		}
		listAdapter.notifyDataSetChanged();
		loading_layout.setVisibility(View.GONE);
		if (data.size() == 0) {
			listView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
		}

	}

	/**
	 * Called when the running activity is started again; clears the alert notification and
	 * reloads.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		cancelNotifiy();
		getData();
		super.onNewIntent(intent);

	}

	LoadDetailsThread loadThread;

	// 从网络上加载故障码详细信息
	private class LoadDetailsThread extends Thread {
		/**
		 * True while the queue is being drained; load calls notify only when it is false.
		 */
		boolean isRuning = false;
		List<String> codes = new ArrayList<String>();

		/**
		 * A code already in the queue is not added twice. synchronized is needed because notify
		 * must hold the monitor.
		 */
		private synchronized void load(String code) {
			if (!codes.contains(code)) {
				codes.add(code);
			}

			if (!isRuning) {
				notify();
			}
		}

		@Override
		public void run() {
			while (true) {
				isRuning = true;
				while (codes.size() > 0) {
					String fault;
					synchronized (this) {
						// Only the removal is locked, so load can add codes while the network
						// request runs.
						fault = codes.remove(0);
					}
					try {
						String result = HttpRequestOBDClient
								.requestFaultDetails(fault);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Only a response code of 2 is handled; any other value leaves the
							// record unchanged.
							if (code == 2) {
								JSONObject resObject = obj
										.getJSONObject("result");
								String dtc = resObject.getString("DTC");
								// The record is found by the DTC the server returned, not by the
								// queued string.
								ObdFaultCode2 data = obdDBAdapter
										.getFaultCode2(current.getDeviceId(),
												dtc);
								if (data != null) {
									data.setFlag(resObject.getString("Flag"));
									data.setCategory(resObject
											.getString("Category"));
									data.setDefinition(resObject
											.getString("CH_Definition"));
									data.setMeaning(resObject
											.getString("Meaning"));
									data.setSolution(resObject
											.getString("Solution"));
									obdDBAdapter.updateFaultCode2(data);
									// One REFRESH is posted for each code that is resolved.
									handler.sendEmptyMessage(REFRESH);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				try {
					// The empty check and wait share load's lock, so a code added after the drain
					// loop ends skips the wait instead of being missed.
					synchronized (this) {
						isRuning = false;
						if (codes.isEmpty()) {
							wait();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}

	}

	private final int REFRESH = 111;
	private final int UPDATE = 112;
	public static final int MSG_CLEAR_FINISH = 113;
	private final int MSG_CLEAR_CANCEL = 114;
	private final int MSG_CLEAR_TIMEOUT = 115;
	private final int MSG_DIAGNOSE_FINISH = 116;
	private final int MSG_DIAGNOSE_CANCEL = 117;
	private final int MSG_DIAGNOSE_TIMEOUT = 118;

	/**
	 * Created on the main thread, so every case runs on the UI thread and may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String data;
			switch (msg.what) {
			case REFRESH: // 刷新
				refresh();
				break;
			case MSG_CLEAR_FINISH: // 清除故障完成
				// Removing the pending timeout stops a later timeout message for an operation that
				// is already over.
				removeCallbacks(clearTimeout);
				// The null check means only the first of finish, cancel or timeout closes the
				// spinner and shows a toast; later ones do nothing.
				if (clearPd != null) {
					clearPd.dismiss();
					clearPd = null;
					toast(getString(R.string.clear_fault_code_finsh));
				}
				break;
			case MSG_CLEAR_CANCEL: // 取消清除故障
				removeCallbacks(clearTimeout);
				if (clearPd != null) {
					clearPd.dismiss();
					clearPd = null;
					toast(getString(R.string.clear_fault_code_cancel));
				}
				break;
			case MSG_CLEAR_TIMEOUT: // 清除故障超时
				removeCallbacks(clearTimeout);
				if (clearPd != null) {
					clearPd.dismiss();
					clearPd = null;
					toast(getString(R.string.clear_fault_code_timeout));
				}
				break;
			case 12: // 故障诊断完成
				removeCallbacks(diagnoseTimeout);
				if (diagnosePd != null) {
					diagnosePd.dismiss();
					diagnosePd = null;
					// An empty faultCode means the diagnosis found no faults.
					data = msg.getData().getString("faultCode");
					if (TextUtils.isEmpty(data)) {
						toast(getString(R.string.diagnose_finish_not_fault_code));
					} else {
						toast(getString(R.string.diagnose_finish_have_fault_code)
								+ data);
					}
				}
				break;
			case MSG_DIAGNOSE_CANCEL: // 取消故障诊断
				removeCallbacks(diagnoseTimeout);
				if (diagnosePd != null) {
					diagnosePd.dismiss();
					diagnosePd = null;
					toast(getString(R.string.diagnose_cancel));
				}
				break;
			case MSG_DIAGNOSE_TIMEOUT: // 故障诊断超时
				removeCallbacks(diagnoseTimeout);
				if (diagnosePd != null) {
					diagnosePd.dismiss();
					diagnosePd = null;
					toast(getString(R.string.diagnose_timeout));
				}
				break;
			case 11: // 收到故障码，重新加载
				toast(getString(R.string.alarm_fault_code));
				getData();
				break;
			}

		}

	};

	public static final int REQ_DETAILS = 0;

	@Override
	public boolean onKeyDown(int keyCoded, KeyEvent event) {
		// Only the first key-down is handled, so a held key does not repeat finish.
		if (keyCoded == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCoded, event);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.obd_alarm_back_button:
			this.finish();
			break;
		case R.id.obd_alarm_right_button:
			intent = new Intent(this, OBDAlarmTopDialog.class);
			// The view id doubles as the request code, and onActivityResult matches on it.
			startActivityForResult(intent, R.id.obd_alarm_right_button);
			break;
		}
	}

	/**
	 * 删除通知
	 */
	private void cancelNotifiy() {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		// Removes the notification posted under id 1000.
		mNotificationManager.cancel(1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_DETAILS: // Alarm详细信息
			refresh();
			break;
		case R.id.obd_alarm_right_button:
			// Values match OBDAlarmTopDialog: 1 is diagnose, 2 is clear; RESULT_CANCELED (0) does
			// nothing.
			if (resultCode == 1) { // 故障诊断
				startDiagnose();
			} else if (resultCode == 2) { // 清除故障
				startClear();
			}
			break;
		}
	}

	ProgressDialog clearPd;

	// 开始清除故障
	private void startClear() {
		// Without a connected controller only a toast is shown, and no dialog or timeout is
		// created.
		if (!controller.isContected()) {
			toast(getString(R.string.please_connect_device));
		} else {
			clearPd = new ProgressDialog(this);
			clearPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			clearPd.setMessage(getString(R.string.progress_clear_fault_code));
			clearPd.setCancelable(true);
			// This message is sent if the user cancels the spinner, which goes to the
			// MSG_CLEAR_CANCEL case.
			clearPd.setCancelMessage(Message.obtain(handler, MSG_CLEAR_CANCEL));
			clearPd.show();
			controller.addCmd(controller.convertCmd("15", null));
			// If no finish message arrives within 15000 ms, clearTimeout posts MSG_CLEAR_TIMEOUT.
			handler.postDelayed(clearTimeout, 15000);
		}
	}

	ProgressDialog diagnosePd;

	private void startDiagnose() {
		if (!controller.isContected()) {
			toast(getString(R.string.please_connect_device));
		} else {
			diagnosePd = new ProgressDialog(this);
			diagnosePd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			diagnosePd.setMessage(getString(R.string.progress_diagnose));
			diagnosePd.setCancelable(true);
			// Cancelling the spinner sends MSG_DIAGNOSE_CANCEL to the handler.
			diagnosePd.setCancelMessage(Message.obtain(handler,
					MSG_DIAGNOSE_CANCEL));
			diagnosePd.show();

			controller.addCmd(controller.convertCmd("13", null));
			// Same 15000 ms limit as clearing; diagnoseTimeout posts MSG_DIAGNOSE_TIMEOUT.
			handler.postDelayed(diagnoseTimeout, 15000);
		}
	}

	private Runnable diagnoseTimeout = new Runnable() {
		public void run() {
			// Going through the handler means a timeout is handled by the same switch as finish
			// and cancel.
			handler.obtainMessage(MSG_DIAGNOSE_TIMEOUT).sendToTarget();
		};
	};

	private Runnable clearTimeout = new Runnable() {
		public void run() {
			handler.obtainMessage(MSG_CLEAR_TIMEOUT).sendToTarget();
		};
	};

	protected void onStop() {
		// While the activity is stopped, the controller has no handler to send results to; onStart
		// registers it again.
		controller.setAlarmHandler(null);
		super.onStop();
	}

	protected void onStart() {
		controller.setAlarmHandler(handler);
		super.onStart();
	}

	private void delayMs(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void toast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(OBDAlarmActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(OBDAlarmActivity.this);
	}

	@Override
	protected void onDestroy() {
		// Wakes the detail thread out of wait so it returns.
		loadThread.interrupt();
		super.onDestroy();
	}
	
	/**
	 * After 20 seconds this clears isRequesting and refreshes, so the loading view does not stay
	 * up if the request hangs.
	 */
	private Runnable getLastTimeout = new Runnable() {
		
		@Override
		public void run() {
			isRequesting = false;
			handler.obtainMessage(REFRESH).sendToTarget();
		}
	};

	/**
	 * Whichever of the timeout and the fetch thread ends first clears this flag; the fetch thread
	 * posts REFRESH only if it is still set.
	 */
	boolean isRequesting = false;
	private void getLastFaultCode() { // 远程故障码请求
		isRequesting = true;
		handler.postDelayed(getLastTimeout, 20000);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// With no network or no obd, nothing is written, and the thread falls through
					// to the final refresh.
					if (SystemUtils
							.isNetworkConnected(getApplicationContext())) {
						if (controller.obd != null) {
							String result = HttpRequestOBDClient
									.getLastFaultCode(controller.obd.getObdSn());
							if (result != null) {
								JSONObject obj = new JSONObject(result);
								int code = obj.getInt("code");
								if (code == 2) {
									JSONObject resObject = obj
											.getJSONObject("result");
									JSONArray list = resObject
											.getJSONArray("list");

									if (list != null && list.length() > 0) {
										// Only the first entry in the list is used.
										JSONObject item = list.getJSONObject(0);
										long phoneTime = item
												.getLong("phoneTime");
										String faultCode = item
												.getString("faultCode");
										// faultCode is comma-separated: "A,B" gives two entries,
										// each looked up by the obd serial used as device id.
										String[] dataArray = faultCode
												.split(",");
										if (dataArray != null
												&& dataArray.length > 0) {
											List<ObdFaultCode2> tempList = new ArrayList<ObdFaultCode2>();
											for (String temp : dataArray) {
												ObdFaultCode2 faultCode2 = obdDBAdapter
														.getFaultCode2(
																controller.obd
																		.getObdSn(),
																temp);
												// A new record is inserted with isCurrent 0, so the
												// next block sets its start time.
												if (faultCode2 == null) {
													faultCode2 = new ObdFaultCode2();
													faultCode2
															.setDeviceId(controller.obd
																	.getObdSn());
													faultCode2
															.setFaultCode(temp);
													faultCode2
															.setIsCurrent(0);
													obdDBAdapter
															.addFaultCode2(faultCode2);
												}
												if (faultCode2.getIsCurrent() == 0) { // 如果不是当前故障，则设置起始时间
													faultCode2
															.setStartTime(phoneTime);
													faultCode2
															.setIsCurrent(1);
												}
												// The end time always moves to the latest report
												// time.
												faultCode2
														.setEndTime(phoneTime);
												tempList.add(faultCode2);
											}
											// Every record is marked not current first, then the
											// reported ones are written back as current. If A and
											// B were current and the report holds only A, B
											// becomes not current, and A keeps its earlier start
											// time.
											obdDBAdapter.updateFaultCode2NotCurrent(controller.obd
													.getObdSn());
											for (ObdFaultCode2 temp : tempList) {
												obdDBAdapter
														.updateFaultCode2(temp);
											}
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Skipped if the timeout has already refreshed.
				if (isRequesting) {
					isRequesting = false;
					handler.removeCallbacks(getLastTimeout);
					handler.obtainMessage(REFRESH).sendToTarget();
				}
			}
		}).start();
	}

}
