// Stand-in for the Baidu map SDK (navigation): hands a route to the Baidu Maps app. Nothing is
// launched; the last request is recorded in static fields for tests to read.
package com.baidu.mapapi.navi;

import android.content.Context;

public class BaiduMapNavigation {
	/** The last request passed to openBaiduMapNavi, or null. */
	public static NaviPara lastNaviPara;
	/** Set false to act as if the Baidu Maps app were missing: openBaiduMapNavi then throws. */
	public static boolean appInstalled = true;
	/** How many times GetLatestBaiduMapApp was asked to fetch the app. */
	public static int latestAppRequests;

	public static void openBaiduMapNavi(NaviPara para, Context context) throws BaiduMapAppNotSupportNaviException {
		lastNaviPara = para;
		if (!appInstalled) {
			throw new BaiduMapAppNotSupportNaviException("Baidu Maps app not installed");
		}
	}

	public static void GetLatestBaiduMapApp(Context context) {
		latestAppRequests++;
	}
}
