package com.garrivik.bean;

/**
 * Every field, including error_time, is a String and stays null until set. Unlike EquInfo, this
 * class is not Serializable.
 */
public class ErrorDesp {
	private String error_code;
	private String error_time;
	private String error_content;
	private String device_id;
	public String getError_code() {
		return error_code;
	}
	public void setError_code(String error_code) {
		this.error_code = error_code;
	}
	public String getError_time() {
		return error_time;
	}
	public void setError_time(String error_time) {
		this.error_time = error_time;
	}
	public String getError_content() {
		return error_content;
	}
	public void setError_content(String error_content) {
		this.error_content = error_content;
	}
	public String getDevice_id() {
		return device_id;
	}
	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
	
	
}
