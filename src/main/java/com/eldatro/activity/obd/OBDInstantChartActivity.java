/*
 * Plots instant fuel consumption against vehicle speed as a scatter chart while the user runs a
 * test. onCreate builds a one-series dataset and its renderer. It loads the default device for the
 * stored org UID and passes that device's fuel type and emissions to the shared ObdController.
 * Pressing start begins a once-a-second loop: the runnable reads the controller's trip values and
 * may add a point, then sends MSG_REFRESH, and the handler repaints and reposts the runnable while
 * isStart holds. Stopping clears the flag, and onDestroy removes any pending runnable or message.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.util.LogUtils;
import com.umeng.analytics.MobclickAgent;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 即时图
 */
public class OBDInstantChartActivity extends Activity implements View.OnClickListener{
	private Button backButton;
	private Button startButton;
	private TextView titleView;
	private GraphicalView mChartView;
	/**
	 * The chart view reads this dataset and renderer directly, so adding to mCurrentSeries and
	 * calling repaint is enough to show a new point.
	 */
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private XYSeries mCurrentSeries; //线
	private XYSeriesRenderer mCurrentRenderer; //点&线
	/**
	 * Gates the polling loop: handleMessage reposts the runnable only while this is true.
	 */
	private boolean isStart = false;
	
	private ObdDataAdapter dbAdapter;
	private ObdDevice currentDevice;
	/**
	 * Reset to -1 each time a test starts; a reading is plotted only when its fuel or speed
	 * differs from the last plotted pair.
	 */
	private float oldFuel = -1;
	private float oldSpeed = -1;
	private static final int MSG_REFRESH = 1;
	private ObdController controller;
	/**
	 * Created with no looper argument, so it uses the looper of the thread that builds the
	 * activity. The posted runnable and MSG_REFRESH therefore run on that same thread as the
	 * repaint.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REFRESH:
					// After start clears the series and before any reading qualifies, a (0,0)
					// placeholder is added so the chart has a point to draw. It then stays
					// alongside later points.
					if(mCurrentSeries.getItemCount() == 0){
						mCurrentSeries.add(0, 0);
					}
					mChartView.repaint();
					// Because the repost depends on the flag, pressing stop ends the loop after
					// the current tick, with one last repaint.
					if(isStart)
						handler.postDelayed(runable, 1000);
					break;
			}
		}
	};
	/**
	 * 每秒读取一次瞬时油耗和车速，有变化时加入图表
	 */
	private Runnable runable = new Runnable() {
		@Override
		public void run() {
			try {
				if(controller.obd != null){
					float fuel_ = controller.obd.getTrip().getInstantFuel();
					float speed_ = controller.obd.getTrip().getSpeed();
					// A zero speed is skipped, and so is a repeat reading. Example: after plotting
					// speed 40 and fuel 6.5, another 40/6.5 is dropped, while 42/6.5 is added.
					if(speed_ != 0 && (fuel_ != oldFuel || speed_ != oldSpeed)){
						oldFuel = fuel_;
						oldSpeed = speed_;
						// The y value is the fuel reading multiplied by the controller's fix_rate
						// entry at index fix_type. The fixData call in onCreate gave the
						// controller the device's fuel type and emissions.
						mCurrentSeries.add(speed_, controller.fix_rate[controller.fix_type] * fuel_);
						LogUtils.Log("-->fuel:" + fuel_ + " speed:" + speed_);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The repaint and the next scheduling go through the handler message rather than
			// happening inline here.
			handler.obtainMessage(MSG_REFRESH).sendToTarget();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_instant_chart);
		
		backButton = (Button)findViewById(R.id.back_button);
		startButton = (Button)findViewById(R.id.start_button);
		titleView = (TextView)findViewById(R.id.title_textview);
		setListener();
		
		mCurrentSeries = new XYSeries("series");
		mDataset.addSeries(mCurrentSeries);
		mCurrentRenderer = new XYSeriesRenderer();
		mRenderer.addSeriesRenderer(mCurrentRenderer);
		
		// Reads the org UID from shared preferences, with an empty default; it selects which
		// stored device is the default.
		String orgUID = getSharedPreferences("www.weizhitong.com", Activity.MODE_APPEND)
				.getString("orgUID", "");
		dbAdapter = new ObdDataAdapter(this);
		currentDevice = dbAdapter.getDefalutDevice(orgUID);
		
		controller = ObdController.getObdController(getApplicationContext());
		// Must run before the first tick, because the runnable reads fix_rate and fix_type.
		controller.fixData(currentDevice.getFuelType(), currentDevice.getEmissions());
		
		// The renderer is configured before the chart view is created from it. The initial (0,0)
		// point keeps the chart from starting empty.
		setRenderer();
		initChartView();
		mCurrentSeries.add(0, 0);
		mChartView.repaint();
	}
	private void setListener(){
		backButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
	}
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.start_button:
			// Stopping only clears the flag; a runnable already queued still runs once.
			if(isStart){//已开始，停止
				isStart = false;
				startButton.setText(getString(R.string.start_test));
			} else {//未开始，开始，判断设备是否已连接
				// A test starts only when the controller reports a connection; otherwise a toast
				// asks the user to connect.
				if(controller.isContected()){
					isStart = true;
					startButton.setText(getString(R.string.stop_test));
					mCurrentSeries.clear();
					oldFuel = -1;
					oldSpeed = -1;
					// Removing queued callbacks and messages first ensures only one loop runs, for
					// example when start is pressed again before the previous loop's last tick.
					handler.removeCallbacks(runable);
					handler.removeMessages(MSG_REFRESH);
					handler.postDelayed(runable, 1000);
				} else {
					showToast(getString(R.string.please_connect_device));
					return;
				}
				
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * set default renderer
	 */
	private void setRenderer() {
		float textSize = getResources().getDimension(R.dimen.textsize_15);
		mRenderer.setAxisTitleTextSize(getResources().getDimension(R.dimen.textsize_16));
		mRenderer.setChartTitleTextSize(textSize);
		mRenderer.setLabelsTextSize(textSize);
		mRenderer.setLegendTextSize(textSize);
		mRenderer.setLabelsColor(0xff525252);
		mRenderer.setYLabelsColor(0, 0xff525252);//只设置第一个Y轴
		mRenderer.setXLabelsColor(0xff525252);
		mRenderer.setMarginsColor(0xffdee0e1);
		mRenderer.setAxesColor(0xffdee0e1);
		mRenderer.setGridColor(0xffb7b7b7);
		mRenderer.setYTitle(getString(R.string.instant_fuel));
		mRenderer.setXTitle(getString(R.string.instant_speed));
		// The left margin is three label heights wide to leave room for the Y labels; a 15px text
		// size gives 45px.
		mRenderer.setMargins(new int[] { 0, (int) (3 * textSize), 10, 0 });
		mRenderer.setXLabelsAlign(Paint.Align.CENTER);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setYLabelsPadding(6);
		mRenderer.setYLabelsVerticalPadding(-5);
		
		// Panning and zooming are allowed half a unit beyond speed 0–250 and fuel 0–60, so points
		// on the edges are not clipped. The initial view is speed 0–100 and fuel 0–20.
		mRenderer.setPanLimits(new double[] { -0.5, 250.5, -0.5, 60.5 });
		mRenderer.setZoomLimits(new double[] { -0.5, 250.5, -0.5, 60.5 });
		mRenderer.setPointSize(8);
		mRenderer.setRange(new double[] { 0, 100, 0, 20 });
		mRenderer.setXLabels(8);
		mRenderer.setYLabels(10);
		
		mRenderer.setShowLegend(false);
		mRenderer.setZoomButtonsVisible(false);// 设定是否显示放大放缩按钮
		
		mRenderer.setPanEnabled(true, true);
		mRenderer.setZoomEnabled(true, true);
		
		mRenderer.setShowGrid(true);
		
		mCurrentRenderer.setPointStyle(PointStyle.CIRCLE);
		mCurrentRenderer.setPointStrokeWidth(2);
		mCurrentRenderer.setFillPoints(false);
		mCurrentRenderer.setColor(0xff13a856);
		mCurrentRenderer.setDisplayChartValues(false);
	}
	/**
	 * 初始化视图
	 */
	private void initChartView() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
		mChartView = ChartFactory.getScatterChartView(this, mDataset, mRenderer);
		// Clears the container so it holds only this chart view.
		layout.removeAllViews();
		layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	/*
	 *  (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press finishes the screen; auto-repeated key events fall through to
		// the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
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
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the flag and the queue stops the loop, so no tick touches the chart after the
		// activity is destroyed.
		isStart = false;
		handler.removeCallbacks(runable);
		handler.removeMessages(MSG_REFRESH);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starts the analytics session for this screen; onPause ends it.
		MobclickAgent.onResume(this);//友盟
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
	 * show toast with long duration
	 * 
	 * @param info
	 */
	private void showToast(String info)
	{
		// Uses the application context, so the toast does not hold a reference to this activity.
		Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG).show();
	}
}
