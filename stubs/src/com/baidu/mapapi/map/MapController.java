// Stand-in for the Baidu map SDK (a renderer): keeps the map's centre and zoom level.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	static final float MIN_ZOOM = 3;
	static final float MAX_ZOOM = 19;

	private final MapView mapView;
	GeoPoint center = new GeoPoint(39915000, 116404000);
	float zoom = 12;
	boolean clickEnabled = true;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		if (point != null) {
			center = point;
			mapView.requestLayout();
		}
	}

	/** Moves at once; the "animation" finishes on the main looper. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
		mapView.animationFinished();
	}

	public float setZoom(float level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		mapView.requestLayout();
		return zoom;
	}

	public boolean zoomIn() {
		float old = zoom;
		return setZoom(zoom + 1) != old;
	}

	public boolean zoomOut() {
		float old = zoom;
		return setZoom(zoom - 1) != old;
	}

	/** Picks the largest whole zoom level at which both spans fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = mapView.getWidth() > 0 ? mapView.getWidth() : 480;
		int height = mapView.getHeight() > 0 ? mapView.getHeight() : 800;
		float level = MAX_ZOOM;
		while (level > MIN_ZOOM && (lonSpanE6 / 1e6 > width * MapView.degreesPerPixel(level)
				|| latSpanE6 / 1e6 > height * MapView.degreesPerPixel(level))) {
			level--;
		}
		setZoom(level);
	}

	public void enableClick(boolean enabled) {
		clickEnabled = enabled;
	}
}
