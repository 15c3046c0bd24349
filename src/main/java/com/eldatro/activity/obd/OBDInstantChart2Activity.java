/*
 * Plots instantaneous fuel use against engine revs as two scatter charts in two tabs: one for
 * samples taken while the vehicle moves and one for samples taken at zero speed. onCreate builds
 * both series and renderers, loads the default device for the stored organisation id and passes
 * its fuel type and emissions to the shared ObdController before the chart views are created.
 * Start works only while the controller reports a connection; it clears both series and begins a
 * loop. In that loop runable reads the controller's current trip values, and handler then repaints
 * and reposts runable one second later while isStart stays true.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.util.LogUtils;
import com.eldatro.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Both buttons use this activity as their click listener, so all button handling is in onClick.
 */
public class OBDInstantChart2Activity extends Activity implements View.OnClickListener{
	
	private Button backButton;
	private Button startButton;
	private TextView titleView;
	private TabHost tabHost;
	private ObdDataAdapter dbAdapter;
	private ObdDevice currentDevice;
	private ObdController controller;

	private GraphicalView mChartView;
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	/**
	 * Moving-vehicle series, shown in the first tab; mCurrentSeries2 holds the zero-speed samples
	 * for the second tab.
	 */
	private XYSeries mCurrentSeries;
	private XYSeriesRenderer mCurrentRenderer;
	
	private GraphicalView mChartView2;
	private XYMultipleSeriesDataset mDataset2 = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer2 = new XYMultipleSeriesRenderer();
	private XYSeries mCurrentSeries2;
	private XYSeriesRenderer mCurrentRenderer2;
	
	/**
	 * Read by handler after every refresh to decide whether to schedule the next sample.
	 */
	private boolean isStart=false;
	private static final int MSG_REFRESH = 1;
	/**
	 * Last fuel and revs pair added to each series; onClick resets them to -1 at each start, and
	 * runable compares against them to skip repeated readings.
	 */
	private float oldFuel=-1,oldFuel2=-1;
	private int oldRevs=-1,oldRevs2=-1;
	
