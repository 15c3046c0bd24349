package com.garrivik.bean;

import java.io.Serializable;

/**
 * Fields are package-private, so other classes in com.garrivik.bean can read and write them
 * without the accessors.
 */
public class HistoryData implements Serializable {

	/**
	 * Because the UID is fixed, adding fields stays compatible with earlier serialized copies.
	 * Changing this value makes all of them fail to deserialize.
	 */
	private static final long serialVersionUID = -1L;
	int _id;
	String deviceId;
	/**
	 * sync is an int, not a boolean, so any value can be stored in it.
	 */
	int sync;//标示是否同步
	long mobileTime=0;//手机时间
	long deviceTime;//设备时间
	long tripTime=0;//行驶时长
	long idleTime=0;//怠速时长
	long stopTime=0;//熄火时长
	float avgFuel=0;
	float fuel=0;//总油耗
	float distance=0;//里程
	float avgSpeed=0;//平均速度
	float fuelCorrection=0;//油耗校准因子
	/**
	 * A new instance starts with calculateType 1 and fixRate 1, not 0. Code that builds a record
	 * without setting them gets these values.
	 */
	int calculateType=1;//计算类型 1，FUELFLOWRATE， 2,计算油耗
  	float fixRate=1 ;//费用参数
  	
  	int overspeedCount;
  	/**
  	 * Each event kind pairs an int count with a String time. Nothing here keeps the count
  	 * consistent with the String's content.
  	 */
  	String overspeedTime;
	
	int accelerateCount;//急加速
	String accelerateTime;

	int decelerateCount;//急减速
	String decelerateTime;
	
	int highRevsCount;//高转速
	String highRevsTime;
	
	int idleCount;//发动机计数
	int avgRevs;//平均转速
	/**
	 * fuel2 and avgFuel2 sit beside fuel and avgFuel and default to 0. No code here derives one
	 * pair from the other.
	 */
	float fuel2;
	float avgFuel2;
	
	/**
	 * dataVersion stays 0 when never set.
	 */
	int dataVersion;//数据版本

	public float getAvgSpeed() {
		return avgSpeed;
	}

	public void setAvgSpeed(float avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	public int getDataVersion() {
		return dataVersion;
	}
	public void setDataVersion(int dataVersion) {
		this.dataVersion = dataVersion;
	}
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public int getSync() {
		return sync;
	}
	public void setSync(int sync) {
		this.sync = sync;
	}
	public long getMobileTime() {
		return mobileTime;
	}
	public void setMobileTime(long mobileTime) {
		this.mobileTime = mobileTime;
	}

	public long getDeviceTime() {
		return deviceTime;
	}
	public void setDeviceTime(long deviceTime) {
		this.deviceTime = deviceTime;
	}
	public float getDistance() {
		return distance;
	}
	public void setDistance(float distance) {
		this.distance = distance;
	}
	public float getFuel() {
		return fuel;
	}
	public void setFuel(float fuel) {
		this.fuel = fuel;
	}
	public float getAvgFuel() {
		return avgFuel;
	}
	public void setAvgFuel(float avgFuel) {
		this.avgFuel = avgFuel;
	}
	public long getTripTime() {
		return tripTime;
	}
	public void setTripTime(long tripTime) {
		this.tripTime = tripTime;
	}
	public long getIdleTime() {
		return idleTime;
	}
	public void setIdleTime(long idleTime) {
		this.idleTime = idleTime;
	}
	public long getStopTime() {
		return stopTime;
	}
	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
	}
	public float getFuelCorrection() {
		return fuelCorrection;
	}
	public void setFuelCorrection(float fuelCorrection) {
		this.fuelCorrection = fuelCorrection;
	}
	public int getCalculateType() {
		return calculateType;
	}
	public void setCalculateType(int calculateType) {
		this.calculateType = calculateType;
	}
	public float getFixRate() {
		return fixRate;
	}
	public void setFixRate(float fixRate) {
		this.fixRate = fixRate;
	}
	public int getOverspeedCount() {
		return overspeedCount;
	}
	public void setOverspeedCount(int overspeedCount) {
		this.overspeedCount = overspeedCount;
	}
	public String getOverspeedTime() {
		return overspeedTime;
	}
	public void setOverspeedTime(String overspeedTime) {
		this.overspeedTime = overspeedTime;
	}
	public int getAccelerateCount() {
		return accelerateCount;
	}
	public void setAccelerateCount(int accelerateCount) {
		this.accelerateCount = accelerateCount;
	}
	public String getAccelerateTime() {
		return accelerateTime;
	}
	public void setAccelerateTime(String accelerateTime) {
		this.accelerateTime = accelerateTime;
	}
	public int getDecelerateCount() {
		return decelerateCount;
	}
	public void setDecelerateCount(int decelerateCount) {
		this.decelerateCount = decelerateCount;
	}
	public String getDecelerateTime() {
		return decelerateTime;
	}
	public void setDecelerateTime(String decelerateTime) {
		this.decelerateTime = decelerateTime;
	}
	public int getHighRevsCount() {
		return highRevsCount;
	}
	public void setHighRevsCount(int highRevsCount) {
		this.highRevsCount = highRevsCount;
	}
	public String getHighRevsTime() {
		return highRevsTime;
	}
	public void setHighRevsTime(String highRevsTime) {
		this.highRevsTime = highRevsTime;
	}
	public int getIdleCount() {
		return idleCount;
	}
	public void setIdleCount(int idleCount) {
		this.idleCount = idleCount;
	}
	public int getAvgRevs() {
		return avgRevs;
	}
	public void setAvgRevs(int avgRevs) {
		this.avgRevs = avgRevs;
	}
	public float getFuel2() {
		return fuel2;
	}
	public void setFuel2(float fuel2) {
		this.fuel2 = fuel2;
	}
	public float getAvgFuel2() {
		return avgFuel2;
	}
	public void setAvgFuel2(float avgFuel2) {
		this.avgFuel2 = avgFuel2;
	}
	@Override
	public String toString() {
		return "HistoryData [_id=" + _id + ", deviceId=" + deviceId + ", sync=" + sync + ", mobileTime=" + mobileTime
				+ ", deviceTime=" + deviceTime + ", distance=" + distance + ", fuel=" + fuel + ", avgFuel=" + avgFuel
				+ ", tripTime=" + tripTime + ", idleTime=" + idleTime + ", stopTime=" + stopTime + ", fuelCorrection="
				+ fuelCorrection + ", calculateType=" + calculateType + ", fixRate=" + fixRate + ", overspeedCount="
				+ overspeedCount + ", overspeedTime=" + overspeedTime + ", accelerateCount=" + accelerateCount
				+ ", accelerateTime=" + accelerateTime + ", decelerateCount=" + decelerateCount + ", decelerateTime="
				+ decelerateTime + ", highRevsCount=" + highRevsCount + ", highRevsTime=" + highRevsTime
				+ ", idleCount=" + idleCount + ", avgRevs=" + avgRevs + ", fuel2=" + fuel2 + ", avgFuel2=" + avgFuel2
				+ ", dataVersion=" + dataVersion + "]";
	}

	
}
