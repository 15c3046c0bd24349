package com.garrivik.bean;

/**
 * Holds live readings (bat through instantFuel) alongside running totals. Fields are
 * package-private, and unlike HistoryData this class is not Serializable.
 */
public class RealtimeData {

	float bat;// 蓄电池电压
	int revs;// 转速
	float speed;// 速度
	float coolant;// 冷却液温度
	float load;// 负荷
	float percentFuel;// 节气门开度
	float instantFuel;// 瞬时油耗

	int _id;
	String deviceId;
	long mobileTime;//手机移动时间
	long deviceTime;//手机接收时间
	long tripTime;// 行驶时长
	long idleTime;// 怠速时长
	long stopTime;// 熄火时长
	float distance;// 里程
	float fuel;// 总油耗
	float avgFuel;
	float fuelCorrection;// 油耗校准因子
	/**
	 * Unlike HistoryData, calculateType and fixRate have no initializer here. A new instance
	 * therefore holds 0 for both, which is neither of the types the comment names.
	 */
	int calculateType;// 计算类型 1，FUELFLOWRATE， 2,计算油耗
  	float fixRate;//费用参数
  	
  	int dataVersion;//数据版本
  	/**
  	 * updateTime is separate from mobileTime and deviceTime, and each must be set on its own.
  	 */
  	long updateTime;//数据更新时间
  	
  	float fuel2;
  	float avgFuel2;
	/**
	 * instantFuel2, fuel2 and avgFuel2 sit beside instantFuel, fuel and avgFuel. No code here
	 * links the two sets.
	 */
	float instantFuel2;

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
	public float getInstantFuel2() {
		return instantFuel2;
	}
	public void setInstantFuel2(float instantFuel2) {
		this.instantFuel2 = instantFuel2;
	}

	public long getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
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
	public float getBat() {
		return bat;
	}
	public void setBat(float bat) {
		this.bat = bat;
	}
	public int getRevs() {
		return revs;
	}
	public void setRevs(int revs) {
		this.revs = revs;
	}
	public float getSpeed() {
		return speed;
	}
	public void setSpeed(float speed) {
		this.speed = speed;
	}
	public float getCoolant() {
		return coolant;
	}
	public void setCoolant(float coolant) {
		this.coolant = coolant;
	}
	public float getLoad() {
		return load;
	}
	public void setLoad(float load) {
		this.load = load;
	}
	public float getPercentFuel() {
		return percentFuel;
	}
	public void setPercentFuel(float percentFuel) {
		this.percentFuel = percentFuel;
	}
	public float getInstantFuel() {
		return instantFuel;
	}
	public void setInstantFuel(float instantFuel) {
		this.instantFuel = instantFuel;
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
	@Override
	public String toString() {
		// Lists every field, so a new field has to be added to this string as well.
		return "RealtimeData [bat=" + bat + ", revs=" + revs + ", speed=" + speed + ", coolant=" + coolant + ", load="
				+ load + ", percentFuel=" + percentFuel + ", instantFuel=" + instantFuel + ", _id=" + _id
				+ ", deviceId=" + deviceId + ", mobileTime=" + mobileTime + ", deviceTime=" + deviceTime + ", distance="
				+ distance + ", fuel=" + fuel + ", avgFuel=" + avgFuel + ", tripTime=" + tripTime + ", idleTime="
				+ idleTime + ", stopTime=" + stopTime + ", fuelCorrection=" + fuelCorrection + ", calculateType="
				+ calculateType + ", fixRate=" + fixRate + ", dataVersion=" + dataVersion + ", updateTime=" + updateTime
				+ ", fuel2=" + fuel2 + ", avgFuel2=" + avgFuel2 + ", instantFuel2=" + instantFuel2 + "]";
	}

	
}
