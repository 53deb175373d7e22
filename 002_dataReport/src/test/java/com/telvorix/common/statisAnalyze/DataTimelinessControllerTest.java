/*
 * Drives the /dp/timeliness endpoints through MockMvc as 'gov' or 'admin', after seeding
 * catalogues, departments, DP_DATA_REPORT_FORGET rows and report logs with JdbcTemplate. Period
 * counts come back as JSON rows with NAME, ZQZS, ZQLBS and ZQCSS fields and as per-month arrays.
 * The two Excel exports are parsed back with POI into rows joined by '|'. periodCounts builds one
 * catalogue for each task period from 0 to 5 in a fresh department and maps the returned counts
 * back by the digit that ends each name.
 */
package com.telvorix.common.statisAnalyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.test.WebTestBase;

public class DataTimelinessControllerTest extends WebTestBase {

	@Autowired
	private JdbcTemplate jdbcTemp1;

	private static String uid() {
		return UUID.randomUUID().toString();
	}

	/** 启用的目录（有一个字段），授权给部门 */
	private String catalogue(String name, String taskPeriod, String deptId) {
		// The first eight characters of the random ID double as CODE, so each call gets a fresh
		// code as well.
		String id = uid();
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE (ID, CODE, NAME, TASK_PERIOD, STATUS) VALUES (?, ?, ?, ?, 1)", id, id.substring(0, 8), name, taskPeriod);
		jdbcTemp1.update("INSERT INTO DP_LOGIC_COLUMN (ID, LOGIC_TABLE_ID, CODE, NAME) VALUES (?, ?, 'A', 'A')", uid(), id);
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE_DEPT (ID, DEPT_ID, LOGIC_TABLE_ID) VALUES (?, ?, ?)", uid(), deptId, id);
		return id;
	}

	private String department(String name) {
		String id = uid();
		jdbcTemp1.update("INSERT INTO SYS_DEPARTMENT (SYS_DEPARTMENT_ID, CODE, DEPARTMENT_NAME) VALUES (?, ?, ?)", id, id.substring(0, 8), name);
		return id;
	}

	/**
	 * Begin and end are stored as java.sql.Date values, with no time part.
	 */
	private void forget(String tableId, String deptId, String begin, String end) {
		jdbcTemp1.update("INSERT INTO DP_DATA_REPORT_FORGET (ID, LOGIC_TABLE_ID, DEPT_ID, TASK_BEGIN_DATE, TASK_END_DATE) VALUES (?, ?, ?, ?, ?)", uid(), tableId,
				deptId, Date.valueOf(begin), Date.valueOf(end));
	}

	private void log(String tableId, String deptId, String status, String date) {
		jdbcTemp1.update("INSERT INTO DP_DATA_REPORT_LOG (ID, CREATE_DATE, LOGIC_TABLE_ID, DEPT_ID, TABLE_STATUS) VALUES (?, ?, ?, ?, ?)", uid(),
				Timestamp.valueOf(date), tableId, deptId, status);
	}

	/** 以 user 登录请求 path，参数为名、值交替 */
	private MockHttpServletResponse call(String user, String path, String... params) throws Exception {
		MockHttpServletRequestBuilder request = get("/dp/timeliness/" + path);
		// Parameters are read two at a time, so an odd count makes params[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		// Any status other than 200 fails the test here, before the body is read.
		return mvc.perform(as(user, request)).andExpect(status().isOk()).andReturn().getResponse();
	}

	private String body(String user, String path, String... params) throws Exception {
		return call(user, path, params).getContentAsString();
	}

