/*
 * Application subclass that starts the map engine and crash reporting, keeps every activity from
 * turning with the device, and holds a process-wide singleton reached through getInstance(). It
 * tracks open activities so exit() can finish them all before ending the process. It stores a
 * first-install flag and the chosen app mode in the "writeposition" preferences. startLocation()
 * lazily builds one location client and passes each GPS or network fix to Position. onCreate must
 * set instance before initEngineManager, because the init-failure Toast and MyGeneralListener
 * reach the context through getInstance().
 */
package com.eldatro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.eldatro.activity.MainActivity;
import com.eldatro.service.Position;

import java.util.LinkedList;
import java.util.List;

public class WeiZhiTongApp extends Application {

	/**
	 * These values are saved with setWhatApp and read with getWhatApp; WHAT_APP_DEF and
	 * WHAT_APP_OBD are both 0, so a mode that was never set reads as OBD.
	 */
	public final static int WHAT_APP_DEF  = 0;
	public final static int WHAT_APP_OBD  = 0; // OBD
	public final static int WHAT_APP_GPS  = 1; // GPS
	public final static int WHAT_APP_WZQ  = 2; // 卫士笔

	/**
	 * Static, so every caller of getinstance/getMainActivity sees the same references, and each
	 * setter call overwrites the previous one.
	 */
	public static  MainActivity m_content = null;
	public static  Activity m_activity = null;
	
	/**
	 * Starts true; MyGeneralListener only ever sets it to true, on permission code 0.
	 */
	public boolean m_bKeyRight = true;
	public BMapManager mBMapMan = null;
	public LocationClient mLocationClient = null;
	public MainActivity getinstance(){ return m_content;}
	public void setInstance(MainActivity m_obj){ m_content = m_obj;}
	public Activity getMainActivity() { return m_activity; }
	public void setMainActivity(Activity activity) { m_activity = activity; }

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before initEngineManager: the Toast there and MyGeneralListener call
		// getInstance(), which would return null if this ran later.
		instance = this;

		initEngineManager(this);
		initCrashHandler();
		// 关闭自动旋转: the app's own screens keep from turning; the device's setting stays the user's
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// Runs in onActivityCreated, so each activity created after this registration gets
				// the orientation lock before it is shown.
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	/**
	 * Registers the handler with the application context first, then sends reports stored by
	 * earlier runs.
	 */
	private void initCrashHandler() {
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler  
		crashHandler.init(getApplicationContext());  
		// 发送以前没发送的报告
		crashHandler.sendPreviousReportsToServer(); 
	}
	@Override
	public void onTerminate() {
	    // The null checks cover the case where the map manager was never built or startLocation()
	    // was never called.
	    if (mBMapMan != null) {
	        mBMapMan.destroy();
	        mBMapMan = null;
	    }
	    if (mLocationClient != null) {
	        mLocationClient.stop();
	    }
	    super.onTerminate();
	}
	
	private static WeiZhiTongApp instance;
	// 已打开的Activity列表
	private List<Activity> activityList = new LinkedList<Activity>();   
	
	public static WeiZhiTongApp getInstance() {
		return instance;
	}
	
    // 添加Activity到容器中
    public void addActivity(Activity activity) {
        // The contains check prevents duplicates, so a single removeActivity call fully removes an
        // activity.
        if (!activityList.contains(activity))
            activityList.add(activity);
    }

    // 从容器中移除Activity
    public void removeActivity(Activity activity) {
        if (activityList.contains(activity))
            activityList.remove(activity);
    }
    
