/*
 * Shows a location received through the launching intent on a Baidu map, tracks the device's own
 * position, and plans a driving route between the two. onCreate reads the intent extras, cancels
 * the matching notification, builds the map overlays, starts the location client and then creates
 * the search module. The first location fix centres the map, marks the user and calls startPlan,
 * whose result comes back through the MKSearchListener and is drawn as a route overlay. Once a fix
 * exists, the navigation buttons pass both points to the external Baidu Maps app.
 */
package com.eldatro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.map.TextItem;
import com.baidu.mapapi.map.TextOverlay;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviPara;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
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

public class NaviMapActivity extends Activity implements View.OnClickListener,
		BDLocationListener {
	private MapView mapView;
	private Button backBtn;
	private Button naviBtn;
	private Button naviImg;

	private LocationClient locationClient;
	/**
	 * Stays true until the first location fix; it limits the centring, marker and route search to
	 * a single run, and it makes baiduNavi do nothing before a fix exists.
	 */
	private boolean isFirstLoc = true;
	/**
	 * Holds the latest device coordinate in degrees, overwritten on every fix; startPlan and
	 * baiduNavi both read it as the start point.
	 */
	private LocationData data;
	private MyLocationOverlay overlay;
	private MapController mMapController;
	private ItemizedOverlay<OverlayItem> itemOverlay;
	private TextOverlay textOverlay;
	private WeiZhiTongApp app;
	private String name;
	private String longitude;
	private String latitude;
	private int id;
	private TextItem myItem;
	/**
	 * The destination from the intent, in integer microdegrees; startPlan reuses it as the route's
	 * end node.
	 */
	private GeoPoint point;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navi_location);
		app = WeiZhiTongApp.getInstance();
		// Must run first: cancelNotification needs id, and initMap parses latitude and longitude.
		getLastPageInfo();
		cancelNotification();
		initViews();
		initMap();
		initMKSearch();
		setListeners();
	}

	private void initViews() {
		mapView = (MapView) findViewById(R.id.mapView);
		backBtn = (Button) findViewById(R.id.navi_location_back);
		naviBtn = (Button) findViewById(R.id.navi_location_push);
		naviImg = (Button) findViewById(R.id.navi);
	}

	private void cancelNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification whose id arrived with the intent; if the extra is missing,
		// getInt returns 0 and id 0 is cancelled.
		manager.cancel(id);
	}

	private void getLastPageInfo() {
		// The activity expects string extras "name", "longitude" and "latitude" and an int "id",
		// which is the same set onNewIntent copies.
		Bundle bundle = getIntent().getExtras();
		name = bundle.getString("name");
		longitude = bundle.getString("longitude");
		latitude = bundle.getString("latitude");
		id = bundle.getInt("id");
	}

	private void initMap() {
		app = WeiZhiTongApp.getInstance();
		// The BMapManager lives on the application object, so it is created and initialised only
		// by the first screen that needs it, and later screens reuse it.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplicationContext());
			app.mBMapMan.init(new WeiZhiTongApp.MyGeneralListener());
		}
		mapView.setBuiltInZoomControls(true);
		mMapController = mapView.getController();
		mMapController.setZoom(14);
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(this);
		data = new LocationData();
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.disableCache(true);
		option.setAddrType("all");
		option.setProdName("com.weizhiquan");
		// A 5000 ms scan span yields a fresh fix about every five seconds, and each one updates
		// data and redraws the map.
		option.setScanSpan(5000);
		locationClient.setLocOption(option);
		Drawable mark = getResources().getDrawable(R.drawable.location_arrows);
		itemOverlay = new ItemizedOverlay<OverlayItem>(mark, mapView);
		// Degrees are scaled to integer microdegrees, so "31.2304" becomes 31230400; a non-numeric
		// extra throws NumberFormatException and a null one throws NullPointerException.
		point = new GeoPoint(
				(int) (Double.parseDouble(latitude) * 1E6),
				(int) (Double.parseDouble(longitude) * 1E6));
		OverlayItem item = new OverlayItem(point, name, name);
		itemOverlay.addItem(item);
		textOverlay = new TextOverlay(mapView);
		textOverlay.addText(drawText(point, name
				+ getString(R.string.share_position_to_u)));
		mapView.refresh();
		overlay = new MyLocationOverlay(mapView);
		mapView.getOverlays().add(overlay);
		mapView.getOverlays().add(itemOverlay);
		mapView.getOverlays().add(textOverlay);
		mMapController.enableClick(true);
		locationClient.start();
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		naviBtn.setOnClickListener(this);
		naviImg.setOnClickListener(this);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// A null fix is ignored, and data keeps its previous coordinate.
		if (location == null)
			return;
		data.latitude = location.getLatitude();
		data.longitude = location.getLongitude();
		// Only the first fix adds the "me" marker and label and starts route planning; later fixes
		// just update data.
		if (isFirstLoc) {
			GeoPoint point = new GeoPoint(
					(int) (location.getLatitude() * 1e6),
					(int) (location.getLongitude() * 1e6));
			mMapController.animateTo(point);
			isFirstLoc = false;
			OverlayItem item = new OverlayItem(point, getString(R.string.me),
					getString(R.string.me));
			item.setAnchor(2);
			itemOverlay.addItem(item);
			myItem = drawText(point, getString(R.string.my_location));
			textOverlay.addText(myItem);
			// Runs after data is set, so the route starts from this fix.
			startPlan();
		}
		// Redraws on every fix, not only the first.
		mapView.refresh();
	}

	/**
	 * 文本设置
	 */
	private TextItem drawText(GeoPoint point, String remark_name) {
		// Builds a 20-point label at the given point, with opaque blue text on a translucent green
		// background (alpha 50).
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

	@Override
	public void onReceivePoi(BDLocation poiLocation) {
		if (poiLocation == null)
			return;
		data.latitude = poiLocation.getLatitude();
		data.longitude = poiLocation.getLongitude();
		if (isFirstLoc) {
			GeoPoint point = new GeoPoint(
					(int) (poiLocation.getLatitude() * 1e6),
					(int) (poiLocation.getLongitude() * 1e6));
			mMapController.animateTo(point);
			isFirstLoc = false;
			OverlayItem item = new OverlayItem(point, getString(R.string.me),
					getString(R.string.me));
			item.setAnchor(2);
			itemOverlay.addItem(item);
			myItem = drawText(point, getString(R.string.my_location));
			textOverlay.addText(myItem);
			startPlan();
		}
		mapView.refresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.navi_location_back:
			finish();
			break;
		case R.id.navi_location_push:
		// The push button and the navi button trigger the same action.
		case R.id.navi:
			baiduNavi();
			break;
		default:
			break;
		}
	}

	private void baiduNavi() {

		// 默认方式导航
		if (isFirstLoc) {
			return;
		}
		// Starts from the most recent fix, which may be newer than the one used for the drawn
		// route, and re-parses the destination from the extra strings.
		GeoPoint pt1 = new GeoPoint((int) (data.latitude * 1E6),
				(int) (data.longitude * 1E6));
		GeoPoint pt2 = new GeoPoint((int) (Double.parseDouble(latitude) * 1E6),
				(int) (Double.parseDouble(longitude) * 1E6));
		NaviPara para = new NaviPara();
		para.startPoint = pt1;
		para.startName = "从这里开始";
		para.endPoint = pt2;
		para.endName = "到这里结束";
		try {
			BaiduMapNavigation.openBaiduMapNavi(para, NaviMapActivity.this);
		} catch (BaiduMapAppNotSupportNaviException e) {
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(
					NaviMapActivity.this);
			builder.setMessage(getString(R.string.not_install_baidu_map));
			builder.setTitle(getString(R.string.hint_alert));
			builder.setPositiveButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							BaiduMapNavigation
									.GetLatestBaiduMapApp(NaviMapActivity.this);
						}
					});
			builder.setNegativeButton(getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// Location updates and the search module are released before the map view is destroyed.
		if (locationClient != null) {
			locationClient.stop();
		}
		if (mSearch != null) {
			mSearch.destory();
		}
		mapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the initial press finishes the activity; auto-repeat events from a held key go to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Set in initMKSearch; startPlan depends on it being initialised.
	 */
	MKSearch mSearch = null; // 搜索模块
	RouteOverlay routeOverlay = null;

	private void initMKSearch() {
		// 初始化搜索模块，注册搜索事件监听
		mSearch = new MKSearch();
		mSearch.init(app.mBMapMan, new MKSearchListener() {
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
				// 路线数据
				if (error != 0 || res == null) {
					Toast.makeText(getApplicationContext(), getString(R.string.route_planning_failed), Toast.LENGTH_SHORT).show();
					return;
				}
				routeOverlay = new RouteOverlay(NaviMapActivity.this, mapView);
				// 此处仅展示第一个方案
				routeOverlay.setData(res.getPlan(0).getRoute(0));
				mapView.getOverlays().add(routeOverlay);
				mapView.refresh();

				// 使用zoomToSpan()缩放地图，使路线能完全显示在地图上
				mapView.getController().zoomToSpan(
						routeOverlay.getLatSpanE6(),
						routeOverlay.getLonSpanE6());
				mapView.getController().animateTo(res.getStart().pt);
			}

			// Left empty because only a driving search is ever issued.
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {
			}

			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {
			}

			public void onGetAddrResult(MKAddrInfo res, int error) {
			}

			public void onGetPoiResult(MKPoiResult res, int arg1, int arg2) {
			}

			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int iError) {
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult result, int type,
					int error) {
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Finishes this instance and starts a fresh one with the new intent's four extras, so a
		// new destination gets a new map, a reset isFirstLoc and a new route instead of reusing
		// the current state.
		finish();
		Bundle bundle = intent.getExtras();
		Intent i = new Intent(NaviMapActivity.this, NaviMapActivity.class);
		Bundle bundleNew = new Bundle();
		bundleNew.putString("name", bundle.getString("name"));
		bundleNew.putString("longitude", bundle.getString("longitude"));
		bundleNew.putString("latitude", bundle.getString("latitude"));
		bundleNew.putInt("id", bundle.getInt("id"));
		i.putExtras(bundleNew);
		NaviMapActivity.this.startActivity(i);

		super.onNewIntent(intent);
	}

	private void startPlan() {
		// 初始化搜索节点
		MKPlanNode start = new MKPlanNode();
		// The start node is converted from data in the same way as the destination, for example
		// 39.9 becomes 39900000.
		start.pt = new GeoPoint((int) (data.latitude * 1E6),
				(int) (data.longitude * 1E6));
		MKPlanNode end = new MKPlanNode();
		end.pt = point;
		// 设置驾车路线搜索策略

		mSearch.setDrivingPolicy(0);
		// The search is asynchronous; its result arrives in onGetDrivingRouteResult from
		// initMKSearch.
		mSearch.drivingSearch(null, start, null, end);

	}

}
