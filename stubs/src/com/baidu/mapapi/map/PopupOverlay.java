// Stand-in for the Baidu map SDK (a renderer): the bubble layer; it keeps its click listener.
package com.baidu.mapapi.map;

public class PopupOverlay extends Overlay {
	private final PopupClickListener listener;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		this.listener = listener;
	}
}
