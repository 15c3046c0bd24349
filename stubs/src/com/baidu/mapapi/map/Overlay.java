// Stand-in for the Baidu map SDK (a renderer): the base of everything kept in MapView.getOverlays().
package com.baidu.mapapi.map;

public abstract class Overlay {
}
