/*
 * Shows a map centred on a vehicle's last known position, with a marker overlay and a popup that
 * gives the vehicle name, the update time and the address, and refreshes it from the server on a
 * timer. onCreate reads stored account values and the saved position from SharedPreferences before
 * building the views, because initViews parses those coordinates and looks up the default device
 * by org UID. Every 30 seconds a background TimerTask fetches the device position, updates the
 * shared latitude, longitude, date and geoPoint fields, and starts a reverse geocode. The search
 * listener and the handler then update the address label, the marker and the popup on the
 * handler's thread. onDestroy cancels the timer.
 */
package com.eldatro.linearlayout;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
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
import com.garrivik.http.data.HttpRequestZbxxClient;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.ui.wztLinearLayout;
import com.eldatro.util.SystemUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeTrackLinearLayout extends wztLinearLayout {
	private TextView addressTxt;
	private WeiZhiTongApp app;
	private Context mContext;
	private TextView location;
	private MapView mMapView;
	private Button mapSwitch;
	private MKSearch mkSearch;
	private TextView updateTime;
	private String address;
	private String longitude;
	private String latitude;
	ObdDataAdapter obdDBAdapter;

	MapController mMapController;

	private static final int SHOW_ADDRESS = 10;
	private static final int SHOW_LOC = 11;
	LocationListener mLocationListener = null;

	private GeoPoint geoPoint;

	private View popView;
	private MyLocationOverlay myLocationOverlay;
	private LocationData locData;
	private Button scaleUp, scaleDown;
	private boolean isSatellite;
	private Button backBtn;
	private TextView carName;
	private SharedPreferences sp;
	private SharedPreferences sp1;
	private String m_orgUID;
	private String cellStr, userKey;
	/**
	 * Values of the JSON "code" field that the timer task compares against; any other code is
	 * ignored.
	 */
	private final int CODE_SUCCESS = 2;
	private final int CODE_FAILURE = 4;
	/**
	 * Stays null when no default device exists, and then the timer never fetches and the popup
	 * text is left unset.
	 */
	ObdDevice currentDevice = null;
	/**
	 * Empty until the first successful fetch, so the popup's time label starts blank.
	 */
	private String date = "";
	private Timer timer;

	public RealtimeTrackLinearLayout(Context context) {
		super(context);
	}

	public RealtimeTrackLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onCreate(Context ctx) {
		super.onCreate(ctx);
		mContext = ctx;
		app = WeiZhiTongApp.getInstance();
		getLocalInfo();
		getLocation();
		initViews();
		setListeners();
		setTimer();
	}

	/**
	 * The first run comes after 1 s and then one every 30 s, on the Timer's own thread, until
	 * onDestroy cancels it.
	 */
	private void setTimer() {
		timer = new Timer();
		timer.schedule(new LocationTimerTask(), 1000, 30000);
	}

	@Override
	public void onUpdate() {
		super.onUpdate();
	}

	private void initViews() {
		addressTxt = (TextView) findViewById(R.id.address);
		mMapView = (MapView) findViewById(R.id.mapView);

		// locData is the same object the handler changes on SHOW_LOC, so a later refresh moves
		// this marker.
		myLocationOverlay = new MyLocationOverlay(mMapView);
		locData = new LocationData();
		locData.latitude = Double.parseDouble(latitude);
		locData.longitude = Double.parseDouble(longitude);
		myLocationOverlay.setData(locData);
		Drawable marker = mContext.getResources().getDrawable(
				R.drawable.realtime_icon);
		myLocationOverlay.setMarker(marker);
		mMapView.getOverlays().add(myLocationOverlay);
		mMapView.refresh();

		mkSearch = new MKSearch();
		// The reverse geocode requested below is asynchronous and its result arrives in
		// MySearchListener.onGetAddrResult.
		mkSearch.init(app.mBMapMan, new MySearchListener());

		mMapView.setBuiltInZoomControls(true);

		mMapController = mMapView.getController();
		mMapController.setCenter(geoPoint);
		mMapController.setZoom(12);

		mapSwitch = (Button) findViewById(R.id.map_switch);
		mkSearch.reverseGeocode(geoPoint);
		obdDBAdapter = new ObdDataAdapter(mContext);
		// This must come before initPopview, which fills the popup text only when a device was
		// found.
		currentDevice = obdDBAdapter.getDefalutDevice(m_orgUID);

		scaleUp = (Button) findViewById(R.id.scale_up);
		scaleDown = (Button) findViewById(R.id.scale_down);

		initPopview(geoPoint, true);
		
		backBtn = (Button) findViewById(R.id.back_button);
	}

	private void getLocalInfo() {
		sp = mContext.getSharedPreferences("www.weizhitong.com",
				Context.MODE_PRIVATE);
		// Each key falls back to an empty string when it was never stored.
		cellStr = sp.getString("cell", "");
		m_orgUID = sp.getString("orgUID", "");
		userKey = sp.getString("userKey", "");	
	}

	@Override
	public void onDestroy() {
		// Null check because the timer is assigned only at the end of onCreate.
		if (timer != null) {
			timer.cancel();
		}
	}

	private void toastInfo(String str) {
		Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
	}

	private void setListeners() {
		// isSatellite starts false, so the first tap switches to satellite view and each tap after
		// that flips the mode and the button background.
		mapSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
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

		scaleUp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMapController.zoomIn();
			}
		});

		scaleDown.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMapController.zoomOut();
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				((Activity) mContext).finish();
			}
		});
	}

	private void getLocation() {
		sp1 = mContext.getSharedPreferences("writeposition",
				Context.MODE_PRIVATE);
		// The defaults apply when no position was saved.
		longitude = sp1.getString("my_longitude", "113.954758");
		latitude = sp1.getString("my_latitude", "12.560432");
		// GeoPoint takes microdegrees, so latitude "22.5" becomes 22500000; the int cast drops any
		// fractional remainder.
		geoPoint = new GeoPoint((int) (Double.parseDouble(latitude) * 1E6),
				(int) (Double.parseDouble(longitude) * 1E6));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public void onPause() {
		// Null check because mMapView is set only in initViews during onCreate.
		if (mMapView != null) {
			mMapView.onPause();
		}
	}

	public void OnResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
	}

	public class MySearchListener implements MKSearchListener {
		public void onGetAddrResult(MKAddrInfo res, int error) {
			// A nonzero error shows the formatted code and returns, leaving address and both
			// labels unchanged.
			if (error != 0) {
				String str = String.format(
						mContext.getString(R.string.error_code_address), error);
				Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
				return;
			}
			mMapView.getController().animateTo(res.geoPt);
			// Three string resources are joined into one format pattern, which is then filled with
			// the address and with the latitude and longitude turned back into degrees, e.g.
			// 22500000 / 1E6 = 22.5.
			StringBuilder strBui = new StringBuilder()
					.append(mContext.getString(R.string.address_format))
					.append(mContext
							.getString(R.string.address_format_append))
					.append(mContext
							.getString(R.string.address_format_append_append));
			String strInfo = String.format(strBui.toString(), res.strAddr,
					res.geoPt.getLatitudeE6() / 1E6, res.geoPt
							.getLongitudeE6() / 1E6);

			address = res.strAddr;
			location.setText(address);

			// addressTxt is updated through the handler, while the popup's location label is set
			// directly above.
			Message message = handler.obtainMessage(SHOW_ADDRESS);
			message.sendToTarget();

			Toast.makeText(mContext, strInfo, Toast.LENGTH_LONG).show();
		}

		public void onGetPoiResult(MKPoiResult res, int type, int error) {
		}

		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
		}

		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {

		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult res, int error) {

		}

		public void onGetSuggestionResult(MKSuggestionResult res, int error) {
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult result, int type,
				int error) {

		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int iError) {

		}
	}

	private void initPopview(GeoPoint paramGeoPoint, boolean paramBoolean) {
		// Removes the previous popup so that repeated calls from the handler do not stack popups
		// on the map.
		if (this.popView != null) {
			this.mMapView.removeView(this.popView);
		}
		// In the layout params below, -2 is WRAP_CONTENT for width and height, and the popup sits
		// 30 pixels above the given point.
		this.popView = LayoutInflater.from(this.mContext).inflate(
				R.layout.realtime_popview, null);

		// 81: bottom, horizontally centred
		this.mMapView.addView(popView, new MapView.LayoutParams(-2, -2,
				paramGeoPoint, 0, -30, 81));

		// GONE hides the popup and also takes it out of layout.
		if (paramBoolean) {

			this.popView.setVisibility(View.VISIBLE);
		} else {
			this.popView.setVisibility(View.GONE);
		}

		// These fields are rebound to the new popup's views each time, so later writes from
		// onGetAddrResult reach the popup now on screen.
		carName = (TextView) popView.findViewById(R.id.car_name);
		updateTime = (TextView) popView.findViewById(R.id.car_time);
		location = (TextView) popView.findViewById(R.id.car_location_info);

		if (currentDevice != null) {
			// A null device name shows as an empty string.
			carName.setText(currentDevice.getObdName() == null ? ""
					: currentDevice.getObdName());
			updateTime.setText(date);
			location.setText(address);
		}
		
	}

	class LocationTimerTask extends TimerTask {

		@Override
		public void run() {
			// Does nothing when offline or when there is no device, and waits for the next
			// 30-second run.
			if (SystemUtils.isNetworkConnected(mContext)
					&& currentDevice != null) {
				String result = HttpRequestZbxxClient.getOBDPosition(m_orgUID,
						currentDevice.getDeviceOrgUID());
				if (result != null) {
					try {
						JSONObject obj = new JSONObject(result);
						// getInt and getJSONObject throw JSONException when the key is missing,
						// which the catch below prints before the run ends.
						switch (obj.getInt("code")) {
						case CODE_SUCCESS:
							JSONObject o = obj.getJSONObject("result");
							if (o != null) {
								// 位置信息
								Message msg = new Message();
								latitude = o.getString("latitude");
								// An empty latitude skips the whole update, so the previous
								// position, date and popup stay.
								if (!TextUtils.isEmpty(latitude)) {
									longitude = o.optString("longitude");
									date = o.optString("update_datetime");

									// geoPoint is changed in place, so the same object serves the
									// map center, the reverse geocode and the popup anchor.
									geoPoint.setLatitudeE6((int) (Double
											.parseDouble(latitude) * 1E6));
									geoPoint.setLongitudeE6((int) (Double
											.parseDouble(longitude) * 1E6));
									mkSearch.reverseGeocode(geoPoint);

									// The map and popup changes are posted to the handler instead
									// of being made here on the timer thread.
									handler.obtainMessage(SHOW_LOC)
											.sendToTarget();
								}
							}
							break;
						case CODE_FAILURE:
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Runs after super.dispatchMessage, which calls handleMessage; handleMessage is not
			// overridden here.
			switch (msg.what) {
			case SHOW_ADDRESS:
				addressTxt.setText(address);
				break;
			case SHOW_LOC:
				// Copies the new coordinates into the overlay's locData, animates to the updated
				// geoPoint and rebuilds the popup at that point.
				locData.latitude = Double.parseDouble(latitude);
				locData.longitude = Double.parseDouble(longitude);
				mMapController.animateTo(geoPoint);
				mMapView.refresh();

				initPopview(geoPoint, true);
				break;

			default:
				break;
			}
		}
	};
}
