/*
 * Wraps one list of TrackResult items, which is null until setResultList stores one.
 */
package com.garrivik.bean;

import java.util.ArrayList;

public class TrackResultObject {
	private ArrayList<TrackResult> resultList = null;

	public ArrayList<TrackResult> getResultList() {
		return resultList;
	}

	public void setResultList(ArrayList<TrackResult> resultList) {
		this.resultList = resultList;
	}
	
}
