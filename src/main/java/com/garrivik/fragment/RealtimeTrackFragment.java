/*
 * Shows one vehicle's latest position on a Baidu map and keeps it updated while visible.
 * onCreateView reads the stored user values and the user's own location, loads the organisation's
 * default device, and builds the overlays and search. While resumed, a Timer polls the server on a
 * background thread. On success it stores latitude, longitude and update time in fields and posts
 * SHOW_LOC to the handler. The handler redraws the marker and popup on the main thread and starts
 * a reverse geocode, whose listener writes the address into the view. The host activity must
 * implement BackToDetailsListener.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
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
import com.garrivik.http.data.HttpRequestZbxxClient;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.activity.obd.RealtimeCarStateActivity;
import com.eldatro.ui.VehicleOverlay;
import com.eldatro.util.SystemUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RealtimeTrackFragment extends Fragment {
	private MapView mMapView = null;
	private View view;
	private Context mContext;
	private WeiZhiTongApp app;
	MapController mMapController;
	private MKSearch mkSearch;

	private MyLocationOverlay myLocationOverlay = null;
	private LocationData locationData = new LocationData();
	private VehicleOverlay vehicleOverlay;
	LocationListener mLocationListener = null;
	private Button vehicle_location, person_location;
	private Button scaleUp, scaleDown, backBtn, mapSwitch;
	private boolean isSatellite;
	/**
	 * What codes the timer and search listener post to the handler below.
	 */
	private static final int SHOW_ADDRESS = 10;
	private static final int SHOW_LOC = 11;
	private String address;
	private TextView addressTxt;
	private TextView location;
	private String cellStr, userKey, m_orgUID;
	/**
	 * Server response codes; only CODE_SUCCESS leads to a map update.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	private BackToDetailsListener backToDetailsListener;
	private View popView;
	ObdDevice currentDevice = null;
	private SharedPreferences sp;
	private SharedPreferences sp1;

	/**
	 * Vehicle coordinates in degrees, written on the timer thread and read on the main thread;
	 * zero means no position has been received yet.
	 */
	private float longitude;
	private float latitude;
	/**
	 * Update time from the last successful poll, shown in the popup and passed to
	 * RealtimeCarStateActivity.
	 */
	private String date = "";
	private TextView carName;
	private TextView updateTime;
	Timer timer;
	ObdDataAdapter obdDBAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.realtime_track, container, false);
		mContext = getActivity();
		app = (WeiZhiTongApp) WeiZhiTongApp.getInstance();
		// getLocalInfo must come before the device lookup, which needs m_orgUID, and getLocation
		// before initViews, which centres the map on locationData.
		getLocalInfo();
		getLocation();
		obdDBAdapter = new ObdDataAdapter(mContext);
		currentDevice = obdDBAdapter.getDefalutDevice(m_orgUID);
		initViews();
		setListeners();
		// On first creation both coordinates are still zero, so this draws nothing; if the view is
		// recreated for the same fragment instance, it redraws the last polled position.
		showPosition(latitude, longitude);
		return view;
	}

	// 定时获取后台的数据，刷新页面
	private void setTimer() {
		timer = new Timer();
		// The first run is after 1 s, then every 30 s; at fixed rate, runs that were delayed can
		// fire back to back to catch up.
		timer.scheduleAtFixedRate(new LocationTimerTask(), 1000, 30 * 1000);
	}

	class LocationTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.d(getClass().getName(), "position timer get...");
			// Runs on the Timer's own thread, so the blocking HTTP call stays off the UI thread;
			// with no network or no device, the tick does nothing.
			if (SystemUtils.isNetworkConnected(mContext) && currentDevice != null) {
				String result = HttpRequestZbxxClient.getOBDPosition(
						currentDevice.getDeviceOrgUID(), m_orgUID);
				if (result != null) {
					try {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						switch (code) {
						case CODE_SUCCESS:
							JSONObject re = obj.getJSONObject("result");
							if (re != null) {
								Message msg = new Message();
								// optString gives an empty string for a missing key, and
								// parseFloat then throws; the catch below ends the tick without
								// posting SHOW_LOC.
								latitude = Float.parseFloat(re
										.optString("latitude"));
								longitude = Float.parseFloat(re
										.optString("longitude"));
								date = re.optString("update_datetime");
								// Views may only be touched on the main thread, so the timer posts
								// SHOW_LOC and the handler calls showPosition.
								handler.obtainMessage(SHOW_LOC).sendToTarget();
							}
							break;
						case CODE_FAILURE:
							break;
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void initViews() {
		scaleUp = (Button) view.findViewById(R.id.scale_up);
		scaleDown = (Button) view.findViewById(R.id.scale_down);
		backBtn = (Button) view.findViewById(R.id.back_button);
		vehicle_location = (Button) view.findViewById(R.id.vehicle_location);
		person_location = (Button) view.findViewById(R.id.person_location);
		addressTxt = (TextView) view.findViewById(R.id.address);
		mMapView = (MapView) view.findViewById(R.id.mapView);
		mapSwitch = (Button) view.findViewById(R.id.map_switch);
		// Same id as addressTxt, so both fields refer to one TextView.
		location = (TextView) view.findViewById(R.id.address);
		// GeoPoint takes integer microdegrees, e.g. 22.5 degrees becomes 22500000; the start
		// centre is the user's stored location, not the vehicle.
		GeoPoint p = new GeoPoint((int) (locationData.latitude * 1E6),
				(int) (locationData.longitude * 1E6));
		/******************************* 定位图层 ************************************/
		myLocationOverlay = new MyLocationOverlay(mMapView);
		myLocationOverlay.setData(locationData);
		mMapView.getOverlays().add(myLocationOverlay);

		Drawable marker = mContext.getResources().getDrawable(
				R.drawable.realtime_icon);
		// 添加覆盖图层
		vehicleOverlay = new VehicleOverlay(marker, mMapView);
		mMapView.getOverlays().add(vehicleOverlay);
		/******************************* 百度搜索管理类 *******************************/
		mkSearch = new MKSearch();
		// Reverse-geocode results from this search arrive asynchronously in
		// MySearchListener.onGetAddrResult.
		mkSearch.init(app.mBMapMan, new MySearchListener());
		/*********************** 地图控制类 ***********************/
		mMapController = mMapView.getController();// 得到mMapView的控制权
		mMapController.setCenter(p);// 设置地图中心点
		// 设置地图zoom级别
		mMapController.setZoom(14);
		mMapView.refresh();
	}

	private void getLocalInfo() {
		sp = mContext.getSharedPreferences("www.weizhitong.com",
				Context.MODE_PRIVATE);
		cellStr = sp.getString("cell", "");
		m_orgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");
	}

	/**
	 * 在地图上显示车辆的具体位置
	 */
	private void showPosition(float latitude, float longitude) {
		// A zero in either coordinate counts as no fix, so nothing is drawn and the map does not
		// move.
		if (latitude != 0 && longitude != 0) {
			try {
				GeoPoint geoPoint = new GeoPoint((int) (latitude * 1E6),
						(int) (longitude * 1E6));
				OverlayItem item = new OverlayItem(geoPoint, "item", "item");
				item.setAnchor(1);
				if (vehicleOverlay != null) {
					// Clearing first keeps a single vehicle marker on the overlay.
					vehicleOverlay.removeAll();
					vehicleOverlay.addItem(item);
				}
				// Called with true, so the rebuilt popup is always visible here.
				initPopview(geoPoint, true);
				if (mMapView != null) {
					mMapView.refresh();
					mMapView.getController().animateTo(geoPoint);
					// The address is not known yet; it is filled in later by onGetAddrResult.
					mkSearch.reverseGeocode(geoPoint);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void toastInfo(String info) {
		Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
	}

	private void setListeners() {
		vehicle_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The no-data toast appears only when both are zero; otherwise the map pans to the
				// stored point without redrawing the marker.
				if (latitude == 0 && longitude == 0) {
					toastInfo(getString(R.string.no_location_data));
				} else {
					GeoPoint geoPoint = new GeoPoint(
							(int) (latitude * 1E6),
							(int) (longitude * 1E6));
					mMapView.refresh();
					mMapView.getController().animateTo(geoPoint);
				}
			}
		});

		person_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preferences are reread on each press, so a position written after creation is
				// used.
				getLocation();
				myLocationOverlay.setData(locationData);
				mMapView.refresh();
				GeoPoint p = new GeoPoint((int) (locationData.latitude * 1E6),
						(int) (locationData.longitude * 1E6));
				mMapController.animateTo(p);
			}
		});

		mapSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isSatellite tracks the current mode, and the button background is swapped to
				// match.
				if (!isSatellite) {
					isSatellite = true;
					mMapView.setSatellite(true);
					mapSwitch.setBackgroundResource(R.drawable.satellite);
				} else {
					isSatellite = false;
					mMapView.setSatellite(false);
					mapSwitch.setBackgroundResource(R.drawable.flatmap);
				}

			}
		});

		scaleUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMapController.zoomIn();
			}
		});

		scaleDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMapController.zoomOut();
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes the whole host activity rather than only removing this fragment.
				getActivity().finish();
			}
		});
	}

	private void getLocation() {
		// Mode 0 is MODE_PRIVATE; the string defaults apply only when a key is absent, and a
		// stored value that is not a decimal makes parseDouble throw, uncaught.
		sp1 = mContext.getSharedPreferences("writeposition", 0);
		locationData.longitude = Double.parseDouble(sp1.getString(
				"my_longitude", "113.954758"));
		locationData.latitude = Double.parseDouble(sp1.getString("my_latitude",
				"12.560432"));
	}

	public class MySearchListener implements MKSearchListener {
		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {
			// A nonzero error only shows a toast with the code; the address and the map stay
			// unchanged.
			if (error != 0) {
				String str = String.format(
						mContext.getString(R.string.error_code_address),
						error);
				Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
			} else {
				// Recentres on the geocoded point, which can differ slightly from the polled one.
				mMapView.getController().animateTo(res.geoPt);
				String strInfo = String
						.format(mContext.getString(R.string.address_format)
								+ mContext
										.getString(R.string.address_format_append)
								+ mContext
										.getString(R.string.address_format_append_append),
								res.strAddr,
								res.geoPt.getLatitudeE6() / 1e6,
								res.geoPt.getLongitudeE6() / 1e6);
				address = res.strAddr;
				location.setText(address);
				handler.obtainMessage(SHOW_ADDRESS).sendToTarget();
			}
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult res, int error) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int error) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int error) {
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult result, int type,
				int error) {
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// handleMessage is not overridden, so all message handling happens in the switch
			// below.
			super.dispatchMessage(msg);
			switch (msg.what) {
			case SHOW_ADDRESS:
				if (TextUtils.isEmpty(address))
					addressTxt.setText(address);
				break;
			case SHOW_LOC:
				showPosition(latitude, longitude);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	private void initPopview(GeoPoint gp, boolean isLive) {
		// The old popup is detached first, so only one stays on the map.
		if (popView != null) {
			mMapView.removeView(popView);
		}
		popView = LayoutInflater.from(mContext).inflate(
				R.layout.realtime_popview, null);

		// Anchored at the point by its bottom centre and lifted by dimen_25dip, so it sits above
		// the marker.
		mMapView.addView(
				popView,
				new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, gp, 0,
						-(int) (getResources().getDimension(R.dimen.dimen_25dip)),
						MapView.LayoutParams.BOTTOM_CENTER));
		if (isLive) {
			popView.setVisibility(View.VISIBLE);
		} else {
			popView.setVisibility(View.GONE);
		}
		popView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping the popup opens the car-state screen, passing the last update time; this
				// is empty until a poll succeeds.
				Intent it=new Intent(getActivity(), RealtimeCarStateActivity.class);
				it.putExtra("updateTime", date);
				startActivity(it);
			}
		});

		carName = (TextView) popView.findViewById(R.id.car_name);
		updateTime = (TextView) popView.findViewById(R.id.car_time);
		ImageView imgMore = (ImageView) popView.findViewById(R.id.car_info);
		imgMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The info icon hands control to the host activity to show details.
				backToDetailsListener.backToDetails();
			}
		});
		// Without a device, the popup keeps its layout defaults.
		if (currentDevice != null) {
			carName.setText(currentDevice.getObdName());
			updateTime.setText(date);
		}
	}

	@Override
	public void onResume() {
		mMapView.onResume();
		// A fresh Timer is made on each resume, because the one cancelled in onPause cannot be
		// scheduled again; so polling runs only between resume and pause.
		setTimer();
		super.onResume();
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		if (timer != null) {
			timer.cancel();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// The MapView belongs to the view hierarchy being torn down, so it is released here rather
		// than in onDestroy.
		mMapView.destroy();
		super.onDestroyView();
	}

	public interface BackToDetailsListener {
		public void backToDetails();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host lacking the interface fails at attach time, before any popup's info icon can
			// be tapped.
			backToDetailsListener = (BackToDetailsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement BackToDetailsListener");
		}
	}
}
