package com.garrivik.ftp;

/**
 * FTP上传的结果
 */
public class Result {
	private boolean succeed = false;

	public boolean isSucceed() {
		return succeed;
	}

	public void setSucceed(boolean succeed) {
		this.succeed = succeed;
	}
}
