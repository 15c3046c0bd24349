package com.garrivik.bean;

import java.util.ArrayList;

/** 周边信息搜索的一页结果及总条数 */
public class ZbxxResultObject {
	private int total = 0;
	private ArrayList<ZbxxSearchResult> resultList = new ArrayList<ZbxxSearchResult>();

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public ArrayList<ZbxxSearchResult> getResultList() {
		return resultList;
	}

	public void setResultList(ArrayList<ZbxxSearchResult> resultList) {
		this.resultList = resultList;
	}
}
