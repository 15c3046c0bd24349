package com.eldatro.util;

import android.content.Context;

import com.eldatro.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具：服务端时间为 yyyy-MM-dd HH:mm:ss，界面上的时间为 yyyy-MM-dd HH:mm。
 */
public class TimeUtils {

	/**
	 * yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd HH:mm 转为毫秒；不能解析时为0
	 */
	public static long getLongFromStrTime(String time) {
		Date date = parse(time);
		return date == null ? 0 : date.getTime();
	}

	/**
	 * 只取时间的时分，如 2013-05-06 08:09:10 为 08:09；不能解析时原样返回
	 */
	public static String getDisTime(String time) {
		Date date = parse(time);
		return date == null ? time : new SimpleDateFormat("HH:mm").format(date);
	}

	/**
	 * 今天的日期 yyyy-MM-dd
	 */
	public static String getStringDateShort() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * 时间的日期部分 yyyy-MM-dd，如 2013-05-06 08:09:10 为 2013-05-06；不能解析时原样返回
	 */
	public static String strToDateLong(String time) {
		Date date = parse(time);
		return date == null ? time : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * 不是今天的时间显示月日时分，如 2013-05-06 08:09:10 为 05-06 08:09；不能解析时原样返回
	 */
	public static String getDateTime(String time) {
		Date date = parse(time);
		return date == null ? time : new SimpleDateFormat("MM-dd HH:mm").format(date);
	}

	/**
	 * 现在的时间 yyyyMMddHHmmss，用作上传文件名
	 */
	public static String getStringDate() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * 现在的时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurrentDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * yyyy-MM-dd HH:mm:ss 转为毫秒（服务器的时间）；不能解析时为0
	 */
	public static long getLongFromDateTime(String time) {
		return getLongFromStrTime(time);
	}

	/**
	 * 毫秒转为 yyyy-MM-dd HH:mm:ss
	 */
	public static String timeToString(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	/**
	 * 时间的年份，如 "2016"
	 */
	public static String getYear(long time) {
		return new SimpleDateFormat("yyyy").format(new Date(time));
	}

	/**
	 * 时间的月份，两位，如 "03"
	 */
	public static String getMonth(long time) {
		return new SimpleDateFormat("MM").format(new Date(time));
	}

	/**
	 * 时间的日，两位，如 "09"
	 */
	public static String getDay(long time) {
		return new SimpleDateFormat("dd").format(new Date(time));
	}

	/**
	 * yyyyMMddHHmmss 转为毫秒；不能解析时为0
	 */
	public static long getTimeInMillis(String time) {
		try {
			return new SimpleDateFormat("yyyyMMddHHmmss").parse(time).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 某年某月的天数，month 从1开始，如 (2016, 2) 为 29
	 */
	public static int getEndDayOfMonth(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		return cal.getActualMaximum(Calendar.DATE);
	}

	/**
	 * 时间所在那一周的星期一 0点
	 */
	public static long getCurrentMonday(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// 星期日算作一周的最后一天
		int days = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		cal.add(Calendar.DATE, -days);
		return cal.getTimeInMillis();
	}

	/**
	 * 时间所在那一周的上一个星期一 0点
	 */
	public static long getPreviousMonday(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getCurrentMonday(time));
		cal.add(Calendar.DATE, -7);
		return cal.getTimeInMillis();
	}

	/**
	 * 时间所在那一周的下一个星期一 0点
	 */
	public static long getNextMonday(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getCurrentMonday(time));
		cal.add(Calendar.DATE, 7);
		return cal.getTimeInMillis();
	}

	/**
	 * 秒数转为时、分、秒文本，如 3725 为 1小时2分钟5秒
	 */
	public static String secondsToText(long time, Context context) {
		if (time < 60) {
			return time + context.getString(R.string.second);
		} else if (time < 3600) {
			return time / 60 + context.getString(R.string.minuts) + time % 60 + context.getString(R.string.second);
		}
		return time / 3600 + context.getString(R.string.hours) + time % 3600 / 60 + context.getString(R.string.minuts)
				+ time % 60 + context.getString(R.string.second);
	}

	private static Date parse(String time) {
		if (time == null) {
			return null;
		}
		String[] formats = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" };
		for (String f : formats) {
			try {
				return new SimpleDateFormat(f).parse(time.trim());
			} catch (Exception e) {
			}
		}
		return null;
	}
}
