/*
 * Lets the user pick a location on a Baidu map and send it, with their saved username, to the
 * organisation named in the launching intent. The first location fix centers the map and sets
 * `point`. After that, each finished map drag makes the map center the new `point` and starts a
 * background reverse-geocode for its address. The push button starts a background upload. Both
 * background threads report only through `handler`, which updates views on the main thread. The
 * handler also closes the wait dialog and guards against a 30-second timeout.
 */
package com.eldatro.activity.map;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.garrivik.http.data.HttpBaiduServiceClient;
import com.garrivik.http.data.HttpRequestMessageClient;
import com.eldatro.R;
import com.eldatro.WeiZhiTongApp;
import com.eldatro.ui.WaitDialog;
import com.eldatro.util.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PickLocationActivity extends Activity  implements View.OnClickListener {
	
	private Button backBtn;
	private Button pushBtn;
	private TextView textView;
	private LocationClient locationClient;
	private MapController mMapController;
	private MapView mapView;
	/**
	 * Only the first fix is used. Later fixes, which arrive every 5 s while the client runs, are
	 * ignored.
	 */
	private boolean isFirstLoc=true; 
    private MyLocationListenner locationListener;  
	/**
	 * The location to push. It stays null until the first fix or the first finished drag, and
	 * until then `pushMessage` only shows a toast. It is later replaced on the main thread by each
	 * finished drag.
	 */
	private GeoPoint point;
	private PopupOverlay pop  = null;//弹出泡泡图层
	/**
	 * These codes share `msg.what` with the literals 6, 444, 1001 and 111 that the handler also
	 * switches on, so new codes must not collide with any of them.
	 */
	private final int LOCATION_FOUND = 11;  
	private final int TIME_OUT = 12;  
	private WeiZhiTongApp app;
	private ImageView pointer;
	private RelativeLayout  frame2;
	private String orguid;
	private String name;
	private ProgressBar bar;
	private final int SUCCESS = 2;
	private WaitDialog dialog;
	private final int EQU_USER = 3;
	private String address;
	private FrameLayout frame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = WeiZhiTongApp.getInstance();
        // The map manager is shared on the application object and created once. This runs before
        // `setContentView`, so the manager exists when the layout's `MapView` is inflated.
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(getApplicationContext());
            /**
             * 如果BMapManager没有初始化则初始化BMapManager
             */
            app.mBMapMan.init(new WeiZhiTongApp.MyGeneralListener());
       }
        
        setContentView(R.layout.pick_location);
        getLastPageInfo();
        initView();
        initMap();
        // The spinner shows and the address text stays hidden until the first fix or a geocode
        // reply arrives.
        bar.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
        setListeners();
     }

    private void initView() {
    	backBtn = (Button)findViewById(R.id.pick_location_back);
    	pushBtn = (Button)findViewById(R.id.pick_location_push);
    	mapView = (MapView)findViewById(R.id.mapView);
    	textView = (TextView)findViewById(R.id.textview);
    	bar = (ProgressBar)findViewById(R.id.progressbar);
    	pointer = (ImageView)findViewById(R.id.imageView);
    	frame2 = (RelativeLayout)findViewById(R.id.frame2);
    	frame = (FrameLayout)findViewById(R.id.frame1);
	}

	private void getLastPageInfo() {
		// `orguid` is read from the launching intent's extras. `name` is the stored username, or
		// "" if none is saved.
		orguid = getIntent().getExtras().getString("orguid");
    	name = this.getSharedPreferences("www.weizhitong.com", Context.MODE_PRIVATE).getString("username", "");
	}
    
	private void initMap() {
		mapView.setBuiltInZoomControls(true);
		mMapController = mapView.getController();
		mMapController.setZoom(14);  
		locationListener = new MyLocationListenner();
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener( locationListener );
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.disableCache(true);//禁止启用缓存定位
		option.setAddrType("all");//返回的定位结果包含地址信息
		option.setProdName("com.weizhiquan");//设置产品线名称
		// The client reports a fix every 5000 ms until `onDestroy` stops it.
		option.setScanSpan(5000);
		locationClient.setLocOption(option);
		locationClient.start();
		mapView.refresh();
		//地图点击事件处理  
		pop  = new PopupOverlay(mapView,null); 
		mMapController.enableClick(true);
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		// The listener is registered with the same shared manager that `onCreate` ensured exists.
		mapView.regMapViewListener(WeiZhiTongApp.getInstance().mBMapMan, mapViewListener);
		pushBtn.setOnClickListener(this);
		mapView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dragging hides the pin overlay. `onMapMoveFinish` shows it again.
				if(event.getAction() == MotionEvent.ACTION_MOVE) {
				    frame2.setVisibility(View.INVISIBLE);
				}
				// Returning false lets the map still handle the gesture.
				return false;
			}
		});
	}

	@Override
    protected void onPause() {
    	mapView.onPause();
    	super.onPause();
    }
    
	@Override
    protected void onResume() {
    	mapView.onResume();
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	if(locationClient != null) {
    		locationClient.unRegisterLocationListener(locationListener);
    		locationClient.stop();
    	}
    	// Drops a pending timeout so that TIME_OUT cannot arrive after the activity is destroyed.
    	handler.removeCallbacks(myRunnable);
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pick_location_back:
			finish();
			break;
		case R.id.pick_location_push:
			pushMessage();
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag =false;
		// Only the first press finishes the activity. Key repeats and other keys go to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			flag=true;
		}else{
			flag=super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	MKMapViewListener mapViewListener = new MKMapViewListener() {  
        @Override  
        public void onMapMoveFinish() { 
        	frame2.setVisibility(View.VISIBLE);
        	startAnim();
        	// `point` is updated before the lookup starts, so replies for earlier centers no
        	// longer match it and the handler discards them.
        	point = mapView.getMapCenter(); 
           	getAddressFromGeoPoint(point);
           	mapView.refresh();  
        } 
        @Override  
        public void onClickMapPoi(MapPoi mapPoiInfo) {         
        }  
        @Override  
        public void onGetCurrentMap(Bitmap b) {           
        }  
        @Override  
        public void onMapAnimationFinish() {
        }  
          
		@Override
		public void onMapLoadFinish() {
		}
    };
    
    /**
     * @category 通过经纬度获取位置
     * @param geoPoint  百度坐标
     */
	public void getAddressFromGeoPoint(final GeoPoint geoPoint) {
		if(SystemUtils.isNetworkConnected(this)) {
			textView.setVisibility(View.GONE);
			bar.setVisibility(View.VISIBLE);
			new Thread() {
				@Override
				public void run() {
					 // E6 values are degrees times a million. For example, latitudeE6 39915000
					 // becomes 39.915.
					 String result = HttpBaiduServiceClient.getAddressByPt(Double.valueOf((geoPoint.getLatitudeE6()/1.0e6)), 
							 Double.valueOf((geoPoint.getLongitudeE6()/1.0e6)));
					 if(result != null) {
						try {
							JSONObject obj = new JSONObject(result);
							String status = obj.getString("status");
							if(status.equals("OK")) {
								JSONObject resobj = obj.getJSONObject("result");
								address = resobj.getString("formatted_address");
								// LOCATION_FOUND carries the looked-up center in arg1/arg2. A non-OK
								// status or a JSON error sends an empty address; on a null result
								// the spinner stays and the old text stays hidden.
								if(address!=null&&!"".equals(address)) {
									handler.obtainMessage(LOCATION_FOUND, geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6(), address).sendToTarget();
								}
							}else{
								address = "";
								handler.obtainMessage(LOCATION_FOUND, geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6(), address).sendToTarget();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.obtainMessage(LOCATION_FOUND, geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6(), "").sendToTarget();
						}  
					 }
				}
			}.start();
			
		}
    }

	private void pushMessage() {
		if(point==null){
			toastInfo(getString(R.string.not_obtain_location));
		}else{
			if(SystemUtils.isNetworkConnected(this)) {
				getProgressDialog(getString(R.string.delivering));
				// The timeout fires in 30 s unless the dialog is cancelled first. If it fires, it
				// reaches the handler as TIME_OUT.
				handler.postDelayed(myRunnable, 30*1000);
				new Thread() {
					@Override
					public void run() {
						// Longitude is passed before latitude, and both are given as
						// decimal-degree strings.
						String result = HttpRequestMessageClient.pushLocation(orguid, name, String.valueOf(point.getLongitudeE6()/1.0e6), 
								String.valueOf(point.getLatitudeE6()/1.0e6));
						// A null result means no response. Any code other than SUCCESS or EQU_USER
						// goes to the generic failure toast. A JSONException goes there too.
						if(result == null) {
							handler.obtainMessage(1001).sendToTarget();
						}else{
							try {
								JSONObject jsonObject = new JSONObject(result);
								int code = jsonObject.getInt("code");
								// Server code 2 maps to SUCCESS, code 3 to EQU_USER, and any other
								// code to 111, which the handler shows as a generic failure.
								switch (code) {
								case SUCCESS:
									handler.obtainMessage(2).sendToTarget();
									break;
								case EQU_USER:
									handler.obtainMessage(3).sendToTarget();
									break;
								default:
									handler.obtainMessage(111).sendToTarget();
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								handler.obtainMessage(111).sendToTarget();
							}
						}
						
					}
				}.start();
			}else{
				// With no network, 444 is sent; the handler closes the dialog and shows a
				// connection-error toast.
				handler.obtainMessage(444).sendToTarget();
			}
		}
	}
    
    Runnable myRunnable = new Runnable() {   
        @Override  
        public void run() {  
        	// Runs on the main thread through `postDelayed`. It turns the timeout into an ordinary
        	// message so that the dialog gets closed.
        	handler.sendEmptyMessage(TIME_OUT);  
        }  
    };  
    
    private void getProgressDialog(String string) {
		dialog = new WaitDialog(this);
		dialog.show("",string);
    	// Cancelling the dialog removes the pending timeout.
    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				handler.removeCallbacks(myRunnable);
			}
		});
	}

	class MyLocationListenner implements BDLocationListener {  
        @Override  
        public void onReceiveLocation(BDLocation location) {  
            if (location == null)  
                return ;  
            if(isFirstLoc) {  
                bar.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                // Degrees are scaled to E6 and truncated by the cast. For example, 39.9151237
                // becomes 39915123.
                point = new GeoPoint((int)(location.getLatitude() * 1e6), (int)(location.getLongitude() * 1e6)); 
                mMapController.setCenter(point);
                isFirstLoc = false;
                frame2.setVisibility(View.VISIBLE);
                textView.setText(location.getAddrStr());
                 mapView.refresh();  
            }
        }

        @Override  
        public void onReceivePoi(BDLocation poiLocation) {  
            if (poiLocation == null){  
                return ;  
             }
            // Same first-fix handling as `onReceiveLocation`, applied to the reported POI
            // location.
            if(isFirstLoc) {  
                bar.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
           	 	point = new GeoPoint((int)(poiLocation.getLatitude() * 1e6), (int)(poiLocation.getLongitude() * 1e6)); 
                mMapController.setCenter(point);
                isFirstLoc = false;
                frame2.setVisibility(View.VISIBLE);
                textView.setText(poiLocation.getAddrStr());
                mapView.refresh();  
            }
        }
    }

    private Handler handler = new Handler() {
    	@Override
    	public void dispatchMessage(Message msg) {
    		// Posted runnables such as `myRunnable` carry a callback. They run normally and skip
    		// the dialog and switch below.
    		if(msg.getCallback() != null) {
    			super.dispatchMessage(msg);
    			return;
    		}
    		// Every message other than a posted runnable closes the wait dialog first, including
    		// LOCATION_FOUND when no push is pending.
    		if(dialog != null) {
    			dialog.cancel();
    			dialog=null;
    		}
    		switch(msg.what) {
    		case SUCCESS:
    			toastInfo(getString(R.string.delivered_successs));
    			finish();
    			break;
    		case EQU_USER:
    			toastInfo(getString(R.string.cant_deliver_to_equ));
    			break;
    		case 6:
    			toastInfo(getString(R.string.never_used_wzq));
    			break;
    		case LOCATION_FOUND:
    			// A reply is stale if its coordinates differ from the current `point`. For
    			// example, with `point` at 39915000/116404000, a reply with arg1 39900000 is
    			// dropped. If `point` is null, the reply is accepted.
    			if(point != null && (msg.arg1 != point.getLatitudeE6() || msg.arg2 != point.getLongitudeE6())) {
    				break;
    			}
    			bar.setVisibility(View.GONE);
    			textView.setVisibility(View.VISIBLE);
    			// The address may be "" when the lookup returned a non-OK status or unparsable
    			// JSON.
    			String address = msg.obj.toString();
    			textView.setText(address);
    			break;
    		case TIME_OUT:
    			toastInfo(getString(R.string.timeout));
    			break;
    		case 444:
    			toastInfo(getString(R.string.connection_error));
    			break;
    		case 1001:
    			toastInfo(getString(R.string.bad_connection));
    			break;
    		// Handles 111 and any other unlisted code.
    		default:
    			toastInfo(getString(R.string.operate_failure));
    			break;
    		}
    	}
    };
    private void toastInfo(String information) {
		Toast toast = Toast.makeText(this, information, Toast.LENGTH_LONG);
		toast.show();
	}
    
    private void startAnim() {
		// Slides the frame 30 px up over 500 ms. No fill-after is set, so the frame then returns
		// to its layout position.
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -30);
		animation.setDuration(500);
		frame.setAnimation(animation);
		animation.startNow();	
	}
}
