/*
 * Builds a throwaway report catalogue for tests in one constructor call: a table version, a logic
 * table, a version config that checks KSRQ against JSRQ, a grant to DEPT_ID, seven columns with
 * per-version settings and two column rules, and finally the JC_<code> data table and the
 * JC_<code>_E table. The inserts run in dependency order, so versionId, tableId and configId exist
 * before the rows that point at them. insertRow adds data rows to the JC_ table, and template
 * writes Excel files in the layout described on it. Fresh random ids from id() keep the codes,
 * rows and tables of separate catalogues apart.
 */
package com.telvorix.common.dataReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 测试用数据目录：授权给 dept01（1001）的一个目录、它在一个版本中的字段和规则，
 * 及 JC_、JC_E 表（DDLDaoImpl 的建表语句）。
 * 字段：MC 必填；TYDM、ZCH 为必填分组；ZJHM 身份证规则；ZCZB 正则规则；KSRQ 不得晚于 JSRQ
 */
class ReportCatalogue {

	static final String DEPT_ID = "dept01", DEPT_CODE = "1001", DEPT_NAME = "市场监督管理局";

	/**
	 * Index-aligned with NAMES here and with types, lengths, nullable and groups in the
	 * constructor; reordering one array without the others mismatches the column settings.
	 */
	static final String[] CODES = { "MC", "TYDM", "ZCH", "ZJHM", "ZCZB", "KSRQ", "JSRQ" };
	static final String[] NAMES = { "名称", "统一代码", "注册号", "证件号码", "注册资本", "开始日期", "结束日期" };

	final String code, name, tableId, versionId, version;
	private final JdbcTemplate jdbc;

	ReportCatalogue(JdbcTemplate jdbc) {
		this.jdbc = jdbc;
		// T plus ten uppercased hex characters gives an 11-character code, so the data table name
		// has 14 characters and the error table name has 16.
		code = "T" + id().substring(0, 10).toUpperCase();
		name = "目录" + code;
		tableId = id();
		versionId = id();
		version = "V" + code;
		// One config id ties together the department grant and all seven column configs.
		String configId = id();
		jdbc.update("INSERT INTO DP_TABLE_VERSION (ID, VERSION, STATUS, CREATE_TIME) VALUES (?, ?, '1', SYSDATE)", versionId, version);
		jdbc.update("INSERT INTO DP_LOGIC_TABLE (ID, CODE, NAME, STATUS, TASK_PERIOD, DAYS, CREATE_TIME) VALUES (?, ?, ?, 1, '1', 10, SYSDATE)",
				tableId, code, name);
		jdbc.update("INSERT INTO DP_TABLE_VERSION_CONFIG (ID, LOGIC_TABLE_ID, TABLE_VERSION_ID, IS_CHECK_DATE, BEGIN_DATE_CODE, END_DATE_CODE) "
				+ "VALUES (?, ?, ?, '1', 'KSRQ', 'JSRQ')", configId, tableId, versionId);
		jdbc.update("INSERT INTO DP_LOGIC_TABLE_DEPT (ID, DEPT_ID, DEPT_CODE, LOGIC_TABLE_ID, TABLE_VERSION_ID, TABLE_VERSION_CONFIG_ID) "
				+ "VALUES (?, ?, ?, ?, ?, ?)", id(), DEPT_ID, DEPT_CODE, tableId, versionId, configId);
		String[] types = { "VARCHAR2", "VARCHAR2", "VARCHAR2", "NUMBER", "NUMBER", "DATE", "DATE" };
		// A length of 0, used by the two DATE columns, means no size is written into the DDL.
		int[] lengths = { 20, 18, 20, 18, 12, 0, 0 };
		// Only MC has IS_NULLABLE '0', which makes it the single required column; TYDM and ZCH
		// share required group 1.
		String[] nullable = { "0", "1", "1", "1", "1", "1", "1" };
		String[] groups = { null, "1", "1", null, null, null, null };
		StringBuilder ddl = new StringBuilder();
		for (int i = 0; i < CODES.length; i++) {
			String columnId = id(), columnConfigId = id();
			jdbc.update("INSERT INTO DP_LOGIC_COLUMN (ID, LOGIC_TABLE_ID, CODE, NAME, TYPE, LENGTH, STATUS, IS_NULLABLE, POSTIL, FIELD_SORT, "
					+ "IS_CORE, IS_REPEAT, IS_UPDATE, IS_SEARCH) VALUES (?, ?, ?, ?, ?, ?, 1, ?, ?, ?, 0, 1, 1, 0)", columnId, tableId, CODES[i],
					NAMES[i], types[i], lengths[i], nullable[i], "填写" + NAMES[i], i);
			jdbc.update("INSERT INTO DP_COLUMN_VERSION_CONFIG (ID, TABLE_VERSION_CONFIG_ID, LOGIC_COLUMN_ID, IS_NULLABLE, REQUIRED_GROUP, FIELD_SORT) "
					+ "VALUES (?, ?, ?, ?, ?, ?)", columnConfigId, configId, columnId, nullable[i], groups[i], i);
			if ("ZJHM".equals(CODES[i])) {
				rule(columnId, columnConfigId, "5", null, "身份证");
			} else if ("ZCZB".equals(CODES[i])) {
				rule(columnId, columnConfigId, "0", "^\\d{1,6}$", "须为六位以内整数");
			}
			// Appends, for example, ', MC VARCHAR2(20)' or ', KSRQ DATE'; the leading comma lets
			// the fragment follow TABLE_VERSION_ID directly.
			ddl.append(", ").append(CODES[i]).append(' ').append(types[i]).append(lengths[i] > 0 ? "(" + lengths[i] + ")" : "");
		}
		jdbc.execute(" CREATE TABLE JC_" + code + " (  ID VARCHAR(50) default sys_guid() not null  PRIMARY KEY,  FK_LOG_ID VARCHAR2(50), "
				+ " INSERT_TYPE VARCHAR2(20),  STATUS NUMBER(4) default 0,  CREATE_USER VARCHAR(50),  CREATE_TIME DATE default sysdate, "
				+ " INFO_TYPE VARCHAR(10),  TASK_CODE VARCHAR(50),  DEPT_CODE VARCHAR(20),  DEPT_NAME VARCHAR(100),  TABLE_VERSION_ID VARCHAR(50) "
				+ ddl + " ) ");
		jdbc.execute(" CREATE TABLE JC_" + code + "_E (  ID VARCHAR(50) default sys_guid() not null  PRIMARY KEY,  DATA_SOURSE VARCHAR2(50), "
				+ " DATA_ID VARCHAR2(50),  CREATE_USER VARCHAR2(50) default 'admin',  CREATE_TIME DATE default sysdate, "
				+ " UPDATE_USER VARCHAR2(50) default 'admin',  UPDATE_TIME DATE default sysdate,  TASK_CODE VARCHAR(50),  DEPT_ID VARCHAR(50), "
				+ " ERROR_REASON VARCHAR(2000),  ERROR_CODE VARCHAR(50),  OPERATE_STATUS VARCHAR(2),  TABLE_VERSION_ID VARCHAR(50)  ) ");
	}

