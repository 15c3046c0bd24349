package com.eldatro.activity.map;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.mapapi.map.MapView;

/**
 * A MapView that reports zoom level changes. Init() takes the current level as the starting one;
 * from then on each layout pass compares the level and tells the listener when it changed.
 */
public class EnhancedMapView extends MapView {

	public interface OnZoomChangeListener {
		void onZoomChange(MapView view, int newZoom, int oldZoom);
	}

	private OnZoomChangeListener zoomListener;
	private int lastZoom = -1;

	public EnhancedMapView(Context context) {
		super(context);
	}

	public EnhancedMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnZoomChangeListener(OnZoomChangeListener listener) {
		zoomListener = listener;
	}

	public void Init() {
		lastZoom = (int) getZoomLevel();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int zoom = (int) getZoomLevel();
		if (lastZoom != -1 && zoom != lastZoom) {
			int old = lastZoom;
			lastZoom = zoom;
			if (zoomListener != null) {
				zoomListener.onZoomChange(this, zoom, old);
			}
		}
	}
}
