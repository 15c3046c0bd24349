// Stand-in for the Baidu map SDK (a renderer): hears clicks on a PopupOverlay's bubble.
package com.baidu.mapapi.map;

public interface PopupClickListener {
	void onClickedPopup(int index);
}
