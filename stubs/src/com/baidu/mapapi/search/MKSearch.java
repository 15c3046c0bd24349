// Stand-in for the Baidu map SDK (a map search service): answers each search on the main looper with
// a plain result built from the request and error 0. A reverse geocode names the coordinates; a
// driving search gives one straight route from the start to the end.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.Locale;

public class MKSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;
	private int drivingPolicy;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	public int setDrivingPolicy(int policy) {
		drivingPolicy = policy;
		return 0;
	}

	public int reverseGeocode(final GeoPoint pt) {
		if (pt == null || listener == null) {
			return -1;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				MKAddrInfo info = new MKAddrInfo();
				info.geoPt = pt;
				info.strAddr = address(pt.getLatitudeE6() / 1e6, pt.getLongitudeE6() / 1e6);
				listener.onGetAddrResult(info, 0);
			}
		});
		return 0;
	}

	public int drivingSearch(String startCity, final MKPlanNode start, String endCity, final MKPlanNode end) {
		if (start == null || end == null || start.pt == null || end.pt == null || listener == null) {
			return -1;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				MKRoute route = new MKRoute();
				route.customizeRoute(start.pt, end.pt, new GeoPoint[] { start.pt, end.pt });
				MKRoutePlan plan = new MKRoutePlan();
				plan.routes.add(route);
				MKDrivingRouteResult result = new MKDrivingRouteResult();
				result.start = start;
				result.end = end;
				result.plans.add(plan);
				listener.onGetDrivingRouteResult(result, 0);
			}
		});
		return 0;
	}

	/** A readable address made from the coordinates, as the location stand-in gives it too. */
	static String address(double latitude, double longitude) {
		return String.format(Locale.US, "%s%.5f %s%.5f",
				latitude >= 0 ? "北纬" : "南纬", Math.abs(latitude),
				longitude >= 0 ? "东经" : "西经", Math.abs(longitude));
	}

	public void destory() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
