package com.garrivik.bean;

/**
 * 日志模板：数据库中的编号和模板内容
 */
public class TemplateResult {
	private int id;
	private String content;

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
}
