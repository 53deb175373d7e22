/*
 * Writes the question-data export in the layout the matching import reads back: two template rows,
 * a row of column codes, a row of titles, then the data rows, all as text cells. It shares sheet
 * naming, value rendering and response writing with ExcelUtils, and applies the requested column
 * hiding after all rows are written.
 */
package com.telvorix.common.util;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.telvorix.common.constant.FileConstants;
import com.telvorix.common.vo.ExcelExportVo2;

/**
 * 疑问数据导出，格式即疑问数据导入（ErrorDataReportServiceImpl）读取的模板：
 * 第1行 FileConstants.firstLineTmp，第2行对应的表编号（不带JC_）、表名称、部门编号、部门名称，
 * 第3行字段编码（vo.columns：DATA_ID、ID及5个处理信息列，第8列起为表字段），第4行标题（vo.titles1），第5行起为数据。
 */
public class ExcelUtils2 {

	/** 第2行各值在 categoryMap 中的键，顺序与 FileConstants.firstLineTmp 一致 */
	private static final String[] CATEGORY_KEYS = { "tableCode", "tableName", "deptCode", "deptName" };

	public static void excelExport3(HttpServletResponse response, ExcelExportVo2 vo, List<Map<String, Object>> rows,
			Map<String, Object> categoryMap) throws Exception {
		String[] titles = StringUtils.split(StringUtils.defaultString(vo.getTitles1()), ",");
		String[] columns = StringUtils.split(StringUtils.defaultString(vo.getColumns()), ",");
		List<Integer> hidden = vo.getHiddenColumns();
		SXSSFWorkbook wb = new SXSSFWorkbook(500);
		try {
			Sheet sheet = wb.createSheet(ExcelUtils.sheetName(vo.getSheetName(), vo.getExcelName()));
			// 单元格都设为文本格式，修改后重新导入时按原样读取
			CellStyle textStyle = wb.createCellStyle();
			textStyle.setDataFormat(wb.createDataFormat().getFormat("@"));

			// 模板头放在第一个不隐藏的列起，导入时只取非空单元格，位置不影响校验
			int first = 0;
			// Skips leading hidden columns. With hidden [0, 1, 3], first becomes 2, so the four
			// template cells land in columns 2 to 5.
			while (hidden != null && hidden.contains(first)) {
				first++;
			}
			Row headRow = sheet.createRow(0);
			Row valueRow = sheet.createRow(1);
			for (int i = 0; i < FileConstants.firstLineTmp.length; i++) {
				setText(headRow, first + i, FileConstants.firstLineTmp[i], textStyle);
				// CATEGORY_KEYS is read at the same position as firstLineTmp, so the two must line
				// up. A null categoryMap or a missing key writes "".
				Object value = categoryMap == null ? null : categoryMap.get(CATEGORY_KEYS[i]);
				setText(valueRow, first + i, ExcelUtils.text(value), textStyle);
			}

			Row codeRow = sheet.createRow(2);
			Row titleRow = sheet.createRow(3);
			for (int i = 0; i < columns.length; i++) {
				setText(codeRow, i, columns[i].trim(), textStyle);
				// Titles are padded with "" when there are fewer of them than column codes, and
				// extra titles are not written. Codes are trimmed; titles are not.
				setText(titleRow, i, i < titles.length ? titles[i] : "", textStyle);
				sheet.setColumnWidth(i, 20 * 256);
			}

			// Data starts on the fifth row, directly under the titles.
			int r = 4;
			if (rows != null) {
				for (Map<String, Object> data : rows) {
					Row row = sheet.createRow(r++);
					for (int i = 0; i < columns.length; i++) {
						setText(row, i, ExcelUtils.text(data.get(columns[i].trim())), textStyle);
					}
				}
			}

			// Each index is zero-based and may also fall inside the template rows.
			if (hidden != null) {
				for (Integer column : hidden) {
					sheet.setColumnHidden(column, true);
				}
			}
			ExcelUtils.write(response, wb, vo.getExcelName());
		} finally {
			wb.dispose();
			wb.close();
		}
	}

	/**
	 * Every cell, empty strings included, gets the text style.
	 */
	private static void setText(Row row, int column, String value, CellStyle style) {
		Cell cell = row.createCell(column);
		cell.setCellStyle(style);
		cell.setCellValue(value);
	}
}
