/*
 * Parses protocol version 1 records that arrive as string arrays already split into fields. A
 * 9-field history record becomes a new HistoryData, and a 15-field realtime record fills an
 * existing RealtimeData; both are tagged with data version 1. Fields are read by fixed index, so a
 * short array throws ArrayIndexOutOfBoundsException and a malformed number throws
 * NumberFormatException to the caller.
 */
package com.eldatro.obd.bluetooth;

import com.garrivik.bean.HistoryData;
import com.garrivik.bean.RealtimeData;

public class OBDV01 extends OBDBase {

	/**
	 * Reads indices 0 to 8 in the order below; extra trailing fields are ignored.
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
		data.setDataVersion(1);
		return data;
	}

	/**
	 * Fills rd in place rather than returning a new object, reading indices 0 to 14; fields set
	 * before a parse failure stay changed.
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

		//Fuel(Liter)|Fuel Hour Rate(L"H)
		rd.setFuel(Float.parseFloat(hisdata[11]));
		rd.setAvgFuel(Float.parseFloat(hisdata[12]));

		
		//Correction factor|Calculate Type
		rd.setFuelCorrection(Float.parseFloat(hisdata[13]));
		rd.setCalculateType(Integer.parseInt(hisdata[14]));
		
		rd.setDataVersion(1);
	}
	
	/**
	 * Computes end*1000+start; for example, start 250 and end 1700 give 1700250.
	 */
	public static long toParseOBDTime(long start , long  end){
		return (end*1000)+start;
	}
}
