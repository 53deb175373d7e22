/*
 * Exercises the schema-grant web endpoints against the database seeded in setUp: one version with
 * one classify, two catalogue tables t1 and t2, a new department, and one column that only t1 has.
 * Every request goes through the "admin" mock-MVC helper body. The save helper posts a
 * department's grants and reports the "result" flag, and grantedTables reads the grants back as a
 * comparable string. The tests check the version tree's shape, the chart series and detail view,
 * and how saving replaces grants or rolls back.
 */
package com.telvorix.center.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.test.WebTestBase;

public class SchemaGrantControllerTest extends WebTestBase {

	@Autowired
	private JdbcTemplate jdbcTemp1;

	private String u, version, dept, classify, t1, t2, cfg1, cfg2;

	/** 一个启用的版本，其下一个分类、两个目录（t1 有一个字段），一个新部门 */
	@Before
	public void setUp() {
		// Eight uppercase hex characters from a UUID become the suffix of every seeded ID and
		// name, so assertions can find this run's values inside shared output such as the version
		// list or the chart series.
		u = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
		version = "v" + u;
		dept = "dept" + u;
		classify = "c" + u;
		t1 = "t1" + u;
		t2 = "t2" + u;
		cfg1 = "cfg1" + u;
		cfg2 = "cfg2" + u;
		// STATUS '1' matches the status=1 filter that the tree request in the first test sends.
		jdbcTemp1.update("INSERT INTO DP_TABLE_VERSION (ID, VERSION, STATUS, CREATE_TIME) VALUES (?, ?, '1', SYSDATE)", version, "版本" + u);
		jdbcTemp1.update("INSERT INTO SYS_DEPARTMENT (SYS_DEPARTMENT_ID, CODE, DEPARTMENT_NAME) VALUES (?, ?, ?)", dept, "C" + u, "部门" + u);
		jdbcTemp1.update("INSERT INTO DP_LOGIC_CLASSIFY (ID, CLASSIFY_NAME, CLASSIFY_SORT) VALUES (?, ?, 1)", classify, "分类" + u);
		jdbcTemp1.update("INSERT INTO DP_CLASSIFY_VERSION_CONFIG (ID, LOGIC_CLASSIFY_ID, TABLE_VERSION_ID) VALUES (?, ?, ?)", "cv" + u, classify, version);
		// Each triple is a table ID, its version-config ID and a number; the number feeds the code
		// (G1/G2), the name and TABLE_SORT, so t1 comes before t2 among the classify's children.
		for (String[] t : new String[][] { { t1, cfg1, "1" }, { t2, cfg2, "2" } }) {
			jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE (ID, CODE, NAME, LOGIC_CLASSIFY_ID, TASK_PERIOD, DATA_CATEGORY, TABLE_SORT, STATUS) "
					+ "VALUES (?, ?, ?, ?, '1', '0', ?, 1)", t[0], "G" + t[2] + u, "目录" + t[2] + u, classify, Integer.valueOf(t[2]));
			jdbcTemp1.update("INSERT INTO DP_TABLE_VERSION_CONFIG (ID, LOGIC_TABLE_ID, TABLE_VERSION_ID) VALUES (?, ?, ?)", t[1], t[0], version);
		}
		// The column is linked to the version only through cfg1, so getDetail on t1 is expected to
		// return QYMC as its first field.
		jdbcTemp1.update("INSERT INTO DP_LOGIC_COLUMN (ID, LOGIC_TABLE_ID, CODE, NAME, TYPE, LENGTH, STATUS, IS_CORE, IS_NULLABLE, IS_REPEAT, "
				+ "IS_UPDATE, IS_SEARCH, FIELD_SORT) VALUES (?, ?, 'QYMC', '企业名称', 'VARCHAR2', 100, 1, 0, 1, 1, 0, 0, 1)", "col" + u, t1);
		jdbcTemp1.update("INSERT INTO DP_COLUMN_VERSION_CONFIG (ID, TABLE_VERSION_CONFIG_ID, LOGIC_COLUMN_ID, IS_NULLABLE, FIELD_SORT) "
				+ "VALUES (?, ?, ?, '1', 1)", "ccv" + u, cfg1, "col" + u);
	}

	/**
	 * Fails the test unless the response is 200 and returns the raw body for JSON parsing.
	 */
	private String body(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(as("admin", request)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	private boolean save(String[] resIds, String[] versionConfigIds) throws Exception {
		MockHttpServletRequestBuilder request = post("/schema/grant/saveSchemaGrant").param("deptId", dept).param("versionId", version);
		// With no resources neither array parameter is sent, so the empty save in the last test
		// posts only deptId and versionId.
		if (resIds.length > 0) {
			request.param("resIds[]", resIds).param("versionConfigIds[]", versionConfigIds);
		}
		// fastjson's getBooleanValue gives false when "result" is absent.
		return JSON.parseObject(body(request)).getBooleanValue("result");
	}

	/**
	 * Flattens the department's grant tree into "ID=TABLE_VERSION_CONFIG_ID" pairs, e.g.
	 * "t1X=cfg1X t2X=cfg2X"; trim drops the trailing space, and an empty or null array gives "".
	 */
	private String grantedTables() throws Exception {
		String json = body(get("/schema/grant/schematreeByDepId").param("depId", dept).param("verId", version));
		StringBuilder ids = new StringBuilder();
		JSONArray list = JSON.parseArray(json);
		for (int i = 0; list != null && i < list.size(); i++) {
			JSONObject row = list.getJSONObject(i);
			ids.append(row.getString("ID")).append('=').append(row.getString("TABLE_VERSION_CONFIG_ID")).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	public void catalogueGrantedToDepartmentIsListedChartedAndDetailed() throws Exception {
		mvc.perform(as("admin", get("/schema/grant/index"))).andExpect(view().name("/center/schema/schemaGrant_list"));
		assertTrue(body(get("/schema/grant/getAllGranVersion")).contains("{\"id\":\"" + version + "\",\"text\":\"版本" + u + "\"}"));

		// 版本树：版本 > 分类 > 目录
		JSONObject root = JSON.parseArray(body(get("/schema/grant/schematree").param("verId", version).param("status", "1"))).getJSONObject(0);
		assertEquals(version, root.getString("ID"));
		assertEquals("版本" + u, root.getString("SCHEMANAME"));
		// The root's first child is the seeded classify; index 0 of its children is t1 and index 1
		// carries cfg2, following TABLE_SORT 1 and 2.
		JSONObject folder = root.getJSONArray("CHILDREN").getJSONObject(0);
		assertEquals(classify, folder.getString("ID"));
		assertEquals(t1, folder.getJSONArray("CHILDREN").getJSONObject(0).getString("ID"));
		assertEquals(cfg2, folder.getJSONArray("CHILDREN").getJSONObject(1).getString("TABLE_VERSION_CONFIG_ID"));

		assertTrue(save(new String[] { t1, t2 }, new String[] { cfg1, cfg2 }));
		assertEquals(t1 + "=" + cfg1 + " " + t2 + "=" + cfg2, grantedTables());
		// Expects an entry of department name, catalogue name and 1 for t1; the whole series is
		// the failure message so a mismatch shows what came back.
		String series = JSON.parseObject(body(get("/schema/grant/queryDepSchema"))).getString("QIYESERIES");
		assertTrue(series, series.contains("[\"部门" + u + "\",\"目录1" + u + "\",1]"));

		JSONObject detail = JSON.parseObject(body(get("/schema/grant/getDetail").param("id", t1).param("versionId", version)));
		assertEquals("QYMC", detail.getJSONArray("data").getJSONObject(0).getString("code"));
		assertEquals("月", detail.getJSONObject("schema").getString("taskPeriodVo"));
		assertEquals("法人", detail.getJSONObject("schema").getString("dataCategoryVo"));
	}

	@Test
	public void grantMadeWithVersionFieldsIsCharted() throws Exception {
		// Saving field selections for cfg1 with an empty checkedList is still expected to grant t1
		// to the department, as the chart then shows.
		assertTrue(JSON.parseObject(body(post("/schema/saveBbFieldList").param("dp_table_version_config_id", cfg1).param("deptId", dept)
				.param("checkedList", "[]"))).getBooleanValue("result"));
		String series = JSON.parseObject(body(get("/schema/grant/queryDepSchema"))).getString("QIYESERIES");
		assertTrue(series, series.contains("[\"部门" + u + "\",\"目录1" + u + "\",1]"));
	}

	@Test
	public void savingReplacesTheDepartmentsGrantsOrChangesNothingWhenConfigIdsAreShort() throws Exception {
		assertTrue(save(new String[] { t1, t2 }, new String[] { cfg1, cfg2 }));
		// The second save leaves only t2, so saving replaces the department's grant set instead of
		// adding to it.
		assertTrue(save(new String[] { t2 }, new String[] { cfg2 }));
		assertEquals(t2 + "=" + cfg2, grantedTables());

		// versionConfigIds 少于 resIds：整次保存失败并回滚
		assertFalse(save(new String[] { t1, t2 }, new String[] { cfg1 }));
		assertEquals(t2 + "=" + cfg2, grantedTables());

		// Empty arrays clear every grant, which grantedTables reports as "".
		assertTrue(save(new String[0], new String[0]));
		assertEquals("", grantedTables());
	}
}
