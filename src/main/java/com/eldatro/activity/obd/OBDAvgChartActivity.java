/*
 * Shows three charts of average fuel consumption against average speed, one per tab, for the last
 * 14, 30 and 180 days of trip records of the device that getDefalutDevice returns for the stored
 * orgUID. onCreate builds the tabs, then for each chart a renderer, two series (scatter points and
 * a fitted curve) and the chart view, and only then starts loadRecentData, because the loader
 * writes into those series. A worker thread reads the records, recomputes speed and corrected
 * consumption, and passes points to the UI thread through the handler. A final MSG_LOAD_FINISH
 * repaints the charts and fills the three summary texts, but only while progressDialog is still
 * set. The period helpers move a year, month or week cursor kept in currentYear, currentMonth and
 * currentDay.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.CarInfo;
import com.garrivik.bean.HistoryData;
import com.garrivik.bean.ObdDevice;
import com.garrivik.bean.Point;
import com.garrivik.db.CarInfoAdapter;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.obd.bluetooth.ObdDataUtils;
import com.eldatro.util.CurveFittingUtils;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Implements the click listener itself so the back button, wired in setListener, is handled by
 * onClick below.
 */
public class OBDAvgChartActivity extends Activity implements View.OnClickListener {
	private Button backButton;
	
	/**
	 * Source of fix_rate, the correction factors indexed by a record's calculate type, which the
	 * loader multiplies into each stored average consumption.
	 */
	private ObdController controller;
	private ObdDataAdapter dbAdapter;
	private ObdDevice currentDevice;
	/**
	 * Non-null only while a load is pending: showProgressDialog sets it and dismissProgressDialog
	 * clears it, so it doubles as the flag that decides whether finished results are applied.
	 */
	private ProgressDialog progressDialog;
	private TextView textView1, textView2, textView3;
	
