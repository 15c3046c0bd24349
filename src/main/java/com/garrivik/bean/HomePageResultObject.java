package com.garrivik.bean;

import java.util.ArrayList;

public class HomePageResultObject {

	/**
	 * Starts empty, not null. The getter returns this same list, so changes made by callers show
	 * up here. After setResultList(null) the getter returns null.
	 */
	private ArrayList<HomePageResult> resultList=new ArrayList<>();
	private String inCircle;
	private int total;
	
	public ArrayList<HomePageResult> getResultList() {
		return resultList;
	}
	public void setResultList(ArrayList<HomePageResult> resultList) {
		this.resultList = resultList;
	}
	public String getInCircle() {
		return inCircle;
	}
	public void setInCircle(String inCircle) {
		this.inCircle = inCircle;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	
	
}
