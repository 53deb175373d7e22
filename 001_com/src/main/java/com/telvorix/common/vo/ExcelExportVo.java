/*
 * Carries the settings read by ExcelUtils.excelExport: the file name, an optional sheet name, and
 * two comma-separated lists whose entries pair up by position, titles for the header row and
 * columns as map keys.
 */
package com.telvorix.common.vo;

/**
 * Excel导出参数：标题和字段编码都是逗号分隔，一一对应
 */
public class ExcelExportVo {

	private String excelName; //文件名（不含扩展名）
	private String sheetName; //sheet名，空时用文件名
	private String titles; //列标题
	private String columns; //字段编码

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

	public String getTitles() {
		return titles;
	}

	public void setTitles(String titles) {
		this.titles = titles;
	}

	public String getColumns() {
		return columns;
	}

	public void setColumns(String columns) {
		this.columns = columns;
	}

}
