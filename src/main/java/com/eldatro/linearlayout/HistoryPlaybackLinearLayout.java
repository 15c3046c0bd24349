/*
 * A map playback screen built on a Baidu MapView. At creation it centers the map on fixed
 * coordinates at zoom 12 and draws a my-location overlay with a marker. It also binds an MKSearch
 * to the application's map manager, and MySearchListener reacts to address lookups by moving the
 * map and toasting the result. Like the other sections, it reads orgUID and loads the default
 * device, and the back button finishes the host. onDestroy releases the map view.
 */
package com.eldatro.linearlayout;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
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
import com.garrivik.bean.ObdDevice;
import com.garrivik.db.ObdDataAdapter;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.ui.wztLinearLayout;

public class HistoryPlaybackLinearLayout extends wztLinearLayout implements
		View.OnClickListener {

	private Context mContext;
	private String orgUID;
	private ObdDataAdapter obdDBAdapter;
	private ObdDevice currentDevice;
	private WeiZhiTongApp app;	
	private MapView mMapView = null;
	private GeoPoint geoPoint;
	MapController mMapController;
	//我的位置图层
	private MyLocationOverlay myLocationOverlay = null;
	/**
	 * The starting point in decimal degrees, used both as the overlay's location data and as the
	 * initial map center.
	 */
	private double latitude = 12.560432, longitude = 113.954758;
	private LocationData locData;
	private MKSearch mkSearch;
	

	public HistoryPlaybackLinearLayout(Context context) {
		super(context);
	}

	public HistoryPlaybackLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onCreate(Context ctx) {
		super.onCreate(ctx);
		mContext = ctx;
		// The cast requires the application class to be WeiZhiTongApp; its mBMapMan is needed
		// later to initialize MKSearch.
		app = (WeiZhiTongApp) mContext.getApplicationContext();

		SharedPreferences sp = mContext.getSharedPreferences("www.weizhitong.com",
				Activity.MODE_APPEND);
		orgUID = sp.getString("orgUID", "");
		obdDBAdapter = new ObdDataAdapter(mContext);
		currentDevice = obdDBAdapter.getDefalutDevice(orgUID);
		initViews();
		setListeners();
		
	}

	private void initViews() {
		backBtn = (Button) findViewById(R.id.back_button);
		
		// The map view must exist in this layout before the overlay is created on it.
		mMapView =(MapView) findViewById(R.id.mapView_playback);
		//我的位置的layer初始化
		myLocationOverlay = new MyLocationOverlay(mMapView);
		Drawable marker = mContext.getResources().getDrawable(R.drawable.location_marker);
		//我的位置数据定义
		locData = new LocationData();
		locData.latitude = latitude;
		locData.longitude = longitude;
		myLocationOverlay.setData(locData);
		// The overlay is added to the map and refresh is called so that the location data is
		// drawn.
		mMapView.getOverlays().add(myLocationOverlay);
		mMapView.refresh();
		mkSearch = new MKSearch();
		// Initializing MKSearch with the app's map manager routes every search result to a new
		// MySearchListener.
		mkSearch.init(app.mBMapMan, new MySearchListener());
		mMapView.setBuiltInZoomControls(true);
		//设置位置标志图标
		myLocationOverlay.setMarker(marker);
		mMapController = mMapView.getController();
		mMapController.setZoom(12);
		// GeoPoint takes integer microdegrees: each degree value is multiplied by 1e6 and
		// truncated, so 113.954758 becomes about 113954758.
		geoPoint = new GeoPoint((int)(latitude*1e6),(int)(longitude*1e6));
		mMapController.setCenter(geoPoint);
		
	}

	@Override
	public void onUpdate() {
		super.onUpdate();
	}
	
	public class MySearchListener implements MKSearchListener {

		@Override
		public void onGetAddrResult(MKAddrInfo result, int error) {
			// A nonzero error code is shown in a toast, and the method returns without moving the
			// map.
			if (error != 0) {
				String str = String
						.format(mContext.getString(R.string.error_code_address),
								error);
				Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
				return;
			}
			mMapView.getController().animateTo(result.geoPt);
			// The three format strings are joined into one pattern and filled with the address,
			// latitude and longitude; dividing by 1e6 converts microdegrees back, so 12560432
			// becomes 12.560432.
			String strInfo = String.format(mContext.getString(R.string.address_format) +
					mContext.getString(R.string.address_format_append) + 
					mContext.getString(R.string.address_format_append_append),
					result.strAddr,  result.geoPt.getLatitudeE6() / 1e6,
					result.geoPt.getLongitudeE6() / 1e6);
			Toast.makeText(mContext, strInfo, Toast.LENGTH_LONG).show();
		}

		/**
		 * Route, POI, bus, suggestion and share-URL results are accepted but ignored.
		 */
		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result,
				int error) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int error) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result,
				int error) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result,
				int error) {
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
		}
			
		@Override
		public void onGetShareUrlResult(MKShareUrlResult result, int type,
				int error) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int error) {
		}

	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		}

	};
	
	/**
	 * mMapView is assigned only in initViews, so this relies on onCreate having run first.
	 */
	@Override
	public void onDestroy() {
		mMapView.destroy();

	}

	private void toastInfo(String str) {
		Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
	}

	private Button backBtn;

	private void setListeners() {
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closes the host; the cast throws unless the context is an Activity.
		case R.id.back_button:
			((Activity) mContext).finish();
			break;
		default:
			break;
		}
	}
}
