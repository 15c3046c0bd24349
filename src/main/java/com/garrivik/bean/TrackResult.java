package com.garrivik.bean;

/** 轨迹上的一个点 */
public class TrackResult {
	private int id;
	private String user_id;// 编号
	private String nickname;// 昵称
	private double longitude;// 经度
	private double latitude;// 纬度
	private String tel;// 电话号码
	private String record_time;// 记录时间
	private int coordinate_type;// 坐标类型，4为百度坐标
	private Double dis = 0.0;// 到下一个点的距离（米）

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getRecord_time() {
		return record_time;
	}

	public void setRecord_time(String record_time) {
		this.record_time = record_time;
	}

	public int getCoordinate_type() {
		return coordinate_type;
	}

	public void setCoordinate_type(int coordinate_type) {
		this.coordinate_type = coordinate_type;
	}

	public Double getDis() {
		return dis;
	}

	public void setDis(Double dis) {
		this.dis = dis;
	}
}
