/*
 * Drives the history data-report and centre collection endpoints through MockMvc against a
 * database seeded by ReportCatalogue, and checks views, model attributes, JSON lists and the
 * edited row. setUp gives each test a fresh session and a new catalogue, so each test works on its
 * own freshly created JC_ table. page() builds the batch-page request from the catalogue's table
 * and version ids and DEPT_ID. call() sends a request in the shared session, requires HTTP 200 and
 * returns the response body as text.
 */
package com.telvorix.common.dataReport;

import static com.telvorix.common.dataReport.ReportCatalogue.DEPT_ID;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.test.WebTestBase;

public class HistoryDataReportControllerTest extends WebTestBase {

	@Autowired
	private JdbcTemplate jdbcTemp1;

	/**
	 * Shared by every request of one test, so the edit request in editsARecordOfABatch goes out in
	 * the same session as the page request made just before it.
	 */
	private MockHttpSession session;
	private ReportCatalogue c;

	@Before
	public void setUp() {
		session = new MockHttpSession();
		c = new ReportCatalogue(jdbcTemp1);
	}

	private String call(String user, MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(as(user, request.session(session))).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsString();
	}

	private MockHttpServletRequestBuilder page(String taskCode) {
		return get("/dp/historyDataReport/dataReport").session(session).param("taskCode", taskCode).param("logicTableId", c.tableId)
				.param("deptId", DEPT_ID).param("versionId", c.versionId);
	}

	@Test
	public void browsesOneBatchOfACatalogue() throws Exception {
		// Two rows go into batch H1 and one into H2, all with status 9; the list call below
		// expects a total of two, with H1's task code on the first row.
		c.insertRow("H1" + c.code, "甲公司", 9);
		c.insertRow("H1" + c.code, "乙公司", 9);
		c.insertRow("H2" + c.code, "丙公司", 9);
		mvc.perform(as("gov", page("H1" + c.code))).andExpect(view().name("gov/dataReport/dataReportHistory"))
				.andExpect(model().attribute("taskCode", "H1" + c.code)).andExpect(model().attribute("logicTableId", c.tableId))
				.andExpect(model().attribute("reportName", c.name)).andExpect(model().attribute("errorTaskCode", false));

		JSONObject list = JSON.parseObject(call("gov", get("/dp/historyDataReport/list").param("tableId", c.tableId)));
		assertEquals(2, list.getIntValue("recordsTotal"));
		assertEquals("H1" + c.code, list.getJSONArray("data").getJSONObject(0).getString("TASK_CODE"));

		// An empty taskCode still renders the history view, but errorTaskCode flips to true.
		mvc.perform(as("gov", page(""))).andExpect(view().name("gov/dataReport/dataReportHistory"))
				.andExpect(model().attribute("errorTaskCode", true));
	}

	@Test
	public void editsARecordOfABatch() throws Exception {
		// The row starts with status 9; after the edit it must be found with STATUS = -3, and
		// DP_DATA_SIZE must hold a row for the batch that carries the catalogue's version id.
		String taskCode = "H3" + c.code, id = c.insertRow(taskCode, "丁公司", 9);
		mvc.perform(as("gov", page(taskCode)));
		String result = call("gov", post("/dp/historyDataReport/edit").param("logicTableId", c.tableId).param("editId", id)
				.param("editDataFrom", "loadData").param("taskCode", taskCode).param("MC", "丁公司（更名）").param("ZCH", "320000000000001")
				.param("JSRQ", "2024-06-30 00:00:00"));
		assertEquals("修改数据成功!", JSON.parseObject(result).getString("message"));
		assertEquals("丁公司（更名）", jdbcTemp1.queryForObject("SELECT MC FROM JC_" + c.code + " WHERE ID = ? AND STATUS = -3", String.class, id));
		assertEquals(c.versionId, jdbcTemp1.queryForObject("SELECT TABLE_VERSION_ID FROM DP_DATA_SIZE WHERE TASK_CODE = ?", String.class, taskCode));
	}

	@Test
	public void centreBrowsesADepartmentsRows() throws Exception {
		// One status-9 row for DEPT_ID; the centre list, filtered by table, department and
		// version, must return exactly that row.
		c.insertRow("H4" + c.code, "戊公司", 9);
		mvc.perform(as("admin", get("/schema/collection/dataReport").session(session).param("logicTableId", c.tableId)
				.param("versionId", c.versionId).param("deptId", DEPT_ID))).andExpect(view().name("center/schema/detail_info"))
				.andExpect(model().attribute("reportName", c.name)).andExpect(model().attribute("deptId", DEPT_ID));

		JSONObject list = JSON.parseObject(call("admin", get("/schema/collection/detailList").param("tableId", c.tableId)
				.param("deptId", DEPT_ID).param("versionId", c.versionId)));
		assertEquals(1, list.getIntValue("recordsTotal"));
		assertEquals("戊公司", list.getJSONArray("data").getJSONObject(0).getString("MC"));
	}
}