	private void rule(String columnId, String columnConfigId, String type, String pattern, String msg) {
		String ruleId = id();
		// Appending the rule id keeps RULE_NAME unique per rule even though the message text
		// repeats.
		jdbc.update("INSERT INTO DP_RULE (ID, RULE_NAME, PATTERN, MSG, RULE_TYPE) VALUES (?, ?, ?, ?, ?)", ruleId, msg + ruleId, pattern, msg, type);
		jdbc.update("INSERT INTO DP_COLUMN_RULE (ID, COLUMN_ID, RULE_ID, COLUMN_VERSION_CONFIG_ID) VALUES (?, ?, ?, ?)", id(), columnId, ruleId,
				columnConfigId);
	}

	/** 按版本写一行给定状态的数据，返回其 ID */
	String insertRow(String taskCode, String mc, int status) {
		String rowId = id();
		// Every row gets the same TYDM, INSERT_TYPE '0', the department code and name, and this
		// catalogue's version id; only MC, status and task code vary.
		jdbc.update("INSERT INTO JC_" + code + " (ID, MC, TYDM, STATUS, TASK_CODE, DEPT_CODE, DEPT_NAME, TABLE_VERSION_ID, INSERT_TYPE) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, '0')", rowId, mc, "913200000000000000", status, taskCode, DEPT_CODE, DEPT_NAME, versionId);
		return rowId;
	}

	/** 一行合格的数据 */
	static String[] goodRow(String mc) {
		// Values follow CODES order: ZCH is left empty while TYDM fills the required group, ZCZB
		// '5000' matches ^\d{1,6}$, and KSRQ precedes JSRQ.
		return new String[] { mc, "913200001234567890", "", "110101199003071233", "5000", "2024-01-01", "2024-12-31" };
	}

	/** 按标准模板写上传文件：第1、2行表和部门，第3行字段编码，第4行字段名称，第5行起数据 */
	File template(File dir, boolean xlsx, String tableCode, String deptCode, String[] codes, String[]... rows) throws Exception {
		Workbook wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
		Sheet sheet = wb.createSheet(name);
		// Rows 0 to 3 hold the headers, so data row i lands on sheet row 4 + i.
		write(sheet.createRow(0), "TABLECODE", "TABLENAME", "DEPARTMENTCODE", "DEPARTMENTNAME");
		write(sheet.createRow(1), tableCode, name, deptCode, DEPT_NAME);
		// Taking codes, tableCode and deptCode as arguments lets a test write headers other than
		// the catalogue's own.
		write(sheet.createRow(2), codes);
		write(sheet.createRow(3), NAMES);
		for (int i = 0; i < rows.length; i++) {
			write(sheet.createRow(4 + i), rows[i]);
		}
		dir.mkdirs();
		// nanoTime in the name keeps files written into the same directory from overwriting one
		// another.
		File file = new File(dir, "上报" + code + "_" + System.nanoTime() + (xlsx ? ".xlsx" : ".xls"));
		try (OutputStream out = new FileOutputStream(file)) {
			wb.write(out);
		}
		return file;
	}

	File template(File dir, boolean xlsx, String[]... rows) throws Exception {
		return template(dir, xlsx, code, DEPT_CODE, CODES, rows);
	}

	private static void write(Row row, String... values) {
		for (int i = 0; i < values.length; i++) {
			row.createCell(i).setCellValue(values[i]);
		}
	}

	static String id() {
		// Yields 32 lowercase hex characters, with the dashes removed.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
