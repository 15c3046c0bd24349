// Stand-in for the Baidu map SDK (a renderer): a layer of shapes; it keeps the graphics set.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class GraphicsOverlay extends Overlay {
	private final List<Graphic> graphics = new ArrayList<Graphic>();

	public GraphicsOverlay(MapView mapView) {
	}

	/** Adds the graphic and returns its id (its position); a null graphic is ignored. */
	public long setData(Graphic graphic) {
		if (graphic == null) {
			return -1;
		}
		graphics.add(graphic);
		return graphics.size() - 1;
	}

	public void removeAll() {
		graphics.clear();
	}

	public List<Graphic> getAllGraphics() {
		return new ArrayList<Graphic>(graphics);
	}
}
