/*
 * Helpers for reading and checking uploaded spreadsheets and for sending downloads. getCell and
 * numberText apply the same number and date rules, so a file read cell by cell and one read
 * through XLSXCovertCSVReader yield the same strings. compare checks a header row against a
 * template, isNumber and strToDate validate typed values, and setDownFileName writes the
 * attachment header used by the exports.
 */
package com.telvorix.common.util;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;

/**
 * 上报文件工具：单元格取值、模板行比较、日期和数字检查、下载文件名
 */
public class FileUtils {

	/** 用户填写的日期格式，依次尝试 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd", "yyyy.MM.dd", "yyyy年MM月dd日",
			"yyyyMMddHHmmss", "yyyyMMdd" };

	/**
	 * 上传行与模板行比较：都去掉空白单元格，不分大小写、不计顺序，内容相同返回true
	 */
	public static boolean compare(List<String> expected, List<String> actual) {
		// Example: ["a", " B", ""] and ["b", "A"] both normalize to [A, B] and match. Duplicates
		// still count, so [A, A] does not match [A]. A null list counts as empty.
		return normalize(expected).equals(normalize(actual));
	}

	private static List<String> normalize(List<String> values) {
		List<String> list = new ArrayList<String>();
		if (values != null) {
			for (String value : values) {
				if (StringUtils.isNotBlank(value)) {
					list.add(value.trim().toUpperCase());
				}
			}
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * 单元格文本，空单元格返回""；数字不带多余的小数位，日期为 yyyy-MM-dd（有时间时加 HH:mm:ss）
	 */
	public static String getCell(Cell cell) {
		if (cell == null) {
			return "";
		}
		CellType type = cell.getCellTypeEnum();
		if (type == CellType.FORMULA) {
			// A formula cell is judged by its cached result, so the last calculated value is
			// returned rather than the formula.
			type = cell.getCachedFormulaResultTypeEnum();
		}
		switch (type) {
		case STRING:
			return cell.getStringCellValue().trim();
		case NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				return dateText(cell.getDateCellValue());
			}
			return plainNumber(cell.getNumericCellValue());
		case BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		default:
			return "";
		}
	}

	/**
	 * 一行的前 columnCount 个单元格的文本，空单元格为""
	 */
	public static String[] getRow(Row row, int columnCount) {
		String[] values = new String[columnCount];
		for (int i = 0; i < columnCount; i++) {
			// row must not be null. Missing cells come back as "", so the array always has
			// columnCount entries.
			values[i] = getCell(row.getCell(i));
		}
		return values;
	}

	public static boolean isExcel2007(String fileName) {
		return fileName != null && fileName.toLowerCase().endsWith(".xlsx");
	}

	/**
	 * 整数或小数，可带正负号
	 */
	public static boolean isNumber(String s) {
		// Accepts "12", "-3.5", "+.5" and "7.". Rejects "", ".", "1e5" and "1,000".
		return s != null && s.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
	}

	/**
	 * 按常见格式解析日期，不是日期返回null
	 */
	public static Date strToDate(String s) {
		if (s == null) {
			return null;
		}
		String text = s.trim();
		// 年份必须是4位
		if (!text.matches("\\d{4}.*")) {
			return null;
		}
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(text, pos);
			// parse stops at the first character it cannot use, so a valid date followed by " abc"
			// would otherwise pass under "yyyy-MM-dd". Requiring the whole text to be consumed
			// rejects it, and strict mode rejects month 13 or day 32.
			if (date != null && pos.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}

	/**
	 * 文件大小，如 512B、1.5KB、2.3MB、1.1GB
	 */
	public static String convertFileSize(long size) {
		long kb = 1024;
		long mb = kb * 1024;
		long gb = mb * 1024;
		// Example: 1536 is below 1024 * 1024, so it gives 1536 / 1024 = "1.5KB", while 512 gives
		// "512B".
		if (size >= gb) {
			return String.format("%.1fGB", (double) size / gb);
		} else if (size >= mb) {
			return String.format("%.1fMB", (double) size / mb);
		} else if (size >= kb) {
			return String.format("%.1fKB", (double) size / kb);
		}
		return size + "B";
	}

	/**
	 * 设置附件下载的文件名（中文）：IE/Edge 用URL编码，其他浏览器用 filename*（RFC 5987）。request 可为空
	 */
	public static void setDownFileName(HttpServletResponse response, HttpServletRequest request, String fileName)
			throws Exception {
		// CR, LF and double quotes are removed so the name cannot break the header line or the
		// quoted value.
		String name = StringUtils.defaultString(fileName).replaceAll("[\\r\\n\"]", "");
		// URLEncoder uses form encoding, where a space becomes '+', so it is rewritten as %20: "a
		// b.xlsx" becomes "a%20b.xlsx".
		String encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		String agent = request == null ? null : request.getHeader("User-Agent");
		String disposition;
		if (agent != null && (agent.contains("MSIE") || agent.contains("Trident") || agent.contains("Edge"))) {
			disposition = "attachment;filename=\"" + encoded + "\"";
		} else {
			// The plain filename carries the UTF-8 bytes re-read as ISO-8859-1 characters, one
			// character per byte, and filename* repeats the name percent-encoded.
			disposition = "attachment;filename=\"" + new String(name.getBytes("UTF-8"), "ISO-8859-1")
					+ "\";filename*=UTF-8''" + encoded;
		}
		if (response.getContentType() == null) {
			response.setContentType("application/octet-stream");
		}
		response.setHeader("Content-Disposition", disposition);
	}

	/**
	 * Excel数值的文本：日期格式的按日期，其他按原值（不用科学计数法）。读xlsx时也用它
	 */
	static String numberText(double value, int formatIndex, String formatString) {
		// Returns a date only when the format is a date format and the number is a valid Excel
		// date. Otherwise it returns the raw number, whatever its display format.
		if (formatString != null && DateUtil.isADateFormat(formatIndex, formatString) && DateUtil.isValidExcelDate(value)) {
			return dateText(DateUtil.getJavaDate(value));
		}
		return plainNumber(value);
	}

	private static String plainNumber(double value) {
		// Going through String.valueOf avoids the long binary expansion that new
		// BigDecimal(double) gives for 0.1. 3.0 becomes "3" and 1.0E10 becomes "10000000000".
		return new BigDecimal(String.valueOf(value)).stripTrailingZeros().toPlainString();
	}

	private static String dateText(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Checked in the default time zone with milliseconds ignored, so a value at exact midnight
		// shows the date only.
		boolean noTime = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
		return new SimpleDateFormat(noTime ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
	}
}
