/*
 * Streams a list of row maps to the HTTP response as an xlsx download. excelExport builds one
 * sheet with a bold title row and then one row per map, reading each cell by key from the
 * comma-separated column list. sheetName picks and cleans the sheet name, text renders non-numeric
 * values, and write sets the headers and streams the workbook. ExcelUtils2 reuses all three
 * helpers, so a change to any of them affects both exports.
 */
package com.telvorix.common.util;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.telvorix.common.vo.ExcelExportVo;

/**
 * 列表导出为Excel（xlsx，流式写出，行数不受xls的65536行限制）
 */
public class ExcelUtils {

	static final String XLSX_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	/**
	 * 第一行为标题（vo.titles），以下每行是 vo.columns 中各字段的值；标题与字段逗号分隔、一一对应
	 */
	public static void excelExport(HttpServletResponse response, ExcelExportVo vo, List<Map<String, Object>> rows)
			throws Exception {
		// StringUtils.split drops empty tokens, so "a,,b" gives two entries. Titles and columns
		// are split separately, so an empty segment in one list shifts every later header against
		// its data column.
		String[] titles = StringUtils.split(StringUtils.defaultString(vo.getTitles()), ",");
		String[] columns = StringUtils.split(StringUtils.defaultString(vo.getColumns()), ",");
		// Keeps at most 500 rows in memory and flushes older ones to temporary files, which is why
		// dispose runs in the finally block.
		SXSSFWorkbook wb = new SXSSFWorkbook(500);
		try {
			Sheet sheet = wb.createSheet(sheetName(vo.getSheetName(), vo.getExcelName()));
			CellStyle headStyle = wb.createCellStyle();
			Font font = wb.createFont();
			font.setBold(true);
			headStyle.setFont(font);
			Row head = sheet.createRow(0);
			for (int i = 0; i < titles.length; i++) {
				Cell cell = head.createCell(i);
				cell.setCellValue(titles[i]);
				cell.setCellStyle(headStyle);
				// Width is measured in 1/256 of a character, so 20 * 256 is about 20 characters.
				sheet.setColumnWidth(i, 20 * 256);
			}
			int r = 1;
			if (rows != null) {
				for (Map<String, Object> data : rows) {
					Row row = sheet.createRow(r++);
					for (int i = 0; i < columns.length; i++) {
						Object value = data.get(columns[i].trim());
						Cell cell = row.createCell(i);
						// Numbers become numeric cells, so an Integer 5 is stored as 5.0.
						// Everything else, dates included, goes through text and becomes a string
						// cell.
						if (value instanceof Number) {
							cell.setCellValue(((Number) value).doubleValue());
						} else {
							cell.setCellValue(text(value));
						}
					}
				}
			}
			write(response, wb, vo.getExcelName());
		} finally {
			wb.dispose();
			wb.close();
		}
	}

	/**
	 * 单元格文本：null为""，日期为 yyyy-MM-dd HH:mm:ss
	 */
	static String text(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			// A new SimpleDateFormat is created on each call because instances are not
			// thread-safe.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		return value.toString();
	}

	/**
	 * sheet名：空时用文件名，去掉Excel不允许的字符
	 */
	static String sheetName(String sheetName, String excelName) {
		String name = StringUtils.isNotBlank(sheetName) ? sheetName : excelName;
		// createSafeSheetName replaces characters Excel forbids in sheet names and shortens the
		// name to 31 characters. When both names are blank, "Sheet1" is used.
		return WorkbookUtil.createSafeSheetName(StringUtils.isNotBlank(name) ? name : "Sheet1");
	}

	/**
	 * 以附件 &lt;excelName&gt;.xlsx 写到响应
	 */
	static void write(HttpServletResponse response, SXSSFWorkbook wb, String excelName) throws Exception {
		response.setContentType(XLSX_CONTENT_TYPE);
		// The content type is set on the line above, so setDownFileName keeps it instead of
		// falling back to octet-stream. A null request takes the non-IE branch.
		FileUtils.setDownFileName(response, null, StringUtils.defaultString(excelName) + ".xlsx");
		OutputStream out = response.getOutputStream();
		wb.write(out);
		out.flush();
	}
}
