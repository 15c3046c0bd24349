package com.eldatro.util;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class Validate {
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * 是否为11位的手机号码
	 */
	public static boolean validatePhoneNumber(String number) {
		return number != null && PHONE.matcher(number.trim()).matches();
	}
}