	private static List<String> rows(MockHttpServletResponse response) throws Exception {
		List<String> rows = new ArrayList<String>();
		// Only the first sheet is read, and try-with-resources closes the workbook.
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
			Sheet sheet = wb.getSheetAt(0);
			for (Row row : sheet) {
				StringBuilder sb = new StringBuilder();
				// getLastCellNum is one past the last cell index, so every cell is visited. Cells
				// print through toString, which is why numbers appear as 4.0; a missing cell would
				// throw NullPointerException.
				for (int i = 0; i < row.getLastCellNum(); i++) {
					sb.append(i == 0 ? "" : "|").append(row.getCell(i).toString());
				}
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	@Test
	public void catalogueTimelinessOverPeriodsAndMonths() throws Exception {
		// The gov page binds deptId dept01 and flags a non-centre department, and the admin page
		// flags the centre.
		mvc.perform(as("gov", get("/dp/timeliness/govIndex"))).andExpect(view().name("gov/statisAnalyze/data_timeliness"))
				.andExpect(request().attribute("deptId", "dept01")).andExpect(request().attribute("isCenterDept", false));
		mvc.perform(as("admin", get("/dp/timeliness/centerIndex"))).andExpect(view().name("center/statisAnalyze/data_timeliness"))
				.andExpect(request().attribute("isCenterDept", true));

		// 月报目录，1月15日至3月20日：1、2、3月三个周期；2月漏报，3月超时（4月的超时在范围外）
		String name = "时效月报" + uid();
		String id = catalogue(name, "1", "dept01");
		forget(id, "dept01", "2023-02-01", "2023-02-28");
		log(id, "dept01", "超时", "2023-03-05 10:00:00");
		log(id, "dept01", "已上报", "2023-01-20 10:00:00");
		log(id, "dept01", "超时", "2023-04-05 10:00:00");

		JSONObject periods = JSON.parseObject(body("gov", "getPeriods", "deptId", "dept01", "name", name, "startDate", "2023-01-15", "endDate", "2023-03-20"));
		JSONObject row = periods.getJSONArray("list").getJSONObject(0);
		// 3 periods (January to March), 1 counted from the February record and 1 from the March
		// '超时' log.
		assertEquals(name + ",3,1,1", row.getString("NAME") + "," + row.getIntValue("ZQZS") + "," + row.getIntValue("ZQLBS") + "," + row.getIntValue("ZQCSS"));
		// zqzcs is what remains: 3 - 1 - 1 = 1.
		assertEquals("[1]", periods.getString("zqzcs"));

		JSONArray months = JSON.parseArray(body("gov", "getSchemaDataByMonth", "schemaName", name, "startDate", "2023-01-15", "endDate", "2023-03-20"));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < months.size(); i++) {
			JSONObject m = months.getJSONObject(i);
			sb.append(m.getString("TIME")).append(':').append(m.getIntValue("ZQZS")).append('/').append(m.getIntValue("ZQZCS")).append('/')
					.append(m.getIntValue("ZQLBS")).append('/').append(m.getIntValue("ZQCSS")).append(' ');
		}
		// Each month row repeats the range's 3 periods and subtracts only its own cases: February
		// loses one to the record and March loses one to the '超时' log.
		assertEquals("2023-01:3/3/0/0 2023-02:3/2/1/0 2023-03:3/2/0/1 ", sb.toString());
	}

	@Test
	public void centreCountsPerDepartment() throws Exception {
		String deptName = "时效部门" + uid();
		String dept = department(deptName);
		String monthly = catalogue("部门月报" + uid(), "1", dept);
		catalogue("部门年报" + uid(), "4", dept);
		log(monthly, dept, "超时", "2023-02-10 08:00:00");
		// This dept01 log is on the same catalogue and date but must not count for dept.
		log(monthly, "dept01", "超时", "2023-02-10 08:00:00");

		// 月报 2 个周期（1、2月）加年报 1 个；超时只算本部门的
		JSONObject row = JSON.parseObject(body("admin", "getPeriods", "isCenter", "true", "deptId", dept, "startDate", "2023-01-10", "endDate", "2023-02-20"))
				.getJSONArray("list").getJSONObject(0);
		// ZQZS 3 is two monthly periods (January and February) plus one yearly period; only dept's
		// February log counts as late.
		assertEquals(deptName + "," + dept + ",3,0,1", row.getString("NAME") + "," + row.getString("ID") + "," + row.getIntValue("ZQZS") + ","
				+ row.getIntValue("ZQLBS") + "," + row.getIntValue("ZQCSS"));

		JSONObject stat = JSON.parseObject(body("admin", "getSchemaMonthStatistics", "isCenter", "true", "name", deptName, "startDate", "2023-01-10",
				"endDate", "2023-02-20"));
		assertEquals("[\"2023-01\",\"2023-02\"]", stat.getString("rq"));
		assertEquals("[0,1]", stat.getString("zqcss"));
		// February's normal count drops to 2 because of its one '超时' log.
		assertEquals("[3,2]", stat.getString("zqzcs"));
	}

	@Test
	public void exportsBothTables() throws Exception {
		String name = "导出月报" + uid();
		String id = catalogue(name, "1", "dept01");
		log(id, "dept01", "超时", "2023-02-10 08:00:00");

		MockHttpServletResponse response = call("gov", "exportData", "deptId", "dept01", "name", name, "startDate", "2023-01-10", "endDate", "2023-04-20");
		// The header ends with '' followed by the URL-encoded file name, which begins with the gov
		// department's name.
		assertTrue(response.getHeader("Content-Disposition").endsWith("''" + URLEncoder.encode("市场监督管理局-上报时效统计.xlsx", "UTF-8")));
		List<String> rows = rows(response);
		assertEquals("目录名称|征集周期数|正常周期数|时效性|超时周期数|超时率|漏报周期数|漏报率", rows.get(0));
		// January to April gives 4 periods; the February log makes 1 late and leaves 3 normal, so
		// 3/4 = 75.00% and 1/4 = 25.00%. Numeric cells print as doubles, and a zero missed rate
		// shows as 0%.
		assertEquals(name + "|4.0|3.0|75.00%|1.0|25.00%|0.0|0%", rows.get(1));

		rows = rows(call("gov", "exportDetailsData", "schemaName", name, "startDate", "2023-01-10", "endDate", "2023-04-20"));
		// One header plus four month rows (January to April), so index 2 is February.
		assertEquals(5, rows.size());
		assertEquals("2023-02|4.0|3.0|75.00%|1.0|25.00%|0.0|0%", rows.get(2));
	}

	/** 各上报周期（task_period 0 周、1 月、2 季、3 半年、4 年，5 实时不计）的周期数 */
	private String periodCounts(String start, String end) throws Exception {
		// getPeriods is filtered by deptId and the shared name prefix, so a new department per
		// call keeps the six catalogues apart from those of other calls.
		String dept = department("周期部门" + uid());
		String prefix = "周期" + uid();
		for (int p = 0; p <= 5; p++) {
			catalogue(prefix + "-" + p, String.valueOf(p), dept);
		}
		JSONArray list = JSON.parseObject(body("admin", "getPeriods", "deptId", dept, "name", prefix, "startDate", start, "endDate", end)).getJSONArray("list");
		// If no row comes back for a period, its slot stays null and String.join prints it as
		// 'null'.
		String[] counts = new String[6];
		for (int i = 0; i < list.size(); i++) {
			String n = list.getJSONObject(i).getString("NAME");
			// The last character of each name is the period digit p appended in the loop above.
			counts[Integer.parseInt(n.substring(n.length() - 1))] = list.getJSONObject(i).getString("ZQZS");
		}
		return String.join(",", counts);
	}

	@Test
	public void periodsAreCountedPerTaskPeriod() throws Exception {
		// 2023-05-10（周三）至 2024-02-20：周 5月7日所在周到 2月18日所在周共 42 周；月 5月至次年2月 10 个；
		// 季 23Q2-24Q1 4 个；半年 23上、23下、24上 3 个；年 2 个
		assertEquals("42,10,4,3,2,0", periodCounts("2023-05-10", "2024-02-20"));
	}

	@Test
	public void periodsStartingOnABoundaryAreNotCountedTwice() throws Exception {
		// 2023 整年：1月1日、12月31日都是周日，共 53 周
		assertEquals("53,12,4,2,1,0", periodCounts("2023-01-01", "2023-12-31"));
		// 结束日是周期之首时该周期也算：1月15日至3月1日跨 1、2、3 月
		assertEquals("3", periodCounts("2023-01-15", "2023-03-01").split(",")[1]);
	}

	@Test
	public void aOneDayRangeIsOnePeriod() throws Exception {
		// 开始、结束同为 12月31日：次日（新年、新季、新月）不在范围内
		assertEquals("1,1,1,1,1,0", periodCounts("2023-12-31", "2023-12-31"));
	}
}
