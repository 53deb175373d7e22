/*
 * Integration test of collection progress and of browsing and exporting unlinked business rows,
 * through /schema/collection as the centre user "admin" and /dp/task as the department user "gov".
 * setUp builds a separate fixture for each test: a version, two departments, catalogue grants,
 * report logs with size rows, and a newly created business table with three rows, all named from a
 * random suffix u. Business rows with a null JGDJ_ID are listed as unlinked, and department,
 * version, report-way and batch filters reach them by matching RWBH to a report log's TASK_CODE.
 */
package com.telvorix.center.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.ByteArrayInputStream;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.test.WebTestBase;

/**
 * 数据征集与未关联数据的查询、导出
 */
public class SchemaCollectionControllerTest extends WebTestBase {

	@Autowired
	private JdbcTemplate jdbcTemp1;

	/**
	 * Fixture identifiers filled in setUp; JUnit makes a new instance for each test, so each test
	 * gets its own set.
	 */
	private String u, version, deptA, deptB, t1, t2, yw, task1, task2;

	/**
	 * 版本内：t1 授予部门 A、B，t2 授予 A，停用的 t3 授予 A；A 上报了 t1 两次（数据量 10、5，失败 2）。
	 * t1 对应业务表 yw，其中 A、B 各有一条未关联数据，另有一条已关联
	 */
	@Before
	public void setUp() {
		// 8 upper-case hex characters; ids() removes u again, so expected ids read "y1", "y2".
		u = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
		version = "v" + u;
		deptA = "a" + u;
		deptB = "b" + u;
		t1 = "t1" + u;
		t2 = "t2" + u;
		yw = "YW_L_T" + u;
		task1 = "1" + u;
		task2 = "2" + u;
		jdbcTemp1.update("INSERT INTO DP_TABLE_VERSION (ID, VERSION, STATUS, CREATE_TIME) VALUES (?, ?, '1', SYSDATE)", version, "版本" + u);
		jdbcTemp1.update("INSERT INTO SYS_DEPARTMENT (SYS_DEPARTMENT_ID, CODE, DEPARTMENT_NAME) VALUES (?, ?, ?)", deptA, "A" + u, "A局" + u);
		jdbcTemp1.update("INSERT INTO SYS_DEPARTMENT (SYS_DEPARTMENT_ID, CODE, DEPARTMENT_NAME) VALUES (?, ?, ?)", deptB, "B" + u, "B局" + u);
		// Each entry is {catalogue id, catalogue STATUS, department}. The catalogue row is
		// inserted only the first time its id appears, so t1 ends up as one DP_LOGIC_TABLE row
		// with two department grants, and t3 is inactive (STATUS 0).
		String[][] grants = { { t1, "1", deptA }, { t1, "1", deptB }, { t2, "1", deptA }, { "t3" + u, "0", deptA } };
		for (String[] g : grants) {
			if (jdbcTemp1.queryForList("SELECT ID FROM DP_LOGIC_TABLE WHERE ID = ?", g[0]).isEmpty()) {
				jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE (ID, CODE, NAME, STATUS) VALUES (?, ?, ?, ?)", g[0], g[0].toUpperCase(), "征集" + g[0],
						Integer.valueOf(g[1]));
			}
			jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE_DEPT (ID, DEPT_ID, LOGIC_TABLE_ID, TABLE_VERSION_ID) VALUES (?, ?, ?, ?)",
					UUID.randomUUID().toString(), g[2], g[0], version);
		}
		// Department A reports t1 twice: 10 with no failures and 5 with 2 failures. That gives 15
		// in all, 13 succeeded and 2 failed, the figures getTaskStatusCount returns below.
		report(task1, deptA, 10, 0);
		report(task2, deptA, 5, 2);

		// Created with DDL under a name built from u, so each test gets a fresh, empty business
		// table.
		jdbcTemp1.execute("CREATE TABLE " + yw + " (ID VARCHAR2(50) NOT NULL, JGDJ_ID VARCHAR2(50), RWBH VARCHAR2(50), JGQC VARCHAR2(200), "
				+ "TYSHXYDM VARCHAR2(50), CLRQ DATE, CREATE_TIME DATE, PRIMARY KEY (ID))");
		// Links t1's upper-cased code to the business table; its column rows put JGQC (sort 1)
		// before tyshxydm (sort 2), and the view later shows codeList as ["JGQC","TYSHXYDM"],
		// sorted and upper-cased.
		jdbcTemp1.update("INSERT INTO DP_YSYW_RELATION (ID, TABLE_CODE, YW_TABLE_NAME) VALUES (?, ?, ?)", "r" + u, t1.toUpperCase(), yw);
		jdbcTemp1.update("INSERT INTO DP_YW_COLUMN (ID, YW_TABLE_NAME, COLUMN_NAME, COLUMN_ALIAS, COLUMN_SORT) VALUES (?, ?, 'tyshxydm', '统一社会信用代码', 2)",
				"c2" + u, yw);
		jdbcTemp1.update("INSERT INTO DP_YW_COLUMN (ID, YW_TABLE_NAME, COLUMN_NAME, COLUMN_ALIAS, COLUMN_SORT) VALUES (?, ?, 'JGQC', '机构全称', 1)",
				"c1" + u, yw);
		// A log for department B with REPORT_WAY '4' under batch "3"+u and catalogue "other"; y2
		// carries that batch code, which is how the reprotDataType filter finds y2.
		jdbcTemp1.update("INSERT INTO DP_DATA_REPORT_LOG (ID, CREATE_DATE, TASK_CODE, REPORT_WAY, LOGIC_TABLE_ID, DEPT_ID, TABLE_VERSION_ID) "
				+ "VALUES (?, SYSDATE, ?, '4', ?, ?, ?)", "l3" + u, "3" + u, "other", deptB, version);
		// y1 and y2 have no JGDJ_ID and count as unlinked; y3 has "jg1" and never shows up. y2's
		// name holds a literal underscore.
		row("y1", null, task1, "甲公司", "2024-01-05");
		row("y2", null, "3" + u, "乙_公司", "2024-02-05");
		row("y3", "jg1", task1, "丙公司", "2024-01-06");
	}

	/**
	 * Writes one report log (way '1') and one size row for t1 in this version; the success size is
	 * size - fail, so (5, 2) stores 3 succeeded, 2 failed and 5 in all.
	 */
	private void report(String taskCode, String dept, int size, int fail) {
		jdbcTemp1.update("INSERT INTO DP_DATA_REPORT_LOG (ID, CREATE_DATE, TASK_CODE, REPORT_WAY, LOGIC_TABLE_ID, DEPT_ID, TABLE_VERSION_ID) "
				+ "VALUES (?, SYSDATE, ?, '1', ?, ?, ?)", "l" + taskCode, taskCode, t1, dept, version);
		jdbcTemp1.update("INSERT INTO DP_DATA_SIZE (ID, DEPT_ID, LOGIC_TABLE_ID, SUCCESS_SIZE, FAIL_SIZE, ALL_SIZE, TASK_CODE, CREATE_TIME, TABLE_VERSION_ID) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, SYSDATE, ?)", "s" + taskCode, dept, t1, size - fail, fail, size, taskCode, version);
	}

	/**
	 * The row id is id + u and TYSHXYDM is "91" + id; CLRQ is the given day and CREATE_TIME is
	 * 08:30:00 on that day.
	 */
	private void row(String id, String jgdjId, String rwbh, String jgqc, String day) {
		jdbcTemp1.update("INSERT INTO " + yw + " (ID, JGDJ_ID, RWBH, JGQC, TYSHXYDM, CLRQ, CREATE_TIME) VALUES (?, ?, ?, ?, ?, TO_DATE(?, 'yyyy-mm-dd'), "
				+ "TO_DATE(?, 'yyyy-mm-dd hh24:mi:ss'))", id + u, jgdjId, rwbh, jgqc, "91" + id, day, day + " 08:30:00");
	}

	private String body(String user, MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(as(user, request)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	/** 数据行 ID 依次拼接 */
	private String ids(String json) {
		// Joins the ID of each "data" row in order, with u removed, so rows y2 then y1 give "y2
		// y1".
		JSONArray data = JSON.parseObject(json).getJSONArray("data");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.size(); i++) {
			sb.append(data.getJSONObject(i).getString("ID").replace(u, "")).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void collectionProgressIsCountedAndListedPerDepartmentCatalogue() throws Exception {
		mvc.perform(as("admin", get("/schema/collection/toCollectionList"))).andExpect(view().name("center/schema/schema_collection_list"))
				.andExpect(model().attributeExists("versionId"));

		// Of four grants, the inactive t3 one is left out, so TOTAL is 3; only t1 to A has reports
		// (REPORTED 1, UNREPORTED 2), and the sizes 15, 13 and 2 are A's two reports added up.
		JSONObject count = JSON.parseObject(body("admin", get("/schema/collection/getTaskStatusCount").param("versionId", version)));
		assertEquals("3 1 2 15 13 2", count.getIntValue("TOTAL") + " " + count.getIntValue("REPORTED") + " " + count.getIntValue("UNREPORTED") + " "
				+ count.getIntValue("ALL_SIZE") + " " + count.getIntValue("SUCCESS_SIZE") + " " + count.getIntValue("FAIL_SIZE"));
		// Limited to department B, only the t1 grant is left, and no report counts for it.
		count = JSON.parseObject(body("admin", get("/schema/collection/getTaskStatusCount").param("versionId", version).param("deptId", deptB)));
		assertEquals(1, count.getIntValue("TOTAL"));
		assertEquals(0, count.getIntValue("REPORTED"));
		// 名称中的 % 按字面匹配
		count = JSON.parseObject(body("admin", get("/schema/collection/getTaskStatusCount").param("versionId", version).param("tableName", "%")));
		assertEquals(0, count.getIntValue("TOTAL"));

		// With length 1, recordsTotal 2 shows t1 has two department rows; start 0 returns A with 2
		// reports totalling 15, and start 1 returns B with none.
		JSONObject page = JSON.parseObject(body("admin", get("/schema/collection/list").param("versionId", version).param("tableName", t1)
				.param("start", "0").param("length", "1")));
		assertEquals(2, page.getIntValue("recordsTotal"));
		JSONObject first = page.getJSONArray("data").getJSONObject(0);
		assertEquals(t1, first.getString("LOGIC_TABLE_ID"));
		assertEquals("A局" + u, first.getString("DEPARTMENT_NAME"));
		assertEquals(2, first.getIntValue("REPORT_COUNT"));
		assertEquals(15, first.getIntValue("ALL_SIZE"));
		page = JSON.parseObject(body("admin", get("/schema/collection/list").param("versionId", version).param("tableName", t1)
				.param("start", "1").param("length", "1")));
		assertEquals(deptB, page.getJSONArray("data").getJSONObject(0).getString("DEPT_ID"));
		assertEquals(0, page.getJSONArray("data").getJSONObject(0).getIntValue("REPORT_COUNT"));
	}

	@Test
	public void unlinkedRowsAreBrowsedFromTheCentre() throws Exception {
		// The view resolves catalogue t1 to its business table and puts the column codes and the
		// catalogue name in the model.
		mvc.perform(as("admin", get("/schema/collection/toNoRelatedList").param("logicTableId", t1).param("deptId", deptA).param("versionId", version)))
				.andExpect(view().name("center/schema/no_related_list")).andExpect(model().attribute("tableCode", yw))
				.andExpect(model().attribute("codeList", "[\"JGQC\",\"TYSHXYDM\"]")).andExpect(model().attribute("reportName", "征集" + t1));

		// With no filters, only the two rows without JGDJ_ID come back, and y2, created a month
		// after y1, comes first; CREATE_TIME is formatted as "yyyy-MM-dd HH:mm:ss".
		String all = body("admin", get("/schema/collection/noRelatedList").param("tableCode", yw));
		assertEquals("y2 y1", ids(all));
		assertEquals("2024-02-05 08:30:00", JSON.parseObject(all).getJSONArray("data").getJSONObject(0).getString("CREATE_TIME"));
		// 部门、版本、上报方式经上报日志筛选
		assertEquals("y1", ids(body("admin", get("/schema/collection/noRelatedList").param("tableCode", yw).param("deptId", deptA)
				.param("versionId", version))));
		assertEquals("y2", ids(body("admin", get("/schema/collection/noRelatedList").param("tableCode", yw).param("reprotDataType", "4"))));
		// 业务库的表（由程序外写入）也带批次号
		jdbcTemp1.update("INSERT INTO YW_L_SGSXZXK (ID, RWBH, CREATE_TIME) VALUES (?, ?, SYSDATE)", "y4" + u, task1);
		assertEquals("y4", ids(body("admin", get("/schema/collection/noRelatedList").param("tableCode", "YW_L_SGSXZXK").param("deptId", deptA)
				.param("versionId", version).param("taskCode", task1))));
		// 列条件中的 _ 按字面匹配；录入时间按日
		assertEquals("y2", ids(body("admin", get("/schema/collection/noRelatedList").param("tableCode", yw).param("tableCoulmn", "JGQC")
				.param("coulmnValue", "_"))));
		// A bare day as beginTime and the end of that same day as endTime pick out y1 alone, since
		// y2 falls a month later.
		assertEquals("y1", ids(body("admin", get("/schema/collection/noRelatedList").param("tableCode", yw).param("beginTime", "2024-01-05")
				.param("endTime", "2024-01-05 23:59:59"))));
		// 拼进SQL的表名、列名不合法则拒绝
		for (String[] bad : new String[][] { { yw + " T; DROP TABLE X", "JGQC" }, { yw, "1=1 OR JGQC" } }) {
			try {
				mvc.perform(as("admin", get("/schema/collection/noRelatedList").param("tableCode", bad[0]).param("tableCoulmn", bad[1])
						.param("coulmnValue", "x")));
				fail(bad[0] + bad[1]);
			} catch (Exception e) {
				assertEquals(IllegalArgumentException.class, e.getCause().getClass());
			}
		}
	}

	@Test
	public void hasRelationAnswersZeroOneOrTwo() throws Exception {
		// "skipped" maps to the business table yw_l_jgslbgdj, and "linkedOnly" gets a table whose
		// only row has JGDJ_ID set.
		String skipped = "js" + u, linkedOnly = "lo" + u, yw2 = "YW_L_L" + u;
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE (ID, CODE, NAME, STATUS) VALUES (?, ?, ?, 1)", skipped, "JS" + u, "登记" + u);
		jdbcTemp1.update("INSERT INTO DP_YSYW_RELATION (ID, TABLE_CODE, YW_TABLE_NAME) VALUES (?, ?, 'yw_l_jgslbgdj')", "rjs" + u, "JS" + u);
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE (ID, CODE, NAME, STATUS) VALUES (?, ?, ?, 1)", linkedOnly, "LO" + u, "全关联" + u);
		jdbcTemp1.update("INSERT INTO DP_YSYW_RELATION (ID, TABLE_CODE, YW_TABLE_NAME) VALUES (?, ?, ?)", "rlo" + u, "LO" + u, yw2);
		jdbcTemp1.execute("CREATE TABLE " + yw2 + " (ID VARCHAR2(50), JGDJ_ID VARCHAR2(50), RWBH VARCHAR2(50), CREATE_TIME DATE)");
		jdbcTemp1.update("INSERT INTO " + yw2 + " VALUES ('x', 'jg', ?, SYSDATE)", task1);

		// Expected answers: "0" for t1, which has unlinked rows; "1" for the yw_l_jgslbgdj
		// mapping; "2" both for t2, which has no business-table mapping, and for linkedOnly, whose
		// rows are all linked. The centre and department endpoints must agree.
		String[][] cases = { { t1, "0" }, { skipped, "1" }, { t2, "2" }, { linkedOnly, "2" } };
		for (String[] c : cases) {
			// The catalogue id is used as the assertion message, so a failure names the case.
			assertEquals(c[0], c[1], body("admin", get("/schema/collection/isHasRelation").param("logicTableId", c[0])));
			assertEquals(c[0], c[1], body("gov", get("/dp/task/isHasRelation").param("logicTableId", c[0])));
		}
		// 按批次：task2 没有未关联数据
		assertEquals("0", body("gov", get("/dp/task/isHasRelation").param("logicTableId", t1).param("taskCode", task1)));
		assertEquals("2", body("gov", get("/dp/task/isHasRelation").param("logicTableId", t1).param("taskCode", task2)));
	}

	@Test
	public void unlinkedRowsAreBrowsedByADepartmentAndExported() throws Exception {
		// The model gets report way '1' by its name and deptId dept01.
		mvc.perform(as("gov", get("/dp/task/toNoRelatedDetail").param("logicTableId", t1).param("taskCode", task1).param("reportWay", "1")))
				.andExpect(view().name("gov/dataReport/task_no_related_list")).andExpect(model().attribute("tableCode", yw))
				.andExpect(model().attribute("deptId", "dept01")).andExpect(model().attribute("reportWayName", "文件上传"));

		// 部门用户按所给部门筛选，中心用户不筛选
		assertEquals("y1", ids(body("gov", get("/dp/task/noRelatedList").param("tableCode", yw).param("deptId", deptA))));
		assertEquals("y2 y1", ids(body("admin", get("/dp/task/noRelatedList").param("tableCode", yw).param("deptId", deptA))));
		// A centre user filtering by batch task1 gets only y1.
		assertEquals("y1", ids(body("admin", get("/dp/task/noRelatedList").param("tableCode", yw).param("taskCode", task1))));

		// Exporting batch task1 gives a header row and one data row (getLastRowNum counts from 0).
		// The batch column comes first, then the COLUMN_ALIAS headings in COLUMN_SORT order, then
		// CREATE_TIME as the update time.
		byte[] xlsx = mvc.perform(as("admin", get("/dp/task/exportData").param("taskCode", task1).param("pageType", "0")))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			Sheet sheet = wb.getSheetAt(0);
			assertEquals(1, sheet.getLastRowNum());
			Row head = sheet.getRow(0), row = sheet.getRow(1);
			assertEquals("上报批次编号 机构全称 统一社会信用代码 更新时间", head.getCell(0) + " " + head.getCell(1) + " " + head.getCell(2) + " " + head.getCell(3));
			assertEquals(task1 + " 甲公司 91y1 2024-01-05 08:30:00", row.getCell(0) + " " + row.getCell(1) + " " + row.getCell(2) + " " + row.getCell(3));
		}
	}

	@Test
	public void aDepartmentUserWithoutADeptIdSeesAndExportsOnlyItsOwnUnlinkedRows() throws Exception {
		// A report by dept01 and an unlinked row y5 on its batch; gov with no deptId sees only y5,
		// so the list is limited to dept01.
		report("5" + u, "dept01", 1, 0);
		row("y5", null, "5" + u, "丁公司", "2024-03-05");
		assertEquals("y5", ids(body("gov", get("/dp/task/noRelatedList").param("tableCode", yw))));

		// The export by catalogue and table holds only y5 as well; its first column is JGQC, not
		// the batch code that the batch export puts first.
		byte[] xlsx = mvc.perform(as("gov", get("/dp/task/exportData").param("logicTableId", t1).param("tableCode", yw)))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			Sheet sheet = wb.getSheetAt(0);
			assertEquals(1, sheet.getLastRowNum());
			assertEquals("丁公司", sheet.getRow(1).getCell(0).toString());
		}
	}
}
