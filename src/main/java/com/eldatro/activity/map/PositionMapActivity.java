/*
 * Shows members' positions on a map together with the device's own position, and can reload the
 * member list near that position. The launching intent supplies the members, the page values and
 * the index of the member to centre on. Shared preferences supply the request credentials. A
 * location client reports a fix every five seconds; each fix updates m_personal, the first one
 * also adds the "me" marker and label and moves the camera to it. The refresh button shows a
 * spinner and posts FreshThread, which fetches on a worker thread and swaps the member overlay on
 * the main thread. The inner overlays use the static map view, popup and popup text views;
 * onDestroy sets the map view to null.
 */
package com.eldatro.activity.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.map.TextItem;
import com.baidu.mapapi.map.TextOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.garrivik.bean.HomePageResult;
import com.garrivik.bean.HomePageResultObject;
import com.garrivik.http.object.HomePageResultSearch;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PositionMapActivity extends Activity   implements View.OnClickListener,BDLocationListener {
	/**
	 * Static so the inner overlays and the posted refresh result can reach it; set in onCreate and
	 * set to null in destoryMapView.
	 */
	static MapView mMapView = null;
	int iZoom = 0;
	/**
	 * One popup view serves every marker; onTap moves it to the tapped point rather than creating
	 * a new one.
	 */
	static View mPopView = null;
	/**
	 * The member overlay now on the map; a refresh removes it from the overlay list by reference
	 * before adding its replacement.
	 */
	public OverItemT overitem = null;
	private OverItemP overitemPerson = null;
	private LocationListener mLocationListener = null;
	private MyLocationOverlay mLocationOverlay = null;
	private ArrayList<HomePageResult> m_obj = null;
	private LocationClient client;
	private TextOverlay graphicsOverlay;
	/**
	 * Last fix in microdegrees (degrees times 1E6), null until the first location callback; a
	 * refresh without it sends no request and only closes the spinner.
	 */
	public GeoPoint m_personal = null;
	private Handler handler=new Handler();
	private ProgressDialog dialog;
	private Runnable m_runable;
	/**
	 * Kept so the device's label can be added again after a refresh clears every label from
	 * graphicsOverlay.
	 */
	private TextItem myTextItem;
	private Button m_back;
	private Button m_fresh;
	/**
	 * Index into m_obj of the member to centre on; -1 means no member is chosen.
	 */
	private int position = -1;
	
	static TextView m_nickname;
	static TextView m_address;
	
	private Drawable marker_p;
	
	/**
	 * The camera follows only the first fix; later fixes update m_personal without moving the map.
	 */
	private boolean ifFirst = true;
	private SharedPreferences sp;
	private String orgid;
	private String userKey;
	
	private WeiZhiTongApp app;
	
	/**
	 * pageNum and rowCount come from the intent and are sent unchanged with every refresh request.
	 */
	private int pageNum;
	private int rowCount;
	private boolean ifRefresh = true;
	
	/**
	 * Posted by the refresh button with a one-second delay; cancelling the spinner removes it only
	 * while it is still waiting in the handler.
	 */
	public class FreshThread implements Runnable{

		@Override
		public void run() {
			// The handler runs this on the main thread, so the request goes to a worker and its
			// result comes back to the main thread.
			new Thread() {
				public void run() {
					HomePageResultObject m_result = null;
					if(m_personal!=null){
						HomePageResultSearch homepagelist=new HomePageResultSearch();
						// It sends the current position as decimal-degree strings.
						m_result = homepagelist.getAllHomepageListObj(orgid, userKey,round(m_personal.getLongitudeE6()),round(m_personal.getLatitudeE6()),pageNum,rowCount);
					}
					// Copied into a final local so the runnable posted to the main thread can read
					// it.
					final HomePageResultObject result = m_result;
					handler.post(new Runnable() {
						public void run() {
							// mMapView is null once the screen is destroyed
							if(result!=null && mMapView!=null){
								m_obj = result.getResultList();
								Drawable marker=getResources().getDrawable(R.drawable.iconmarka);
								marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
								// The old overlay and labels are removed first, so only one result
								// overlay and one set of labels (with "me") are on the map after
								// each refresh.
								mMapView.getOverlays().remove(overitem);
								graphicsOverlay.removeAll();
								if (myTextItem != null) {
									graphicsOverlay.addText(myTextItem);
								}
								overitem= new OverItemT(marker,PositionMapActivity.this,m_obj,mMapView);
								mMapView.getOverlays().add(overitem);
								mMapView.refresh();
							}
							// Runs whether or not a result arrived, so the spinner closes after a
							// failed or skipped request too.
							dialog.dismiss();
						}
					});
				}
			}.start();
		}
		
	}
	
	/**
	 * Turns microdegrees into a decimal-degree string by dividing by one million, e.g. 39904200
	 * gives "39.9042".
	 */
	public String round(int value){
		return String.valueOf(Math.round(value)/1000000.0);            
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = WeiZhiTongApp.getInstance();
		// The map manager lives on the application object, so it is created and initialised once,
		// before setContentView inflates the map view.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(this.getApplicationContext());
			app.mBMapMan.init(new WeiZhiTongApp.MyGeneralListener());
		}
		setContentView(R.layout.positionview);
		// Missing keys yield empty strings, which are then sent as they are with refresh requests.
		sp=getSharedPreferences("www.weizhitong.com", 0); 
		orgid=sp.getString("orgUID", "");
		userKey=sp.getString("userKey", "");
		m_back = (Button) findViewById(R.id.zbxx_back);
		m_fresh = (Button) findViewById(R.id.zbxx_fresh);
		m_back.setOnClickListener(this);
		m_fresh.setOnClickListener(this);
		marker_p=getResources().getDrawable(R.drawable.zbxx_personal);
		Bundle myBundle=this.getIntent().getExtras();
		// Without extras m_obj stays null, pageNum and rowCount stay 0 and position stays -1.
		if(myBundle!=null){
			if(myBundle.getSerializable("parcelableUser")==null){
				m_obj=new ArrayList<HomePageResult>();
			}else{
				m_obj=(ArrayList<HomePageResult>)myBundle.getSerializable("parcelableUser");;
			}
			
			pageNum=myBundle.getInt("pageNum");
			rowCount=myBundle.getInt("rowCount");
			position = myBundle.getInt("position");
		}
		
	
		// 设置地图为可缩放模式
		mMapView = (MapView) findViewById(R.id.mapview);
		mMapView.setBuiltInZoomControls(true);

		mLocationOverlay = new MyLocationOverlay(mMapView);
		graphicsOverlay = new TextOverlay(mMapView);
		// graphicsOverlay holds every name label: the member overlay constructor and the location
		// callbacks both add to it, so it has to exist before overitem is built.
		mMapView.getOverlays().add(mLocationOverlay);
		mMapView.getOverlays().add(graphicsOverlay);

		// 得到mMapView的控制权,可以用它控制和驱动平移和缩放
		MapController mMapController = mMapView.getController();

		// 设置地图zoom级别
		mMapController.setZoom(14f);
		mMapController.enableClick(true);
		
		
		///////////////////////百度api定位////////////////////////////
		client = new LocationClient( this );
		// 注册监听函数
		client.registerLocationListener( this );
				
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);							// 打开gps
		option.setCoorType("bd09ll");						// 设置坐标类型
		option.disableCache(true);							// 禁止启用缓存定位
		option.setAddrType("all");  						//返回的定位结果包含地址信息
		option.setProdName("com.weizhiquan"); 				//设置产品线名称
		// Each fix every 5000 ms arrives in onReceiveLocation on this activity.
		option.setScanSpan(5000);							// 设置定位请求时间间隔
		client.setLocOption(option);						// 设置定位参数
		client.start();										// 启动定位服务
		
		//////////////////////////////////////////
		
		Drawable marker=getResources().getDrawable(R.drawable.iconmarka);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		// The first member overlay is built from the intent list; it also adds one label per
		// member with a position.
		overitem= new OverItemT(marker,this,m_obj,mMapView);
		mMapView.getOverlays().add(overitem);
		mMapView.refresh();

		// Attached with no geo point and hidden; onTap gives it the tapped marker's point and
		// shows it.
		mPopView = super.getLayoutInflater().inflate(R.layout.popview, null);
		mMapView.addView(mPopView, new MapView.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.TOP_LEFT));
		mPopView.setVisibility(View.GONE);

		iZoom = (int) mMapView.getZoomLevel();
		
		m_nickname=(TextView)findViewById(R.id.popview_nickname_txt);
		m_address=(TextView)findViewById(R.id.popview_address_txt);
		// position must index into m_obj. The stored strings are decimal degrees, and the cast
		// truncates toward zero, e.g. 39.9042 becomes 39904200. A member without a position
		// leaves the centre as it is, as the overlay skips it.
		String lat = position != -1 ? m_obj.get(position).getLatitude() : null;
		if(lat!=null&&!lat.equals("")){
			Double m_long = Double.parseDouble(m_obj.get(position).getLongitude());
			Double m_lat = Double.parseDouble(m_obj.get(position).getLatitude());
			GeoPoint m_positon=new GeoPoint((int) (m_lat * 1E6),(int) (m_long * 1E6));
			mMapView.getController().setCenter(m_positon);
		}
		System.out.println("--> position map activity create");
	}
	
	/**
	 * A new spinner is made for each refresh; cancelling it dismisses it and drops the pending
	 * FreshThread, but a request already running still posts its result.
	 */
	private void getProgressDialog(){
		dialog=new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(getString(R.string.status));
		dialog.setMessage(getString(R.string.processing));
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				handler.removeCallbacks(m_runable);
			}
		});
		
		dialog.show();
	}

	@Override
	protected void onPause() {
		// The map view and the analytics session are paused and resumed along with the activity.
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
	protected void onSaveInstanceState(Bundle outState) {
		// 在activity执行onSaveInstanceState时执行mapView.onSaveInstanceState
		// (outState)，实现地图生命周期管理
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// 在activity执行onRestoreInstanceState时执行mapView.onRestoreInstanceState
		// (savedInstanceState)，实现地图生命周期管理
		super.onRestoreInstanceState(savedInstanceState);
		if (mMapView != null) {
			mMapView.onRestoreInstanceState(savedInstanceState);
		}
	}
	
	

	@Override
	protected void onDestroy() {
		System.out.println("--> position map activity destroy");
		// The client is stopped before the map is destroyed, so fixes stop arriving before the map
		// view is gone.
		client.unRegisterLocationListener(this);
		client.stop();
		destoryMapView();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}
	private void destoryMapView() {
		// Setting the static field to null makes a late refresh result skip drawing, as
		// FreshThread checks it.
		if (mMapView != null) {
			mMapView.destroy();
			mMapView = null;
		}
	}
	
	/**
	 * Overlay of members: one marker and one label for each member with a non-empty latitude.
	 * Members without one get no item, so onTap indexes mGeoList and not m_obj. The label is the
	 * remark name, or the name when the remark name is empty.
	 */
	class OverItemT extends ItemizedOverlay<OverlayItem> {
		public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
		private Drawable marker;
		private Context mContext;

		public OverItemT(Drawable marker, Context context, ArrayList<HomePageResult> obj, MapView mapView) {
			super(marker,mapView);
			this.marker = marker;
			mContext = context;
			HomePageResult m_reslut;
			
			// 创建IteminizedOverlay，经纬度单位是微度 (度 * 1E6)
			for(int i=0;i<obj.size();i++){
				m_reslut=obj.get(i);
				String lat=m_reslut.getLatitude();
				if(lat!=null&&!lat.equals("")){
					double mLat = Double.parseDouble(m_reslut.getLatitude());// 纬度
					double mLon = Double.parseDouble(m_reslut.getLongitude());// 经度
					// The cast truncates toward zero, e.g. latitude "39.9042" becomes 39904200.
					GeoPoint p1 = new GeoPoint((int) (mLat * 1E6), (int) (mLon * 1E6));
					String remark_name=m_reslut.getRemark_name();
					if(remark_name==null||remark_name.equals("")){
						remark_name=m_reslut.getName();
					}
					OverlayItem item = new OverlayItem(p1,remark_name,m_reslut.getAddress());
					item.setAnchor(2);
					item.setTitle(remark_name);
					addItem(item);
					mGeoList.add(item);
					TextItem title=drawText(p1,remark_name);
					graphicsOverlay.addText(title);
				}
			}
		}

		/**
		 * createItem and size serve the overlay from mGeoList, so both must keep the same items in
		 * the same order.
		 */
		@Override
		protected OverlayItem createItem(int i) {
			return mGeoList.get(i);
		}

		@Override
		public int size() {
			return mGeoList.size();
		}

		@Override
		protected boolean onTap(int i) {
			// show the popup with the tapped item's name and address
			GeoPoint pt = mGeoList.get(i).getPoint();
			mMapView.updateViewLayout(mPopView, new MapView.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT, pt,
					MapView.LayoutParams.BOTTOM_CENTER));
			mPopView.setVisibility(View.VISIBLE);
			// Title holds the remark name or name, and snippet the address, as set in the
			// constructor.
			m_nickname.setText(mGeoList.get(i).getTitle());
			m_address.setText(mGeoList.get(i).getSnippet());
			
			return true;
		}

		/**
		 * A tap anywhere on the map hides the popup, then the default tap handling runs.
		 */
		@Override
		public boolean onTap(GeoPoint point, MapView mapView) {
			mPopView.setVisibility(View.GONE);
			return super.onTap(point, mapView);
		}

	}
	
	/**
	 * Overlay for the device's own position; its taps are consumed with no other effect.
	 */
	class OverItemP extends ItemizedOverlay<OverlayItem> {
		public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
		private Drawable marker;
		private Context mContext;
		
		public OverItemP(Drawable marker, Context context,GeoPoint point, MapView mapView) {
			super(marker,mapView);
			this.marker = marker;
			mContext = context;
			GeoPoint p1 = point;
			// size() reports mGeoList, so when point is null the overlay reports no items.
			if(point!=null){
				mGeoList.add(new OverlayItem(p1,getString(R.string.me),getString(R.string.me)));
			}
			OverlayItem item = new OverlayItem(p1,getString(R.string.me),getString(R.string.me));
			item.setAnchor(2);
			item.setTitle(getString(R.string.me));
			addItem(item);
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mGeoList.get(i);
		}

		@Override
		public int size() {
			return mGeoList.size();
		}

		@Override
		protected boolean onTap(int i) {
			return true;
		}

		@Override
		public boolean onTap(GeoPoint point, MapView mapView) {
			return super.onTap(point, mapView);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.zbxx_back:
			finish();
			break;
		case R.id.zbxx_fresh:
			getProgressDialog();
			m_runable=new FreshThread();
			// The refresh request starts one second after the spinner appears, on the same
			// main-thread handler.
			handler.postDelayed(m_runable, 1000);
			break;
		default:
			break;
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// GeoPoint takes latitude then longitude, both in microdegrees.
		if ( location != null ) {
			m_personal = new GeoPoint(
					(int) ( location.getLatitude() * 1E6 ),
					(int) ( location.getLongitude() * 1E6 ) );
			
			// The marker and "me" label are made once, at the first fix; later fixes change only
			// m_personal, which the next refresh sends.
			if ( overitemPerson == null ) {
				marker_p.setBounds(0, 0, marker_p.getIntrinsicWidth(), marker_p.getIntrinsicHeight());
				overitemPerson= new OverItemP(marker_p,this,m_personal,mMapView);
				mMapView.getOverlays().add(overitemPerson);
				if(ifRefresh){
					myTextItem = drawText(m_personal,getString(R.string.me));
					graphicsOverlay.addText(myTextItem);
				}
			}

			if ( ifFirst ) {

				mMapView.getController().animateTo( m_personal );
				ifFirst = false;
			}
			
			mMapView.refresh();
		}
	}
	
	/**
	 * Builds a label at the point: font size 20, blue text on a green background with alpha 50.
	 */
	public TextItem drawText(GeoPoint point,String remark_name) {   
        TextItem item = new TextItem();   
        item.pt = point; 
        item.text = remark_name;
        item.fontSize = 20;   
        Symbol symbol = new Symbol();
        Symbol.Color bgColor = symbol.new Color();
        bgColor.red = 0;
        bgColor.blue = 0;
        bgColor.green = 255;
        bgColor.alpha = 50;

        Symbol.Color fontColor = symbol.new Color();
        fontColor.alpha = 255;
        fontColor.red = 0;
        fontColor.green = 0;
        fontColor.blue = 255;
        
        item.align = 1; 
        item.fontColor = fontColor;
        item.bgColor = bgColor;
        
        return item;
    } 

	/**
	 * Handles a point-of-interest fix the same way as onReceiveLocation, except that the "me"
	 * label is added whenever the marker is first created.
	 */
	@Override
	public void onReceivePoi(BDLocation location) {
		if ( location != null ) {
			m_personal = new GeoPoint(
					(int) ( location.getLatitude() * 1E6 ),
					(int) ( location.getLongitude() * 1E6 ) );

			m_personal = new GeoPoint(
					(int) ( location.getLatitude() * 1E6 ),
					(int) ( location.getLongitude() * 1E6 ) );
			
			if ( overitemPerson == null ) {
				marker_p.setBounds(0, 0, marker_p.getIntrinsicWidth(), marker_p.getIntrinsicHeight());
				overitemPerson= new OverItemP(marker_p,this,m_personal,mMapView);
				mMapView.getOverlays().add(overitemPerson);
				myTextItem = drawText(m_personal,getString(R.string.me));
				graphicsOverlay.addText(myTextItem);
			}

			if ( ifFirst ) {
				mMapView.getController().animateTo( m_personal );
				ifFirst = false;
			}
			
			mMapView.refresh();
		}
		
	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Only the first back press finishes; repeats from a held key go to the default
	        // handling.
	        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        	finish(); 
	        	return true; 
	        }else{
	        	return super.onKeyDown(keyCode, event);
	        }
	 }
}
