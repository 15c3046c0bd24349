package com.garrivik.bean;

/**
 * 车辆报警记录：哪台设备、何种报警、报警时间和报警时的定位点
 */
public class VehicleAlarm {
	private int _id;
	private String orgUID;
	private String targetOrgUID;
	private String deviceName;
	private String deviceType;
	private String alarmType;
	private String alarmTime;
	private String locationTime;
	private float latitude;
	private float longitude;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getOrgUID() {
		return orgUID;
	}

	public void setOrgUID(String orgUID) {
		this.orgUID = orgUID;
	}

	public String getTargetOrgUID() {
		return targetOrgUID;
	}

	public void setTargetOrgUID(String targetOrgUID) {
		this.targetOrgUID = targetOrgUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	public String getLocationTime() {
		return locationTime;
	}

	public void setLocationTime(String locationTime) {
		this.locationTime = locationTime;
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
}
