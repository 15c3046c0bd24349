// Stand-in for achartengine (a chart renderer): the shapes a series' points are drawn with.
package org.achartengine.chart;

public enum PointStyle {
	POINT, CIRCLE
}
