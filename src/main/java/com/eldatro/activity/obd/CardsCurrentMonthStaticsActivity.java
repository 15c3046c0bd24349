/*
 * Lists the stored trips of the default device for one month, given as "year" and "month" string
 * extras, and opens a trip's details on tap. onCreate builds the list over the shared obdData
 * list, shows a progress dialog and starts a thread that queries the database for that month's
 * time range. The thread posts a runnable that copies the rows into obdData on the UI thread, then
 * sends MSG_STATISTICS_FINISH. Both go through the same handler queue in that order, so the rows
 * are in place before the finish case dismisses the dialog and refreshes the adapter.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.garrivik.bean.HistoryData;
import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.adapter.StaticsCurrentAdapter;
import com.eldatro.obd.bluetooth.StatisticsUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CardsCurrentMonthStaticsActivity extends Activity implements
		View.OnClickListener {

	private Button back_btn;
	private ListView listView;
	private String orgUID;
	private ObdDevice currentDevice;
	private ObdDataAdapter dbAdapter;
	private ObdDataAdapter db;
	private StaticsCurrentAdapter adapter;
	private String year;
	private String month;
	/**
	 * The same list instance is handed to the adapter in setAdapter. Rows must be added to it in
	 * place, not replaced by a new list, for notifyDataSetChanged to show them.
	 */
	List<HistoryData> obdData = new ArrayList<HistoryData>();
	StatisticsUtils obdStatistics = new StatisticsUtils();
	private ProgressDialog dlg = null;
	private static final int MSG_STATISTICS_FINISH = 0;
	private static final int MSG_STATISTICS_PROGRESS = 1;
	private static final int MSG_STATISTICS_CANCEL = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_statics_current_month);
		orgUID = getSharedPreferences("www.weizhitong.com",
				Context.MODE_APPEND).getString("orgUID", "");
		dbAdapter = new ObdDataAdapter(this);
		currentDevice = dbAdapter.getDefalutDevice(orgUID);
		db = new ObdDataAdapter(this);
		getLastPageInfo();
		initViews();
		setListeners();
		setAdapter();
		dlg = new ProgressDialog(this);
		dlg.setMessage(getString(R.string.summarizing));
		dlg.setCancelable(true);
		dlg.setCancelMessage(Message.obtain(handler, MSG_STATISTICS_CANCEL));
		dlg.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Without a default device no query runs and only the finish message is sent, so
				// the list stays empty.
				if (currentDevice != null) {
					// The range runs from the 1st of the month at 00:00 to 23:59 on its last day.
					// The month must be two digits to fit the yyyyMM part of the pattern; for
					// example, "02" in a leap year gives an end string of year + "02" + "29" +
					// "2359".
					final List<HistoryData> list = dbAdapter.queryObdData(
							currentDevice.getDeviceId(),
							dateToLong(year + month + "010000"),
							dateToLong(year
									+ month
									+ getMaxDay(Integer.parseInt(year),
											Integer.parseInt(month)) + "2359"));
					// The query runs off the UI thread, but the adapter reads obdData, so the copy
					// is posted to the handler's thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < list.size(); i++) {
								obdData.add(list.get(i));
							}
						}
					});
				}
				handler.obtainMessage(MSG_STATISTICS_FINISH).sendToTarget();
			}

		}).start();
	}

	private void getLastPageInfo() {
		Bundle bundle = this.getIntent().getExtras();
		// Both extras are expected; CardsMonthStaticsActivity supplies them with the month
		// zero-padded.
		year = bundle.getString("year");
		month = bundle.getString("month");
	}

	private void initViews() {
		back_btn = (Button) findViewById(R.id.back_button);
		listView = (ListView) findViewById(R.id.obd_list);
	}

	private void setListeners() {
		back_btn.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(CardsCurrentMonthStaticsActivity.this,
						OBDTripDetailsActivity.class);
				// The tapped position indexes obdData directly, the list the adapter was built on.
				intent.putExtra("_id", obdData.get(position).get_id());
				startActivity(intent);
			}
		});
	}

	private void setAdapter() {
		adapter = new StaticsCurrentAdapter(this, obdData);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		default:
			break;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STATISTICS_FINISH:
				if (dlg != null) {
					dlg.dismiss();
					dlg = null;
				}
				adapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		};
	};

	private void getData() {
	}

	/**
	 * Parses a yyyyMMddhhmm string in the device's default time zone into epoch milliseconds; an
	 * unparseable string is logged and yields 0.
	 */
	public long dateToLong(String in) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmm");
		long time = 0;
		try {
			time = sdf.parse(in).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return time;
	}

	private int getMaxDay(int year, int month) {

		Calendar cal = Calendar.getInstance();

		// clear() resets every other field, so only the year and month set below decide the
		// result.
		cal.clear();

		cal.set(Calendar.YEAR, year);

		// Calendar months are zero-based, so month 1 maps to January.
		cal.set(Calendar.MONTH, month - 1);

		// Yields 28 to 31 depending on the month and on leap years.
		int dateOfMonth = cal.getActualMaximum(Calendar.DATE);

		return dateOfMonth;

	}

	protected void onResume() {
		super.onResume();
		// Reports the session start to the analytics agent; onPause reports its end.
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
