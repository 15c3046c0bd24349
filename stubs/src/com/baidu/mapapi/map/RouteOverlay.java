// Stand-in for the Baidu map SDK (a renderer): the layer a route is drawn in; it keeps the route and
// gives its bounding span and centre.
package com.baidu.mapapi.map;

import android.app.Activity;

import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class RouteOverlay extends Overlay {
	private MKRoute route;
	private int minLat, maxLat, minLon, maxLon;

	public RouteOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKRoute route) {
		this.route = route;
		boolean first = true;
		if (route == null || route.getArrayPoints() == null) {
			minLat = maxLat = minLon = maxLon = 0;
			return;
		}
		for (ArrayList<GeoPoint> step : route.getArrayPoints()) {
			for (GeoPoint p : step) {
				if (p == null) {
					continue;
				}
				if (first) {
					minLat = maxLat = p.getLatitudeE6();
					minLon = maxLon = p.getLongitudeE6();
					first = false;
				}
				minLat = Math.min(minLat, p.getLatitudeE6());
				maxLat = Math.max(maxLat, p.getLatitudeE6());
				minLon = Math.min(minLon, p.getLongitudeE6());
				maxLon = Math.max(maxLon, p.getLongitudeE6());
			}
		}
	}

	public int getLatSpanE6() {
		return maxLat - minLat;
	}

	public int getLonSpanE6() {
		return maxLon - minLon;
	}

	public GeoPoint getCenter() {
		return new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2);
	}
}
