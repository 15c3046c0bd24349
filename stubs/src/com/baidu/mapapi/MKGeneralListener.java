// Stand-in for the Baidu map SDK (a renderer): hears the engine's network and key-check states.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
