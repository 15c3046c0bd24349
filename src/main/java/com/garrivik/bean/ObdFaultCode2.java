package com.garrivik.bean;

/**
 * 单个故障码的状态（tbl_obd_fault_code2）：是否当前存在、出现和最后一次检测到的时间，以及服务器给出的说明
 */
public class ObdFaultCode2 {
	String deviceId;
	String faultCode;
	int isCurrent;
	long startTime;
	long endTime;
	String flag;
	String category;
	String definition;
	String meaning;
	String solution;
	int sync;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getFaultCode() {
		return faultCode;
	}

	public void setFaultCode(String faultCode) {
		this.faultCode = faultCode;
	}

	public int getIsCurrent() {
		return isCurrent;
	}

	public void setIsCurrent(int isCurrent) {
		this.isCurrent = isCurrent;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public String getMeaning() {
		return meaning;
	}

	public void setMeaning(String meaning) {
		this.meaning = meaning;
	}

	public String getSolution() {
		return solution;
	}

	public void setSolution(String solution) {
		this.solution = solution;
	}

	public int getSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	@Override
	public String toString() {
		return "ObdFaultCode2 [deviceId=" + deviceId + ", faultCode=" + faultCode + ", isCurrent=" + isCurrent + ", startTime=" + startTime + ", endTime=" + endTime + ", flag=" + flag + ", category=" + category + ", definition=" + definition + ", meaning=" + meaning + ", solution=" + solution + ", sync=" + sync + "]";
	}
}
