package com.garrivik.bean;

import java.io.Serializable;

/**
 * 一台设备（终端）：名称、类型、位置与所属
 */
public class SelectEquInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id; // 本地数据库的行号
	private String NAME; // 设备名称
	private String device_type; // 设备类型
	private String address; // 地址
	private String autograph; // 签名
	private String sort_key; // 拼音索引
	private String time; // 位置更新时间
	private double distance; // 与我的距离（公里）
	private String orguid; // 设备的机构号
	private String bundle_orguid; // 绑定者的机构号

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNAME() {
		return NAME;
	}

	public void setNAME(String NAME) {
		this.NAME = NAME;
	}

	public String getDevice_type() {
		return device_type;
	}

	public void setDevice_type(String device_type) {
		this.device_type = device_type;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAutograph() {
		return autograph;
	}

	public void setAutograph(String autograph) {
		this.autograph = autograph;
	}

	public String getSort_key() {
		return sort_key;
	}

	public void setSort_key(String sort_key) {
		this.sort_key = sort_key;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getOrguid() {
		return orguid;
	}

	public void setOrguid(String orguid) {
		this.orguid = orguid;
	}

	public String getBundle_orguid() {
		return bundle_orguid;
	}

	public void setBundle_orguid(String bundle_orguid) {
		this.bundle_orguid = bundle_orguid;
	}
}
