/*
 * Shows the stored circular fence for the user's default OBD device on a Baidu map, and lets the
 * user move and resize it, save it and switch it on or off. It also plots the vehicle's latest
 * reported position. onCreateView picks the default device and calls getPosition() to load or seed
 * the fence before initViews reads it. Save, switch and fetch requests arm a 20-second timeout,
 * show a progress dialog and run on a worker thread that posts a result to defalutHandler. Vehicle
 * positions go another way: getPosition's thread hands coordinates to handler for showPosition.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.garrivik.bean.Fence;
import com.garrivik.bean.ObdDevice;
import com.garrivik.db.FenceAdapter;
import com.garrivik.db.ObdDataAdapter;
import com.garrivik.http.data.HttpElectronFenceServiceClient;
import com.garrivik.http.data.HttpRequestZbxxClient;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.ui.VehicleOverlay;
import com.eldatro.util.SystemUtils;

import org.json.JSONObject;

public class ElectronicFenceFragment extends Fragment implements View.OnClickListener{
	/**
	 * Message codes read by defalutHandler; each request worker posts at most one of them, and
	 * only while isRequesting is still true.
	 */
	public static final int MSG_NETWORK_ERROR = 8000, MSG_TIME_OUT = 8001,
			MSG_EXCPTION = 8002, MSG_SUCCESS = 8003,
			MSG_FAILURE = 8004,MSG_SAVE_SUCCESS = 8005,MSG_GET_SUCCESS =8006 ,MSG_OPEN_CLOSE_SUCCESS=8007;
	private View view;
	private MapView mapView;
	private MapController mapController;
	private SeekBar seekBar;

	private Button backBtn, button01, button02, refreshBtn, zoominBtn,
			zoomoutBtn;
	private Context mContext;
	private LinearLayout layout01;
	/**
	 * True while a request's result is still wanted. The timeout, a cancelled dialog,
	 * onDestroyView and every handled result clear it, and workers check it before posting, so a
	 * late result is dropped rather than shown.
	 */
	private boolean isRequesting = true;
	private ProgressDialog dialog;
	/**
	 * Edit mode: while true the seek bar is enabled, button01 saves, and lifting a finger on the
	 * map moves the fence to the map center.
	 */
	private boolean isModify = false;
	private Fence fence;
	private ObdDataAdapter obdDBAdapter;
	private ObdDevice currentDevice;
	private GraphicsOverlay fenceOverlay;
	private MyLocationOverlay myLocationOverlay;
	private LocationData locData;
	private VehicleOverlay vehicleOverlay;
	private WeiZhiTongApp app;
	private FenceAdapter fenceDBAdater;
	private String orgUID;
	/**
	 * Receives both the timeout runnable and worker results. dispatchMessage is overridden so a
	 * posted runnable only runs its callback and returns. Every other message cancels the pending
	 * timeout, dismisses the dialog, acts on its code and ends the request.
	 */
	private final Handler defalutHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			removeCallbacks(defalutTimeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case MSG_NETWORK_ERROR:
				toastInfo(mContext.getString(R.string.no_connection_prompt));
				break;
			case MSG_TIME_OUT:
				// If the user cancelled the dialog, isRequesting is already false and the timeout
				// passes without a toast.
				if (isRequesting) {
					toastInfo(mContext
							.getString(R.string.connection_timeout));
				}
				break;
			case MSG_EXCPTION:
				toastInfo("error:" + ((Exception) msg.obj).toString());
				break;
			case MSG_FAILURE:
				toastInfo((String) msg.obj);
				break;
			case MSG_SAVE_SUCCESS:
				isModify = false;
				button01.setText(mContext
						.getString(R.string.modify_fence));
				seekBar.setEnabled(false);
				toastInfo(getString(R.string.save_success2));
				break;
			case MSG_GET_SUCCESS:
				// The worker packed the server's fence into this Bundle; the cache row for this
				// device and target pair is replaced by a delete followed by an insert.
				Bundle data = msg.getData();
				fence.setEnable(data.getInt("enable"));
				fence.setLatitude(data.getFloat("latitude"));
				fence.setLongitude(data.getFloat("longitude"));
				fence.setRadius(data.getInt("radius"));
				fenceDBAdater.delete(fence.getDeviceOrgUID(), fence.getTargetOrgUID());
				fenceDBAdater.insert(fence);
				isModify = false;
				button01.setText(mContext
						.getString(R.string.modify_fence));
				// Progress is the radius minus the 100 floor, e.g. radius 350 gives progress 250;
				// setProgress also fires onProgressChanged, which redraws the circle.
				seekBar.setProgress(fence.getRadius() - 100);
				seekBar.setEnabled(false);
				// Degrees become integer micro-degrees for GeoPoint, e.g. 39.9 becomes 39900000.
				mapController
						.animateTo(new GeoPoint(
								(int) (fence.getLatitude() * 1E6),
								(int) (fence.getLongitude() * 1E6)));
				refreshFence();
				toastInfo(mContext.getString(R.string.refresh_success));
				break;
			case MSG_OPEN_CLOSE_SUCCESS:
				// The server was asked for the opposite of the current enable value, so success
				// flips the local flag and relabels the button to offer the reverse action next.
				if(fence.getEnable()==0){
					fence.setEnable(1);
					button02.setText(mContext
							.getString(R.string.close_fence));
					toastInfo(mContext.getString(R.string.open_success));
				}else{
					fence.setEnable(0);
					button02.setText(mContext
							.getString(R.string.open_fence));
					toastInfo(mContext
							.getString(R.string.close_success));
				}
				fenceDBAdater.delete(fence.getDeviceOrgUID(), fence.getTargetOrgUID());
				fenceDBAdater.insert(fence);
				break;
			default:
				break;
			}
			isRequesting = false;
		}
	};

	/**
	 * Posted 20 seconds after a request starts; it sends MSG_TIME_OUT as an ordinary message so
	 * the handler's shared cleanup and toast run for it.
	 */
	private final Runnable defalutTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = MSG_TIME_OUT;
			defalutHandler.sendMessage(msg);
		}
	};

	 /**
	  * Runs on the main thread, where the overlays and map may be touched; it receives coordinates
	  * from the getPosition runnable.
	  */
	 private Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg)
	        {
	            showPosition(msg.getData().getFloat("latitude"),msg.getData().getFloat("longitude"));

	        }
	    };
	    
	    /**
	     * Runs on a background thread. Only a code 2 reply produces a message; no network, another
	     * code or any parse failure leaves the vehicle marker as it was.
	     */
	    private Runnable getPosition = new Runnable() {
	        @Override
	        public void run() {
	        	if (SystemUtils.isNetworkConnected(mContext)) {
	        		String result= HttpRequestZbxxClient.getOBDPosition(currentDevice.getDeviceOrgUID(), orgUID);
	        		  if(result != null) {
	        			  try {
	        				  JSONObject obj=new JSONObject(result);
	        				  int code=obj.getInt("code");
	        				  switch (code) {
	        				case 2:
	        					  JSONObject o=obj.getJSONObject("result");
	        					  if(o!=null){
	        						  Message msg = new Message();
	        						  Bundle bundle = new Bundle();
	        						  // Coordinates arrive as strings; a non-numeric value throws
	        						  // and is swallowed by the empty catch below.
	        						  bundle.putFloat("latitude", Float.parseFloat(o.optString("latitude")));
	        	                      bundle.putFloat("longitude", Float.parseFloat(o.optString("longitude")));
	        	                      msg.setData(bundle);
	        	                      handler.sendMessage(msg);
	        					  }
	        					  break;

	        				default:
	        					break;
	        				}
						} catch (Exception e) {
						}
	        		  }
	        	}
	        }
	    };
	    
	/**
	 * Posted on the main-thread handler, it only starts a new thread so the HTTP call never blocks
	 * the UI.
	 */
	private final Runnable startGetPosition = new Runnable() {
		@Override
		public void run() {
			new Thread(getPosition).start();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.electronic_fence, container, false);
		mContext = getActivity();
		// orgUID falls back to an empty string when absent; it keys both the default device lookup
		// and the fence cache.
		SharedPreferences shared = mContext.getSharedPreferences("www.weizhitong.com", 
        		Context.MODE_APPEND);
        orgUID = shared.getString("orgUID", "");
		obdDBAdapter = new ObdDataAdapter(mContext);
		currentDevice = obdDBAdapter.getDefalutDevice(orgUID);
		fenceDBAdater = new FenceAdapter(mContext);
		// Must run before initViews, which reads fence for the map center, seek bar and button
		// label.
		getPosition();
		app=WeiZhiTongApp.getInstance();
		initViews();
		setListeners();
		return view;
	}
	private void initViews() {
		backBtn = (Button) view.findViewById(R.id.back_button);
		button01 = (Button) view.findViewById(R.id.button01);
		button02 = (Button) view.findViewById(R.id.button02);
		refreshBtn = (Button) view.findViewById(R.id.refresh_button);
		seekBar = (SeekBar) view.findViewById(R.id.seekbar);
		mapView = (MapView) view.findViewById(R.id.mapView);
		zoominBtn = (Button) view.findViewById(R.id.zoomin_button);
		zoomoutBtn = (Button) view.findViewById(R.id.zoomout_button);
		layout01 = (LinearLayout) view.findViewById(R.id.layout01);
		mapController = mapView.getController();
		// fenceOverlay holds the circle, myLocationOverlay marks the fence center and
		// vehicleOverlay shows the vehicle.
		fenceOverlay = new GraphicsOverlay(mapView);
		mapView.getOverlays().add(fenceOverlay);
		locData=new LocationData();
		Drawable marker = getActivity().getResources()
				.getDrawable(R.drawable.marker);
		myLocationOverlay = new MyLocationOverlay(mapView);
		myLocationOverlay.setMarker(marker);
		mapView.getOverlays().add(myLocationOverlay);
		Drawable mark= mContext.getResources().getDrawable(R.drawable.realtime_icon); 
		vehicleOverlay=new VehicleOverlay(mark, mapView);
		mapView.getOverlays().add(vehicleOverlay);
		mapController.setZoom(14);
		mapController.setCenter(new GeoPoint(
				(int) (fence.getLatitude() * 1E6), (int) (fence
						.getLongitude() * 1E6)));
		// Radii below 100 are raised to 100 so that the progress, radius minus 100, is never
		// negative.
		if (fence.getRadius() < 100) {
			fence.setRadius(100);
		}
		seekBar.setProgress(fence.getRadius() - 100);
		if (isModify) {
			seekBar.setEnabled(true);
		} else {
			seekBar.setEnabled(false);
		}
		if(fence.getEnable()==0){
			button02.setText(mContext.getString(R.string.open_fence));
		}else{
			button02.setText(mContext.getString(R.string.close_fence));
		}
		refreshFence();
	}
	private void toastInfo(String str) {
		Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		zoominBtn.setOnClickListener(this);
		zoomoutBtn.setOnClickListener(this);
		button01.setOnClickListener(this);
		button02.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Inverse of the mapping used elsewhere: progress 0 means radius 100. Only the
				// circle is redrawn here, since the center does not change.
				fence.setRadius(progress + 100);
				fenceOverlay.removeAll();
				fenceOverlay.setData(getGraphic(fence.getLatitude(),
						fence.getLongitude(), fence.getRadius()));
				mapView.refresh();
			}
		});
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// While editing, the fence follows the map center
					if (isModify) {
						GeoPoint point = mapView.getMapCenter();
						// Micro-degrees back to degrees, e.g. 39900000 gives 39.9.
						fence.setLatitude(point.getLatitudeE6()/1E6f);
						fence.setLongitude(point.getLongitudeE6()/1E6f);
						refreshFence();
					}
					break;
				default:
					break;
				}
				// Forwarding the event to the map keeps panning and zooming working; this listener
				// only observes the gesture's end.
				return mapView.onTouchEvent(event);
			}
		});
		layout01.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch keeps taps on this panel from reaching the views behind
				// it.
				return true;
			}
		});
	}

	/**
	 * Redraws the circle and moves the center marker to the fence's current position; callers
	 * change fence first, then call this.
	 */
	private void refreshFence() {
		fenceOverlay.removeAll();
		fenceOverlay.setData(getGraphic(fence.getLatitude(),
				fence.getLongitude(), fence.getRadius()));
		locData.latitude=fence.getLatitude();
		locData.longitude=fence.getLongitude();
		myLocationOverlay.setData(locData);
		mapView.refresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			((Activity) mContext).finish();
			break;
		case R.id.refresh_button:
			getFenceRequest();
			// The vehicle position is fetched again 5 seconds after the fence refresh starts.
			handler.postDelayed(startGetPosition,5000);
			break;
		case R.id.button01:
			// Shared devices (getIsShare 1) cannot be edited; both fence buttons stop here.
			if (currentDevice.getIsShare() == 1) {
				toastInfo(mContext.getString(R.string.cannot_modify));
				break;
			}
			// The first press enters edit mode and centers the map on the fence. The second sends
			// the edited fence, and edit mode ends only when MSG_SAVE_SUCCESS arrives.
			if (isModify) {
				saveFenceRequest();
			} else {
				isModify = true;
				seekBar.setEnabled(true);
				button01.setText(mContext.getString(R.string.save_fence));
				mapController.animateTo(new GeoPoint(
						(int)(fence.getLatitude()*1E6), (int)(fence.getLongitude()*1E6)));
				mapView.refresh();
			}
			break;
		case R.id.button02:
			if (currentDevice.getIsShare() == 1) {
				toastInfo(getString(R.string.cannot_modify));
				break;
			}
			switchFenceRequest();
			break;
		case R.id.zoomout_button:
			mapController.zoomOut();
			break;
		case R.id.zoomin_button:
			mapController.zoomIn();
			break;
		}
	}

	/**
	 * Sends the fence's current center and radius. msg starts as a generic failure. Code 2 turns
	 * it into success and rewrites the cache on this worker thread, code 4 substitutes the
	 * server's text, and a null reply or any other code keeps the generic message.
	 */
	private void saveFenceRequest() {
		if (SystemUtils.isNetworkConnected(getActivity())) {
			isRequesting = true;
			defalutHandler.postDelayed(defalutTimeout, 20000);
			getDefalutProgressDialog(
					getActivity().getString(R.string.saving), true);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = MSG_FAILURE;
					msg.obj = mContext.getString(R.string.save_failure2);
					try {
						Thread.sleep(1000);
						String result = HttpElectronFenceServiceClient.addElectronFence(fence.getDeviceOrgUID(),fence.getTargetOrgUID(), fence.getLatitude(), fence.getLongitude(), fence.getRadius());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code=obj.getInt("code");
							if(code==2){
								msg.what=MSG_SAVE_SUCCESS;
								fenceDBAdater.delete(fence.getDeviceOrgUID(), fence.getTargetOrgUID());
								fenceDBAdater.insert(fence);
							}else if(code==4){
								String failure=obj.getString("result");
								msg.obj=failure;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception replaces the message with the exception itself, which
						// MSG_EXCPTION shows as a toast.
						msg.obj = e;
						msg.what = MSG_EXCPTION;
					}
					// Skipped when the timeout fired, the dialog was cancelled or the view was
					// destroyed.
					if (isRequesting) {
						defalutHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defalutHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
		}
	}

	/**
	 * Asks for the opposite of the current enable value (0 becomes 1, anything else 0); the local
	 * flag changes only when MSG_OPEN_CLOSE_SUCCESS reaches the main thread.
	 */
	private void switchFenceRequest() {
		if (SystemUtils.isNetworkConnected(getActivity())) {
			isRequesting = true;
			defalutHandler.postDelayed(defalutTimeout, 20000);
			if(fence.getEnable()==0){
				getDefalutProgressDialog(
						getActivity().getString(R.string.opening), true);
			}else{
				getDefalutProgressDialog(
						getActivity().getString(R.string.closing), true);
			}
			
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = MSG_FAILURE;
					if(fence.getEnable()==0){
						msg.obj=mContext.getString(R.string.open_failure);
					}else{
						msg.obj=getString(R.string.close_failure);
					}
					try {
						Thread.sleep(1000);
						int enable=0;
						if(fence.getEnable()==0){
							enable=1;
						}else{
							enable=0;
						}
						String result = HttpElectronFenceServiceClient.openOrCloseEF(fence.getDeviceOrgUID(), fence.getTargetOrgUID(), enable);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code=obj.getInt("code");
							if(code==2){
								msg.what=MSG_OPEN_CLOSE_SUCCESS;
							}else if(code==4){
								String failure=obj.getString("result");
								msg.obj=failure;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = MSG_EXCPTION;
					}
					if (isRequesting) {
						defalutHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defalutHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
		}
	}
	/**
	 * Fetches the server's copy of the fence. The worker only bundles the values, and the main
	 * thread applies and caches them.
	 */
	private void getFenceRequest() {
		if (SystemUtils.isNetworkConnected(getActivity())) {
			isRequesting = true;
			defalutHandler.postDelayed(defalutTimeout, 20000);
			getDefalutProgressDialog(
					getActivity().getString(R.string.refreshing), true);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = MSG_FAILURE;
					msg.obj = mContext.getString(R.string.refresh_failure);
					try {
						Thread.sleep(1000);
						String result = HttpElectronFenceServiceClient.getElectronFence(fence.getDeviceOrgUID(), fence.getTargetOrgUID());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code=obj.getInt("code");
							if(code==2){
								JSONObject res=obj.getJSONObject("result");
								// The values are handed to the UI thread, which updates and caches
								// the fence when MSG_GET_SUCCESS arrives.
								Bundle data = new Bundle();
								data.putInt("enable", res.getInt("enable"));
								// Server coordinates arrive as doubles and are narrowed to float
								// for the Bundle.
								data.putFloat("latitude", (float)res.getDouble("latitude"));
								data.putFloat("longitude", (float)res.getDouble("longitude"));
								data.putInt("radius", res.getInt("radius"));
								msg.setData(data);
								msg.what=MSG_GET_SUCCESS;
							}else if(code==4){
								String failure=obj.getString("result");
								msg.obj=failure;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = MSG_EXCPTION;
					}
					if (isRequesting) {
						defalutHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defalutHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
		}
	}

	/**
	 * Keeps the dialog in the shared field so defalutHandler can dismiss it. A user cancel clears
	 * isRequesting, which drops the worker's result and silences the timeout toast.
	 */
	private void getDefalutProgressDialog(String message, boolean cancelable) {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isRequesting = false;
			}
		});
		dialog.show();
	}

	/**
	 * Builds the circle for a fence from degrees converted to micro-degrees. The stroke and fill
	 * colours differ only in their top byte.
	 */
	private Graphic getGraphic(float lat, float lon, int radius) {
		GeoPoint gp = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
		Geometry geometry = new Geometry();
		geometry.setCircle(gp, radius);
		Symbol symbol = new Symbol();
		Symbol.Stroke stroke = new Symbol.Stroke(3, symbol.new Color(0xff3bc7c9));
		symbol.setSurface(symbol.new Color(0x803bc7c9), 1, 3, stroke);
		Graphic graphic = new Graphic(geometry, symbol);
		return graphic;
	}
	
	@Override
	public void onResume() {
		mapView.onResume();
		// Fetches the vehicle position right away each time the fragment resumes.
		handler.post(startGetPosition);
		super.onResume();
	}

	@Override
	public void onStop() {
		mapView.onPause();
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		// Cancels the pending timeout and any delayed position fetch, and clearing isRequesting
		// stops request workers from posting results.
		handler.removeCallbacksAndMessages(null);
		defalutHandler.removeCallbacksAndMessages(null);
		isRequesting = false;
		mapView.destroy();
		super.onDestroyView();
	}
	
	/**
	 * Loads the cached fence for the default device and orgUID. With no cache row, it creates a
	 * fence centered on the last position stored under "writeposition" (0 when missing), saves it
	 * and requests the server's fence. A cached fence at 0,0 takes that stored position without
	 * being saved.
	 */
	private void getPosition()
	{
		fence=fenceDBAdater.query(currentDevice.getDeviceOrgUID(), orgUID);
		if(fence==null){
			fence = new Fence();
			fence.setTargetOrgUID(orgUID);
			fence.setDeviceOrgUID(currentDevice.getDeviceOrgUID());
			SharedPreferences shared = getActivity().getSharedPreferences("writeposition", Context.MODE_PRIVATE);
			fence.setLongitude(Float.parseFloat(shared.getString("my_longitude", "0")));
			fence.setLatitude(Float.parseFloat(shared.getString("my_latitude", "0")));
			fenceDBAdater.insert(fence);
			getFenceRequest();
		}else if(fence.getLatitude()==0&&fence.getLongitude()==0){
			SharedPreferences shared = getActivity().getSharedPreferences("writeposition", Context.MODE_PRIVATE);
			fence.setLongitude(Float.parseFloat(shared.getString("my_longitude", "0")));
			fence.setLatitude(Float.parseFloat(shared.getString("my_latitude", "0")));
		}
	}
	
	/**
	 * A coordinate of exactly 0 is treated as no fix and ignored; otherwise the single vehicle
	 * marker is replaced and the map redrawn.
	 */
	private void showPosition(float latitude, float longitude) {
		try {
			
			if (latitude != 0 && longitude!=0) {
				GeoPoint mapCenter = new GeoPoint(
						(int) (latitude * 1E6), (int) (longitude * 1E6));
				OverlayItem overlayItem = new OverlayItem(mapCenter, "item", "item");
				overlayItem.setAnchor(1);
				if(vehicleOverlay!=null){
					vehicleOverlay.removeAll();
					vehicleOverlay.addItem(overlayItem);
				}
				if (mapView != null) {
					mapView.refresh();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
