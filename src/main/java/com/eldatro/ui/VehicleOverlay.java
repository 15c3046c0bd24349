/*
 * Baidu map overlay of marker items: taps on an item are reported as handled, while taps elsewhere
 * on the map run the default handling and then report unhandled.
 */
package com.eldatro.ui;

import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class VehicleOverlay extends ItemizedOverlay<OverlayItem> {

	public VehicleOverlay(Drawable mark, MapView mapView) {
		super(mark, mapView);
	}

	@Override
	protected boolean onTap(int i) {
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		super.onTap(p, mapView);
		return false;
	}

}
