package com.garrivik.bean;

/**
 * 我的OBD共享记录：记录编号、共享的设备IMEI、设备名称（username）和被共享人（target_orgUID、target_username）
 */
public class MyOBDShare {
	private int id;
	private String IMEI;
	private String username;
	private String target_orgUID;
	private String target_username;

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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getTarget_orgUID() {
		return target_orgUID;
	}

	public void setTarget_orgUID(String target_orgUID) {
		this.target_orgUID = target_orgUID;
	}

	public String getTarget_username() {
		return target_username;
	}

	public void setTarget_username(String target_username) {
		this.target_username = target_username;
	}
}
