/*
 * Carries the settings for ExcelUtils2.excelExport3. hiddenColumns holds zero-based indexes;
 * besides hiding those columns, the export starts its template rows at the first column not
 * listed.
 */
package com.telvorix.common.vo;

import java.util.List;

/**
 * 疑问数据导出参数：标题和字段编码都是逗号分隔，一一对应
 */
public class ExcelExportVo2 {

	private String excelName; //文件名（不含扩展名）
	private String sheetName; //sheet名，空时用文件名
	/**
	 * Read as the title row and padded with "" when shorter than columns.
	 */
	private String titles1; //列标题
	private String columns; //字段编码
	private List<Integer> hiddenColumns; //隐藏的列（从0开始）

	public String getExcelName() {
		return excelName;
	}

	public void setExcelName(String excelName) {
		this.excelName = excelName;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public String getTitles1() {
		return titles1;
	}

	public void setTitles1(String titles1) {
		this.titles1 = titles1;
	}

	public String getColumns() {
		return columns;
	}

	public void setColumns(String columns) {
		this.columns = columns;
	}

	public List<Integer> getHiddenColumns() {
		return hiddenColumns;
	}

	public void setHiddenColumns(List<Integer> hiddenColumns) {
		this.hiddenColumns = hiddenColumns;
	}

}
