// Stand-in for the Baidu map SDK (a map search service): a route, its ends and its points.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.Arrays;

public class MKRoute {
	private GeoPoint start;
	private GeoPoint end;
	private final ArrayList<ArrayList<GeoPoint>> points = new ArrayList<ArrayList<GeoPoint>>();

	/** Makes this route run from start through the given points to end. */
	public void customizeRoute(GeoPoint start, GeoPoint end, GeoPoint[] points) {
		this.start = start;
		this.end = end;
		this.points.clear();
		this.points.add(new ArrayList<GeoPoint>(points != null ? Arrays.asList(points) : Arrays.asList(start, end)));
	}

	public GeoPoint getStart() {
		return start;
	}

	public GeoPoint getEnd() {
		return end;
	}

	public ArrayList<ArrayList<GeoPoint>> getArrayPoints() {
		return points;
	}
}
