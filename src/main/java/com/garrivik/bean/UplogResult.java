package com.garrivik.bean;

/**
 * 待发送的日志记录：内容、照片文件和发送类型（1 带照片，0 不带）
 */
public class UplogResult {
	private int id;
	private String url;
	private String content;
	private int send_type;

	public void setId(int id) {
		this.id = id;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setSend_type(int send_type) {
		this.send_type = send_type;
	}
}
