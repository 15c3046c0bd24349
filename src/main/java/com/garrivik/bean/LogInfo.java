package com.garrivik.bean;

import java.io.Serializable;

/**
 * 一条日志：内容、发表人、位置和照片
 */
public class LogInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String orgUID;
	private String username;
	private int sex;
	private String title;
	private String content;
	private String address;
	private double latitude;
	private double longitude;
	private String photo_url_1;
	private String source_channel;
	private String update_datetime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOrgUID() {
		return orgUID;
	}

	public void setOrgUID(String orgUID) {
		this.orgUID = orgUID;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getPhoto_url_1() {
		return photo_url_1;
	}

	public void setPhoto_url_1(String photo_url_1) {
		this.photo_url_1 = photo_url_1;
	}

	public String getSource_channel() {
		return source_channel;
	}

	public void setSource_channel(String source_channel) {
		this.source_channel = source_channel;
	}

	public String getUpdate_datetime() {
		return update_datetime;
	}

	public void setUpdate_datetime(String update_datetime) {
		this.update_datetime = update_datetime;
	}
}
