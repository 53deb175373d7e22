/*
 * Reads one sheet of an xlsx file as rows of strings without loading the whole workbook. Both
 * public entry points open the package and pass it to read. read selects the sheet and streams its
 * XML through XSSFSheetXMLHandler into a RowCollector, while CellFormatter makes numbers and dates
 * read the same as FileUtils.getCell. Row numbers are not kept, so blank rows that are skipped
 * close up, and a list index does not match the sheet row.
 */
package com.telvorix.common.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.util.SAXHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler.SheetContentsHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 用POI事件模型（SAX解析sheet的XML）逐行读取xlsx，大文件不整体载入内存。
 * 每行返回一个长度正好为 minColumns 的数组，空单元格为""，多出的列丢弃；全空的行跳过。
 * sheetName 为空时读第一个sheet。
 */
public class XLSXCovertCSVReader {

	/**
	 * 读取整个sheet
	 */
	public static List<String[]> readerExcel(String path, String sheetName, int minColumns) throws Exception {
		OPCPackage pkg = OPCPackage.open(path, PackageAccess.READ);
		try {
			return read(pkg, sheetName, minColumns, 0);
		} finally {
			// revert closes the read-only package without writing anything back.
			pkg.revert();
		}
	}

	/**
	 * 只读取前 maxRows 行（如上传校验只看前几行），读完关闭输入流
	 */
	public static List<String[]> readerExcelByRownum(InputStream in, String sheetName, int minColumns, int maxRows)
			throws Exception {
		try {
			OPCPackage pkg = OPCPackage.open(in);
			try {
				return read(pkg, sheetName, minColumns, maxRows);
			} finally {
				pkg.revert();
			}
		} finally {
			in.close();
		}
	}

	private static List<String[]> read(OPCPackage pkg, String sheetName, int minColumns, int maxRows) throws Exception {
		XSSFReader reader = new XSSFReader(pkg);
		ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(pkg);
		StylesTable styles = reader.getStylesTable();
		RowCollector collector = new RowCollector(minColumns, maxRows);
		XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
		while (sheets.hasNext()) {
			InputStream sheet = sheets.next();
			try {
				// Only the first matching sheet is parsed. If no name matches, the result is an
				// empty list.
				if (StringUtils.isBlank(sheetName) || sheetName.equals(sheets.getSheetName())) {
					XMLReader parser = SAXHelper.newXMLReader();
					// false asks the handler for cached formula results instead of formula text.
					parser.setContentHandler(new XSSFSheetXMLHandler(styles, strings, collector, new CellFormatter(), false));
					try {
						parser.parse(new InputSource(sheet));
					} catch (EnoughRows e) {
						// 已读够 maxRows 行
					}
					break;
				}
			} finally {
				sheet.close();
			}
		}
		return collector.rows;
	}

	/**
	 * 数值按原值输出（不用显示格式和科学计数法），日期格式的输出 yyyy-MM-dd[ HH:mm:ss]，与 FileUtils.getCell 一致
	 */
	private static class CellFormatter extends DataFormatter {
		@Override
		public String formatRawCellContents(double value, int formatIndex, String formatString) {
			return FileUtils.numberText(value, formatIndex, formatString);
		}
	}

	/**
	 * 读够行数时中止解析
	 */
	private static class EnoughRows extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	private static class RowCollector implements SheetContentsHandler {

		private final int minColumns;
		private final int maxRows;
		private final List<String[]> rows = new ArrayList<String[]>();
		private String[] current;
		private int lastColumn;

		RowCollector(int minColumns, int maxRows) {
			this.minColumns = minColumns;
			this.maxRows = maxRows;
		}

		@Override
		public void startRow(int rowNum) {
			// A fresh array is needed for every row because the previous one may already be stored
			// in rows.
			current = new String[minColumns];
			Arrays.fill(current, "");
			lastColumn = -1;
		}

		@Override
		public void cell(String cellReference, String formattedValue, XSSFComment comment) {
			// Without a reference, the cell is taken to sit right after the previous one.
			int column = cellReference == null ? lastColumn + 1 : new CellAddress(cellReference).getColumn();
			lastColumn = column;
			// Columns at or beyond minColumns are dropped. With minColumns 0 every row counts as
			// empty, so nothing is returned. Whitespace-only values also count as empty.
			if (column < minColumns && formattedValue != null) {
				current[column] = formattedValue.trim();
			}
		}

		@Override
		public void endRow(int rowNum) {
			for (String value : current) {
				if (value.length() > 0) {
					rows.add(current);
					// Example: with maxRows 3, the third non-empty row is added before the check,
					// so exactly 3 rows come back. A maxRows of 0 or less never stops early.
					if (maxRows > 0 && rows.size() >= maxRows) {
						throw new EnoughRows();
					}
					return;
				}
			}
		}

		@Override
		public void headerFooter(String text, boolean isHeader, String tagName) {
		}
	}
}
