/*
 * Tests the lineage endpoint, which lists the Kettle transformations that feed a table code.
 * Helpers write repository rows for transformations, steps and hops, mappings from a code to
 * transformation names by type, step execution logs, and trace documents in Elasticsearch. The
 * getTaskCetl response is split on "$$" into five parts: "XXX", then the type-1 transformation's
 * steps and hops, then the type-2 transformation's steps and hops. The tests check these parts,
 * the optional per-step log text, empty parts for unusable input, and that names found only in the
 * trace index are written back to the mapping table.
 */
package com.telvorix.common.dataReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.telvorix.test.WebTestBase;
import com.wa.framework.elastic.ESUtils;

import stubs.elastic.EsNodeLauncher;

public class CetlInfoControllerTest extends WebTestBase {

	/** 库在两次运行之间保留，Kettle 资源库的编号从当前时间起取 */
	private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

	@Autowired
	private JdbcTemplate jdbcTemp1;

	/**
	 * The same form serves as table codes and as transformation-name suffixes.
	 */
	private static String newCode() {
		return "C" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
	}

	/** 资源库中建一个转换，各步骤依次连线（hops 为 false 时不连线），返回转换名 */
	private String transformation(boolean hops, String... steps) {
		String name = "trans_" + newCode();
		// previous holds the last step's ID, so the hops chain steps in order: for steps A, B, C
		// with hops on, the rows are A→B and B→C.
		long trans = IDS.incrementAndGet(), type = IDS.incrementAndGet(), previous = 0;
		jdbcTemp1.update("INSERT INTO R_TRANSFORMATION (ID_TRANSFORMATION, NAME) VALUES (?, ?)", trans, name);
		jdbcTemp1.update("INSERT INTO R_STEP_TYPE (ID_STEP_TYPE, CODE) VALUES (?, ?)", type, "TableInput");
		for (int i = 0; i < steps.length; i++) {
			long step = IDS.incrementAndGet();
			jdbcTemp1.update("INSERT INTO R_STEP (ID_STEP, ID_TRANSFORMATION, NAME, ID_STEP_TYPE, GUI_LOCATION_X, GUI_LOCATION_Y) "
					+ "VALUES (?, ?, ?, ?, ?, ?)", step, trans, steps[i], type, 100 * i, 50);
			// The first step has no predecessor; with hops false no R_TRANS_HOP row is written,
			// which the second test uses to build a transformation the endpoint skips.
			if (hops && i > 0) {
				jdbcTemp1.update("INSERT INTO R_TRANS_HOP (ID_TRANS_HOP, ID_TRANSFORMATION, ID_STEP_FROM, ID_STEP_TO, ENABLED) "
						+ "VALUES (?, ?, ?, ?, 'Y')", IDS.incrementAndGet(), trans, previous, step);
			}
			previous = step;
		}
		return name;
	}

	private void mapping(int type, String code, String name) {
		// Codes are stored with a "JC_" prefix, the form the endpoint is expected to look up for a
		// given tableCode.
		jdbcTemp1.update("INSERT INTO DP_DATA_REPROT_CETL (N_TYPE, TABLE_CODE, S_NAME) VALUES (?, ?, ?)", type, "JC_" + code, name);
	}

