/*
 * Parses protocol version 2 records, which extend version 1: a history record with variable-length
 * lists of event values and an 18-field realtime record, both tagged with data version 2. It also
 * converts between epoch milliseconds and the device's 12-digit yyMMddHHmmss time text. Fields are
 * read by index, so short arrays or bad numbers throw to the caller.
 */
package com.eldatro.obd.bluetooth;

import android.text.TextUtils;

import com.garrivik.bean.HistoryData;
import com.garrivik.bean.RealtimeData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OBDV02 extends OBDBase {

	/**
	 * Indices 0 to 9 are fixed. From index 10, four blocks follow, each a count N and then N
	 * values joined into one comma-separated string, and four single fields close the record. For
	 * example, an overspeed count of 2 puts values at 10 and 11 and the accelerate count at 12;
	 * with 0 accelerations the decelerate count sits at 13.
	 */
	static HistoryData parseHistoryData(String[] hisdata) throws Exception {
		HistoryData data = new HistoryData();

		// 时间戳
		data.setDeviceTime(Long.parseLong(hisdata[0]));
		// Distance (Km)
		data.setDistance(Float.parseFloat(hisdata[1]));
		// Trip Time(Sec)
		data.setTripTime(Long.parseLong(hisdata[2]));
		// Stop Time(Sec)
		data.setIdleTime(Long.parseLong(hisdata[3]));
		// Idle Time(Sec)
		data.setStopTime(Long.parseLong(hisdata[4]));
		// Fuel (liters)
		data.setFuel(Float.parseFloat(hisdata[5]));
		// AVG Fuel (l"100km)
		data.setAvgFuel(Float.parseFloat(hisdata[6]));
		// 校正值
		data.setFuelCorrection(Float.parseFloat(hisdata[7]));
		// 计算方式：OBD(0)/CANBUS(1)/UnitID(2)
		data.setCalculateType(Integer.parseInt(hisdata[8]));
		// 超速次数
		data.setOverspeedCount(Integer.parseInt(hisdata[9]));

		// 超速时间Sec
		int index = 10;
		// A count of 0 or less leaves an empty string; the loop bound is read back through the
		// getter that was just set.
		String temp = "";
		for (int i = 0; i < data.getOverspeedCount(); i++) {
			if (!TextUtils.isEmpty(temp)) {
				temp += ",";
			}
			temp += hisdata[index];
			index++;
		}
		data.setOverspeedTime(temp);

		// 加速次数
		data.setAccelerateCount(Integer.parseInt(hisdata[index]));
		index++;

		temp = "";
		for (int i = 0; i < data.getAccelerateCount(); i++) {
			if (!TextUtils.isEmpty(temp)) {
				temp += ",";
			}
			temp += hisdata[index];
			index++;
		}
		// 级别
		data.setAccelerateTime(temp);

		// 减速次数
		data.setDecelerateCount(Integer.parseInt(hisdata[index]));
		index++;

		temp = "";
		for (int i = 0; i < data.getDecelerateCount(); i++) {
			if (!TextUtils.isEmpty(temp)) {
				temp += ",";
			}
			temp += hisdata[index];
			index++;
		}
		// 级别
		data.setDecelerateTime(temp);

		// 高转速次数
		data.setHighRevsCount(Integer.parseInt(hisdata[index]));
		index++;

		temp = "";

		for (int i = 0; i < data.getHighRevsCount(); i++) {
			if (!TextUtils.isEmpty(temp)) {
				temp += ",";
			}
			temp += hisdata[index];
			index++;
		}
		data.setHighRevsTime(temp);

		// 怠速次数
		data.setIdleCount(Integer.parseInt(hisdata[index]));
		index++;

		// 平均转速
		data.setAvgRevs(Integer.parseInt(hisdata[index]));
		index++;

		// 使用CAN总线计算的油耗
		data.setFuel2(Float.parseFloat(hisdata[index]));
		index++;

		// (AVG Canbus Fuel)平均油耗 [L/100km]
		data.setAvgFuel2(Float.parseFloat(hisdata[index]));
		// index is not advanced after avgFuel2, so any fields after it are ignored.
		data.setDataVersion(2);
		return data;
	}

	/**
	 * Reads the same 15 leading fields as OBDV01 at indices 0 to 14, then three more at 15 to 17.
	 * An array of 15 or 16 fields throws after the first 15 values are already written into rd.
	 */
	static void parseRealtimeData(RealtimeData rd, String[] hisdata)
			throws Exception {

		// "SPEED(KM/H)|RPMS|ENGINET_TEMP(°C)|
		rd.setSpeed(Float.parseFloat(hisdata[0]));
		rd.setRevs(Integer.parseInt(hisdata[1]));
		rd.setCoolant(Float.parseFloat(hisdata[2]));
		// FUEL_LEVEL(%)|LOAD(%)
		rd.setPercentFuel(Float.parseFloat(hisdata[3]));

		rd.setLoad(Float.parseFloat(hisdata[4]));
		// BAT(V)|Trip Time(Sec)
		rd.setBat(Float.parseFloat(hisdata[5]));
		rd.setTripTime(Long.parseLong(hisdata[6]));
		// Stop Time(Sec)|Idle Time(Sec)
		rd.setIdleTime(Long.parseLong(hisdata[7]));
		rd.setStopTime(Long.parseLong(hisdata[8]));

		// Instant Fuel(mL"s)|Distance(Km)
		rd.setInstantFuel(Float.parseFloat(hisdata[9]));
		rd.setDistance(Float.parseFloat(hisdata[10]));
		// Fuel(Liter)|Fuel Hour Rate(L"s)
		rd.setFuel(Float.parseFloat(hisdata[11]));
		rd.setAvgFuel(Float.parseFloat(hisdata[12]));
		// Correction factor|Calculate Type
		rd.setFuelCorrection(Float.parseFloat(hisdata[13]));
		rd.setCalculateType(Integer.parseInt(hisdata[14]));

		//Instant Fuel l"100km|Fuel1(Liter)|Fuel1H Rate(L"s)
		rd.setInstantFuel2(Float.parseFloat(hisdata[15]));
		rd.setFuel2(Float.parseFloat(hisdata[16]));
		rd.setAvgFuel2(Float.parseFloat(hisdata[17]));
		
		rd.setDataVersion(2);

	}

	public static String toOBDTimeString(long time) {
		String pass = "";
		// A zero time returns a fixed 12-character string instead of formatting the epoch.
		if (time == 0) {
			return "100101120101";
		}
		pass = String.valueOf(time);
		// Formats in the default time zone and drops the century from the 14-digit result, leaving
		// yyMMddHHmmss.
		SimpleDateFormat c = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date(time);
		String smsDateStr = c.format(date);
		try {
			pass = smsDateStr;
			// 去掉年份的前两位
			pass = pass.substring(2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pass;
	}

	/**
	 * Inverse of toOBDTimeString for years 2000 to 2099: "20" is prefixed before parsing in the
	 * default time zone. Unparseable text falls back to the current time rather than 0.
	 */
	public static long toParseOBDTime(String start) {
		long time = 0;
		// 开始日期
		SimpleDateFormat dfs = new SimpleDateFormat("yyyyMMddHHmmss");

		try {
			Date begin = dfs.parse("20" + start);
			time = begin.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			time = System.currentTimeMillis();
		}

		return time;
	}
}
