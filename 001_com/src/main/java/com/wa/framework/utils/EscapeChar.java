package com.wa.framework.utils;

/**
 * 用户输入拼进SQL前的转义：LIKE 通配符 '%'、'_' 和转义符 '\' 前加 '\'（配合 escape '\' 按字面匹配），
 * 单引号双写（结果也会直接拼进SQL字符串常量）
 */
public class EscapeChar {

	/**
	 * null 返回空串
	 */
	public static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// The backslash is escaped as well, so user input cannot escape the character after
			// it. For example, a_b%c becomes a\_b\%c.
			if (c == '\\' || c == '%' || c == '_') {
				sb.append('\\');
			} else if (c == '\'') {
				// Doubling the quote keeps the SQL literal closed: it's becomes it''s.
				sb.append('\'');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * 模糊查询条件，如 m.name like '%abc%' escape '\'
	 */
	public static String fuzzySearch(String column, String text) {
		return column + " like '%" + escape(text) + "%' escape '\\'";
	}
}
