/*
 * Holds one sharing link between a parent terminal (orgUID, username) and a child terminal
 * (target_orgUID, target_username), with three int flags that switch diary, track and position
 * access. Fields are set either all at once through the eight-argument constructor or one by one
 * through setters after the no-argument constructor.
 */
package com.garrivik.bean;

import java.io.Serializable;

/** 共享用户 */
public class ShareInfo implements Serializable {

	private int id;//终端编号
	private String orgUID;//父终端UID
	private int rights_diary;//日记权限权限  0：表示关闭   1：表示开启 
	private int rights_track;//轨迹权限  0：表示关闭 1：表示开启
	private int rights_position;//位置权限  0：表示关闭 1：表示开启
	private String username;//共享发送人的名称
	private String target_orgUID; //子终端编号
	private String target_username;//共享别人的名称

	/**
	 * Arguments are positional and three ints sit side by side, so swapping them silently gives
	 * the wrong right; the order is diary, track, then position, and no value is range-checked.
	 */
	public ShareInfo(int id, String orgUID, int rights_diary,int rights_track,
			int rights_position,String username,String target_orgUID,String target_username) {
		this.id = id;
		this.orgUID = orgUID;
		this.rights_diary = rights_diary;
		this.rights_track = rights_track;
		this.rights_position = rights_position;
		this.username = username;
		this.target_orgUID = target_orgUID;
		this.target_username = target_username;
	}
    /**
     * Leaves all three rights at 0, which the field comments define as closed, and every string
     * null.
     */
    public ShareInfo(){};
    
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

	public int getRights_diary() {
		return rights_diary;
	}

	public void setRights_diary(int rights_diary) {
		this.rights_diary = rights_diary;
	}

	public int getRights_track() {
		return rights_track;
	}

	public void setRights_track(int rights_track) {
		this.rights_track = rights_track;
	}

	public int getRights_position() {
		return rights_position;
	}

	public void setRights_position(int rights_position) {
		this.rights_position = rights_position;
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
