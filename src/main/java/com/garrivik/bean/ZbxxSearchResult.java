/*
 * Carries one terminal search result, fifteen string fields from distance and coordinates to
 * sharing flags and online state, and moves it between Android components as a Parcelable. Every
 * value is a String, including distance, longitude, latitude and the 0/1 flags, so callers parse
 * numbers themselves. writeToParcel writes the fields in one fixed sequence, the Parcel
 * constructor reads them back in that same sequence, and CREATOR is the hook the platform calls to
 * rebuild instances and arrays.
 */
package com.garrivik.bean;

import android.os.Parcel;
import android.os.Parcelable;

/** 终端信息搜索返回的结果 */
public class ZbxxSearchResult implements Parcelable {
	private String distance;// 距离
	private String coordinate_type;// 坐标类型
	private String username;// 用户名
	private String update_datetime;// 最近一次位置更新时间
	private String address;// 地址
	private String longitude;// 经度
	private String latitude;// 纬度
	private String mobile;// 电话号码
	private String target_username;// 终端用户名称
	private String rights_track;//轨迹是否共享  0 ：表示不共享 1：表示共享
	private String rights_diary;//日记是否共享  0 ：表示不共享 1：表示共享
	private String rights_position; //位置是否共享  0 ：表示不共享 1：表示共享  
	private String online;//在线状态 0：表示离线 1：表示在线
	private String orguid;//父终端编号
	private String target_orguid;//子终端编号
	
	public String getCoordinate_type() {
		return coordinate_type;
	}

	public void setCoordinate_type(String coordinate_type) {
		this.coordinate_type = coordinate_type;
	}

	public String getOnline() {
		return online;
	}

	public void setOnline(String online) {
		this.online = online;
	}

	public String getTarget_username() {
		return target_username;
	}

	public void setTarget_username(String target_username) {
		this.target_username = target_username;
	}

	public String getOrguid() {
		return orguid;
	}

	public void setOrguid(String orguid) {
		this.orguid = orguid;
	}

	public String getTarget_orguid() {
		return target_orguid;
	}

	public void setTarget_orguid(String target_orguid) {
		this.target_orguid = target_orguid;
	}

	public String getRights_track() {
		return rights_track;
	}

	public void setRights_track(String rights_track) {
		this.rights_track = rights_track;
	}

	public String getRights_diary() {
		return rights_diary;
	}

	public void setRights_diary(String rights_diary) {
		this.rights_diary = rights_diary;
	}

	public String getRights_position() {
		return rights_position;
	}

	public void setRights_position(String rights_position) {
		this.rights_position = rights_position;
	}
	
	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUpdate_datetime() {
		return update_datetime;
	}

	public void setUpdate_datetime(String update_datetime) {
		this.update_datetime = update_datetime;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	/**
	 * Leaves every field null; values then come from the setters.
	 */
	public ZbxxSearchResult() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Because every field is a
	 * String, swapping two reads raises no error and just puts one value in the other field, for
	 * example longitude into latitude; a new field must be added at the same place in both
	 * methods.
	 */
	public ZbxxSearchResult(Parcel in) {
		distance = in.readString();
		username = in.readString();
		update_datetime = in.readString();
		address = in.readString();
		longitude = in.readString();
		latitude = in.readString();
		mobile = in.readString();
		target_username = in.readString();
		orguid = in.readString();
		target_orguid = in.readString();
		rights_track = in.readString();
		rights_diary = in.readString();
		rights_position = in.readString();
		online = in.readString();
		coordinate_type = in.readString();
	}

	/** 实现Parcelable接口所必须的函数，返回 0 即可 */
	@Override
	public int describeContents() {
		// No field holds a file descriptor, so no CONTENTS_FILE_DESCRIPTOR bit is set.
		return 0;
	}

	/** 实现Parcelable接口所必须的函数 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep this order in step with the Parcel constructor: distance, username,
		// update_datetime, address, longitude, latitude, mobile, target_username, orguid,
		// target_orguid, then track, diary and position rights, then online and coordinate_type.
		dest.writeString(distance);
		// A null field is written as a null string and read back as null, so unset fields survive
		// the round trip.
		dest.writeString(username);
		dest.writeString(update_datetime);
		dest.writeString(address);
		dest.writeString(longitude);
		dest.writeString(latitude);
		dest.writeString(mobile);
		dest.writeString(target_username);
		dest.writeString(orguid);
		dest.writeString(target_orguid);
		dest.writeString(rights_track);
		dest.writeString(rights_diary);
		dest.writeString(rights_position);
		dest.writeString(online);
		dest.writeString(coordinate_type);
	}

	/**
	 * 实现Parcelable接口所必须的CREATOR 用来实现从Parcel中取出序列化的对象(反序列化)
	 */
	public static final Parcelable.Creator<ZbxxSearchResult> CREATOR = new Creator<ZbxxSearchResult>() {

		// Delegates to the Parcel constructor, which consumes the fifteen strings in writing
		// order.
		@Override
		public ZbxxSearchResult createFromParcel(Parcel source) {
			return new ZbxxSearchResult(source);
		}

		@Override
		public ZbxxSearchResult[] newArray(int size) {
			// Returns a new array of the given size with every slot null.
			return new ZbxxSearchResult[size];
		}
	};
	
}