	private String body(String code, boolean showLog) throws Exception {
		return mvc.perform(as("gov", get("/dp/cetlInfo/getTaskCetl").param("tableCode", code)
				.param("showLog", String.valueOf(showLog)))).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	private String[] cetl(String code, boolean showLog) throws Exception {
		// A limit of -1 keeps trailing empty strings, so "XXX$$$$$$$$" splits into five parts
		// rather than one.
		return body(code, showLog).split("\\$\\$", -1);
	}

	/**
	 * Collects one key from each object of the JSON array, keeping array order.
	 */
	private static List<String> values(String json, String key) {
		List<String> values = new ArrayList<String>();
		JSONArray array = JSON.parseArray(json);
		for (int i = 0; i < array.size(); i++) {
			values.add(array.getJSONObject(i).getString(key));
		}
		return values;
	}

	@Test
	public void lineageShowsBothTransformationsWithStepLogs() throws Exception {
		String code = newCode();
		String y2x = transformation(true, "表输入", "表输出"), x2w = transformation(true, "读有效库", "清洗", "写业务库");
		mapping(1, code, y2x);
		mapping(2, code, x2w);
		// Run 1 logs input 10, output 10, 0 errors; run 2 logs 20, 20, 1 error. The expected
		// stepMsg sums them across batches to 30, 30 and 1.
		for (int run = 1; run <= 2; run++) {
			jdbcTemp1.update("INSERT INTO ODS_R_EXEC_LOG_STEPS (ID_BATCH, TRANSNAME, STEPNAME, LINES_INPUT, LINES_OUTPUT, LINES_READ, "
					+ "LINES_WRITTEN, LINES_UPDATED, ERRORS) VALUES (?, ?, '表输入', ?, ?, 0, 0, 0, ?)", run, y2x, 10 * run, 10 * run, run - 1);
		}

		mvc.perform(as("gov", get("/dp/cetlInfo/showCetl").param("tableCode", code).param("showLog", "true")))
				.andExpect(status().isOk()).andExpect(view().name("gov/dataReport/dataReportCetl"))
				.andExpect(model().attribute("tableCode", code)).andExpect(model().attribute("showLog", true));

		String[] parts = cetl(code, true);
		assertEquals(5, parts.length);
		assertEquals("XXX", parts[0]);
		assertEquals(Arrays.asList("表输入", "表输出"), values(parts[1], "NAME"));
		assertEquals("表输入：输入=30，输出=30，读=0，写=0，更新=0，错误=1", JSON.parseArray(parts[1]).getJSONObject(0).getString("stepMsg"));
		// A step with no log rows gets an empty message rather than no key.
		assertEquals("", JSON.parseArray(parts[1]).getJSONObject(1).getString("stepMsg"));
		// Two chained steps give one hop; three steps give two hops below.
		assertEquals(1, JSON.parseArray(parts[2]).size());
		assertEquals(Arrays.asList("读有效库", "清洗", "写业务库"), values(parts[3], "NAME"));
		assertEquals(2, JSON.parseArray(parts[4]).size());
		// The second hop must start at the middle step, tying hop IDs to the listed step IDs.
		assertEquals(values(parts[3], "ID_STEP").get(1), values(parts[4], "ID_STEP_FROM").get(1));

		// With showLog false the stepMsg key is absent altogether.
		assertFalse(JSON.parseArray(cetl(code, false)[1]).getJSONObject(0).containsKey("stepMsg"));
	}

	@Test
	public void unknownCodeOrUnusableTransformationsGiveEmptyParts() throws Exception {
		String unknown = newCode();
		assertEquals("XXX$$$$$$$$", body(unknown, false));
		// Looking up an unknown code must not create a mapping row.
		assertEquals(0, jdbcTemp1.queryForList("SELECT * FROM DP_DATA_REPROT_CETL WHERE TABLE_CODE = ?", "JC_" + unknown).size());

		// 资源库中没有的转换名、没有连线的转换都不显示
		String code = newCode();
		// One name has no repository transformation and the other has no hops; both still leave
		// every part empty.
		mapping(1, code, "trans_" + newCode());
		mapping(2, code, transformation(false, "表输入", "表输出"));
		assertEquals("XXX$$$$$$$$", body(code, false));
	}

	@Test
	public void namesMissingFromTheTableAreTakenFromTheTraceIndexAndKept() throws Exception {
		String code = newCode();
		String y2x = transformation(true, "表输入", "表输出"), x2w = transformation(true, "读有效库", "写业务库");
		// 错误表的追溯只有 y2x，x2w 从正常表的追溯中找
		trace("JC_" + code + "_ERROR", "x", y2x);
		trace("JC_" + code, "w", x2w);
		// The refresh makes the just-indexed trace documents searchable before the request runs.
		EsNodeLauncher.start().client().admin().indices().prepareRefresh(ESUtils.CREDIT_TRACE_INDEX).get();

		String[] parts = cetl(code, false);
		assertEquals(Arrays.asList("表输入", "表输出"), values(parts[1], "NAME"));
		assertEquals(Arrays.asList("读有效库", "写业务库"), values(parts[3], "NAME"));
		// After the request both names found in the trace index are stored: y2x as type 1 from the
		// _ERROR trace and x2w as type 2.
		List<Map<String, Object>> kept = jdbcTemp1.queryForList(
				"SELECT N_TYPE, S_NAME FROM DP_DATA_REPROT_CETL WHERE TABLE_CODE = ? ORDER BY N_TYPE", "JC_" + code);
		assertEquals(2, kept.size());
		assertEquals(y2x, kept.get(0).get("S_NAME"));
		assertEquals(x2w, kept.get(1).get("S_NAME"));
	}

	/** Kettle 写入追溯索引的一条记录：表名、阶段与转换名 */
	private static void trace(String tableName, String stage, String transName) {
		// Each document gets a random ID field and is indexed under another random document ID, so
		// repeated calls never overwrite each other.
		Map<String, Object> doc = new HashMap<String, Object>();
		doc.put("ID", UUID.randomUUID().toString());
		doc.put("tablename", tableName);
		doc.put("stage", stage);
		doc.put("transname", transName);
		doc.put("inserttime", "2017-03-15 10:00:00");
		new ESUtils().createIndex(ESUtils.CREDIT_TRACE_INDEX, ESUtils.CREDIT_TRACE_INDEX_TYPE, JSON.toJSONString(doc),
				UUID.randomUUID().toString());
	}
}
