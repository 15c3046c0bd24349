// Stand-in for the Baidu map SDK (a map search service): the answer to a driving route search.
package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.List;

public class MKDrivingRouteResult {
	MKPlanNode start;
	MKPlanNode end;
	final List<MKRoutePlan> plans = new ArrayList<MKRoutePlan>();

	public MKPlanNode getStart() {
		return start;
	}

	public MKPlanNode getEnd() {
		return end;
	}

	public MKRoutePlan getPlan(int index) {
		return plans.get(index);
	}
}
