// Stand-in for the Baidu map SDK (a renderer): the shape of a Graphic, a polyline or a circle.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Geometry {
	GeoPoint[] points;
	int radius;

	public void setPolyLine(GeoPoint[] points) {
		this.points = points;
		this.radius = 0;
	}

	/** The points of the shape (test hook). */
	public GeoPoint[] getPoints() {
		return points;
	}

	/** A circle of the given radius in metres. */
	public void setCircle(GeoPoint center, int radius) {
		this.points = new GeoPoint[] { center };
		this.radius = radius;
	}
}
