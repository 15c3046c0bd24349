package com.garrivik.bean;

/**
 * All fields start as null or zero and are package-private, so classes in com.garrivik.bean can
 * bypass the setters. Unlike EquInfo, this class is not Serializable.
 */
public class ObdDevice {	
	int _id;
	String btAddr;
	String obdName;
	String deviceId;
	String orgUID;
	String carBrand;
	String carType;
	String store4S;
	String maintainAlert;
	String maintainTime;
	String emissions;
	String fuelType;
	
	/**
	 * isDefault is a long, while isShare and deviceType are ints. Changing any of these types
	 * changes the accessor signatures that callers compile against.
	 */
	long isDefault;
	String deviceOrgUID;
	String belongTo;
	int isShare;
	String ownOrgUID;
	int deviceType;
	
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
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getBtAddr() {
		return btAddr;
	}
	public void setBtAddr(String btAddr) {
		this.btAddr = btAddr;
	}
	public String getObdName() {
		return obdName;
	}
	public void setObdName(String obdName) {
		this.obdName = obdName;
	}
	public String getCarBrand() {
		return carBrand;
	}
	public void setCarBrand(String carBrand) {
		this.carBrand = carBrand;
	}
	public String getCarType() {
		return carType;
	}
	public void setCarType(String carType) {
		this.carType = carType;
	}
	
	
	public String getStore4S() {
		return store4S;
	}
	/**
	 * The parameter is spelled store4s, which differs from the field only in case, so the
	 * assignment needs no this.
	 */
	public void setStore4S(String store4s) {
		store4S = store4s;
	}
	public String getMaintainAlert() {
		return maintainAlert;
	}
	public void setMaintainAlert(String maintainAlert) {
		this.maintainAlert = maintainAlert;
	}
	public String getMaintainTime() {
		return maintainTime;
	}
	public void setMaintainTime(String maintainTime) {
		this.maintainTime = maintainTime;
	}
	public String getEmissions() {
		return emissions;
	}
	public void setEmissions(String emissions) {
		this.emissions = emissions;
	}
	public String getFuelType() {
		return fuelType;
	}
	public void setFuelType(String fuelType) {
		this.fuelType = fuelType;
	}
	public long getIsDefault() {
		return isDefault;
	}
	public void setIsDefault(long isDefault) {
		this.isDefault = isDefault;
	}
	public String getDeviceOrgUID() {
		return deviceOrgUID;
	}
	public void setDeviceOrgUID(String deviceOrgUID) {
		this.deviceOrgUID = deviceOrgUID;
	}
	public String getBelongTo() {
		return belongTo;
	}
	public void setBelongTo(String belongTo) {
		this.belongTo = belongTo;
	}
	public int getIsShare() {
		return isShare;
	}
	public void setIsShare(int isShare) {
		this.isShare = isShare;
	}
	public String getOwnOrgUID() {
		return ownOrgUID;
	}
	public void setOwnOrgUID(String ownOrgUID) {
		this.ownOrgUID = ownOrgUID;
	}
	public int getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	
}
