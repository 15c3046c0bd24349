package com.garrivik.bean;

/**
 * 维修保养记录：服务器记录编号、设备IMEI、记录时间（毫秒数的字符串）、地点和维修内容
 */
public class RepairRecord {
	private int id;
	private String IMEI;
	private String date;
	private String address;
	private String content;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String IMEI) {
		this.IMEI = IMEI;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
