// Stand-in for the Baidu map SDK (a renderer): a layer of markers. It keeps the items added; a tap
// on the map (MapView turns it into a GeoPoint) selects the item drawn nearest to it.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/** How far from a marker, in pixels, a tap still selects it. */
	private static final int TAP_RADIUS = 40;

	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public boolean removeAll() {
		items.clear();
		return true;
	}

	public ArrayList<Item> getAllItem() {
		return new ArrayList<Item>(items);
	}

	protected Item createItem(int i) {
		return items.get(i);
	}

	public int size() {
		return items.size();
	}

	protected boolean onTap(int index) {
		return false;
	}

	public boolean onTap(GeoPoint pt, MapView mapView) {
		if (pt == null || mapView == null) {
			return false;
		}
		Point tap = mapView.toPixels(pt);
		int best = -1;
		long bestDistance = (long) TAP_RADIUS * TAP_RADIUS;
		for (int i = 0; i < size(); i++) {
			Item item = createItem(i);
			if (item == null || item.getPoint() == null) {
				continue;
			}
			Point p = mapView.toPixels(item.getPoint());
			long dx = p.x - tap.x;
			long dy = p.y - tap.y;
			if (dx * dx + dy * dy <= bestDistance) {
				bestDistance = dx * dx + dy * dy;
				best = i;
			}
		}
		return best >= 0 && onTap(best);
	}
}
