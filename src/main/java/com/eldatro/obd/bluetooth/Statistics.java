package com.eldatro.obd.bluetooth;

/**
 * 一段时间（年、月或日）内行程的合计：里程(km)、油耗(L)、总时间与行驶时间(秒)。
 * StatisticsUtils 按行程的时间把每个行程加到所在的日、月、年和总计上。
 */
public class Statistics {
	public float distance = 0;
	public float fuel = 0;
	/** 行驶、怠速、停车时间之和（秒） */
	public long totalTime = 0;
	/** 行驶时间（秒） */
	public long tripTime = 0;
	private String year;
	private String month;

	public void doAdd(float distance, float fuel, long totalTime, long tripTime) {
		this.distance += distance;
		this.fuel += fuel;
		this.totalTime += totalTime;
		this.tripTime += tripTime;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}
}
