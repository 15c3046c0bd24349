/*
 * Holds one record of ten fields with getters and setters, and orders records by sort_key so lists
 * of them can be sorted. Only sort_key takes part in compareTo; the id, names, device type,
 * signature, remark and the two orguid fields play no part in the ordering. Serializable lets an
 * instance be written out whole through Java serialization.
 */
package com.garrivik.bean;

import java.io.Serializable;

public class ShareEquInfo implements Serializable,Comparable<ShareEquInfo> {
	private int id;
	private String mobile;
	private String equ_name;
	private String target_name;
	private String device_type;
	private String signature;
	private String orguid;
	private String target_orguid;
	private String sort_key;// 关键字以及排序
	private String target_remark;//终端备注名称

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEqu_name() {
		return equ_name;
	}

	public void setEqu_name(String equ_name) {
		this.equ_name = equ_name;
	}

	public String getTarget_name() {
		return target_name;
	}

	public void setTarget_name(String target_name) {
		this.target_name = target_name;
	}

	public String getDevice_type() {
		return device_type;
	}

	public void setDevice_type(String device_type) {
		this.device_type = device_type;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getOrguid() {
		return orguid;
	}

	public void setOrguid(String orguid) {
		this.orguid = orguid;
	}

	public String getTarget_orguid() {
		return target_orguid;
	}

	public void setTarget_orguid(String target_orguid) {
		this.target_orguid = target_orguid;
	}

	public String getSort_key() {
		return sort_key;
	}

	public void setSort_key(String sort_key) {
		this.sort_key = sort_key;
	}

	/**
	 * The argument and its sort_key must also be non-null: equals returns false for a null key,
	 * and compareToIgnoreCase then throws. Example: "ABC" against "abc" is equal ignoring case, so
	 * compareTo decides; 'A' (65) minus 'a' (97) is negative, so the result is -1 and "ABC" sorts
	 * first.
	 */
	@Override
	public int compareTo(ShareEquInfo another) {
		// sort_key must be non-null on this object, or this call throws a NullPointerException.
		// The result is only ever -1, 0 or 1, and ordering ignores case, so "abc" sorts before
		// "Abd". Keys that differ only in case are ordered case-sensitively.
		if (sort_key.equals(another.getSort_key()))
			return 0;
		else
			return (sort_key.compareToIgnoreCase(another.getSort_key()) != 0
					? sort_key.compareToIgnoreCase(another.getSort_key())
					: sort_key.compareTo(another.getSort_key())) < 0 ? -1
					: 1;
	}

	public String getTarget_remark() {
		return target_remark;
	}

	public void setTarget_remark(String target_remark) {
		this.target_remark = target_remark;
	}

}
