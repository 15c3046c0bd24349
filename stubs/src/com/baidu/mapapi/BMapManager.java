// Stand-in for the Baidu map SDK (a renderer): the map engine. init() always succeeds and reports
// the key check as passed (permission state 0); destroy does nothing.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	public boolean init(MKGeneralListener listener) {
		if (listener != null) {
			listener.onGetPermissionState(0);
		}
		return true;
	}

	public void destroy() {
	}
}
