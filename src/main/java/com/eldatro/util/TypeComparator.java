package com.eldatro.util;

import com.garrivik.bean.PhoneResult;

import java.util.Comparator;

/**
 * 按手机联系人的状态排序：0 可邀请，1 可添加，2 已添加。状态相同的保持原来（拼音）的顺序。
 */
public class TypeComparator implements Comparator<PhoneResult> {

	@Override
	public int compare(PhoneResult lhs, PhoneResult rhs) {
		return lhs.getType() - rhs.getType();
	}
}
