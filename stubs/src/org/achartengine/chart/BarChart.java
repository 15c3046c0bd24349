// Stand-in for achartengine (a chart renderer): only the bar chart kinds, as ChartFactory takes them.
package org.achartengine.chart;

public class BarChart {
	public enum Type {
		DEFAULT, STACKED
	}
}
