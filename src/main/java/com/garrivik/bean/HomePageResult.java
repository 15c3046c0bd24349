package com.garrivik.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 首页列表的一项：圈子成员或设备，带最近位置（经纬度、地址、更新时间、距离）
 */
public class HomePageResult implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String org_id;
	private String distance;
	private String autograph;
	private String name;
	private String remark_name;
	private String sort_key;
	private String update_time;
	private String isOnline;
	private String time;
	private String address;
	private String pic_url;
	private String longitude;
	private String latitude;
	private String mobile;
	private String coordinate_type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOrg_id() {
		return org_id;
	}

	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getAutograph() {
		return autograph;
	}

	public void setAutograph(String autograph) {
		this.autograph = autograph;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRemark_name() {
		return remark_name;
	}

	public void setRemark_name(String remark_name) {
		this.remark_name = remark_name;
	}

	public String getSort_key() {
		return sort_key;
	}

	public void setSort_key(String sort_key) {
		this.sort_key = sort_key;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	public String getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(String isOnline) {
		this.isOnline = isOnline;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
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

	public String getCoordinate_type() {
		return coordinate_type;
	}

	public void setCoordinate_type(String coordinate_type) {
		this.coordinate_type = coordinate_type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(org_id);
		dest.writeString(distance);
		dest.writeString(autograph);
		dest.writeString(name);
		dest.writeString(remark_name);
		dest.writeString(sort_key);
		dest.writeString(update_time);
		dest.writeString(isOnline);
		dest.writeString(time);
		dest.writeString(address);
		dest.writeString(pic_url);
		dest.writeString(longitude);
		dest.writeString(latitude);
		dest.writeString(mobile);
		dest.writeString(coordinate_type);
	}

	public static final Parcelable.Creator<HomePageResult> CREATOR = new Parcelable.Creator<HomePageResult>() {
		public HomePageResult createFromParcel(Parcel in) {
			HomePageResult r = new HomePageResult();
			r.id = in.readInt();
			r.org_id = in.readString();
			r.distance = in.readString();
			r.autograph = in.readString();
			r.name = in.readString();
			r.remark_name = in.readString();
			r.sort_key = in.readString();
			r.update_time = in.readString();
			r.isOnline = in.readString();
			r.time = in.readString();
			r.address = in.readString();
			r.pic_url = in.readString();
			r.longitude = in.readString();
			r.latitude = in.readString();
			r.mobile = in.readString();
			r.coordinate_type = in.readString();
			return r;
		}

		public HomePageResult[] newArray(int size) {
			return new HomePageResult[size];
		}
	};
}
