package com.eldatro.util;

/**
 * 服务端升级信息文件中的版本信息
 */
public class Version {
	private String appName;
	private boolean force_update;
	private String versionName;
	private int versionCode;
	private String downloadServer;
	private String apkFile;
	private String versiondescribed;

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public boolean getForce_update() {
		return force_update;
	}

	public void setForce_update(boolean force_update) {
		this.force_update = force_update;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getDownloadServer() {
		return downloadServer;
	}

	public void setDownloadServer(String downloadServer) {
		this.downloadServer = downloadServer;
	}

	public String getApkFile() {
		return apkFile;
	}

	public void setApkFile(String apkFile) {
		this.apkFile = apkFile;
	}

	public void setVersiondescribed(String versiondescribed) {
		this.versiondescribed = versiondescribed;
	}
}
