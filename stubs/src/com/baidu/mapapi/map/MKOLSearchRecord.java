// Stand-in for the Baidu map SDK (an offline map data service): a province or city of the offline
// map catalogue.
package com.baidu.mapapi.map;

import java.util.ArrayList;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	/** Size of the offline package in bytes (a province: all its cities). */
	public int size;
	/** A province's cities, null for a city. */
	public ArrayList<MKOLSearchRecord> childCities;
}
