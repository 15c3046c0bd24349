// Stand-in for the Baidu map SDK (a renderer): a point of interest on the base map; the stand-in
// draws no base map, so none is ever clicked.
package com.baidu.mapapi.map;

public class MapPoi {
}
