/*
 * Static helpers shared by OBDV01 and OBDV02. One turns a four-digit hex fault code into its
 * lettered form, one frames a command string with a length field and a checksum, and one computes
 * an 8-bit character checksum as hex.
 */
package com.eldatro.obd.bluetooth;

import com.eldatro.util.ByteUtils;

public abstract class OBDBase {

	/**
	 * Numeric protocol tags that match the dataVersion values 1 and 2 written by OBDV01 and
	 * OBDV02.
	 */
	public static final int TYPE_V01 = 1;

	public static final int TYPE_V02 = 2;
	
	public static String convertFaultCode(String dtcCode) {

		String result = null;

		// The first hex digit picks a letter and a digit: 0-3 give P0-P3, 4-7 give C0-C3, 8-B give
		// B0-B3 and C-F give U0-U3, so "0301" becomes "P0301" and "C123" becomes "U0123".
		// Lowercase or other characters return null, and an empty string throws.
		switch (dtcCode.charAt(0)) {
		case '0':
			result = dtcCode.replaceFirst("0", "P0");
			break;
		case '1':
			result = dtcCode.replaceFirst("1", "P1");
			break;
		case '2':
			result = dtcCode.replaceFirst("2", "P2");
			break;
		case '3':
			result = dtcCode.replaceFirst("3", "P3");
			break;
		case '4':
			result = dtcCode.replaceFirst("4", "C0");
			break;
		case '5':
			result = dtcCode.replaceFirst("5", "C1");
			break;
		case '6':
			result = dtcCode.replaceFirst("6", "C2");
			break;
		case '7':
			result = dtcCode.replaceFirst("7", "C3");
			break;
		case '8':
			result = dtcCode.replaceFirst("8", "B0");
			break;
		case '9':
			result = dtcCode.replaceFirst("9", "B1");
			break;
		case 'A':
			result = dtcCode.replaceFirst("A", "B2");
			break;
		case 'B':
			result = dtcCode.replaceFirst("B", "B3");
			break;
		case 'C':
			result = dtcCode.replaceFirst("C", "U0");
			break;
		case 'D':
			result = dtcCode.replaceFirst("D", "U1");
			break;
		case 'E':
			result = dtcCode.replaceFirst("E", "U2");
			break;
		case 'F':
			result = dtcCode.replaceFirst("F", "U3");
			break;

		}

		return result;
	}

	public static String convertCmd(String deviceId, String cmd, String data) {
		// The frame is $, then cmd, deviceId, a length field and data, then ByteUtils.checkSum of
		// all of that, then *. Null data gives the field 00 and no payload. The (byte) cast wraps
		// lengths above 127 to negative values.
		String str = cmd+deviceId;
		if(data == null) {
			str += "00";
		}
		else {
			str += ByteUtils.byte2dec((byte)data.length())+data;
		}
		return ("$"+str+ByteUtils.checkSum(str)+"*");
	}

	public static String getCheckSum(String s) {
		// Adds the UTF-16 char codes and keeps the low 8 bits through the byte cast. For "AB" the
		// sum is 65+66=131, which as a byte is -125, bit pattern 0x83.
		int sum = 0;
		for (int i = 0; i < s.length(); i++) {
			sum += (s.charAt(i));
		}
		return ByteUtils.byte2hex((byte) sum);
	}

}
