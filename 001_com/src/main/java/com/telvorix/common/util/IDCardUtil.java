/*
 * Checks a national ID number: 15-digit numbers by region prefix and birth date, and 18-digit ones
 * also by their weighted check character.
 */
package com.telvorix.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 居民身份证号码校验（18位校验码，15位老号码只校验地区和出生日期）
 */
public class IDCardUtil {

	/** 省级行政区代码 */
	private static final Set<String> PROVINCES = new HashSet<String>(Arrays.asList("11", "12", "13", "14", "15", "21",
			"22", "23", "31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52",
			"53", "54", "61", "62", "63", "64", "65", "71", "81", "82", "91"));

	/** 前17位的加权因子 */
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };

	/** 加权和模11对应的校验码 */
	private static final char[] CHECK_CODES = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

	public static boolean isIDCard(String id) {
		if (id == null) {
			return false;
		}
		// Trimmed and upper-cased, so a lowercase x check character is accepted.
		String card = id.trim().toUpperCase();
		if (card.matches("\\d{15}")) {
			// Old numbers store a two-digit year in characters 6 to 11, which is read as 19xx.
			return PROVINCES.contains(card.substring(0, 2)) && isBirthday("19" + card.substring(6, 12));
		}
		if (!card.matches("\\d{17}[\\dX]")) {
			return false;
		}
		if (!PROVINCES.contains(card.substring(0, 2)) || !isBirthday(card.substring(6, 14))) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (card.charAt(i) - '0') * WEIGHTS[i];
		}
		// Example: a weighted sum of 189 gives 189 % 11 = 2, so the last character must be 'X'.
		return CHECK_CODES[sum % 11] == card.charAt(17);
	}

	/**
	 * yyyyMMdd 是1900年以后、不晚于今天的真实日期
	 */
	private static boolean isBirthday(String text) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = format.parse(text, pos);
		// Strict parsing plus full consumption rejects a date such as day 32. The plain string
		// compare works because both sides are exactly eight digits.
		return date != null && pos.getIndex() == text.length() && text.compareTo("19000101") >= 0
				&& !date.after(new Date());
	}
}
