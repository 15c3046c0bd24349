// Stand-in for the Baidu map SDK (an offline map data service): the state of one city's offline
// package on the phone.
package com.baidu.mapapi.map;

public class MKOLUpdateElement {
	public static final int DOWNLOADING = 1;
	public static final int SUSPENDED = 3;
	public static final int FINISHED = 4;

	public int cityID;
	public String cityName;
	/** Bytes downloaded so far. */
	public int size;
	/** Size of the whole package on the server. */
	public int serversize;
	/** Percent downloaded, 0 to 100. */
	public int ratio;
	public int status;
}
