// Stand-in for the Baidu map SDK (a renderer): a layer of labels; it keeps the labels added.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class TextOverlay extends Overlay {
	private final List<TextItem> texts = new ArrayList<TextItem>();

	public TextOverlay(MapView mapView) {
	}

	public void addText(TextItem item) {
		texts.add(item);
	}

	public boolean removeAll() {
		texts.clear();
		return true;
	}

	public List<TextItem> getAllText() {
		return new ArrayList<TextItem>(texts);
	}
}