	/**
	 * Message codes for handler: the dialog sends MSG_CANCEL when the user cancels it, and the
	 * worker thread sends MSG_LOAD_FINISH once all three data sets are prepared.
	 */
	private final static int MSG_CANCEL = 0;
	private final static int MSG_LOAD_FINISH = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_avg_chart);
		backButton = (Button) findViewById(R.id.back_button);
		textView1 = (TextView)findViewById(R.id.text_1);
		textView2 = (TextView)findViewById(R.id.text_2);
		textView3 = (TextView)findViewById(R.id.text_3);
		
		tabHost = (TabHost)findViewById(R.id.tabhost);
		// A TabHost taken from a layout must be set up before addTab is called.
		tabHost.setup(); //初始化TabHost容器

		tabHost.addTab(tabHost.newTabSpec("tab_1") //创建标签描述
				.setIndicator(getString(R.string.nearly_two_weeks)) //创建标签标题
				.setContent(R.id.tab_1)); //创建标签内容
		tabHost.addTab(tabHost.newTabSpec("tab_2").setIndicator(getString(R.string.nearly_a_month))
				.setContent(R.id.tab_2));
		tabHost.addTab(tabHost.newTabSpec("tab_4").setIndicator(getString(R.string.nearly_half_year))
				.setContent(R.id.tab_3));
		// Styling runs once here and again on every tab change, because each tab's background and
		// text color depend on getCurrentTab.
		updateTabStyle(tabHost);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				updateTabStyle(tabHost);
			}
		});
		
		setListener();

		// Renderer, series and chart view must exist for all three charts before loadRecentData
		// starts, since the worker posts points into series11 to series32 and the finish message
		// repaints mChartView1 to mChartView3.
		initRenderer(mRenderer1);
		newSeries();
		initChartView();

		initRenderer(mRenderer2);
		newSeries2();
		initChartView2();
		
		initRenderer(mRenderer3);
		newSeries3();
		initChartView3();

		SharedPreferences settings = getSharedPreferences("www.weizhitong.com", MODE_APPEND);
		String orgUID = settings.getString("orgUID", "");
		dbAdapter = new ObdDataAdapter(this);
		// Everything below depends on this device: without one, initCarInfo returns early, no load
		// starts, and the charts and texts keep their initial state.
		currentDevice = dbAdapter.getDefalutDevice(orgUID);
		// Runs before the worker starts, so the loader sees the car's reference consumption and
		// tank size instead of the zero defaults.
		initCarInfo();
		controller = ObdController.getObdController(getApplicationContext());
		if (currentDevice != null) {
			loadRecentData();
			controller.fixData(currentDevice.getFuelType(), currentDevice.getEmissions());
		}
		
		// Registers with the application's activity list; the back button and the back key both
		// remove it again before finishing.
		WeiZhiTongApp.getInstance().addActivity(this);
	}
	
	/**
	 * Reference consumption and tank capacity of the car model, passed to ObdDataUtils.getAvgFuel;
	 * both stay 0 when no reference data is found or parsing fails.
	 */
	private float standardAvg = 0, tankCapacity = 0;
	/**
	 * Looks up the car's reference data by brand, type and emissions, and returns without change
	 * if any of the three is empty. A value such as "7.5L" has its "L" removed and parses to 7.5.
	 */
	private void initCarInfo() {
		if (currentDevice == null || TextUtils.isEmpty(currentDevice.getCarBrand()) ||
				TextUtils.isEmpty(currentDevice.getCarType()) || TextUtils.isEmpty(currentDevice.getEmissions())) {
			return;
		}
		CarInfoAdapter db = new CarInfoAdapter(this);
		CarInfo carInfo = db.query(currentDevice.getCarBrand(), currentDevice.getCarType(), currentDevice.getEmissions());
		if (carInfo != null && !TextUtils.isEmpty(carInfo.getAvg_fuel())) {
			try {
				// Both parses share one try, so if the tank capacity fails to parse, standardAvg
				// keeps its parsed value and tankCapacity stays 0.
				standardAvg = Float.parseFloat(carInfo.getAvg_fuel().replace("L", ""));
				tankCapacity = Float.parseFloat(carInfo.getFuel_tank_capacity().replace("L", ""));
			}catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each chart owns one dataset and renderer pair; newSeries, newSeries2 and newSeries3 add the
	 * scatter series at index 0 and the fitted curve at index 1, matching the order of the types
	 * array in the chart views.
	 */
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer1 = new XYMultipleSeriesRenderer();
	private GraphicalView mChartView1;
	private XYMultipleSeriesDataset mDataset2 = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer2 = new XYMultipleSeriesRenderer();
	private GraphicalView mChartView2;
	private XYMultipleSeriesDataset mDataset3 = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer3 = new XYMultipleSeriesRenderer();
	private GraphicalView mChartView3;
	private TabHost tabHost;
	
	/**
	 * Restyles every tab indicator: hides the icon, sets the title to 15 sp and centers it, fixes
	 * the tab height, and gives only the current tab the selected background and black text.
	 */
	private void updateTabStyle(TabHost mTabHost) {
		TabWidget tabWidget = mTabHost.getTabWidget();
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			RelativeLayout tabView = (RelativeLayout)mTabHost.getTabWidget().getChildAt(i);
			ImageView imageView = (ImageView)tabWidget.getChildAt(i).findViewById(android.R.id.icon);
			imageView.setVisibility(View.GONE);
			TextView textView = (TextView)tabWidget.getChildAt(i).findViewById(android.R.id.title);
			textView.setTextSize(15);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
			// A value of 0 removes the bottom alignment rule, and -1 is RelativeLayout.TRUE, which
			// turns on centering.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			textView.setLayoutParams(params);
			// Converts 45 dp to pixels so the tab height is the same on any screen density.
			tabView.getLayoutParams().height = SystemUtils.Dip2Px(this, 45);
			if (mTabHost.getCurrentTab() == i) {
				tabView.setBackgroundResource(R.drawable.tab_selected);
				textView.setTextColor(getResources().getColorStateList(android.R.color.black));
			} else {
				tabView.setBackgroundResource(R.drawable.tab);
				textView.setTextColor(getResources().getColorStateList(android.R.color.darker_gray));
			}
		}
	}
	
	/**
	 * Starts at 0, the yearly mode; initTime and the stepping methods branch on it.
	 */
	private int periodic = 0;// 0 年， 1 月， 2 周
	/**
	 * Cursor for the period being viewed, holding its first day: set by initTime, moved by
	 * nextPeriodic and prevPeriodic.
	 */
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	/**
	 * Lower bound for stepping back: nextPeriodic stops at the period that contains oldestTime.
	 */
	private long oldestTime;
	private HistoryData oldestData;
	
	/**
	 * Puts the cursor on the first day of the period containing currentTime: January 1 in year
	 * mode, the first of the month in month mode, and otherwise the Monday that
	 * TimeUtils.getCurrentMonday returns.
	 */
	void initTime(long currentTime) {
		if (periodic == 0) {
			currentYear = Integer.parseInt(TimeUtils.getYear(currentTime));
			currentMonth = 1;
			currentDay = 1;
		} else if (periodic == 1) {
			currentYear = Integer.parseInt(TimeUtils.getYear(currentTime));
			currentMonth = Integer.parseInt(TimeUtils.getMonth(currentTime));
			currentDay = 1;
		} else {
			long mondayTime = TimeUtils.getCurrentMonday(currentTime);
			currentYear = Integer.parseInt(TimeUtils.getYear(mondayTime));
			currentMonth = Integer.parseInt(TimeUtils.getMonth(mondayTime));
			currentDay = Integer.parseInt(TimeUtils.getDay(mondayTime));
		}
	}
	
	/**
	 * Moves the cursor one period back, toward oldestTime, and returns true only if it moved; at
	 * the oldest period it leaves the cursor unchanged and returns false.
	 */
	private boolean nextPeriodic() {
		int year = Integer.parseInt(TimeUtils.getYear(oldestTime));
		int month = Integer.parseInt(TimeUtils.getMonth(oldestTime));
		int day = Integer.parseInt(TimeUtils.getDay(oldestTime));
		
		boolean change = false;
		switch (periodic) {
		case 0://年
			if (currentYear > year) {
				currentYear -= 1;
				change = true;
			}
			break;
		case 1://月
			// Year and month are packed as year*100+month so one integer compare orders them;
			// month 1 of year Y gives Y*100+1, which is above December of Y-1 at Y*100-88, so the
			// cursor steps back and wraps to month 12.
			if (currentYear * 100 + currentMonth > year * 100 + month) {
				currentMonth -= 1;
				if (currentMonth < 1) {
					currentMonth = 12;
					currentYear -= 1;
				}
				change = true;
			}
			break;
		case 2://周
			long currWeek = getTime(currentYear, currentMonth, currentDay);
			long prevWeek = TimeUtils.getPreviousMonday(currWeek);
			long minWeek = getTime(year, month, day);
			// Strict compare: if the previous Monday falls on or before the day of oldestTime, the
			// cursor stays put.
			if (prevWeek > minWeek) {
				currentYear = Integer.parseInt(TimeUtils.getYear(prevWeek));
				currentMonth = Integer.parseInt(TimeUtils.getMonth(prevWeek));
				currentDay = Integer.parseInt(TimeUtils.getDay(prevWeek));
				change = true;
			}
			break;
		}
		return change;
	}
	
	/**
	 * Moves the cursor one period forward, toward the current time, and returns true only if it
	 * moved; it never passes the year, month or week of today.
	 */
	private boolean prevPeriodic() {
		long currentTime = System.currentTimeMillis();
		int year = Integer.parseInt(TimeUtils.getYear(currentTime));
		int month = Integer.parseInt(TimeUtils.getMonth(currentTime));
		int day = Integer.parseInt(TimeUtils.getDay(currentTime));
		
		boolean change = false;
		switch (periodic) {
		case 0://年
			if (currentYear < year) {
				currentYear += 1;
				change = true;
			}
			break;
		case 1://月
			if (currentYear * 100 + currentMonth < year * 100 + month) {
				currentMonth += 1;
				if (currentMonth > 12) {
					currentMonth = 1;
					currentYear += 1;
				}
				change = true;
			}
			break;
		case 2://周
			long currWeek = getTime(currentYear, currentMonth, currentDay);
			long nextWeek = TimeUtils.getNextMonday(currWeek);
			long maxWeek = getTime(year, month, day);
			// Today's start is the bound, so on a Monday the next Monday equals it and the cursor
			// does not move.
			if (nextWeek < maxWeek) {
				currentYear = Integer.parseInt(TimeUtils.getYear(nextWeek));
				currentMonth = Integer.parseInt(TimeUtils.getMonth(nextWeek));
				currentDay = Integer.parseInt(TimeUtils.getDay(nextWeek));
				change = true;
			}
			break;
		}
		return change;
	}
	
	/**
	 * Packs the date into decimal digits: year times 10^10, month times 10^8, day times 10^6, so a
	 * 4-digit year, month 3 and day 7 give 14 digits ending in "0307000000", the date followed by
	 * a zero time, which TimeUtils.getTimeInMillis converts.
	 */
	private long getTime(long year, long month, long day) {
		long value = year * 100 * 100 * 100 * 100 * 100 
				+ month * 100 * 100 * 100 * 100 
				+ day  * 100 * 100 * 100;
		return TimeUtils.getTimeInMillis(String.valueOf(value));
	}
	
	/**
	 * Returns the start of the period after the cursor: one year later, one month later (December
	 * wraps to January of the next year), or the next Monday in week mode. The result is 0 for any
	 * other periodic value.
	 */
	private long getNextPeriodicTime() {
		long timeMillis = 0;
		switch (periodic) {
		case 0://年
			timeMillis = getTime(currentYear + 1, currentMonth, currentDay);
			break;
		case 1://月
			int month = currentMonth + 1;
			int year = currentYear;
			if (month > 12) {
				year += 1;
				month = 1;
			}
			timeMillis = getTime(year, month, currentDay);
			break;
		case 2://周
			long tempMillis = getTime(currentYear, currentMonth, currentDay);
			timeMillis = TimeUtils.getNextMonday(tempMillis);
			break;
		}
		return  timeMillis;
	}
	
	/**
	 * Shows the dialog, then on a worker thread repeats the same steps for the 14, 30 and 180 day
	 * windows ending now: query, recompute, sort, filter, plot and summarize, then sends
	 * MSG_LOAD_FINISH.
	 */
	private void loadRecentData() {
		showProgressDialog(getString(R.string.summarizing));
		new Thread(new Runnable() {
			@Override
			public void run() {
				long endTime = System.currentTimeMillis();
				// One day in milliseconds: 1440 minutes times 60 seconds times 1000 gives
				// 86,400,000.
				long day = 1440 * 60 * 1000;
				List<HistoryData> datas1 = dbAdapter.queryObdData(currentDevice.getDeviceId(),
						endTime - 14 * day, endTime);
				for (HistoryData data : datas1) {
					float calculateSpeed = 0f;
					// Speed is recomputed from distance and trip time, and stays 0 when trip time
					// is 0 so the division is skipped; distance 12 over tripTime 1800 gives
					// 12*3600/1800 = 24.
					if (data.getTripTime() != 0) {
						calculateSpeed = data.getDistance() * 3600f / data.getTripTime();
					}
					// The stored consumption is scaled by the fix rate for the record's calculate
					// type before getAvgFuel combines it with the second reading, the reference
					// values, distance and speed.
					float avgFuel = ObdDataUtils.getAvgFuel(data.getAvgFuel() * controller.fix_rate[data.getCalculateType()],
							data.getAvgFuel2(), standardAvg, tankCapacity, data.getDistance(), calculateSpeed);
					// Fuel used follows from consumption per 100 km: distance 50 at 8 per 100
					// gives 4.
					float fuel = data.getDistance() * avgFuel / 100f;
					data.setFuel(fuel);
					data.setAvgFuel(avgFuel);
					data.setAvgSpeed(calculateSpeed);
				}
				// Sorted by ascending speed so both the scatter points and the points passed to
				// the curve fitter come in x order.
				if (datas1.size() > 1) {
					Collections.sort(datas1, (new Comparator<HistoryData>() {
						@Override
						public int compare(HistoryData lhs,
								HistoryData rhs) {
							return (lhs.getAvgSpeed() > rhs.getAvgSpeed()) ? 1 
									: (lhs.getAvgSpeed() == rhs.getAvgSpeed() ? 0 : -1);
						}
					}));
				}
				float optimalAvgFuel_1 = 0;
				float optimalAvgSpeed_1 = 0;
				// Walks backward so removing a record does not shift indexes not yet visited.
				// Records with zero consumption or zero speed are dropped, and the lowest
				// remaining consumption is kept with its speed.
				for (int i = datas1.size() - 1; i >= 0; i--) {
					if (datas1.get(i).getAvgFuel() != 0 && datas1.get(i).getAvgSpeed() != 0) {
						if (optimalAvgFuel_1 != 0) {
							// Strict less-than keeps the first minimum met; since the walk starts
							// at the fastest record, a tie goes to the higher speed.
							if (datas1.get(i).getAvgFuel() < optimalAvgFuel_1) {
								optimalAvgFuel_1 = datas1.get(i).getAvgFuel();
								optimalAvgSpeed_1 = datas1.get(i).getAvgSpeed();
							}
						} else {
							optimalAvgFuel_1 = datas1.get(i).getAvgFuel();
							optimalAvgSpeed_1 = datas1.get(i).getAvgSpeed();
						}
					} else {
						datas1.remove(i);
					}
				}
				
				List<Point> scatter1 = new ArrayList<Point>();
				for (int i = 0; i < datas1.size(); i++) {
					scatter1.add(new Point(datas1.get(i).getAvgSpeed(), datas1.get(i).getAvgFuel()));
				}
				addPointsOnUiThread(series11, scatter1);

				List<Point> points = new ArrayList<Point>();
				for (HistoryData data : datas1) {
					points.add(new Point(data.getAvgSpeed(), data.getAvgFuel()));
				}
				// The fit may return null or an empty list, in which case the curve series gets
				// nothing here.
				points = CurveFittingUtils.ParaCurveFitting(points);
				if (points != null && points.size() > 0) {
					addPointsOnUiThread(series12, points);
				}
				// Summary shows the lowest consumption and its speed to one decimal, or the
				// no-data text when every record was filtered out.
				if (datas1.size() > 0) {
					text1 = String.format("%.1fL/100km", optimalAvgFuel_1) + String.format("    %.1fkm/h", optimalAvgSpeed_1);
				} else {
					text1 = getString(R.string.no_have_data);
					// With no data the curve series gets a single point at the origin.
					addPointsOnUiThread(series12, Collections.singletonList(new Point(0, 0)));
				}
				
				// The 30 day window repeats the 14 day steps, filling series21, series22 and
				// text2.
				List<HistoryData> datas2 = dbAdapter.queryObdData(currentDevice.getDeviceId(),
						endTime - 30 * day, endTime);
				for (HistoryData data : datas2) {
					float calculateSpeed = 0f;
					if (data.getTripTime() != 0) {
						calculateSpeed = data.getDistance() * 3600f / data.getTripTime();
					}
					float avgFuel = ObdDataUtils.getAvgFuel(data.getAvgFuel() * controller.fix_rate[data.getCalculateType()],
							data.getAvgFuel2(), standardAvg, tankCapacity, data.getDistance(), calculateSpeed);
					float fuel = data.getDistance() * avgFuel / 100f;
					data.setFuel(fuel);
					data.setAvgFuel(avgFuel);
					data.setAvgSpeed(calculateSpeed);
				}
				if (datas2.size() > 1) {
					Collections.sort(datas2, (new Comparator<HistoryData>() {
						@Override
						public int compare(HistoryData lhs,
								HistoryData rhs) {
							return (lhs.getAvgSpeed() > rhs.getAvgSpeed()) ? 1 
									: (lhs.getAvgSpeed() == rhs.getAvgSpeed() ? 0 : -1);
						}
					}));
				}
				float optimalAvgFuel_2 = 0;
				float optimalAvgSpeed_2 = 0;
				for (int i = datas2.size() - 1; i >= 0; i--) {
					if (datas2.get(i).getAvgFuel() != 0 && datas2.get(i).getAvgSpeed() != 0) {
						if (optimalAvgFuel_2 != 0) {
							if (datas2.get(i).getAvgFuel() < optimalAvgFuel_2) {
								optimalAvgFuel_2 = datas2.get(i).getAvgFuel();
								optimalAvgSpeed_2 = datas2.get(i).getAvgSpeed();
							}
						} else {
							optimalAvgFuel_2 = datas2.get(i).getAvgFuel();
							optimalAvgSpeed_2 = datas2.get(i).getAvgSpeed();
						}
					} else {
						datas2.remove(i);
					}
				}
				
				List<Point> scatter2 = new ArrayList<Point>();
				for (int i = 0; i < datas2.size(); i++) {
					scatter2.add(new Point(datas2.get(i).getAvgSpeed(), datas2.get(i).getAvgFuel()));
				}
				addPointsOnUiThread(series21, scatter2);
				
				points = new ArrayList<Point>();
				for (HistoryData data : datas2) {
					points.add(new Point(data.getAvgSpeed(), data.getAvgFuel()));
				}
				points = CurveFittingUtils.ParaCurveFitting(points);
				if (points != null && points.size() > 0) {
					addPointsOnUiThread(series22, points);
				}
				if (datas2.size() > 0) {
					text2 = String.format("%.1fL/100km", optimalAvgFuel_2) + 
							String.format("    %.1fkm/h", optimalAvgSpeed_2);
				} else {
					text2 = getString(R.string.no_have_data);
					addPointsOnUiThread(series22, Collections.singletonList(new Point(0, 0)));
				}
				
				// The 180 day window repeats the same steps, filling series31, series32 and text3.
				List<HistoryData> datas3 = dbAdapter.queryObdData(currentDevice.getDeviceId(),
						endTime - 180 * day, endTime);
				for (HistoryData data : datas3) {
					float calculateSpeed = 0f;
					if (data.getTripTime() != 0) {
						calculateSpeed = data.getDistance() * 3600f / data.getTripTime();
					}
					float avgFuel = ObdDataUtils.getAvgFuel(data.getAvgFuel() * controller.fix_rate[data.getCalculateType()],
							data.getAvgFuel2(), standardAvg, tankCapacity, data.getDistance(), calculateSpeed);
					float fuel = data.getDistance() * avgFuel / 100f;
					data.setFuel(fuel);
					data.setAvgFuel(avgFuel);
					data.setAvgSpeed(calculateSpeed);
				}
				if (datas3.size() > 1) {
					Collections.sort(datas3, (new Comparator<HistoryData>() {
						@Override
						public int compare(HistoryData lhs,
								HistoryData rhs) {
							return (lhs.getAvgSpeed() > rhs.getAvgSpeed()) ? 1 
									: (lhs.getAvgSpeed() == rhs.getAvgSpeed() ? 0 : -1);
						}
					}));
				}
				float optimalAvgFuel_3 = 0;
				float optimalAvgSpeed_3 = 0;
				for (int i = datas3.size() - 1; i >= 0; i--) {
					if (datas3.get(i).getAvgFuel() != 0 && datas3.get(i).getAvgSpeed() != 0) {
						if (optimalAvgFuel_3 != 0) {
							if (datas3.get(i).getAvgFuel() < optimalAvgFuel_3) {
								optimalAvgFuel_3 = datas3.get(i).getAvgFuel();
								optimalAvgSpeed_3 = datas3.get(i).getAvgSpeed();
							}
						} else {
							optimalAvgFuel_3 = datas3.get(i).getAvgFuel();
							optimalAvgSpeed_3 = datas3.get(i).getAvgSpeed();
						}
					} else {
						datas3.remove(i);
					}
				}
				
				List<Point> scatter3 = new ArrayList<Point>();
				for (int i = 0; i < datas3.size(); i++) {
					scatter3.add(new Point(datas3.get(i).getAvgSpeed(), datas3.get(i).getAvgFuel()));
				}
				addPointsOnUiThread(series31, scatter3);
				
				points = new ArrayList<Point>();
				for (HistoryData data : datas3) {
					points.add(new Point(data.getAvgSpeed(), data.getAvgFuel()));
				}
				points = CurveFittingUtils.ParaCurveFitting(points);
				if (points != null && points.size() > 0) {
					addPointsOnUiThread(series32, points);
				}
				if (datas3.size() > 0) {
					text3 = String.format("%.1fL/100km", optimalAvgFuel_3) +
							String.format("    %.1fkm/h", optimalAvgSpeed_3);
				} else {
					text3 = getString(R.string.no_have_data);
					addPointsOnUiThread(series32, Collections.singletonList(new Point(0, 0)));
				}
				// Sent after every point post on the same handler, so the queue runs all series
				// updates before the finish message repaints the charts.
				handler.obtainMessage(MSG_LOAD_FINISH).sendToTarget();
			}
		}).start();
	}
	
	/**
	 * Written by the worker thread and read on the UI thread only when MSG_LOAD_FINISH is handled.
	 */
	String text1, text2, text3;
	
	/**
	 * Adds points to a series on the UI thread instead of the worker, so a chart never draws a
	 * series while it is being filled.
	 */
	private void addPointsOnUiThread(final XYSeries series, final List<Point> pts) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Point point : pts) {
					series.add(point.x, point.y);
				}
			}
		});
	}
	
	/**
	 * 添加、绑定监听器
	 */
	private void setListener() {
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			WeiZhiTongApp.getInstance().removeActivity(this);
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Shared axis, label, grid and range settings for all three charts; each series renderer is
	 * added later by the newSeries methods.
	 */
	private void initRenderer(XYMultipleSeriesRenderer mRenderer) {
		float textSize = getResources().getDimension(R.dimen.textsize_15);
		mRenderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.textsize_16));
		mRenderer.setChartTitleTextSize(textSize);
		mRenderer.setLabelsTextSize(textSize);
		mRenderer.setLegendTextSize(textSize);
		mRenderer.setYTitle(getString(R.string.average_fuel_consumption));
		mRenderer.setXTitle(getString(R.string.average_speed));
		mRenderer.setAxesColor(Color.rgb(222, 224, 225));
		mRenderer.setShowLegend(false);
		mRenderer.setXLabels(8);
		mRenderer.setYLabels(10);
		mRenderer.setLabelsColor(Color.rgb(82, 82, 82));
		mRenderer.setYLabelsColor(0, Color.rgb(82, 82, 82));
		mRenderer.setXLabelsColor(Color.rgb(82, 82, 82));
		mRenderer.setXLabelsAlign(Paint.Align.CENTER);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setYLabelsPadding(6);//数值软纵向坐标的距离
		mRenderer.setYLabelsVerticalPadding(-5);//坐标刻度 
		
		// The left margin is three times the label text size, leaving room for the right-aligned Y
		// labels.
		int margins[] = new int[]{0,(int) (textSize * 3),10,0};//设置图表距离上边，左边，下边，右边的距离
		mRenderer.setMargins(margins);
		mRenderer.setMarginsColor(Color.rgb(222, 224, 225));
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setPointSize(8);// 交点的大小。
		
		// Bounds are given as x min, x max, y min, y max; panning and zooming stop at the same
		// box.
		mRenderer.setPanLimits(new double[] {-0.9, 300.5, -0.5, 60.9});
		mRenderer.setZoomLimits(new double[] {-0.9, 300.5, -0.5, 60.9});
		// The initial view shows speed 0 to 100 on x and consumption 0 to 20 on y.
		mRenderer.setInitialRange(new double[]{0,100,0,20});
		mRenderer.setShowGrid(true);
		mRenderer.setGridColor(Color.rgb(183, 183, 183));
		mRenderer.setShowAxes(false);
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so its messages and
	 * posted runnables run on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CANCEL:
				// Clearing the dialog here makes a later MSG_LOAD_FINISH find no dialog and skip
				// showing the results.
				dismissProgressDialog();
				break;
			case MSG_LOAD_FINISH:
				// A false result means the dialog is already gone, cancelled by the user or
				// dismissed at destroy. In that case the loaded results are not shown and the text views keep
				// their earlier text.
				if (dismissProgressDialog()) {
					mChartView1.repaint();
					mChartView2.repaint();
					mChartView3.repaint();

					textView1.setText(text1);
					textView2.setText(text2);
					textView3.setText(text3);
				}
				break;
			}
		};
	};
	
	/**
	 * Scatter and fitted-curve series for the 14 day chart, filled by the worker through
	 * addPointsOnUiThread.
	 */
	private XYSeries series11;
	private XYSeries series12;
	/**
	 * Adds series at index 0 drawn as hollow green circles, for the per-trip points, and at index
	 * 1 drawn as a 3 px green line with point markers, for the fitted curve.
	 */
	private void newSeries() {
		//关联线条：提供过度的线条。curveFitting 是相应的类。
		series11 =  new XYSeries("series");
		mDataset.addSeries(series11);
		XYSeriesRenderer xyseriesrenderer1 = new XYSeriesRenderer();
		xyseriesrenderer1.setPointStyle(PointStyle.CIRCLE);// 小点的类型
		xyseriesrenderer1.setPointStrokeWidth(2);// 小点的大小
		xyseriesrenderer1.setFillPoints(false);
		xyseriesrenderer1.setColor(Color.rgb(19, 168, 86));
		mRenderer1.addSeriesRenderer(xyseriesrenderer1);
		
		series12 =  new XYSeries("series");
		mDataset.addSeries(series12);
		XYSeriesRenderer xyseriesrenderer2 = new XYSeriesRenderer();
		xyseriesrenderer2.setPointStyle(PointStyle.POINT);// 小点的类型
		xyseriesrenderer2.setFillPoints(true);// 小点是否是实心的,true 是实心。
		xyseriesrenderer2.setLineWidth(3);// 线条粗细
		xyseriesrenderer2.setColor(Color.rgb(19, 168, 86));//线条的颜色  
		mRenderer1.addSeriesRenderer(xyseriesrenderer2);
	}
	
	private XYSeries series21;
	private XYSeries series22;
	private void newSeries2() {
		series21 =  new XYSeries("series");
		mDataset2.addSeries(series21);
		XYSeriesRenderer xyseriesrenderer1 = new XYSeriesRenderer();
		xyseriesrenderer1.setPointStyle(PointStyle.CIRCLE);
		xyseriesrenderer1.setPointStrokeWidth(2);
		xyseriesrenderer1.setFillPoints(false);
		xyseriesrenderer1.setColor(Color.rgb(19, 168, 86));
		mRenderer2.addSeriesRenderer(xyseriesrenderer1);

		series22 =  new XYSeries("series");
		mDataset2.addSeries(series22);
		XYSeriesRenderer xyseriesrenderer2 = new XYSeriesRenderer();
		xyseriesrenderer2.setPointStyle(PointStyle.POINT);
		xyseriesrenderer2.setFillPoints(true);
		xyseriesrenderer2.setLineWidth(3);
		xyseriesrenderer2.setColor(Color.rgb(19, 168, 86));
		mRenderer2.addSeriesRenderer(xyseriesrenderer2);
	}
	
	private XYSeries series31;
	private XYSeries series32;
	private void newSeries3() {
		series31 =  new XYSeries("series");
		mDataset3.addSeries(series31);
		XYSeriesRenderer xyseriesrenderer1 = new XYSeriesRenderer();
		xyseriesrenderer1.setPointStyle(PointStyle.CIRCLE);
		xyseriesrenderer1.setPointStrokeWidth(2);
		xyseriesrenderer1.setFillPoints(false);
		xyseriesrenderer1.setColor(Color.rgb(19, 168, 86));
		mRenderer3.addSeriesRenderer(xyseriesrenderer1);

		series32 =  new XYSeries("series");
		mDataset3.addSeries(series32);
		XYSeriesRenderer xyseriesrenderer2 = new XYSeriesRenderer();
		xyseriesrenderer2.setPointStyle(PointStyle.POINT);
		xyseriesrenderer2.setFillPoints(true);
		xyseriesrenderer2.setLineWidth(3);
		xyseriesrenderer2.setColor(Color.rgb(19, 168, 86));
		mRenderer3.addSeriesRenderer(xyseriesrenderer2);
	}
	
	/**
	 * Builds the 180 day chart and, unlike the other two charts, makes it respond to taps.
	 */
	private void initChartView3() {
		LinearLayout mChart = (LinearLayout) findViewById(R.id.chart_3);
		String[] types={"Scatter","Cubic"};
		mChartView3 = ChartFactory.getCombinedXYChartView(this,
				mDataset3, mRenderer3, types);
		mChart.addView(mChartView3, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		mRenderer3.setClickEnabled(true);
		// A tap within 10 units of a point selects it.
		mRenderer3.setSelectableBuffer(10);// 设置点击弧度
		mChartView3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SeriesSelection seriesSelection = mChartView3
						.getCurrentSeriesAndPoint();
				if (seriesSelection == null) {
				} else {
					// Only taps on the scatter series at index 0 show a toast with the point's
					// speed and consumption; taps on the curve or empty space do nothing.
					if (seriesSelection.getSeriesIndex() == 0) {
						Toast.makeText(
								OBDAvgChartActivity.this,
								String.format("X=%.1f",
										seriesSelection.getXValue())
										+ String
												.format("Y=%.1f",
														seriesSelection
																.getValue()),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	/**
	 * Same combined scatter-and-curve chart as initChartView3, for the 30 day data, with no tap
	 * handling.
	 */
	private void initChartView2() {
		LinearLayout mChart = (LinearLayout) findViewById(R.id.chart_2);
		String[] types={"Scatter","Cubic"};
		mChartView2 = ChartFactory.getCombinedXYChartView(this,
				mDataset2, mRenderer2, types);
		mChart.addView(mChartView2, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	private void initChartView() {
		LinearLayout mChart = (LinearLayout) findViewById(R.id.chart_1);
		String[] types={"Scatter","Cubic"};
		mChartView1 = ChartFactory.getCombinedXYChartView(this,
				mDataset, mRenderer1, types);
		mChart.addView(mChartView1, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
			WeiZhiTongApp.getInstance().removeActivity(this);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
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
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent gets resume and pause calls paired with the activity lifecycle.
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
	 * Creates a new spinner dialog on each call; the user can cancel it, which sends MSG_CANCEL to
	 * the handler.
	 */
	private void showProgressDialog(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
		progressDialog.setCancelMessage(Message.obtain(handler, MSG_CANCEL));
		progressDialog.show();
	}

	/**
	 * Returns true only for the call that actually closes the dialog; later calls return false, so
	 * a load finishing after a cancel does not update the views.
	 */
	private boolean dismissProgressDialog() {
		boolean dismissed = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			dismissed = true;
		}
		return dismissed;
	}
	
	/**
	 * Shows a long toast through the application context, so the toast does not keep a reference
	 * to the activity.
	 */
	private void showToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}
	
}
