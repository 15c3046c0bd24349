/*
 * Shows a trip's driving route on a Baidu map. On creation it centres the map on a position saved
 * in preferences, then fetches the trip track for a time window on a worker thread. The worker
 * stores the result in the shared track field, shifts its coordinates by offsets from a correction
 * service, and posts MSG_REQ_END to the main-thread handler. The handler draws the points as a
 * route overlay and zooms to it. A 30-second timeout runnable and the cancelable progress dialog
 * post to the same handler, and the isLoading flag decides whether a finished result is still
 * drawn.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.garrivik.bean.CorrectResult;
import com.garrivik.bean.ObdDevice;
import com.garrivik.bean.RealtimeData;
import com.garrivik.bean.TrackResult;
import com.garrivik.bean.TrackResultObject;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpRequestZbxxClient;
import com.garrivik.http.object.AmbutisResultSearch;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.obd.bluetooth.ObdController;
import com.eldatro.util.SystemUtils;
import com.eldatro.util.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

//行程轨迹路线界面
public class OBDTripTraceActivity extends Activity implements View.OnClickListener,MKMapViewListener{

	//常量 
	private final static int TYPE_CURRENT = 0;
	private final static int TYPE_HISTORY = 1;
	
	/**
	 * Message codes for the handler; every one of them closes the dialog and drops the pending
	 * timeout.
	 */
	private final static int MSG_NOT_NETWORK 	= 0;
	private final static int MSG_REQ_TIMEOUT 	= 1;
	private final static int MSG_REQ_CANCEL 	= 2;
	private final static int MSG_REQ_END = 3;
	
	//widget组件
	private Button backButton ;
	private Button refreshButton ;
	private MapView baiduMapView;
	
	/**
	 * Read from the intent's "type" extra; only TYPE_CURRENT changes behaviour, by rebuilding the
	 * time window from the live OBD trip in networkLoading.
	 */
	private int type;
	//是否正在加载
	private boolean isLoading=false;
	/**
	 * Created again on each load by showProgressDialog and set to null by the handler, so it is
	 * dismissed once.
	 */
	private ProgressDialog progressDlg;
	
	/**
	 * Window sent to the track search after TimeUtils turns it into strings; set from the intent,
	 * or from the live trip for TYPE_CURRENT.
	 */
	private long startTime;
	private long endTime;
	private ObdController controller;
	private ObdDevice device;
	/**
	 * Org UID saved in preferences, or an empty string when none is saved; it picks the default
	 * device and is sent with the search.
	 */
	private String orgUID;
	
	//网络请求
	private TrackResultObject track;
	/**
	 * Kept so that networkLoading can check isAlive before starting another worker.
	 */
	private Thread traceThread;
	
	//超时提示
	private Runnable timeoutRunable = new Runnable(){

		public void run() {
			// Runs on the main thread 30 s after networkLoading posts it; the handler then shows
			// the timeout toast and clears isLoading so a late result is not drawn.
			handler.obtainMessage( MSG_REQ_TIMEOUT ).sendToTarget();
			
		}};
		
	//处理网络请求结果
		private Handler handler = new Handler(){

				// Runs on the main thread for each outcome; closing the dialog and removing the
				// timeout first means whichever message arrives first ends the wait.
				public void handleMessage(Message msg) {
					
					if( progressDlg != null ) {
						progressDlg.dismiss();
						progressDlg = null;
					}
					removeCallbacks( timeoutRunable );
					switch( msg.what ) {
					case MSG_NOT_NETWORK:
						showToast(getString(R.string.network_disabled));
							break;
					case MSG_REQ_TIMEOUT:
						showToast(getString(R.string.connection_timeout));
						isLoading=false;
							break;
					case MSG_REQ_CANCEL:
						showToast(getString(R.string.loading_cancel));
						isLoading=false;
						break;
					case MSG_REQ_END:
						// A missing or empty track only shows a toast, and the route already on
						// the map stays.
						if(track==null||track.getResultList()==null||track.getResultList().size()==0){
							showToast( getString( R.string.no_trip_trace  ));	
						}else{
							//显示轨迹线
							if(isLoading){
								// Drawing happens only while isLoading is still true, so a result
								// that arrives after timeout, cancel or onDestroy is ignored.
								int count=track.getResultList().size();
								GeoPoint[] points = new GeoPoint[count];
								for(int i=0;i<count;i++){
									// Degrees become integer microdegrees, e.g. 31.234567 becomes
									// 31234567; the int cast truncates toward zero.
									points[i]=new GeoPoint((int)(track.getResultList().get(i).getLatitude()*1E6), (int)(track.getResultList().get(i).getLongitude()*1E6));
								}
								MKRoute route = new MKRoute();
								// The first and last points become the route's start and end.
								route.customizeRoute(points[0], points[count-1], points);
								routeOverlay.setData(route);
								baiduMapView.refresh();
								
								// Zooms to the overlay's span and then centres on it so the whole
								// route fits on screen.
								baiduMapView.getController().zoomToSpan(routeOverlay.getLatSpanE6(), routeOverlay.getLonSpanE6());
								baiduMapView.getController().animateTo(routeOverlay.getCenter());
								
							}
						}
						break;
					default:
						break;
					}
					super.handleMessage(msg);
				}
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeiZhiTongApp app = WeiZhiTongApp.getInstance();
        // The map manager is created once per app and initialised before setContentView inflates
        // the MapView.
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(getApplicationContext());
            app.mBMapMan.init(new WeiZhiTongApp.MyGeneralListener());
        }
		setContentView( R.layout.obd_trip_trace );
		
		backButton = (Button)findViewById( R.id.back_button );
		refreshButton = (Button)findViewById( R.id.refresh_button );
		baiduMapView = (MapView)this.findViewById( R.id.mapview );
		backButton.setOnClickListener( this );
		refreshButton.setOnClickListener( this );
		// getExtras() is dereferenced directly, so the intent must carry extras with type,
		// startTime and endTime.
		type = getIntent().getExtras().getInt( "type" );
		startTime = getIntent().getExtras().getLong( "startTime" );
		endTime = getIntent().getExtras().getLong( "endTime" );
		SharedPreferences mSharedPreferences=getSharedPreferences("www.weizhitong.com", MODE_APPEND);
		orgUID=mSharedPreferences.getString("orgUID", "");
		baiduMapView.setBuiltInZoomControls(false);
		baiduMapView.getController().setZoom(14);
		baiduMapView.getController().enableClick( true );
		// Must run before the parse below: it fills latitude and longitude, which default to "0"
		// when nothing was saved, so the parse still succeeds.
		getPosition(); //获取坐标
		LocationData locData = new LocationData();
		locData.latitude = Float.parseFloat(latitude);
		locData.longitude = Float.parseFloat(longitude);
		myOverlay = new MyLocationOverlay(baiduMapView);
		
		myOverlay.setData(locData);
		baiduMapView.getOverlays().add(myOverlay);
		baiduMapView.getController().setCenter(new GeoPoint((int)(locData.latitude*1E6), (int)(locData.longitude* 1E6)));
		
		// The route overlay is added once here; each load replaces only its data.
		routeOverlay = new RouteOverlay( this , baiduMapView );
		baiduMapView.getOverlays().add(routeOverlay);
        baiduMapView.regMapViewListener(app.mBMapMan, this);
        baiduMapView.refresh();
		controller=ObdController.getObdController(this.getApplicationContext());
		ObdDataAdapter dbAdapter=new ObdDataAdapter(this);
		// Must be non-null when a load runs, since the worker calls getDeviceOrgUID on it.
		device=dbAdapter.getDefalutDevice(orgUID);
		// Loading starts last, after the overlays, controller and device it relies on are set.
		networkLoading();
	}
	
	//轨迹坐标纠偏
	private void correctData(){
		DateFormat format= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(track!=null&&track.getResultList()!=null&&track.getResultList().size()>0){
			// Every (corretCount+1)-th point is sampled, which gives at most 20 samples; e.g. 45
			// points give corretCount 2 and sample indices 0, 3, ..., 42 (15 samples), while under
			// 20 points every point is sent.
			int corretCount=track.getResultList().size()/20;
			ArrayList<TrackResult> resultList=track.getResultList();
			ArrayList<CorrectResult> correctValue=new ArrayList<CorrectResult>();
			for(int i=0;i<resultList.size();i=i+corretCount+1){
				CorrectResult cr=new CorrectResult();
				cr.setLongitude(resultList.get(i).getLongitude());
				cr.setLatitude(resultList.get(i).getLatitude());
				cr.setIndex(i);
				correctValue.add(cr);
			}
			int tag=0;
			boolean isCorrent=false;
			// All samples go in one request, and the JSON array that comes back is read index by
			// index against correctValue.
			String resultStr=HttpRequestZbxxClient.getAllCorrectData(correctValue, tag);
			try{
				JSONArray array=new JSONArray(resultStr);
				for(int i=0;i<array.length();i++){
					JSONObject rowObj=array.getJSONObject(i);
					if(rowObj.getInt("error")==0){
						// For a successful row, the decoded x or y minus the original gives an
						// offset, which replaces the stored coordinate; a failed row gets offset
						// 0, so its points are not moved.
						double correctLon=Double.parseDouble(SystemUtils.decodeBase64(rowObj.getString("x")))-correctValue.get(i).getLongitude();
						double correctLat=Double.parseDouble(SystemUtils.decodeBase64(rowObj.getString("y")))-correctValue.get(i).getLatitude();
						correctValue.get(i).setLongitude(correctLon);
						correctValue.get(i).setLatitude(correctLat);
					}else{
						correctValue.get(i).setLongitude(0);
						correctValue.get(i).setLatitude(0);
					}
				}
				// Offsets are applied only when the array has one entry per sample; a parse error
				// or a size mismatch leaves the track as fetched.
				if(array.length()==correctValue.size()){
					isCorrent=true;
				}
			}catch(Exception ex){
				ex.printStackTrace();
				isCorrent=false;
			}
			if(isCorrent){
				for(int i=0;i<resultList.size();i++){
					TrackResult temp=resultList.get(i);
					// Points whose coordinate_type is 4 are left as they are.
					if(temp.getCoordinate_type()!=4){
						// Each point takes the offset of the sample at or before it,
						// i/(corretCount+1); e.g. with step 3, points 3, 4 and 5 use sample 1.
						temp.setLatitude(temp.getLatitude()+correctValue.get(i/(corretCount+1)).getLatitude());
						temp.setLongitude(temp.getLongitude()+correctValue.get(i/(corretCount+1)).getLongitude());
					}
				}
				System.out.println("-->corrent trace success");
			}
			Double startDis=0.0;
			for(int i=0;i<track.getResultList().size();i++){
				if(i==0){
					continue;
				}
				double preDis=track.getResultList().get(i-1).getDis();
				double dis=track.getResultList().get(i).getDis();
				if(preDis==0&&i!=track.getResultList().size()-1){
					System.out.println("devuser is forward 0m -- "+track.getResultList().get(i).getRecord_time());
					continue;
				}
				if(preDis>5000&&dis>5000){
					System.out.println("devuser is more 5000m -- "+track.getResultList().get(i).getRecord_time());
					continue;
				}
				if(preDis>500&&(dis==0||dis>500)){
					Date d1;
					try {
						d1 = format.parse(track.getResultList().get(i).getRecord_time());
						Date d2 = format.parse(track.getResultList().get(i-1).getRecord_time());
						long diff = d1.getTime() - d2.getTime();//这样得到的差值是毫秒级别
						long days = diff / (1000);
						if(days==0){
							days=1;
						}
						if(preDis/(days)>50){//大于180km/h
							System.out.println("devuser more 50m/s -- "+track.getResultList().get(i).getRecord_time());
							continue;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.refresh_button:
			networkLoading();
			break;
		default: break;
		}
	}
	
	/**
	 * Runs off the main thread and writes track, which the handler reads only after MSG_REQ_END
	 * arrives.
	 */
	class getTraceRunnable implements Runnable{

		public void run() {
			AmbutisResultSearch search=new AmbutisResultSearch();
			String reqOrgUID=device.getDeviceOrgUID();
			track = search.searchTrackObj(orgUID,TimeUtils.timeToString(startTime), TimeUtils.timeToString(endTime), reqOrgUID,1800,1);
			// Correction also runs on the worker, so its network call stays off the UI thread and
			// finishes before the result is posted.
			correctData();
			handler.obtainMessage(MSG_REQ_END).sendToTarget(); 
		}
		
	}
	
	private void networkLoading() {
		if( SystemUtils.isNetworkConnected( this.getApplicationContext() ) ){
			// For the current trip the window is rebuilt from live OBD data; e.g. trip 600 + idle
			// 120 + stop 80 gives 800, which is scaled by 1000 and subtracted from the mobile time
			// to get the start.
			if(type==TYPE_CURRENT&&controller.obd!=null&&controller.obd.getTrip()!=null){
				RealtimeData trip=controller.obd.getTrip();
				long totalTime=trip.getTripTime()+trip.getIdleTime()+trip.getStopTime();
				endTime=trip.getMobileTime();
				startTime=endTime-totalTime*1000;
			}
			// The dialog is shown on every call, even when a worker is still running.
			showProgressDialog(getString(R.string.loading3));
			// A request still running is reused, so only one worker writes the track.
			if(traceThread==null||!traceThread.isAlive()){
				traceThread=new Thread(new getTraceRunnable());
				traceThread.start();
			}
			// Each call posts a new 30 s timeout; the first handler message removes every pending
			// copy.
			handler.postDelayed(timeoutRunable, 30000);
			isLoading=true;
		}
		else{
			// Sent through the handler, which shows the toast and also drops any pending timeout.
			handler.obtainMessage( MSG_NOT_NETWORK).sendToTarget();
		}
	}

//屏幕返回
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press finishes the screen; repeated key events fall through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	//保存状态 百度
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view saves its own state alongside the activity's.
		baiduMapView.onSaveInstanceState(outState);
	}
	//恢复状态 百度
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		baiduMapView.onRestoreInstanceState(savedInstanceState);
	}

		@Override
		protected void onDestroy() {
			// Clearing isLoading keeps a later MSG_REQ_END from drawing on the destroyed map.
			handler.removeCallbacks( timeoutRunable );
			isLoading=false;
			if( progressDlg != null ) {
				progressDlg.dismiss();
				progressDlg = null;
			}
			baiduMapView.destroy();
			super.onDestroy();
		}
	//跟生命周期有关 百度
	@Override
	protected void onPause() {
		super.onPause();
		// The map view is paused and resumed together with the activity.
		baiduMapView.onPause();
	}
	//也是显示 对应上面的onPause 百度
	@Override
	protected void onResume() {
		super.onResume();
		baiduMapView.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();	
	}

//显示加载进度框，可取消
	private void showProgressDialog(String text) {
		progressDlg = new ProgressDialog( this );
		progressDlg.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		progressDlg.setMessage( text );
		progressDlg.setCancelable( true);
		// Cancelling the dialog sends MSG_REQ_CANCEL; the worker keeps running, but its result is
		// not drawn because isLoading turns false.
		progressDlg.setCancelMessage( Message.obtain( handler, MSG_REQ_CANCEL ) );
		progressDlg.show();
	}
	
//消息提示
	private void showToast( String text ) {
		Toast.makeText( getApplicationContext(), text, Toast.LENGTH_LONG ).show();
	}

	@Override
	public void onClickMapPoi(MapPoi arg0) {
		
	}

	//获取地图截图
	@Override
	public void onGetCurrentMap(Bitmap arg0) {	
	}

	//地图动画后完成
	@Override
	public void onMapAnimationFinish() {
	}

	//地图加载完成
	@Override
	public void onMapLoadFinish() {
		
	}

	//地图移动后完成
	@Override
	public void onMapMoveFinish() {
	}

	//读取保存的位置
		String address;
		/**
		 * Both are kept as strings and default to "0" when nothing was saved.
		 */
		String longitude; //经度
		String latitude; //纬度
		//百度
		MyLocationOverlay myOverlay;
		RouteOverlay routeOverlay;
		private void getPosition() {
			// Reads the last saved position from the "writeposition" preferences.
			SharedPreferences shared = getSharedPreferences( "writeposition" , MODE_PRIVATE );
			longitude = shared.getString("my_longitude", "0");
			latitude = shared.getString("my_latitude", "0");
			address = shared.getString("address", "未知");
		}

		
}
