/*
 * Shows a per-day fuel-consumption bar chart for one calendar month of the default OBD device's
 * recorded trips, and lets the user step between months with the left and right buttons. Each
 * month change rebuilds the renderer's labels and the chart view, then starts loadData. loadData
 * queries and corrects the records on a worker thread and posts a series back to the handler. The
 * handler copies that series into the dataset the chart draws. loadId tags each load so that only
 * the newest result is applied, and the months the user can reach run from the oldest stored
 * record to the current month.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.CarInfo;
import com.garrivik.bean.HistoryData;
import com.garrivik.bean.ObdDevice;
import com.garrivik.db.CarInfoAdapter;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.obd.bluetooth.ObdDataUtils;
import com.eldatro.util.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.NumberFormat;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class OBDFuelChartActivity extends Activity implements View.OnClickListener {
	/**
	 * What values for the handler: cancel comes from the progress dialog's cancel message,
	 * load-finish from the worker thread in loadData.
	 */
	private final static int MSG_CANCEL = 0;
	private final static int MSG_LOAD_FINISH = 1;

	private Button backButton;
	private Button leftButton;
	private Button rightButton;
	private TextView textView;

	private GraphicalView mChartView;

	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

	private XYSeries mCurrentSeries;
	private XYSeriesRenderer mCurrentRenderer;

	private int currentYear;
	private int currentMonth;
	private int currentDay;

	/**
	 * Time of the earliest stored record, or the moment of creation if none exists; prevPeriodic
	 * uses it as the lower bound for navigation.
	 */
	private long oldestTime;

	private ObdDataAdapter dbAdapter;
	private ObdDevice currentDevice;
	private HistoryData oldestData;

	private ObdController controller;
	private ProgressDialog progressDialog;
	/**
	 * Incremented by every loadData call; a finished load whose id no longer matches is discarded.
	 */
	private int loadId = 0;

	/**
	 * Both stay 0 unless initCarInfo finds and parses car data, and they are passed as-is to
	 * ObdDataUtils.getAvgFuel.
	 */
	private float standardAvg = 0;// 汽车的标准油耗（L/100KM）
	private float tankCapacity = 0;// 汽车的油箱容积（L）

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_fuel_chart);
		backButton = (Button) this.findViewById(R.id.back_button);
		leftButton = (Button) this.findViewById(R.id.left_button);
		rightButton = (Button) this.findViewById(R.id.right_button);
		textView = (TextView) this.findViewById(R.id.center_textview);

		setListener();

		mCurrentSeries = new XYSeries("series");// 名字
		mDataset.addSeries(mCurrentSeries);
		mCurrentRenderer = new XYSeriesRenderer();
		mRenderer.addSeriesRenderer(mCurrentRenderer);
		SharedPreferences preferences = getSharedPreferences(
				"www.weizhitong.com", Context.MODE_APPEND);
		String orgUID = preferences.getString(
				"orgUID", "");

		dbAdapter = new ObdDataAdapter(this);

		// The device lookup is keyed by the organisation id stored in preferences, defaulting to
		// an empty string when none is stored.
		currentDevice = dbAdapter.getDefalutDevice(orgUID);
		HistoryData oldestData = dbAdapter.queryOldestData(currentDevice
				.getDeviceId());
		if (oldestData != null) {
			oldestTime = oldestData.getMobileTime();
		} else {
			oldestTime = System.currentTimeMillis();
		}

		initTime(System.currentTimeMillis());

		// The order matters: initCarInfo must run before loadData, which reads standardAvg and
		// tankCapacity, and setRenderer must run before initChartView so the month's labels exist
		// when the view is built.
		controller = ObdController.getObdController(getApplicationContext());
		initCarInfo();
		setRenderer();
		initChartView();
		loadData();

	}

	/**
	 * 查询汽车的标准油耗和油箱容积
	 */
	private void initCarInfo() {
		// The car-info lookup needs brand, type and emissions all present; otherwise the zero
		// defaults are kept.
		if (currentDevice != null
				&& !TextUtils.isEmpty(currentDevice.getCarBrand())
				&& !TextUtils.isEmpty(currentDevice.getCarType())
				&& !TextUtils.isEmpty(currentDevice.getEmissions())) {
			CarInfoAdapter db = new CarInfoAdapter(this);
			CarInfo carInfo = db.query(currentDevice.getCarBrand(),
					currentDevice.getCarType(), currentDevice.getEmissions());

			if (carInfo != null
					&& !TextUtils.isEmpty(carInfo.getAvg_fuel())
					) {
				try {
					// A trailing unit letter is stripped before parsing, so "8.5L" gives 8.5; if
					// parsing fails, fields not yet assigned keep their previous values.
					standardAvg = Float.parseFloat(carInfo.getAvg_fuel().replace("L", ""));
					tankCapacity = Float.parseFloat(carInfo.getFuel_tank_capacity().replace("L", ""));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 获取当前时间对应的 年，月，日,初次进入的界面
	 * 
	 * @param currentTime
	 */
	void initTime(long currentTime) {
		// 根据时间，取出该时间对应的年份
		currentYear = Integer.parseInt(TimeUtils.getYear(currentTime));
		// 根据获取的时间，取出该时间对应的月份
		currentMonth = Integer.parseInt(TimeUtils.getMonth(currentTime));
		// 根据时间，取出该时间对应的日期
		currentDay = Integer.parseInt(TimeUtils.getDay(currentTime));
	}

	/**
	 * 点击了左箭头
	 * 
	 * @return
	 */
	private boolean prevPeriodic() {
		// 最小的记录时间
		// 根据时间，取出最小对应的年份
		int minYear = Integer.parseInt(TimeUtils.getYear(oldestTime));
		// 根据获取的时间，取出该时间对应的月份
		int minMonth = Integer.parseInt(TimeUtils.getMonth(oldestTime));
		// 根据时间，取出该时间对应的日期
		int minDay = Integer.parseInt(TimeUtils.getDay(oldestTime));

		// Months are compared as year*100+month so year boundaries order correctly: month 1 of
		// year Y gives Y*100+1, which exceeds month 12 of year Y-1, (Y-1)*100+12, since 100 > 11.
		if (currentYear * 100 + currentMonth > minYear * 100 + minMonth) {
			currentMonth--;
			// Stepping back from January wraps to December of the previous year.
			if (currentMonth < 1) {
				currentMonth = 12;
				currentYear--;
			}
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 向右点击了箭头
	 * 
	 * @return
	 */
	private boolean nextPeriodic() {
		long maxTime = System.currentTimeMillis();
		// 根据时间，取出该时间对应的年份
		int maxYear = Integer.parseInt(TimeUtils.getYear(maxTime));
		// 根据获取的时间，取出该时间对应的月份
		int maxMonth = Integer.parseInt(TimeUtils.getMonth(maxTime));
		// 根据时间，取出该时间对应的日期
		int maxDay = Integer.parseInt(TimeUtils.getDay(maxTime));

		// Same encoding as prevPeriodic, capped at the device's current month so the user cannot
		// move into the future.
		if (currentYear * 100 + currentMonth < maxYear * 100 + maxMonth) {
			currentMonth++;
			if (currentMonth > 12) {
				currentMonth = 1;
				currentYear++;
			}
			return true;
		} else {
			return false;
		}
	}

	private long getTime(long year, long month, long day) {
		// Builds a yyyyMMdd number followed by six zero digits: month 3 contributes 03 in the
		// month position and day 1 contributes 01, so the result reads as midnight of that day
		// before it is handed to TimeUtils.getTimeInMillis.
		long value = year * 10000 * 1000000l + month * 100 * 1000000l + day
				* 1000000l;
		return TimeUtils.getTimeInMillis(String.valueOf(value));

	};

	private long getNextMonthStartTime() {
		int tempMonth = currentMonth + 1;
		int tempYear = currentYear;
		if (tempMonth > 12) {
			tempYear++;
			tempMonth = 1;
		}
		// Used as the exclusive end of the month range; a December month yields 1 January of the
		// next year.
		return getTime(tempYear, tempMonth, 1);
	}

	/**
	 * The date range and day count are captured as finals before the thread starts, so a later
	 * month change cannot alter the range of a load already running.
	 */
	private void loadData() {
		showProgressDialog(getString(R.string.summarizing));
		final long startTime = getTime(currentYear, currentMonth, 1);
		final long endTime = getNextMonthStartTime();
		final int total = TimeUtils.getEndDayOfMonth(currentYear, currentMonth);
		final int id = ++loadId;
		new Thread(new Runnable() {

			@Override
			public void run() {

				System.out.println("-->startTime:"
						+ TimeUtils.timeToString(startTime));
				System.out.println("-->endTime:"
						+ TimeUtils.timeToString(endTime));
				List<HistoryData> datas = dbAdapter.queryObdDataByASC(
						currentDevice.getDeviceId(), startTime, endTime);
				HistoryData tempData;
				float avg;
				float speed;
				float fuel;
				float avgValue;
				for (int i = 0; i < datas.size(); i++) {
					tempData = datas.get(i);
					speed = 0;
					// A zero trip time leaves speed at 0 instead of dividing by zero; otherwise
					// speed is distance scaled by 3600 over trip time.
					if (tempData.getTripTime() != 0) {
						speed = tempData.getDistance() * 3600.0f
								/ tempData.getTripTime();
					}
					avg = tempData.getAvgFuel();
					// The raw average is scaled by the controller's correction factor for the
					// record's calculation type, then combined with the car's standard figures.
					avgValue = ObdDataUtils.getAvgFuel(avg
							* controller.fix_rate[tempData.getCalculateType()],
							tempData.getAvgFuel2(), standardAvg, tankCapacity,
							tempData.getDistance(), speed);
					// The average is per 100 distance units, so a distance of 20 at 8.0 gives 1.6
					// of fuel; the record object is overwritten with the derived fuel and average.
					fuel = tempData.getDistance() * avgValue / 100;
					tempData.setFuel(fuel);
					tempData.setAvgFuel(avgValue);
				}
				double f = 0;
				final XYSeries series = new XYSeries("series");
				// Days whose summed fuel is exactly 0 get no bar at all.
				for (int i = 1; i <= total; i++) {
					f = getFuel(datas, i);
					if (f != 0) {
						series.add(i, f);
					}
				}

				// An empty month still gets one zero point at day 15, so the series is never empty
				// when drawn.
				if (series.getItemCount() == 0) {
					series.add(15, 0);
				}

				handler.obtainMessage(MSG_LOAD_FINISH, id, 0, series).sendToTarget();
			}
		}).start();
	}

	/**
	 * Matches records by day of month only, which is correct because the query already limited
	 * them to one month; the cost is one pass over the list per day.
	 */
	private double getFuel(List<HistoryData> datas, int day) {
		double fuel = 0;
		for (HistoryData temp : datas) {
			if (Integer.parseInt(TimeUtils.getDay(temp.getMobileTime())) == day) {
				fuel += temp.getFuel();
			}
		}
		return fuel;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_CANCEL:
				dismissProgressDialog();
				break;

			case MSG_LOAD_FINISH:
				// A result from an older load, superseded by a later navigation, is dropped here.
				if (msg.arg1 != loadId) {
					break;
				}
				XYSeries series = (XYSeries) msg.obj;
				// Points are copied into the series already registered with mDataset, on the UI
				// thread, instead of replacing the series object.
				mCurrentSeries.clear();
				for (int i = 0; i < series.getItemCount(); i++) {
					mCurrentSeries.add(series.getX(i), series.getY(i));
				}
				// A repaint happens only if the dialog was still open, so after the user cancels
				// the wait, the copied data shows on the next redraw.
				if (dismissProgressDialog()) {
					mChartView.repaint();
				}

				break;

			default:
				break;
			}
		};
	};

	private void showProgressDialog(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
		// Cancelling the dialog with back posts MSG_CANCEL through the handler.
		progressDialog.setCancelMessage(Message.obtain(handler, MSG_CANCEL));
		progressDialog.show();
	}

	/**
	 * Returns whether a dialog was open, and clears the field so a second call returns false.
	 */
	private boolean dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			return true;
		} else
			return false;
	}

	private void setListener() {
		backButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back_button: {
			finish();
			break;
		}
		case R.id.left_button: {
			// A successful step changes currentYear and currentMonth first; the title, labels,
			// view and data are then rebuilt for the new month in that order.
			if (prevPeriodic()) {
				showDate();
				setRenderer();
				initChartView();
				loadData();
			} else {
				String message = getString(R.string.chart_left_no_data);
				showToast(message);
			}
			break;
		}
		case R.id.right_button: {
			if (nextPeriodic()) {
				showDate();
				setRenderer();
				initChartView();
				loadData();
			} else {
				String message = getString(R.string.chart_right_no_data);
				showToast(message);
			}
			break;

		}
		default: {
			break;
		}
		}

	}

	private void setRenderer() {
		float textSize15sp = getResources().getDimension(R.dimen.textsize_15);
		mRenderer.setAxisTitleTextSize(getResources().getDimension(
				R.dimen.textsize_16));
		mRenderer.setChartTitleTextSize(textSize15sp);
		mRenderer.setLabelsTextSize(textSize15sp);
		mRenderer.setLegendTextSize(textSize15sp);

		mRenderer.setXLabelsAlign(Paint.Align.CENTER);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);

		mRenderer.setYLabelsPadding(6);

		mRenderer.setYLabelsVerticalPadding(-5);

		mRenderer.setBarWidth(32);

		// The left margin is three times the label text size to leave room for the Y-axis labels.
		mRenderer.setMargins(new int[] { 0, (int) (textSize15sp * 3), 10, 0 });// 上左下右

		mRenderer.setXTitle(getString(R.string.chart_time));
		mRenderer.setYTitle(getString(R.string.chart_fuel));

		// These colours are ARGB values written as signed ints.
		mRenderer.setLabelsColor(-11382190);
		mRenderer.setYLabelsColor(0, -11382190);
		mRenderer.setXLabelsColor(-11382190);

		mRenderer.setMarginsColor(-2170655);
		mRenderer.setAxesColor(-2170655);
		mRenderer.setGridColor(-4737097);

		int days;

		days = TimeUtils.getEndDayOfMonth(currentYear, currentMonth);

		// Zero automatic X labels, so only the day-number text labels added below are drawn.
		mRenderer.setXLabels(0);

		for (int i = 1; i <= days; i++) {
			mRenderer.addXTextLabel(i, String.valueOf(i));
		}

		// The renderer is reused across months, so labels left over from a longer month are
		// removed here.
		for (int i = days + 1; i <= 31; i++) {
			mRenderer.removeXTextLabel(i);
		}

		// The visible window spans days 1 to 8, each bar centred on its integer day; panning
		// reaches the rest of the month.
		mRenderer.setXAxisMin(0.5);

		mRenderer.setXAxisMax(8.5);

		mRenderer.setYAxisMin(0);

		mRenderer.setYAxisMax(30.5);

		mRenderer.setYLabels(8);

		// Pan and zoom bounds follow the month length horizontally and allow 0.5 to 240.5
		// vertically.
		mRenderer.setPanLimits(new double[] { 0.5, days + 1.00, 0.5, 240.5 });

		mRenderer.setZoomLimits(new double[] { 0.5, days + 1.00, 0.5, 240.5 });

		mRenderer.setShowLegend(false);

		mRenderer.setShowGrid(true);

		mRenderer.setShowAxes(false);

		mRenderer.setPanEnabled(true, true);

		// Zoom is limited to the vertical axis, while panning works in both directions.
		mRenderer.setZoomEnabled(false, true);

		mRenderer.setZoomButtonsVisible(false);

		mCurrentRenderer.setPointStyle(PointStyle.CIRCLE);
		mCurrentRenderer.setColor(-15488938);

		mCurrentRenderer.setDisplayChartValues(true);
		// Bar value labels show at most one decimal digit.
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(1);
		mCurrentRenderer.setChartValuesFormat(numberFormat);
		mCurrentRenderer.setChartValuesTextSize(getResources().getDimension(
				R.dimen.textsize_13));

		mCurrentRenderer.setChartValuesTextAlign(Paint.Align.CENTER);
		mCurrentRenderer.setChartValuesSpacing(15);
	}

	private void initChartView() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.chart);

		// A new chart view is built over the shared dataset and renderer each time, replacing the
		// previous one in the layout.
		mChartView = ChartFactory.getBarChartView(this, mDataset, mRenderer,
				BarChart.Type.DEFAULT);

		layout.removeAllViews();

		layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	private void showDate() {
		// 根据时间，取出当前对应的年份
		int maxYear = Integer.parseInt(TimeUtils.getYear(System
				.currentTimeMillis()));
		// 根据获取的时间，取出该时间对应的月份
		int maxMonth = Integer.parseInt(TimeUtils.getMonth(System
				.currentTimeMillis()));

		// The current month shows a fixed label; other months show the year, a year label, the
		// month number and a month label.
		if (maxMonth == currentMonth && maxYear == currentYear) {
			textView.setText(R.string.now_month);
		} else {
			StringBuffer stringBuffer = new StringBuffer("");

			stringBuffer
					.append(currentYear)
					.append(getString(R.string.year))
					.append(currentMonth + "")
					.append(getString(R.string.month));
			textView.setText(stringBuffer.toString());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press closes the screen; repeated key events fall through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent is told of each resume and pause so it can track sessions for this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The application context is used so the toast does not depend on this activity's window.
	 */
	private void showToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
				.show();
	}

}
