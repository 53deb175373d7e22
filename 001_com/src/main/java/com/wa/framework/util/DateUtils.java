/*
 * Formats dates to strings and parses strings back with a caller's pattern, defaulting to
 * "yyyy-MM-dd HH:mm:ss", and shifts a date by a number of minutes through Calendar.
 */
package com.wa.framework.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static String format(Date date) {
		return format(date, DEFAULT_PATTERN);
	}

	public static String format(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 与格式不符的输入解析失败
	 */
	public static Date parseDate(String str, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// Strict parsing: a day 31 in a 30-day month throws instead of rolling into the next
		// month, and the checked ParseException is rethrown as an unchecked
		// IllegalArgumentException.
		sdf.setLenient(false);
		try {
			return sdf.parse(str);
		} catch (ParseException e) {
			throw new IllegalArgumentException("日期格式错误：" + str, e);
		}
	}

	public static Date addMinutes(Date date, int minutes) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.MINUTE, minutes);
		return c.getTime();
	}
}