	private Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_REFRESH:{
				// A clear() at start leaves the series empty until a sample arrives, so a (0,0)
				// point is put back before repainting; that point stays in the series and is
				// plotted.
				if(mCurrentSeries.getItemCount()==0){
					mCurrentSeries.add(0, 0);
				}
				if(mCurrentSeries2.getItemCount()==0){
					mCurrentSeries2.add(0, 0);
				}
				mChartView.repaint();
				mChartView2.repaint();
				// The next sample is scheduled here rather than in runable, so each cycle is
				// sample, refresh, then a one-second wait; once isStart is false the last refresh
				// still repaints but schedules nothing.
				if(isStart){
					handler.postDelayed(runable, 1000L);
				}
				break;
			}
			}
		}
	};
	
	/**
	 * Runs on the handler's thread and adds at most one point per call, choosing the series by the
	 * current speed.
	 */
	private Runnable runable = new Runnable(){
		@Override
		public void run(){
			try {
				// With no OBD object no point is added, but the refresh below is still sent, so
				// the loop keeps polling until one appears.
				if(controller.obd!=null){
					float instantFuel = controller.obd.getTrip().getInstantFuel();
					int instantRevs = controller.obd.getTrip().getRevs();
					// A speed of exactly zero counts as idle and goes to the second series; any
					// other speed goes to the first.
					if(controller.obd.getTrip().getSpeed()==0){
						// Readings with zero revs are dropped, and so is a pair equal to the last
						// one kept for this series; for example, fuel 1.2 at 800 revs read twice
						// in a row gives one point.
						if(instantRevs!=0 && (instantFuel!=oldFuel2 || instantRevs!=oldRevs2)){
							oldFuel2=instantFuel;oldRevs2=instantRevs;
							// x is the revs and y is the fuel scaled by the controller's rate for
							// the type chosen by fixData in onCreate.
							mCurrentSeries2.add(instantRevs, controller.fix_rate[controller.fix_type]*instantFuel);
							LogUtils.Log("-->fuel2:"+instantFuel+" revs2:"+instantRevs);
						}
					}else{
						if(instantRevs!=0 && (instantFuel!=oldFuel || instantRevs!=oldRevs)){
							oldFuel=instantFuel;oldRevs=instantRevs;
							mCurrentSeries.add(instantRevs, controller.fix_rate[controller.fix_type]*instantFuel);
							LogUtils.Log("-->fuel:"+instantFuel+" revs:"+instantRevs);
						}
					}
				}
			} catch (Exception e) {
				// The exception is only printed; control falls through to the refresh message, so
				// one bad read does not stop the loop.
				e.printStackTrace();
			}
			handler.obtainMessage(MSG_REFRESH).sendToTarget();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.obd_instant_chart2);
		backButton = (Button)findViewById(R.id.back_button);
		startButton = (Button)findViewById(R.id.start_button);
		titleView = (TextView)findViewById(R.id.title_textview);
		
		tabHost = (TabHost)findViewById(R.id.tabhost);
		tabHost.setup();
		// The content ids are the LinearLayouts that initChartView and initChartView2 later fill
		// with the chart views.
		tabHost.addTab(tabHost.newTabSpec("tab_1").setIndicator(getString(R.string.chart_trip)).setContent(R.id.chart_1));
		tabHost.addTab(tabHost.newTabSpec("tab_2").setIndicator(getString(R.string.chart_idle)).setContent(R.id.chart_2));
		updateTabStyle(tabHost);
		// Restyling runs on every tab change because the background and text colour of each
		// indicator depend on which tab is current.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
				updateTabStyle(tabHost);			
			}
			
		});
		this.setListener();
		
		//初始化行程消耗的数据集
		mCurrentSeries = new XYSeries("series");
		mDataset.addSeries(mCurrentSeries);
		mCurrentRenderer = new XYSeriesRenderer();
		mRenderer.addSeriesRenderer(mCurrentRenderer);
		
		//初始化怠速消耗的数据集
		mCurrentSeries2 = new XYSeries("series2");
		mDataset2.addSeries(mCurrentSeries2);
		mCurrentRenderer2 = new XYSeriesRenderer();
		mRenderer2.addSeriesRenderer(mCurrentRenderer2);

		SharedPreferences spf = this.getSharedPreferences("www.weizhitong.com", Context.MODE_APPEND);
		// An empty string is the default when no organisation id has been stored.
		String orgUID = spf.getString("orgUID", "");
		
		this.dbAdapter = new ObdDataAdapter(this);
		this.currentDevice = this.dbAdapter.getDefalutDevice(orgUID);
		
		controller = ObdController.getObdController(getApplicationContext());
		// Must run before sampling starts, since runable multiplies every fuel reading by the rate
		// this sets.
		controller.fixData(currentDevice.getFuelType(), currentDevice.getEmissions());
		
		// Each renderer is configured before its chart view is created from it.
		setRenderer();
		initChartView();
		
		setRenderer2();
		initChartView2();
		
		mCurrentSeries.add(0, 0); //点数判断,否则画不出来线
		mCurrentSeries2.add(0, 0); //点数判断,否则画不出来线
		mChartView.repaint();
		mChartView2.repaint();
	}
	
	private void setListener(){
		backButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
	}
	
	
	/**
	 * Hides each indicator's icon, centres its title at 15 text size, sets it 45 dp high and gives
	 * the current tab the selected background with black text and the others grey text; the casts
	 * expect each indicator to be a RelativeLayout.
	 */
	private void updateTabStyle(TabHost mTabHost) {
		TabWidget mTabWidget = mTabHost.getTabWidget();
		for (int i = 0; i < mTabWidget.getChildCount(); i++) {
			RelativeLayout mTabIndicator = (RelativeLayout) mTabHost
					.getTabWidget().getChildAt(i);
			ImageView mTabIcon = (ImageView) mTabWidget.getChildAt(i)
					.findViewById(android.R.id.icon);
			mTabIcon.setVisibility(View.GONE);

			TextView mTabTextView = (TextView) mTabWidget.getChildAt(i)
					.findViewById(android.R.id.title);
			mTabTextView.setTextSize(15);

			RelativeLayout.LayoutParams mTitlePSeLayoutParams = (RelativeLayout.LayoutParams) mTabTextView
					.getLayoutParams();

			// A value of 0 removes the bottom-alignment rule, and -1 is RelativeLayout.TRUE, so
			// the title ends up centred in the indicator.
			mTitlePSeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			mTitlePSeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			mTabTextView.setLayoutParams(mTitlePSeLayoutParams);
			//设置高度
			mTabIndicator.getLayoutParams().height = SystemUtils.Dip2Px(this,45 );
			//设置背景状态
			if (mTabHost.getCurrentTab() == i) {
				mTabIndicator.setBackgroundResource(R.drawable.tab_selected);
				mTabTextView.setTextColor(getResources().getColorStateList(
						android.R.color.black));
			} else {
				mTabIndicator.setBackgroundResource(R.drawable.tab);
				mTabTextView.setTextColor(getResources().getColorStateList(
						android.R.color.darker_gray));
			}
		}
	}

	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
		case R.id.back_button:
			finish();
			break;
		case R.id.start_button:
			if(isStart){
				// Stopping clears the flag and drops any queued sample or refresh, so the loop
				// stops at once.
				isStart=false;
				handler.removeCallbacks(runable);
				handler.removeMessages(MSG_REFRESH);
				startButton.setText(getString(R.string.start_test));
			}else{
				// Sampling begins only while the controller reports a connection; otherwise a
				// toast asks the user to connect and nothing changes.
				if(controller.isContected()){
					isStart=true;
					startButton.setText(getString(R.string.stop_test));
					// Clearing also removes the (0,0) points, which handler adds again on the next
					// refresh if no sample has arrived.
					mCurrentSeries.clear();
					mCurrentSeries2.clear();
					this.oldFuel=-1;oldRevs=-1;
					this.oldFuel2=-1;oldRevs2=-1;
					// The first sample is taken one second after start; after that, handler keeps
					// the one-second cycle going.
					handler.postDelayed(runable, 1000L);
				}else{
					this.showToast(getString(R.string.please_connect_device));
				}
			}
			break;
		}
	}
	
	
	/**
	 * 设置曲线渲染效果
	 */
	private void setRenderer() {
		float textDimen = getResources().getDimension(R.dimen.textsize_15);
		mRenderer.setAxisTitleTextSize(getResources().getDimension(
				R.dimen.textsize_16));// 描述信息(X/Y坐标信息)的大小
		mRenderer.setChartTitleTextSize(textDimen);
		mRenderer.setLabelsTextSize(textDimen);// X/Y轴坐标的大小
		mRenderer.setLegendTextSize(textDimen);// 图表左/下边的说明文字的大小

		mRenderer.setLabelsColor(Color.rgb(0x52, 0x52, 0x52));
		mRenderer.setYLabelsColor(0, Color.rgb(0x52, 0x52, 0x52));// Y轴的刻度线的颜色
		mRenderer.setXLabelsColor(Color.rgb(0x52, 0x52, 0x52));// X轴的刻度线的颜色
		mRenderer.setMarginsColor(Color.rgb(0xde, 0xe0, 0xe1));// 边框的颜色(不包括距左/上边的余量)
		mRenderer.setAxesColor(Color.rgb(0xde, 0xe0, 0xe1));// XY坐标的颜色(即包括边框两边的颜色)
		mRenderer.setGridColor(Color.rgb(0xb7, 0xb7, 0xb7));// 网格的颜色

		mRenderer.setYTitle(getString(R.string.instant_fuel));
		mRenderer.setXTitle(getString(R.string.instant_revs));
		// 上、左、下、右边距
		mRenderer.setMargins(new int[] { 0, (int)(textDimen*3), 10, 0 });
		mRenderer.setXLabelsAlign(Paint.Align.CENTER); // X坐标线的标识
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT); // Y坐标线的标识
		mRenderer.setYLabelsPadding(6); // Y坐标线的标识距线的距离
		mRenderer.setYLabelsVerticalPadding(-5);
		// Panning and zooming stay within revs -0.5 to 10000.5 and fuel -0.5 to 60.5, while the
		// starting view below shows revs 0 to 5000 and fuel 0 to 20.
		mRenderer.setPanLimits(new double[] { -0.5, 10000.5, -0.5, 60.5 });
		mRenderer.setZoomLimits(new double[] { -0.5, 10000.5, -0.5, 60.5 });
		mRenderer.setPointSize(8); // 圈的大小
		// 设置坐标的最小值/最大值
		mRenderer.setRange(new double[] { 0, 5000,
				0, 20 });
		mRenderer.setXLabels(8); // X坐标线的数量
		mRenderer.setYLabels(10); // Y坐标线的数量
		mRenderer.setShowLegend(false); // 图例
		mRenderer.setZoomButtonsVisible(false);

		mRenderer.setPanEnabled(true, true);
		mRenderer.setZoomEnabled(true, true);

		mRenderer.setShowGrid(true);

		mCurrentRenderer.setPointStyle(PointStyle.CIRCLE);
		mCurrentRenderer.setPointStrokeWidth(2f);
		mCurrentRenderer.setFillPoints(false); // 空心
		mCurrentRenderer.setColor(Color.rgb(0x13, 0xa8, 0x56));// 点的颜色
		mCurrentRenderer.setDisplayChartValues(false); // 是否显示该图的数值

	}
	
	/**
	 * 设置曲线渲染效果
	 */
	private void setRenderer2() {
		float textDimen = getResources().getDimension(R.dimen.textsize_15);
		mRenderer2.setAxisTitleTextSize(getResources().getDimension(
				R.dimen.textsize_16));// 描述信息(X/Y坐标信息)的大小
		mRenderer2.setChartTitleTextSize(textDimen);
		mRenderer2.setLabelsTextSize(textDimen);// X/Y轴坐标的大小
		mRenderer2.setLegendTextSize(textDimen);// 图表左/下边的说明文字的大小
		
		mRenderer2.setLabelsColor(Color.rgb(0x52, 0x52, 0x52));
		mRenderer2.setYLabelsColor(0, Color.rgb(0x52, 0x52, 0x52));// Y轴的刻度线的颜色
		mRenderer2.setXLabelsColor(Color.rgb(0x52, 0x52, 0x52));// X轴的刻度线的颜色
		mRenderer2.setMarginsColor(Color.rgb(0xde, 0xe0, 0xe1));// 边框的颜色(不包括距左/上边的余量)
		mRenderer2.setAxesColor(Color.rgb(0xde, 0xe0, 0xe1));// XY坐标的颜色(即包括边框两边的颜色)
		mRenderer2.setGridColor(Color.rgb(0xb7, 0xb7, 0xb7));// 网格的颜色
		
		mRenderer2.setYTitle(getString(R.string.instant_fuel2));
		mRenderer2.setXTitle(getString(R.string.instant_revs));
		// 上、左、下、右边距
		mRenderer2.setMargins(new int[] { 0, (int)(textDimen*3), 10, 0 });
		mRenderer2.setXLabelsAlign(Paint.Align.CENTER); // X坐标线的标识
		mRenderer2.setYLabelsAlign(Paint.Align.RIGHT); // Y坐标线的标识
		mRenderer2.setYLabelsPadding(6); // Y坐标线的标识距线的距离
		mRenderer2.setYLabelsVerticalPadding(-5);
		mRenderer2.setPanLimits(new double[] { -0.5, 10000.5, -0.5, 60.5 });
		mRenderer2.setZoomLimits(new double[] { -0.5, 10000.5, -0.5, 60.5 });
		mRenderer2.setPointSize(8); // 圈的大小
		// 设置坐标的最小值/最大值
		mRenderer2.setRange(new double[] { 0, 5000,
				0, 20 });
		mRenderer2.setXLabels(8); // X坐标线的数量
		mRenderer2.setYLabels(10); // Y坐标线的数量
		mRenderer2.setShowLegend(false); // 图例
		mRenderer2.setZoomButtonsVisible(false);

		mRenderer2.setPanEnabled(true, true);
		mRenderer2.setZoomEnabled(true, true);
		
		mRenderer2.setShowGrid(true);

		mCurrentRenderer2.setPointStyle(PointStyle.CIRCLE);
		mCurrentRenderer2.setPointStrokeWidth(2f);
		mCurrentRenderer2.setFillPoints(false); // 空心
		mCurrentRenderer2.setColor(Color.rgb(0x13, 0xa8, 0x56));// 点的颜色
		mCurrentRenderer2.setDisplayChartValues(false); // 是否显示该图的数值

	}
	
	/**
	 * Creates the scatter view from the dataset and renderer and makes it the only child of the
	 * first tab's layout, filling it.
	 */
	private void initChartView() {
		LinearLayout chartView = (LinearLayout)findViewById(R.id.chart_1);
		// The view draws from mDataset directly, so points added to mCurrentSeries appear at the
		// next repaint without rebuilding the view.
		mChartView = ChartFactory.getScatterChartView(this, mDataset, mRenderer);
		chartView.removeAllViews();
		chartView.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Same as initChartView, for the second tab's layout, dataset and renderer.
	 */
	private void initChartView2() {
		LinearLayout chartView = (LinearLayout)findViewById(R.id.chart_2);
		mChartView2 = ChartFactory.getScatterChartView(this, mDataset2, mRenderer2);
		chartView.removeAllViews();
		chartView.addView(mChartView2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听back键
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState){
		super.onRestoreInstanceState(savedState);
	}
	
	/**
	 * 退出时停止刷新
	 */
	@Override
	protected void onDestroy() {
		// Clears the flag and removes a pending sample and refresh so the loop does not keep
		// running against a destroyed activity.
		isStart=false;
		this.handler.removeCallbacks(runable);
		this.handler.removeMessages(MSG_REFRESH);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call below so the analytics agent can time each visit to this
		// screen.
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStart(){
		
		super.onStart();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	/**
	 * Uses the application context and the long duration.
	 */
	private void showToast(String msg){
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
}