    /**
     * Returns at once; the background thread waits one second so the finish() calls can run before
     * System.exit(0) ends the process.
     */
    public void exit() {
        finishAllActivity();    
        new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("wzq","--> wait 1s exit");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.d("wzq","--> exit");
				System.exit(0);
			}
		}).start();
    }    
    
    public void finishAllActivity(){
    	// finish() does not take entries out of the list; only removeActivity does that.
    	for (Activity activity : activityList) {    
            if (activity != null)    
                activity.finish();    
        }
    }

    /*
     * first_install :      当前app第一次安装
     */
    public boolean isFirstInstall()
    {
    	// Reads "first_install" with a default of 0. The first call writes 1 and returns true;
    	// later calls return false while the preference lasts. commit() writes synchronously, so
    	// the flag is stored before true is returned.
    	SharedPreferences sp = getSharedPreferences("writeposition", MODE_APPEND);
    	int binstall = sp.getInt("first_install", 0);
    	if(binstall == 0)
    	{
    		sp.edit().putInt("first_install", 1).commit();
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * Returns 0 (WHAT_APP_DEF) until setWhatApp has stored a value.
     */
    public int getWhatApp()
    {
    	SharedPreferences sp = getSharedPreferences("writeposition", MODE_APPEND);
    	return sp.getInt("what_app", 0);
    }
    
    public void setWhatApp(int what)
    {
    	SharedPreferences sharedPref = getSharedPreferences("writeposition", Context.MODE_APPEND);
        sharedPref.edit().putInt("what_app", what).commit();
    }

    /**
     * 定位（三种模式共用一个定位客户端）：每次定位成功都交给Position保存（"writeposition"），
     * 上报服务和电子围栏从那里读取
     */
    public void startLocation() {
        // The context is set on every call, even when the client already exists.
        Position.Instance.setContext(getApplicationContext());
        // The client and its listener are built only once. Later calls only restart it if it has
        // been stopped.
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(getApplicationContext());
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            // Requests bd09ll coordinates with full address data, and one fix every 60 seconds (60
            // * 1000 ms) while the client runs.
            option.setCoorType("bd09ll");
            option.setAddrType("all");
            option.setScanSpan(60 * 1000);
            mLocationClient.setLocOption(option);
            mLocationClient.registerLocationListener(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    // Only GPS and network fixes are stored; a null location or any other location
                    // type is dropped.
                    if (location == null
                            || (location.getLocType() != BDLocation.TypeGpsLocation
                            && location.getLocType() != BDLocation.TypeNetWorkLocation)) {
                        return;
                    }
                    // The radius is truncated to an int, so 35.8 becomes 35. A null address is
                    // stored as "".
                    Position.Instance.setPosition(location.getLongitude(),
                            location.getLatitude(), (int) location.getRadius(),
                            location.getAddrStr() == null ? "" : location.getAddrStr(),
                            location.getLocType(), location.getTime());
                }

                @Override
                public void onReceivePoi(BDLocation poiLocation) {
                }
            });
        }
        // The isStarted check keeps repeated calls from starting the client a second time.
        if (!mLocationClient.isStarted()) {
            mLocationClient.start();
        }
    }

    // 初始化百度地图
    public void initEngineManager(Context context) {
        // An existing manager is reused, but init() is called again each time this method runs.
        if (mBMapMan == null) {
            mBMapMan = new BMapManager(context);
        }

        // If init fails, the app only shows a long Toast and carries on.
        if (!mBMapMan.init(new MyGeneralListener())) {
            Toast.makeText(WeiZhiTongApp.getInstance().getApplicationContext(),
                    "BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
        }
    }
    
    // 常用事件监听，用来处理通常的网络错误，授权验证错误等
    public static class MyGeneralListener implements MKGeneralListener {
        
        @Override
        public void onGetNetworkState(int iError) {
        	// Only codes 2 and 3 produce a Toast; all other codes are ignored.
        	if (iError == 2) { // 网络连接错误
        		Toast.makeText(WeiZhiTongApp.getInstance().getApplicationContext(), "您的网络出错啦！",
        				Toast.LENGTH_LONG).show();
        	} else if (iError == 3) { // 网络数据错误
        		Toast.makeText(WeiZhiTongApp.getInstance().getApplicationContext(), "输入正确的检索条件！",
        				Toast.LENGTH_LONG).show();
        	}
        }

        @Override
        public void onGetPermissionState(int iError) {
            // 授权验证通过
            if (iError == 0) {
                // Other codes leave the flag unchanged, so nothing here ever sets it to false.
                WeiZhiTongApp.getInstance().m_bKeyRight = true;
            }
        }
    }    

}
