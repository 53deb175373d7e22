/*
 * Checks the row-level validation in DataReportService.checkParam, which returns an empty string
 * for a passing row and otherwise one or more bracketed messages joined with no separator. Each
 * case starts from a passing row for the catalogue built in setUp and changes one column or
 * supplies a whole row.
 */
package com.telvorix.common.dataReport;

import static com.telvorix.common.dataReport.ReportCatalogue.CODES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.telvorix.common.dataReport.service.DataReportService;
import com.telvorix.test.WebTestBase;

/**
 * 文件解析任务 FileParseJob 逐行的校验 checkParam
 */
public class DataReportChecksTest extends WebTestBase {

	@Autowired
	private JdbcTemplate jdbcTemp1;

	@Autowired
	private DataReportService dataReportService;

	private ReportCatalogue c;

	@Before
	public void setUp() {
		// A new catalogue for each test supplies the table and version IDs that check passes in
		// fileMap, so checkParam applies that catalogue's column rules.
		c = new ReportCatalogue(jdbcTemp1);
	}

	/** 合格行改掉一列后校验 */
	private String check(int column, String value) {
		String[] row = ReportCatalogue.goodRow("甲公司");
		row[column] = value;
		return check(row);
	}

	private String check(String... row) {
		HashMap<String, Object> param = new HashMap<String, Object>();
		// Index i is sent as "I_" plus CODES[i], so the row needs at least CODES.length entries;
		// the messages below show index 0 as MC, 1 TYDM, 3 ZJHM, 4 ZCZB and 6 JSRQ.
		for (int i = 0; i < CODES.length; i++) {
			param.put("I_" + CODES[i], row[i]);
		}
		HashMap<String, Object> fileMap = new HashMap<String, Object>();
		fileMap.put("tableId", c.tableId);
		fileMap.put("versionId", c.versionId);
		return dataReportService.checkParam(param, fileMap);
	}

	@Test
	public void requiredFieldsAndRequiredGroups() throws Exception {
		assertEquals("", check(ReportCatalogue.goodRow("甲公司")));
		assertEquals("[MC:不能为空]", check(0, ""));
		// A row that fills only ZCH of the TYDM/ZCH pair passes, and empty ZJHM and ZCZB raise
		// nothing, so those two columns are optional.
		assertEquals("", check("甲公司", "", "320000000000001", "", "", "2024-01-01", "2024-01-02"));
		// A single space in ZCH still counts as blank, so the pair rule fires; the regex accepts
		// the two names in either order.
		String group = check("甲公司", "", " ", "", "", "2024-01-01", "2024-01-02");
		assertTrue(group, group.matches("\\[(统一代码、注册号|注册号、统一代码)：必须填写其中一项。\\]"));
	}

	@Test
	public void datesMustBeDatesAndInOrder() throws Exception {
		for (String date : new String[] { "2024-01-01 08:30:00", "2024/01/01", "20240101", "2024年01月01日" }) {
			assertEquals(date, "", check(5, date));
		}
		// Moving the start to 2025-01-01 puts it after the row's end date.
		assertEquals("[开始日期不能大于结束日期]", check(5, "2025-01-01"));
		assertEquals("[开始日期和结束日期都不能为空值]", check(6, ""));
		// An impossible month both fails the date-format check and leaves the pair without a
		// usable end date, so two messages come back, the pair message first.
		assertEquals("[开始日期和结束日期都不能为空值][JSRQ:不是标准的日期格式]", check(6, "2024-13-01"));
	}

	@Test
	public void rulesAndIdentityCards() throws Exception {
		assertEquals("", check(4, "123456"));
		assertEquals("[ZCZB:须为六位以内整数]", check(4, "1234567"));
		assertEquals("[ZCZB:不是数字]", check(4, "12万"));
		assertEquals("", check(3, "110101199003071268"));
		assertEquals("[ZJHM:身份证件校验不通过]", check(3, "110101199003071234"));
		assertEquals("[ZJHM:身份证件校验不通过]", check(3, "990101199003071233"));
	}

	@Test
	public void overLongValues() throws Exception {
		// Length is counted in characters, not bytes: 20 Chinese characters pass for MC and 21
		// fail; TYDM allows 18, so a 19-digit value fails.
		assertEquals("", check(0, "一二三四五六七八九十一二三四五六七八九十"));
		assertEquals("[MC:长度超过20]", check(0, "一二三四五六七八九十一二三四五六七八九十一"));
		assertEquals("[TYDM:长度超过18]", check(1, "9132000000000000001"));
	}
}
