package com.garrivik.bean;

import java.io.Serializable;

/**
 * 一个联系人：通讯录里的好友或手机通讯录里的号码
 */
public class PhoneResult implements Serializable, Comparable<PhoneResult> {
	private static final long serialVersionUID = 1L;

	private int id; // 本地数据库的行号
	private int address_id; // 服务器给出的联系人id
	private String pic_url; // 头像
	private String tel; // 电话
	private String signature; // 个性签名
	private String name; // 用户名称
	private String remake_name; // 备注名称
	private int homepage; // 1 已加到首页
	private String sort_key; // 拼音索引
	private String target_orguid; // 联系人的机构号，不是注册用户时为空
	private int type; // 手机通讯录：0 可邀请，1 可添加，2 已添加

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAddress_id() {
		return address_id;
	}

	public void setAddress_id(int address_id) {
		this.address_id = address_id;
	}

	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRemake_name() {
		return remake_name;
	}

	public void setRemake_name(String remake_name) {
		this.remake_name = remake_name;
	}

	public int getHomepage() {
		return homepage;
	}

	public void setHomepage(int homepage) {
		this.homepage = homepage;
	}

	public String getSort_key() {
		return sort_key;
	}

	public void setSort_key(String sort_key) {
		this.sort_key = sort_key;
	}

	public String getTarget_orguid() {
		return target_orguid;
	}

	public void setTarget_orguid(String target_orguid) {
		this.target_orguid = target_orguid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 按拼音索引排序（不分大小写），没有索引的排在前面
	 */
	@Override
	public int compareTo(PhoneResult another) {
		String a = sort_key == null ? "" : sort_key;
		String b = another.sort_key == null ? "" : another.sort_key;
		return a.compareToIgnoreCase(b);
	}
}
