package com.eldatro.util;

/**
 * OBD通讯帧用到的字节转换
 */
public class ByteUtils {

	/**
	 * 一个字节的十六进制文本，两位大写，例如 (byte)0x83 得到 "83"
	 */
	public static String byte2hex(byte b) {
		String hex = Integer.toHexString(b & 0xFF).toUpperCase();
		return hex.length() == 1 ? "0" + hex : hex;
	}

	/**
	 * 一个字节的十进制文本，至少两位，例如 4 得到 "04"
	 */
	public static String byte2dec(byte b) {
		String dec = String.valueOf(b & 0xFF);
		return dec.length() == 1 ? "0" + dec : dec;
	}

	/**
	 * 校验和：各字符相加只取低8位，以两位十六进制表示
	 */
	public static String checkSum(String s) {
		int sum = 0;
		for (int i = 0; i < s.length(); i++) {
			sum += s.charAt(i);
		}
		return byte2hex((byte) sum);
	}
}
