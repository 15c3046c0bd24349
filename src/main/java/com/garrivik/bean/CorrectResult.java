package com.garrivik.bean;

/**
 * 纠偏坐标：一个待纠偏（或已纠偏）的点，index 为它在原列表中的序号
 */
public class CorrectResult {
	private double longitude;
	private double latitude;
	private int index;

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
