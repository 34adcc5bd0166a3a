/*
 * Formats and parses dates with SimpleDateFormat in the default time zone and locale, and does
 * date arithmetic through Calendar. Each call builds its own formatter, so no formatter is shared
 * between threads. Parsing goes through string2date, which trims the text and turns a parse
 * failure into null. The comparing and converting methods build on it.
 */
package com.prirevan.hhlt.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and time text helpers. Texts without a pattern use "yyyy-MM-dd HH:mm:ss" (date and time)
 * or "yyyy-MM-dd" (date only). Unparsable text gives null.
 */
public class TimeUtils {
	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_PATTERN = "yyyy-MM-dd";

	/**
	 * 当前时间，格式 yyyy-MM-dd HH:mm:ss
	 */
	public static String getStringDataNow() {
		return getStringDataNow(DATE_TIME_PATTERN);
	}

	/**
	 * 当前时间，按指定格式
	 */
	public static String getStringDataNow(String pattern) {
		return date2string(new Date(), pattern);
	}

	/**
	 * 日期转字符串
	 */
	public static String date2string(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 字符串转日期，格式 yyyy-MM-dd（如 2013-5-7）
	 */
	public static Date string2date(String text) {
		return string2date(text, DATE_PATTERN);
	}

	/**
	 * 字符串转日期，解析失败返回 null
	 */
	public static Date string2date(String text, String pattern) {
		if (text == null) {
			return null;
		}
		try {
			// parse reads from the start and ignores trailing text. The formatter is lenient, so a
			// month of 13 rolls into January of the next year.
			return new SimpleDateFormat(pattern).parse(text.trim());
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 比较两个日期：前者晚于后者为 1，相等为 0，早于为 -1
	 */
	public static int compareDate(Date date1, Date date2) {
		// A null on either side throws NullPointerException.
		return date1.compareTo(date2);
	}

	/**
	 * 比较两个 yyyy-MM-dd HH:mm 时间：前者早于后者为 -1，相等为 0，晚于为 1
	 */
	public static int compareTo(String time1, String time2) {
		Date date1 = string2date(time1, "yyyy-MM-dd HH:mm");
		Date date2 = string2date(time2, "yyyy-MM-dd HH:mm");
		// A time that does not parse gives null above, and this call then throws
		// NullPointerException.
		return date1.compareTo(date2);
	}

	/**
	 * 在日期上加减时间
	 * 
	 * @param unit
	 *            "HOUR" 或 "DAY"
	 */
	public static Date reportGetDate(Date date, String unit, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		if ("HOUR".equalsIgnoreCase(unit)) {
			calendar.add(Calendar.HOUR_OF_DAY, amount);
		} else if ("DAY".equalsIgnoreCase(unit)) {
			calendar.add(Calendar.DAY_OF_MONTH, amount);
		}
		// Any other unit returns the same moment unchanged. A negative amount moves back in time.
		return calendar.getTime();
	}

	/**
	 * 毫秒数转字符串，pattern 为 null 时用 yyyy-MM-dd HH:mm:ss
	 */
	public static String long2string(long millis, String pattern) {
		return date2string(new Date(millis), pattern == null ? DATE_TIME_PATTERN : pattern);
	}

	/**
	 * 把 yyyy-MM-dd HH:mm:ss 时间转成另一种格式，解析失败时原样返回
	 */
	public static String string2String(String time, String pattern) {
		Date date = string2date(time, DATE_TIME_PATTERN);
		return date == null ? time : date2string(date, pattern);
	}

	/**
	 * 两个 yyyy-MM-dd HH:mm:ss 时间相差的秒数，解析失败为 0
	 */
	public static long getDistanceTimeSec(String begin, String end) {
		Date beginDate = string2date(begin, DATE_TIME_PATTERN);
		Date endDate = string2date(end, DATE_TIME_PATTERN);
		if (beginDate == null || endDate == null) {
			return 0;
		}
		// Integer division truncates toward zero, and an end before the begin gives a negative
		// count. Example: 10:00:00 to 10:01:30 on the same day gives 90.
		return (endDate.getTime() - beginDate.getTime()) / 1000;
	}
}
