/*
 * Shows one coordinate from the launching intent on a map with a marker, centres and zooms there,
 * and asks the map search service to turn it into an address. The address arrives later in
 * MySearchListener.onGetAddrResult, which writes it into the address label. onCreate sets up the
 * shared map manager on the application object, when absent, before inflating the layout that
 * holds the MapView. The map view then follows the activity's resume, pause and destroy calls.
 */
package com.eldatro.activity.obd;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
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
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.umeng.analytics.MobclickAgent;

public class OBDShowPositionActivity extends Activity implements View.OnClickListener {

	private WeiZhiTongApp app;
	Button backButton;
	private MapView mapView;
	private Button zoominBtn, zoomoutBtn;
	private MapController mapController;
	private MKSearch mkSearch;
	private LocationData locData;
	/**
	 * Degrees as floats; both default to 0 when the intent lacks them.
	 */
	float latitude, longitude;
	TextView addressTextView;

	String address;

	private MyLocationOverlay myLocationOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = WeiZhiTongApp.getInstance();
		// Created once and kept on the application object, so later screens reuse it.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplicationContext());
			app.mBMapMan.init(new WeiZhiTongApp.MyGeneralListener());
		}
		setContentView(R.layout.obd_show_position);

		latitude = getIntent().getFloatExtra("latitude", 0F);
		longitude = getIntent().getFloatExtra("longitude", 0F);

		mkSearch = new MKSearch();
		// Search results go to MySearchListener, where only the address callback acts.
		mkSearch.init(app.mBMapMan, new MySearchListener());

		initViews();
		setListener();
		dataToViews();
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.back_button);
		addressTextView = (TextView) findViewById(R.id.address_textView);

		mapView = (MapView) findViewById(R.id.mapView);
		zoominBtn = (Button) this.findViewById(R.id.zoomin_button);
		zoomoutBtn = (Button) this.findViewById(R.id.zoomout_button);

		Drawable marker = getResources().getDrawable(R.drawable.marker);
		// The overlay is added once here; dataToViews only sets its location data.
		myLocationOverlay = new MyLocationOverlay(mapView);

		myLocationOverlay.setMarker(marker);
		mapView.getOverlays().add(myLocationOverlay);

		mapController = mapView.getController();
	}

	private void setListener() {
		zoominBtn.setOnClickListener(this);
		zoomoutBtn.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	public class MySearchListener implements MKSearchListener {

		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			// Zero means success; on an error or an empty address the label keeps its current
			// text.
			if (iError == 0) {
				address = result.strAddr;
				if (!TextUtils.isEmpty(address)) {
					addressTextView.setText(address);
				}
			}
		}

		public void onGetDrivingRouteResult(MKDrivingRouteResult res,
				int error) {
		}

		public void onGetPoiResult(MKPoiResult res, int arg1, int iError) {
		}

		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int iError) {
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
				int arg2) {

		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
		}
	}

	/**
	 * Marker data, zoom and centre are all set before the single refresh at the end.
	 */
	private void dataToViews() {
		locData = new LocationData();
		locData.latitude = latitude;
		locData.longitude = longitude;
		myLocationOverlay.setData(locData);
		mapController.setZoom(14);
		// GeoPoint takes microdegrees: 31.2304 becomes 31230400, and the cast truncates any
		// fraction left over.
		GeoPoint gp = new GeoPoint((int) (latitude * 1E6),
				(int) (longitude * 1E6));
		mapController.setCenter(gp);
		// Asynchronous; the result arrives in onGetAddrResult.
		mkSearch.reverseGeocode(gp);
		mapView.refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The map view is released before the activity's own teardown.
		mapView.destroy();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDown = false;

		// Every back-key event finishes, auto-repeats included.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			isKeyDown = true;
		} else {
			isKeyDown = super.onKeyDown(keyCode, event);
		}
		return isKeyDown;
	}

	@Override
	public void onClick(View v) {
		// The zoom buttons move the map one level from its current zoom, starting from the 14 set
		// in dataToViews.
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.zoomout_button:
			mapController.zoomOut();
			break;
		case R.id.zoomin_button:
			mapController.zoomIn();
			break;
		}
	}
}
