/*
 * Turns a history record into a driving score and picks an average fuel figure from several
 * estimates. getScore starts at 100 and subtracts a penalty per overspeed, acceleration and
 * deceleration event. It then applies either high-revs and idle penalties or a long-trip penalty,
 * and floors the result at 0. getAvgFuel derives a tank-based and a speed-and-distance-based
 * estimate and returns the smallest of the measured value and the estimates that apply.
 */
package com.eldatro.obd.bluetooth;

import android.text.TextUtils;
import android.util.Log;

import com.garrivik.bean.HistoryData;

public class ObdDataUtils {

	/**
	 * 计算评分
	 * 
	 * @param data
	 * @param scoretype
	 *            方式
	 * @return
	 */
	public static long getScore(HistoryData data, int scoretype) {
		// 初始100分
		long score = 100;
		String ts[];
		int time;
		// A category is scored only when its count is positive, its value string is non-empty and
		// the split gives exactly count values; otherwise the whole category is skipped. Overspeed
		// costs t/60+1 in integer division, so 130 costs 3.
		if (data.getOverspeedCount() > 0
				&& !TextUtils.isEmpty(data.getOverspeedTime())) {
			ts = data.getOverspeedTime().split(",");

			if (ts.length == data.getOverspeedCount()) {
				for (int i = 0; i < ts.length; i++) {
					time = Integer.parseInt(ts[i]);
					// 超速
					score -= (time / 60) + 1;
				}
			}
		}

		if (data.getAccelerateCount() > 0
				&& !TextUtils.isEmpty(data.getAccelerateTime())) {
			ts = data.getAccelerateTime().split(",");
			// Values are parsed as float and truncated, so "7.8" counts as 7 and costs (7/3)*3+2 =
			// 8.
			if (ts.length == data.getAccelerateCount()) {
				for (int i = 0; i < ts.length; i++) {
					time = (int) Float.parseFloat(ts[i]);
					// 扣分
					score -= ((time / 3) * 3) + 2;
				}
			}
		}
		if (data.getDecelerateCount() > 0
				&& !TextUtils.isEmpty(data.getDecelerateTime())) {
			ts = data.getDecelerateTime().split(",");
			if (ts.length == data.getDecelerateCount()) {
				for (int i = 0; i < ts.length; i++) {
					// This costs 2+(t/4)*3. For example t=9
					// gives 2+6 = 8, which subtracts 8.
					time = (int) Float.parseFloat(ts[i]);
					// 扣分
					score -= 2 + ((time / 4) * 3);
				}
			}
		}

		// scoretype为1时的计算方式
		if (scoretype == 1) {
			// 高转速
			if (data.getHighRevsCount() > 0
					&& !TextUtils.isEmpty(data.getHighRevsTime())) {
				// Each high-revs value costs 5+(t/30)*5, so 65 costs 15; after that, each idle
				// event costs 2.
				ts = data.getHighRevsTime().split(",");
				if (ts.length == data.getHighRevsCount()) {
					for (int i = 0; i < ts.length; i++) {
						time = Integer.parseInt(ts[i]);
						// 高转速
						score -= (5 + (time / 30) * 5);
					}
				}
			}
			// 怠速减分
			if (data.getIdleCount() > 0) {
				score -= data.getIdleCount() * 2;
			}
		} else {
			// Any other scoretype charges long trips instead: 14400 or more costs 5 plus 2 per
			// full 300 beyond it, so 15000 costs 5+2*2 = 9.
			if (data.getTripTime() >= 14400) {
				score -= 5 + ((data.getTripTime() - 14400) / 300) * 2;
			}
		}

		// Only the lower bound is enforced.
		if (score < 0) {
			score = 0;
		}

		return score;
	}
	/**
	 * @param avg1
	 *            有效的平均
	 * @param avg2
	 *            油耗低差
	 * @param avg3
	 *            额定平均
	 * @param tankCapacity
	 *            油箱容量
	 * @param distance
	 *            距离(Km)
	 * @param speed
	 *            当前速度
	 * @return 计算平均
	 */
	public static float getAvgFuel(float avg1, float avg2, float avg3,
			float tankCapacity, float distance, float speed) {
		// avg1实际值
		float x = avg1, y = 0, z = 0;

		// 按油箱容量换算
		if (tankCapacity != 0) {
			// Scales avg2 by tankCapacity/50, so avg2 6 with a tank of 60 gives 7.2.
			y = avg2 * tankCapacity / 50;
		}

		// 按额定平均与速度比例计算
		if (avg3 != 0) {
			float avg4 = 0;

			// 比例 2
			if (speed < 10) {
				avg4 = avg3 * 2;
			}
			// 比例 2-0.7
			else if (speed < 30) {
				avg4 = avg3 * (2 - (((speed - 10) / 20) * 0.7f));
			}
			// 比例 1.3 - 0.2
			else if (speed < 70) {
				avg4 = avg3 * (1.3f - (((speed - 30) / 40) * 0.2f));
			}
			// 比例 1.1 + .2
			else if (speed < 100) {
				avg4 = avg3 * (1.1f + (((speed - 70) / 30) * 0.2f));
			}
			// 比例 1.3 + .2
			else if (speed < 130) {
				avg4 = avg3 * (1.3f + (((speed - 100) / 30) * 0.2f));
			} else {
				avg4 = avg3 * 1.5f;
			}

			// Below distance 5 the estimate blends a start-up rate (avg3 times 1.5, easing toward
			// 1.3 by distance 5) with avg4, weighted by distance/5; from 5 on it is avg4 alone.
			// For example, avg3 8, speed 50 and distance 10 give z = 9.6.
			if (distance < 2) {
				z = avg3 * 1.5f * (5 - distance) / 5 + distance / 5 * avg4;
			} else if (distance < 5) {
				z = avg3 * (1.5f - (((distance - 2) / 3) * 0.2f))
						* (5 - distance) / 5 + distance / 5 * avg4;
			} else {
				z = avg4;
			}
		}

		Log.d("--->avg fuel", " x=" + x + " y=" + y + " z=" + z);

		// z或y不为0时取最小值
		if (z != 0 || y != 0) {

			// A zero z or y is treated as absent. With z zero, y is compared even if negative;
			// with z set, y counts only when positive. For example, x 10, y 7.2 and z 9.6 return
			// 7.2, and with both estimates zero x comes back unchanged.
			if (z == 0) {
				x = Math.min(x, y);
			} else if (y <= 0) {
				x = Math.min(x, z);
			} else {
				x = Math.min(Math.min(x, y), z);
			}
		}
		return x;
	}
}
