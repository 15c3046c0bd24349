package com.garrivik.bean;

/**
 * 一条消息：message_type "0" 为加联系人请求（status "0" 未处理，"1" 已添加），
 * orgUID 发送者，target_orgUID 接收者，tel 发送者手机号
 */
public class MessageResult {
	private int id;
	private String content;
	private String message_type;
	private String tel;
	private String status;
	private String target_orgUID;
	private String orgUID;
	private String userName;
	private String update_datetime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMessage_type() {
		return message_type;
	}

	public void setMessage_type(String message_type) {
		this.message_type = message_type;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTarget_orgUID() {
		return target_orgUID;
	}

	public void setTarget_orgUID(String target_orgUID) {
		this.target_orgUID = target_orgUID;
	}

	public String getOrgUID() {
		return orgUID;
	}

	public void setOrgUID(String orgUID) {
		this.orgUID = orgUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUpdate_datetime() {
		return update_datetime;
	}

	public void setUpdate_datetime(String update_datetime) {
		this.update_datetime = update_datetime;
	}
}
