/*
 * Shows a vehicle's recorded track for a time range on a Baidu map, with the total distance
 * driven. onCreate sets up the map and overlays, then starts FindThread in the background to fetch
 * the track, measure each segment and request coordinate corrections. The results reach the UI
 * thread through FindTrackHandler, which centres the map, builds the overlay, then draws the
 * polyline and a distance toast, in steps about 500 ms apart. FindThread writes the shared fields
 * (track, dis, returndata, corretCount), and the later handler steps read them, so those steps
 * must run after the thread has finished its writes.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.garrivik.bean.CorrectResult;
import com.garrivik.bean.ObdDevice;
import com.garrivik.bean.TrackResult;
import com.garrivik.bean.TrackResultObject;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.db.TrackAdapter;
import com.garrivik.http.data.HttpRequestZbxxClient;
import com.garrivik.http.object.AmbutisResultSearch;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.map.PopOverlay;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.util.LocationUtil;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The MediaPlayer callbacks and most map-view callbacks have empty bodies. onClick serves the back
 * and refresh buttons, and the two location callbacks update the my-location overlay.
 */
public class OBDTraceActivity extends Activity implements View.OnClickListener, BDLocationListener, MKMapViewListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
	MediaPlayer.OnBufferingUpdateListener {

    /**
     * Static so that the inner overlay class can reach the map as OBDTraceActivity.mMapView. As a
     * static field it is shared by every instance of this activity, and each onCreate overwrites
     * it.
     */
    static MapView mMapView = null;
    private WeiZhiTongApp app;
    LocationListener mLocationListener = null;
    private LocationData locationData;
    MyLocationOverlay mLocationOverlay = null; // 定位图层
    /**
     * Bubble that OverItemT.onTap(int) moves onto a tapped track point and shows, and that a tap
     * elsewhere on the overlay hides again.
     */
    static View mPopView = null; // 点击弹出pop处理

    public static final String DATE_TIME_FORMAT = "%04d-%02d-%02d %02d:%02d";

    private ArrayList<TrackResult> myTraces = new ArrayList<TrackResult>();
    private TrackResultObject track;
    private TrackResultObject trackObj;
    private ObdDevice device;
    private ProgressDialog dialog;
    
    /**
     * Default centre, overwritten by the first track point in getCenterData before MSG_DRAW_FRIST
     * centres the map on it.
     */
    static double mLat1 = 22.560432; // 用来记录 渲染中心点的纬度
    static double mLon1 = 113.954758; // 用来记录 渲染中心点的经度

    private String org_uid;
    /**
     * Created while the activity is constructed on the main thread, so its messages run on the UI
     * thread; FindThread depends on this to hand all map drawing back to that thread.
     */
    private FindTrackHandler mFindHandler = new FindTrackHandler();
    private FindThread m_runable;
    private ObdController controller;

    private Date m_date;
    private int type;
    private static final int TYPE_CURRENT = 0;
    private static final int TYPE_HISTORY = 1;
    private long startTime;
    private long endTime;
    /**
     * Array copy of points_list made in getData and used as the polyline vertices; while it is
     * still null, MSG_DRAW_TRACK skips the line.
     */
    private GeoPoint[] points = null;
    /**
     * Sampled track points after the correction request; sample k stands for track point k *
     * corretCount.
     */
    private ArrayList<CorrectResult> returndata = null ;
    /**
     * Sampling step between corrected points, worked out in getCenterData and reused in OverItemT
     * to map each track index back to its sample.
     */
    private int corretCount = 0 ;
    private String orgUID;
    private String car_address;
    SharedPreferences sp;
    private TextView starttime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	app = WeiZhiTongApp.getInstance();
	// The map manager is created once per app and initialised before setContentView inflates the
	// layout that holds the MapView.
	if (app.mBMapMan == null) {
	    app.mBMapMan = new BMapManager(getApplicationContext());
	    app.mBMapMan.init(new WeiZhiTongApp.MyGeneralListener());
	}
	
	this.setContentView(R.layout.obd_trip_trace);
	InitView();
	
	// The starting intent must carry extras, or getExtras() returns null and this line throws.
	// startTime and endTime bound the track query in FindThread.
	type = getIntent().getExtras().getInt("type");
	startTime = getIntent().getExtras().getLong("startTime");
	endTime = getIntent().getExtras().getLong("endTime");

	// orgUID falls back to an empty string when it has never been saved; it keys both the
	// default-device lookup and the track query.
	SharedPreferences shared = getSharedPreferences("www.weizhitong.com", Context.MODE_APPEND);
	orgUID = shared.getString("orgUID", "");
	
	controller = ObdController.getObdController(getApplicationContext());
	ObdDataAdapter dbAdapter = new ObdDataAdapter(this);
	// FindThread calls device.getDeviceOrgUID() with no null check, so a default device must be
	// stored for orgUID.
	this.device = dbAdapter.getDefalutDevice(orgUID);
	
	// Holds only the track polyline; getData clears it before each redraw so that refreshes do not
	// stack lines.
	graphicsOverlay = new GraphicsOverlay(mMapView);
	mMapView.getOverlays().add(graphicsOverlay);

	// 地图图层
	mLocationOverlay = new MyLocationOverlay(mMapView);
	mMapView.getOverlays().add(mLocationOverlay);
	mMapView.setBuiltInZoomControls(true);
	mMapView.getController().setZoom(14);
	mMapView.getController().enableClick(true);
	mMKSearch = new MKSearch();
	mMKSearch.init(app.mBMapMan, new MySearchListener());

	// 设置我的位置， 然后将 地图的中心点设置为 我的位置
	getPosition();
	LocationData locationData = new LocationData();
	// The saved position is kept as strings and parsed as float, which keeps about 7 significant
	// digits; 113.954758 times 1e6 becomes about 113954760 microdegrees, not exactly 113954758.
	locationData.latitude = Float.parseFloat(my_latitude);
	locationData.longitude = Float.parseFloat(my_longitude);
	mLocationOverlay.setData(locationData);
	mMapView.getController().setCenter(new GeoPoint((int) (locationData.latitude * 1e6),
		(int) (locationData.longitude * 1e6)));
	mMapView.refresh();

	// 实例化 点击 覆盖物 的弹出框
	mPopView = super.getLayoutInflater().inflate(R.layout.popview1, null);
	// The bubble is attached to the map hidden, with no geo point, and is repositioned only when a
	// track item is tapped.
	mMapView.addView(mPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
		null, 51));
	mPopView.setVisibility(View.GONE);

	// 弹出框控件的初始化
	disAddress = (TextView) findViewById(R.id.popview_address_txt);
	// These lookups work only because the bubble layout was added to the map view, and so into the
	// content hierarchy, on the lines just above.
	nickname = (TextView) findViewById(R.id.popview_nickname_txt);
	
	// The spinner stays up until FindTrackHandler gets its first message, whether that message
	// means a track was found or that none exists.
	getProgressDialog();
	m_runable = new FindThread();
	new Thread(m_runable).start();
    }
    
    /**
     * Must run after setContentView, since it looks up views in that layout.
     */
    private void InitView(){
	backButton = (Button) findViewById(R.id.back_button);
	refreshButton = (Button) findViewById(R.id.refresh_button);
	mMapView = (MapView) findViewById(R.id.mapview);
	
	backButton.setOnClickListener(this);
	refreshButton.setOnClickListener(this);
    }
    
    @Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_button:
			finish();
			break;
			
		// Refresh repeats the whole load: a new spinner and a new background query, whose result
		// rebuilds the overlay and the line.
		case R.id.refresh_button:
			getProgressDialog();
			m_runable = new FindThread();
			new Thread(m_runable).start();
			break;
		}
	}

    /**
     * The defaults are used when no position has been saved under "writeposition".
     */
    private void getPosition() {
	SharedPreferences shared = getSharedPreferences("writeposition", 0);
	my_longitude = shared.getString("my_longitude", "113.954758"); // 自己的经纬度
	my_latitude = shared.getString("my_latitude", "22.560432");
    }
    
    private void getProgressDialog() {
    	dialog = new ProgressDialog(this);
    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	dialog.setMessage(getString(R.string.loading3));
    	dialog.setIndeterminate(false);
    	// The back key can cancel the spinner but an outside touch cannot. Cancelling only
    	// dismisses the dialog; the background query keeps running and its results are still
    	// drawn.
    	dialog.setCancelable(true);
    	dialog.setCanceledOnTouchOutside(false);
    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			dialog.dismiss();
    		}
    	});
    	dialog.show();
        }


    public View popView;
    public View popView1;

    /**
     * Each call inflates and attaches a fresh bubble at p; a bubble attached by an earlier call
     * stays on the map.
     */
    private void initPopview(GeoPoint p, boolean flag) {
	popView = getLayoutInflater().inflate(R.layout.popview2, null);
	mMapView.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, p, 0,
		-30, 81));
	if (flag) {
	    popView.setVisibility(View.VISIBLE);
	} else {
	    popView.setVisibility(View.GONE);
	}
    }

    private void initPopview1(GeoPoint p, boolean flag) {
	popView1 = getLayoutInflater().inflate(R.layout.popview3, null);
	mMapView.addView(popView1, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, p, 0,
		-30, 81));
	if (flag) {
	    popView1.setVisibility(View.VISIBLE);
	} else {
	    popView1.setVisibility(View.GONE);
	}
    }

    private String target_orguid;
    private String rights_track;
    private String targetUserName;
    String my_longitude;
    String my_latitude;

    /**
     * Runs on FindThread's background thread. It picks every corretCount-th point, sends those
     * samples for correction and then schedules the drawing sequence. An empty or missing track
     * sends MSG_NO_TRACE instead.
     */
    private void getCenterData() {
	if (track != null && track.getResultList().size() > 0) {
	    TrackResult m_trackResult = track.getResultList().get(0);
	    mLat1 = m_trackResult.getLatitude();
	    mLon1 = m_trackResult.getLongitude();
		AmbutisResultSearch search = new AmbutisResultSearch();
		// The step jumps at 20 points: 21 points give 21/20 = 1, so every point is a sample, while
		// 20 points give 20/2 = 10, so only indices 0 and 10 are samples.
		if(track.getResultList().size() > 20 ){
			corretCount = track.getResultList().size() / 20 ;
		}else{
			corretCount = track.getResultList().size() / 2 ;
		}
		// Integer division gives 0 for a one-point track (1/2), and a step of 0 would loop forever
		// below, so the step is raised to 1.
		if(corretCount == 0){corretCount = 1 ;}
		
		// 每隔 corretCount 个点取一个点进行纠偏
		returndata = new ArrayList<CorrectResult>() ;
		ArrayList<TrackResult> tmplist = track.getResultList() ;
		for(int i = 0 ; i < tmplist.size() ; ){
			CorrectResult csrObj = new CorrectResult() ;
			csrObj.setLongitude(tmplist.get(i).getLongitude());
			csrObj.setLatitude(tmplist.get(i).getLatitude());
			csrObj.setIndex(i);
			i = i + corretCount ;
			returndata.add(csrObj) ;
		}
		// OverItemT adds the latitude and longitude of these returned objects to the raw
		// coordinates, so they act as offsets and not as absolute positions.
		returndata = search.getAllTrackCorrectObj(returndata,0) ;
		// Posted with a delay so that the first draw step runs on the UI thread after this
		// thread's writes to track and returndata.
		mFindHandler.sendEmptyMessageDelayed(mFindHandler.MSG_DRAW_FRIST, 500);
	} else {
	    mFindHandler.sendEmptyMessageDelayed(mFindHandler.MSG_NO_TRACE, 500);
	}
    }

    /**
     * Does the network query and the distance sums off the UI thread; it finishes by calling
     * getCenterData, which posts the UI work.
     */
    class FindThread implements Runnable {
	@Override
	public void run() {
	    AmbutisResultSearch search = new AmbutisResultSearch();
	    
	    //获取设备的uid
	    String reqOrgUID = device.getDeviceOrgUID();
	    track = search.searchTrackObj(orgUID,
		    TimeUtils.timeToString(startTime),
		    TimeUtils.timeToString(endTime), reqOrgUID, 1800, 1);
	    if(track!=null){
		ArrayList<TrackResult> m_list =track.getResultList();
		Double tmp_dis = 0.0;
		 dis = 0.0;
		// Each point i stores the distance to point i+1, and the last point keeps whatever dis it
		// came with. For points A, B, C: A.dis = |AB|, B.dis = |BC|, and the total dis = |AB| +
		// |BC|. MSG_DRAW_TRACK treats these values as metres.
		for (int i = 0; i < m_list.size() - 1; i++) {
		    tmp_dis = LocationUtil.distanceByLngLat(
			    m_list.get(i).getLongitude(),
			    m_list.get(i).getLatitude(),
			    m_list.get(i + 1).getLongitude(),
			    m_list.get(i + 1).getLatitude());
		    m_list.get(i).setDis(tmp_dis);
		    String disTime = TimeUtils.getDisTime(m_list.get(i).getRecord_time());
		    System.out.println("zhangwei the tmp_dis ="+tmp_dis);
		    System.out.println("zhangwei the tmp_time="+disTime);
		    dis += tmp_dis;
		}
		System.out.println("zhangwei the dis ="+dis);
	    }
	    // Called even when the query returned null; getCenterData handles that by reporting that
	    // there is no trace.
	    getCenterData();
	}
    }

    /**
     * Runs on the UI thread from MGS_DRAW_UAPDATE_POSITION, and only after a non-empty track was
     * found. The old line and overlay are removed first so that a refresh replaces them rather
     * than adding more.
     */
    private void getData() {
    	Drawable marker = getResources().getDrawable(R.drawable.track_map); // 得到需要标在地图上的资源
    	graphicsOverlay.removeAll();
    	mMapView.getOverlays().remove(overitem);
    	overitem = new OverItemT(marker, this, track.getResultList(),mMapView);
    			System.out.println("size " +track.getResultList().size());
    	// points_list was filled by the OverItemT constructor just above, so it holds only the
    	// points that survived the jump filter, in track order.
    	points = new GeoPoint[points_list.size()];
    	for (int i = 0; i < points_list.size(); i++) {
    		points[i] = points_list.get(i);
    	}

    	mMapView.getOverlays().add(overitem); // 添加ItemizedOverlay实例到mMapView
    	
    }

    /**
     * Builds a blue segment, 10 wide, between two fixed points. The degrees are turned into
     * microdegrees by multiplying by 1E6 and truncating toward zero, so 22.560727 becomes about
     * 22560727.
     */
    public Graphic drawTestLine() {
	double mLat = 22.560727;
	double mLon = 113.954374;
	int lat = (int) (mLat * 1E6); // 将double转化成需要的整型
	int lon = (int) (mLon * 1E6);

	GeoPoint pt1 = new GeoPoint(lat, lon);

	mLat = 22.545413;
	mLon = 113.974145;
	lat = (int) (mLat * 1E6); // 将double转化成需要的整型
	lon = (int) (mLon * 1E6);

	GeoPoint pt2 = new GeoPoint(lat, lon);

	// 构建Geometry
	Geometry lineGeometry = new Geometry();
	GeoPoint[] linePoints = new GeoPoint[2];
	linePoints[0] = pt1;
	linePoints[1] = pt2;
	lineGeometry.setPolyLine(linePoints);

	// 设定样式
	Symbol lineSymbol = new Symbol();
	Symbol.Color lineColor = lineSymbol.new Color();
	lineColor.red = 0;
	lineColor.green = 0;
	lineColor.blue = 255;
	lineColor.alpha = 255;
	lineSymbol.setLineSymbol(lineColor, 10);

	// 生成Graphic对象
	Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
	return lineGraphic;
    }

    private GeoPoint dis_pt1;
    private GeoPoint dis_pt2;
    /**
     * Total path length. FindThread sums it, OverItemT lowers or adjusts it when it drops jump
     * points, and MSG_DRAW_TRACK shows it.
     */
    Double dis = 0.0;

    @Override
    protected void onPause() {
	// The MapView has to be told of pause, resume, destroy and state saving, so each lifecycle
	// override below passes the event on alongside the analytics session calls.
	mMapView.onPause();
	super.onPause();
	MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
	mMapView.onResume();
	super.onResume();
	MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
	System.out.println("--> trace activity destroy");
	mMapView.destroy();
	super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	mMapView.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
	return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onClickMapPoi(MapPoi mapPoiInfo) {
    }

    @Override
    public void onGetCurrentMap(Bitmap arg0) {
    }

    @Override
    public void onMapAnimationFinish() {
    }

    @Override
    public void onMapLoadFinish() {
    }

    @Override
    public void onMapMoveFinish() {
    }

    private boolean isRequest = false;
    private boolean isFirstLoc = true;

    @Override
    public void onReceiveLocation(BDLocation location) {
	if (location == null)
	    return;

	// The fix is taken unless both coordinates equal Double.MIN_VALUE; a fix with only one of them
	// unset is still copied.
	if (location.getLatitude() != Double.MIN_VALUE || location.getLongitude() != Double.MIN_VALUE) {
	    locationData.latitude = location.getLatitude();
	    locationData.longitude = location.getLongitude();
	    locationData.accuracy = location.getRadius();
	    locationData.direction = location.getDerect();
	}
	mLocationOverlay.setData(locationData);
	mMapView.refresh();

	// 更新地图中心点
	if (isRequest == true || isFirstLoc == true) {
	    // The map follows only the first fix, or a fix that arrives while isRequest is set; later
	    // fixes just move the marker.
	    mMapView.getController().animateTo(
		    new GeoPoint((int) (locationData.latitude * 1e6), (int) (locationData.longitude * 1e6)));
	    isRequest = false;
	}
	isFirstLoc = false;
    }

    @Override
    public void onReceivePoi(BDLocation arg0) {
	if (arg0 == null) {
	    return;
	}
	if (arg0.getLatitude() != Double.MIN_VALUE || arg0.getLongitude() != Double.MIN_VALUE) {
	    locationData.latitude = arg0.getLatitude();
	    locationData.longitude = arg0.getLongitude();
	    locationData.accuracy = arg0.getRadius();
	    locationData.direction = arg0.getDerect();
	}
	mLocationOverlay.setData(locationData);
	mMapView.refresh();

	// 更新地图中心点
	if (isRequest == true || isFirstLoc == true) {
	    mMapView.getController().animateTo(
		    new GeoPoint((int) (locationData.latitude * 1e6), (int) (locationData.longitude * 1e6)));
	    isRequest = false;
	}
	isFirstLoc = false;
    }

    /**
     * 用来为地图上覆盖物提供触碰事件
     */
    public OverItemT overitem = null;

    private int m_height = 0;
    private int m_width = 0;
    private ArrayList<TrackResult> cdList = null;
    final Calendar cd = Calendar.getInstance();
    private Button previous_time;
    private TextView m_track_title;
    static TextView disAddress;
    static TextView nickname;

    private Button refreshButton;
    private Button backButton;
    private EditText edit2;
    private SeekBar sebar;
    private GraphicsOverlay graphicsOverlay;
    private MKSearch mMKSearch;
    private List<GeoPoint> points_list = new ArrayList<GeoPoint>();

    /**
     * The constructor does the real work. It walks the track, drops points that look like jumps,
     * shifts each kept point by its correction offset, and fills both points_list (for the
     * polyline) and mGeoList (the items that createItem and size report).
     */
    class OverItemT extends ItemizedOverlay<OverlayItem> {
	private Drawable marker;
	private Context mContext;
	private List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
	private ArrayList<TrackResult> traces = new ArrayList<TrackResult>();

	public OverItemT(Drawable marker, Context context,  ArrayList<TrackResult> traces,MapView mapView) {
	    super(marker, mapView);
	    this.marker = marker;
	    this.mContext = context;
	    this.traces = traces;
	    // tmpdis tracks the length of the segment that ends at point n, counted from the last
	    // point kept. Point 0 is always kept.
	    if(traces != null){
	    	Double tmpdis = 0.0 ;
	    	points_list.clear();
	    	for (int n = 0; n < traces.size(); n++) {
			String disTime = TimeUtils.getDisTime(traces.get(n).getRecord_time());
			if(n != 0){
				// Points are skipped while that running length stays below disSelect, and each
				// skipped segment is added to it; disSelect is 0 in this code.
				if(tmpdis < disSelect){
					tmpdis = tmpdis + traces.get(n).getDis();
					System.out.println("zhangwei the disTime0 = " + disTime );
					continue;
				}
			 	// A segment into point n of more than 3000 makes n a suspect. If its outgoing
			 	// segment is also over 3000, n is an isolated spike.
			 	if(tmpdis > 3000 ){
			 		if( traces.get(n).getDis() > 3000 ){
			 			tmpdis = tmpdis - traces.get(n-1).getDis();
			 			// Both of the spike's segments are taken out of the total, and the direct
			 			// distance from n-1 to n+1 is put back. For 4000 in and 4200 out with 500
			 			// straight across, dis falls by 7700.
			 			dis = dis - traces.get(n).getDis() - traces.get(n-1).getDis();
			 			if(n+1 < traces.size()){
			 				Double m_dis =  LocationUtil.distanceByLngLat(
									traces.get(n-1).getLongitude(),
									traces.get(n-1).getLatitude(),
									traces.get(n+1).getLongitude(),
									traces.get(n+1).getLatitude());
			 				tmpdis += m_dis;
			 				dis += m_dis;
			 			}
			 			System.out.println("zhangwei the disTime1=" + disTime);
			 			continue;
			 		}else{
			 		//判断点与点之间的平均速度，既距离/时间 如果大于50则认为是跳点
				 		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				 		// Times have minute resolution. When both points fall in the same minute,
				 		// or parsing fails, sec stays 0, the division gives Infinity and the point
				 		// is dropped as a jump.
				 		long sec = 0;
						try {
							Date d1 = df.parse(traces.get(n).getRecord_time());
							Date d2 = df.parse(traces.get(n-1).getRecord_time());
							sec = (d1.getTime()-d2.getTime())/1000;
						} catch (Exception e) {
							e.printStackTrace();
						}

				 		System.out.println("zhangwei the1 sec="+sec);
				 		System.out.println("zhangwei the1 tmpdis5="+tmpdis);
				 		// Average speed over the suspect segment: 3600 over 60 s is 60 > 50 and
				 		// the point is dropped, while 3600 over 120 s is 30 and it is kept.
				 		if((tmpdis/sec) > 50){
				 			System.out.println("zhangwei the1 tmpdis6="+tmpdis);
				 			// Only the stored length of the previous segment is taken off the
				 			// total here; the bypass distance from n-1 to n+1 becomes the new
				 			// running length but is not added to dis.
				 			dis = dis - traces.get(n-1).getDis();	
				 			if(n+1 < traces.size()){
				 				 tmpdis =  LocationUtil.distanceByLngLat(
				 						traces.get(n-1).getLongitude(),
				 						traces.get(n-1).getLatitude(),
				 						traces.get(n+1).getLongitude(),
				 						traces.get(n+1).getLatitude());
				 				
				 			}
				 			// If even the bypass from n-1 to n+1 is over 3000, the running length
				 			// restarts at 0, so point n+1 is not judged against it.
				 			if(tmpdis > 3000){
				 				tmpdis = 0.0;
				 			}
				 			System.out.println("zhangwei the disTime3=" + disTime);
				 			continue;
				 		}else{
				 			// The point is kept, and the running length moves on to its outgoing
				 			// segment.
				 			tmpdis = traces.get(n).getDis();
				 		}
			 		}
			 		
				}else{
					tmpdis = traces.get(n).getDis();
				}
			}
			// 取该点所在分段的纠偏量
			if(returndata != null && traces.get(n).getCoordinate_type() != 4){
				// Each point uses the correction of the sample taken for its slice of the track.
				// With 100 points the step is 5, so point 99 maps to sample 19. With 30 points the
				// step is 1, so each point has its own sample.
				int index = n / corretCount ;
				// Samples lie at 0, step, 2*step and so on, so n / corretCount never passes the
				// last sample while every sample comes back. The clamp covers a returned list
				// shorter than the one sent; points with coordinate type 4 get no offset.
				if( index >= returndata.size()){ index = returndata.size() - 1 ; }
				correctLat = returndata.get(index).getLatitude();
	    		correctLon = returndata.get(index).getLongitude();
	    	}else{
		    		correctLat = 0.0 ;
		    		correctLon = 0.0 ;
		    	}
	    	// Corrected degrees are truncated to microdegrees, e.g. 22.5 plus an offset of 0.003
	    	// gives 22503000.
	    	int lat1 = (int)((traces.get(n).getLatitude()+correctLat)*1E6)  ; // 将double转化成需要的整型
		int lon1 = (int)((traces.get(n).getLongitude()+correctLon)*1E6)  ; // 将double转化成需要的整型
		GeoPoint p = new GeoPoint(lat1, lon1); // 根据传进来的traces 构建geopoint 的list
		points_list.add(p);
		// Only kept points reach mGeoList, so a tap index counts kept points, not the original
		// track indices.
		mGeoList.add(new OverlayItem(p, disTime, traces.get(n).getNickname()));
		OverlayItem item = new OverlayItem(p,disTime, traces.get(n).getNickname());
		item.setAnchor(1);
		addItem(item); // 将实例 item 添加进来
		}
	    	// The constructor runs on the UI thread, so this refresh is handled after getData has
	    	// added the overlay.
	    	mFindHandler.sendEmptyMessage(mFindHandler.REFRESH_MAP);
	    }
		
	}

	@Override
	protected OverlayItem createItem(int i) {
	    return mGeoList.get(i);
	}

	@Override
	public int size() {
	    return mGeoList.size();
	}

	/**
	 * The reverse-geocode answer arrives later in MySearchListener.onGetAddrResult, which animates
	 * to the point and toasts its address. The bubble shows the item title, which is the formatted
	 * record time.
	 */
	@Override
	protected boolean onTap(int i) {
	    if (this.size() == 0)
		return false;

	    GeoPoint pt = mGeoList.get(i).getPoint();
	    mMKSearch.reverseGeocode(pt);
	    // 更新气泡位置
	    OBDTraceActivity.mMapView.updateViewLayout(OBDTraceActivity.mPopView, new MapView.LayoutParams(
		    MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, pt, 81));
	    OBDTraceActivity.mPopView.setVisibility(View.VISIBLE);
	    OBDTraceActivity.nickname.setText(mGeoList.get(i).getTitle());
	    return true;
	}

	@Override
	public boolean onTap(GeoPoint pt, MapView mapView) {
	    if (this.size() == 0)
		return false;

	    // 点击地图时隐藏弹出框
	    OBDTraceActivity.mPopView.setVisibility(View.GONE);
	    // Every tap on this overlay hides the bubble first; the superclass then handles any hit on
	    // an item.
	    return super.onTap(pt, mapView);
	}
    }

    class myover extends OverlayItem {
	public myover(GeoPoint geoPoint, String title, String snippet) {
	    super(geoPoint, title, snippet);
	}

    }

    public PopOverlay popitem = null;

    private int typeSelect = 0;
    /**
     * Distance threshold for thinning in OverItemT; it is never changed from 0 in this code.
     */
    private int disSelect = 0;

    public class MySearchListener implements MKSearchListener {

	@Override
	public void onGetAddrResult(MKAddrInfo res, int error) {
	    // A non-zero error code is shown in a toast, and nothing else changes.
	    if (error != 0) {
		String str = String.format(getString(R.string.error_code_address), error);
		Toast.makeText(OBDTraceActivity.this, str, Toast.LENGTH_LONG).show();
		return;
	    }
	    // 地图移动到该点
	    mMapView.getController().animateTo(res.geoPt);

	    // Converts the microdegrees back to degrees for display, so 22560432 becomes 22.560432.
	    String strInfo = String.format(getString(R.string.address_format)
		    + getString(R.string.address_format_append) + getString(R.string.address_format_append_append),
		    res.strAddr, (double)res.geoPt.getLatitudeE6()/1e6, (double)res.geoPt.getLongitudeE6()/1e6);
	    address = res.strAddr;
	    Toast.makeText(OBDTraceActivity.this, strInfo, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onGetBusDetailResult(MKBusLineResult result, int iError) {
	}

	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
	}

	@Override
	public void onGetPoiResult(MKPoiResult res, int type, int error) {
	}

	@Override
	public void onGetPoiDetailSearchResult(int type, int error) {

	}

	@Override
	public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
	}

	@Override
	public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
	}

	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
	}

	@Override
	public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1, int arg2) {

	}
    }

    /**
     * Only the first back-key event finishes the activity; repeats from a held key and all other
     * keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// 不是点击后退按钮，即正常点击事件
	if (keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) {
	    return super.onKeyDown(keyCode, event);
	}
	finish();
	return true;
    }

    private String record_time;
    private Button next_time;
    private String address;
    private boolean isCenter = false;
    private int rowCount = 1000;

    /**
     * Red polyline 5 wide through the kept, corrected points in track order.
     */
    public Graphic drawLine(GeoPoint[] points) {
	System.out.println("trace linePoints length = " + points.length);
	Geometry lineGeometry = new Geometry();
	lineGeometry.setPolyLine(points);
	Symbol lineSymbol = new Symbol();
	Symbol.Color lineColor = lineSymbol.new Color();
	lineColor.red = 255;
	lineColor.green = 0;
	lineColor.blue = 0;
	lineColor.alpha = 255;
	lineSymbol.setLineSymbol(lineColor, 5);
	Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
	return lineGraphic;
    }

    /**
     * The message codes are distinct only within this handler; getCenterData and OverItemT read
     * them through mFindHandler.
     */
    class FindTrackHandler extends Handler {
    	private final int MSG_DRAW_FRIST = 0;
    	private final int MSG_DRAW_TRACK = 1;
    	private final int MGS_DRAW_UAPDATE_POSITION = 2;
    	private final int MGS_TOAST = 3;
    	private final int REFRESH_MAP = 4;
    	private final int MSG_NO_TRACE = 5;

    	@Override
    	public void handleMessage(Message msg) {
    	    super.handleMessage(msg);
    	    // Any message, including the no-trace toast, ends the loading spinner, and the field
    	    // is cleared so the dismiss happens once.
    	    if (dialog != null) {
    	    	dialog.dismiss();
    	    	dialog = null;
    	    }
    	    switch (msg.what) {

    	    // Drawing runs in steps about 500 ms apart. First the map centres on the first track
    	    // point. Next the overlay is built, on the UI thread as the map needs. Last the polyline and total
    	    // distance are shown.
    	    case MSG_DRAW_FRIST:
    	    	GeoPoint m_geoPoint = new GeoPoint((int) (mLat1 * 1E6), (int) (mLon1 * 1E6));
    		mMapView.getController().setCenter(m_geoPoint);
    		mFindHandler.sendEmptyMessageDelayed(MGS_DRAW_UAPDATE_POSITION, 500);
    		break;
    	    case MSG_DRAW_TRACK:
    		// The line is drawn from points as getData built them, so any point dropped by the
    		// jump filter is left out of it.
    		if (points != null)
    		    graphicsOverlay.setData(drawLine(points));
    		mMapView.refresh();
    		TrackResult tymTrackResult = track.getResultList().get(track.getResultList().size() - 1);
    		String distance = "";
    		// Totals under 1000 are truncated to whole metres, so 850.7 shows as 850; larger ones
    		// show kilometres to one decimal, so 2560 shows as 2.6.
    		if (dis < 1000) {
    		    int intDis = (int) dis.intValue();
    		    distance = intDis + getString(R.string.meter);
    		} else {
    		    Double distanceDouble = new Double(0.0);
    		    DecimalFormat df1 = new DecimalFormat("0.0");
    		    String disDisG = df1.format((double) (dis / 1000));
    		    distance = disDisG + getString(R.string.kilometer);
    		}
    		Toast.makeText(OBDTraceActivity.this, getString(R.string.current_distance) + distance, Toast.LENGTH_LONG).show();
    		if (dialog != null) {
    		    dialog.dismiss();
    		    dialog = null;
    		}
    		break;
    	    case MGS_DRAW_UAPDATE_POSITION:// 更新用户当前的覆盖物
    		getData();
    		mFindHandler.sendEmptyMessageDelayed(MSG_DRAW_TRACK, 500);
    		break;
    	    case REFRESH_MAP:
    		mMapView.refresh();
    		break;
    	    case MGS_TOAST:
    		Toast.makeText(OBDTraceActivity.this, getString(R.string.internal_in_one_day), Toast.LENGTH_LONG).show();
    		break;
    	    case MSG_NO_TRACE:
    		Toast.makeText(OBDTraceActivity.this, getString(R.string.no_trip_trace), Toast.LENGTH_LONG).show();
    		break;
    	    default:
    		break;
    	    }
    	}
        }

    private int mTotalPage = 24;
    private int m_process = 0;
    private int coordinate_type;  // 坐标系类型
    private double correctLon = 0.00;
    private double correctLat = 0.00;
    private double point_x ;
    private double point_y ;
    
    private TrackAdapter ldb ;
    
    /**
     * Sends one point for correction and overwrites that same GeoPoint with the answer, then
     * returns it. If the request or the parsing fails, the point keeps whatever it had when the
     * exception was thrown.
     */
    private GeoPoint getCorrectResult(GeoPoint m_geopoint){
    	
		String resultStr = HttpRequestZbxxClient.getAllCorrectDataByOne(m_geopoint);
		try {
		    JSONArray m_jsonArray = new JSONArray(resultStr);
		    int array_size = m_jsonArray.length();
		    JSONObject resultsJSONObject = null;
		    double lat;
		    double lon;
		    for (int i = 0; i < array_size; i++) {
			if ( coordinate_type != 4 ) {
			    resultsJSONObject = m_jsonArray.getJSONObject(i);
			    // base64解码得到纠偏后的坐标
			    lon = Double.parseDouble(SystemUtils.decodeBase64(resultsJSONObject.getString("x"))); // x
			    // x and y come Base64-encoded and hold decimal degrees for longitude and latitude.
			    lat = Double.parseDouble(SystemUtils.decodeBase64(resultsJSONObject.getString("y"))); // y

			    // 转换坐标系
			    m_geopoint.setLongitudeE6((int)(lon*1E6));
			    // Each array element overwrites the point, so with several elements the last one
			    // wins. When coordinate_type is 4, no element is applied.
			    m_geopoint.setLatitudeE6((int)(lat*1E6));
			}
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return m_geopoint ;
    }

}
