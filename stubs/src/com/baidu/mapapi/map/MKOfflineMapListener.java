// Stand-in for the Baidu map SDK (an offline map data service): hears the state of the offline
// maps (a download's progress, a new offline package found).
package com.baidu.mapapi.map;

public interface MKOfflineMapListener {
	/** type: MKOfflineMap.TYPE_DOWNLOAD_UPDATE, with state the city id. */
	void onGetOfflineMapState(int type, int state);
}
