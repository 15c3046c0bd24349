package com.garrivik.bean;

/**
 * 故障码记录（tbl_obd_fault_code）：设备上报或最新检测到的一组故障码，sync为0表示未同步到服务器
 */
public class ObdFaultCode {
	int _id;
	String deviceId;
	int sync;
	long mobileTime;
	long deviceTime;
	String faultCode;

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

	public String getFaultCode() {
		return faultCode;
	}

	public void setFaultCode(String faultCode) {
		this.faultCode = faultCode;
	}

	@Override
	public String toString() {
		return "ObdFaultCode [_id=" + _id + ", deviceId=" + deviceId + ", sync=" + sync + ", mobileTime=" + mobileTime + ", deviceTime=" + deviceTime + ", faultCode=" + faultCode + "]";
	}
}
