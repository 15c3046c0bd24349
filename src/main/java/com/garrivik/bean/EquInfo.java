package com.garrivik.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape. Adding, removing
 * or retyping a field makes earlier serialized instances unreadable.
 */
public class EquInfo implements Serializable{
	private String ORGUID;
	private String IMEI;
	private String NAME;
	private String MOBILE;
	private String bundMobile;
	private String bundName;
	private String bundle_orguid;

	public String getBundName() {
		return bundName;
	}
	public void setBundName(String bundName) {
		this.bundName = bundName;
	}
	public String getORGUID() {
		return ORGUID;
	}
	public void setORGUID(String oRGUID) {
		ORGUID = oRGUID;
	}
	public String getIMEI() {
		return IMEI;
	}
	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}
	public String getNAME() {
		return NAME;
	}
	public void setNAME(String nAME) {
		NAME = nAME;
	}
	public String getMOBILE() {
		return MOBILE;
	}
	public void setMOBILE(String mOBILE) {
		MOBILE = mOBILE;
	}
	public String getBundle_orguid() {
		return bundle_orguid;
	}
	public void setBundle_orguid(String bundle_orguid) {
		this.bundle_orguid = bundle_orguid;
	}
	public String getBundMobile() {
		return bundMobile;
	}
	public void setBundMobile(String bundMobile) {
		this.bundMobile = bundMobile;
	}
	
}
