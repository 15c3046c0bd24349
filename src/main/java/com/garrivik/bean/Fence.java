package com.garrivik.bean;

/**
 * 电子围栏：设备(deviceOrgUID)对某用户(targetOrgUID)的圆形围栏，enable 1为开启，半径单位米
 */
public class Fence {
	private int _id;
	private String deviceOrgUID;
	private String targetOrgUID;
	private int enable;
	private float latitude;
	private float longitude;
	private int radius;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getDeviceOrgUID() {
		return deviceOrgUID;
	}

	public void setDeviceOrgUID(String deviceOrgUID) {
		this.deviceOrgUID = deviceOrgUID;
	}

	public String getTargetOrgUID() {
		return targetOrgUID;
	}

	public void setTargetOrgUID(String targetOrgUID) {
		this.targetOrgUID = targetOrgUID;
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}
}
