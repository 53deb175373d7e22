/*
 * Tests /dataHandle/execute, which, as these tests expect, copies rule-error hits of
 * JC_<code>_ERROR tables registered in DP_LOGIC_TABLE_SUZHOU from the target Elasticsearch index
 * into ETL_INVALID_DATA_BAK, and marks copied hits with migrationErrState "1". Hits reach the
 * target either through /dataMigration/execute or directly through index(), after targetIndex()
 * has registered the content mapping; newCode() registers a fresh table code for each test. Writes
 * are not refreshed, so the index is refreshed before every run and every read. extracted() and
 * errState() read back both sides, and clientThreads() compares the transport thread count across
 * runs.
 */
package com.telvorix.common.dataReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.elasticsearch.client.Client;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.telvorix.common.dataReport.service.SzDataHandleService;
import com.telvorix.test.WebTestBase;
import com.wa.framework.common.PropertyConfigurer;

public class SzDataHandleControllerTest extends WebTestBase {

	@Autowired
	private JdbcTemplate jdbcTemp1;

	@Autowired
	private SzDataHandleService szDataHandleService;

	/**
	 * Builds the hit JSON by plain concatenation, so the arguments must not contain quotes or
	 * backslashes; content always carries ERR_CODE 40001 and I_TASK_CODE made of T followed by the
	 * code.
	 */
	private void index(Client es, String source, String id, String tablename, String stage, String status, String inserttime, String code) {
		es.prepareIndex(source, EsDataMigrationControllerTest.TYPE, id).setSource("{\"ID\":\"" + id + "\",\"tablename\":\"" + tablename
				+ "\",\"stage\":\"" + stage + "\",\"status\":\"" + status + "\",\"inserttime\":\"" + inserttime
				+ "\",\"content\":{\"TABLE_CODE\":\"" + code + "\",\"ERR_CODE\":\"40001\",\"I_TASK_CODE\":\"T" + code + "\"}}").get();
	}

	private String newCode() {
		// S plus 12 hex characters, 13 in all; the insert lists the code so that execute takes its
		// _ERROR table into account.
		String code = "S" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE_SUZHOU (CODE) VALUES (?)", code);
		return code;
	}

	/**
	 * 直接写入目标索引前，content 各列按迁移 /dataMigration/execute 所建的映射登记，与迁移来的文档一致
	 */
	private Client targetIndex(String target) throws Exception {
		Client es = EsDataMigrationControllerTest.traceIndexes(target);
		Map<String, String> ana = new HashMap<String, String>();
		ana.put("type", "string");
		ana.put("store", "yes");
		ana.put("index", "not_analyzed");
		Map<String, Map<String, String>> fields = new HashMap<String, Map<String, String>>();
		for (String field : new String[] { "TABLE_CODE", "ERR_CODE", "I_TASK_CODE" }) {
			fields.put(field, ana);
		}
		szDataHandleService.createNotMapping1(es, target, EsDataMigrationControllerTest.TYPE, fields);
		return es;
	}

	private Object errState(Client es, String target, String id) {
		// Refreshes first so the read sees the latest marking; returns null while the hit has no
		// migrationErrState field.
		es.admin().indices().prepareRefresh(target).get();
		return es.prepareGet(target, EsDataMigrationControllerTest.TYPE, id).get().getSource().get("migrationErrState");
	}

	private static int clientThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Counts live transport client boss threads; the count is compared across runs of
			// execute.
			if (t.isAlive() && t.getName().contains("transport_client_boss")) {
				n++;
			}
		}
		return n;
	}

	private List<Map<String, Object>> extracted(String code) {
		// ORDER BY STATUS puts the status 0 row before the status 2 row; the row maps keep the
		// selected column order, which the list comparisons below depend on.
		return jdbcTemp1.queryForList("SELECT DATA_ID, STATUS, TO_CHAR(CREATE_TIME, 'yyyy-MM-dd hh24:mi:ss') CREATE_TIME, ERROR_CODE, TASK_CODE"
				+ " FROM ETL_INVALID_DATA_BAK WHERE DATA_TABLE = ? ORDER BY STATUS", code);
	}

	@Test
	public void executeCopiesUnhandledRuleErrorsOfListedTablesOnce() throws Exception {
		String source = PropertyConfigurer.getValue("from.elas.index"), target = PropertyConfigurer.getValue("to.elas.index");
		Client es = EsDataMigrationControllerTest.traceIndexes(source, target);
		String code = "S" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE_SUZHOU (CODE) VALUES (?)", code);
		String table = "JC_" + code + "_ERROR";
		// Of the five hits, only -no (stage i, status no) and -ignore (stage e, status ignore) are
		// expected to be copied. -stage-s has stage s, and -too-old is one second before
		// 2017-09-29 00:00:00, the time -ignore carries and still passes with. -other-table lacks
		// the _ERROR suffix.
		index(es, source, code + "-no", table, "i", "no", "2020-01-02 03:04:05", code);
		index(es, source, code + "-ignore", table, "e", "ignore", "2017-09-29 00:00:00", code);
		index(es, source, code + "-stage-s", table, "s", "no", "2020-01-02 03:04:05", code);
		index(es, source, code + "-too-old", table, "i", "no", "2017-09-28 23:59:59", code);
		index(es, source, code + "-other-table", "JC_" + code, "i", "no", "2020-01-02 03:04:05", code);
		// 规则错误数据经迁移进入目标索引
		es.admin().indices().prepareRefresh(source).get();
		mvc.perform(as("admin", get("/dataMigration/execute"))).andExpect(content().string("Execute Successfully!"));
		es.admin().indices().prepareRefresh(target).get();

		// Running twice with a refresh in between must still leave two rows, not four, so hits
		// marked by the first run are not copied again.
		mvc.perform(as("admin", get("/dataHandle/execute"))).andExpect(content().string("Execute Successfully!"));
		es.admin().indices().prepareRefresh(target).get();
		mvc.perform(as("admin", get("/dataHandle/execute"))).andExpect(content().string("Execute Successfully!"));

		List<Map<String, Object>> rows = extracted(code);
		assertEquals(2, rows.size());
		// The hit with status no is stored with STATUS 0 and the ignored one with STATUS 2; each
		// keeps its insert time, error code and task code.
		assertEquals(Arrays.asList(code + "-no", "0", "2020-01-02 03:04:05", "40001", "T" + code), Arrays.asList(rows.get(0).values().toArray()));
		assertEquals(Arrays.asList(code + "-ignore", "2", "2017-09-29 00:00:00", "40001", "T" + code), Arrays.asList(rows.get(1).values().toArray()));
		es.admin().indices().prepareRefresh(target).get();
		assertEquals("1", es.prepareGet(target, EsDataMigrationControllerTest.TYPE, code + "-no").get().getSource().get("migrationErrState"));
	}

	@Test
	public void executeLeavesHitWithoutContentUnmarked() throws Exception {
		String target = PropertyConfigurer.getValue("to.elas.index");
		Client es = targetIndex(target);
		String code = newCode(), table = "JC_" + code + "_ERROR";
		index(es, target, code + "-no", table, "i", "no", "2020-01-02 03:04:05", code);
		// A hit without a content object is neither copied nor marked, while its sibling -no is
		// both.
		es.prepareIndex(target, EsDataMigrationControllerTest.TYPE, code + "-bare").setSource("{\"ID\":\"" + code + "-bare\",\"tablename\":\""
				+ table + "\",\"stage\":\"i\",\"status\":\"no\",\"inserttime\":\"2020-01-02 03:04:05\"}").get();
		es.admin().indices().prepareRefresh(target).get();

		mvc.perform(as("admin", get("/dataHandle/execute"))).andExpect(content().string("Execute Successfully!"));

		assertEquals(1, extracted(code).size());
		assertEquals("1", errState(es, target, code + "-no"));
		assertNull(errState(es, target, code + "-bare"));
	}

	@Test
	public void executeReportsFailureAndMarksNothingWhenRowsCannotBeSaved() throws Exception {
		String target = PropertyConfigurer.getValue("to.elas.index");
		Client es = targetIndex(target);
		String code = newCode(), table = "JC_" + code + "_ERROR";
		try {
			index(es, target, code + "-no", table, "i", "no", "2020-01-02 03:04:05", code);
			// 错误代码长于 ERROR_CODE 列（50）
			es.prepareIndex(target, EsDataMigrationControllerTest.TYPE, code + "-long").setSource("{\"ID\":\"" + code + "-long\",\"tablename\":\""
					+ table + "\",\"stage\":\"i\",\"status\":\"no\",\"inserttime\":\"2020-01-02 03:04:05\",\"content\":{\"TABLE_CODE\":\""
					+ code + "\",\"ERR_CODE\":\"" + code + "-40001-40002-40003-40004-40005-40006-40007\"}}").get();
			es.admin().indices().prepareRefresh(target).get();

			// When the save fails the body is empty, and even the valid -no hit stays unmarked.
			mvc.perform(as("admin", get("/dataHandle/execute"))).andExpect(content().string(""));

			assertNull(errState(es, target, code + "-no"));
			assertNull(errState(es, target, code + "-long"));
		} finally {
			// The unmarked hits stay in the index, so the registration is removed to keep later
			// execute runs away from this table.
			jdbcTemp1.update("DELETE FROM DP_LOGIC_TABLE_SUZHOU WHERE CODE = ?", code);
		}
	}

	/**
	 * The timeout turns a run that never returns into a test failure.
	 */
	@Test(timeout = 30000)
	public void executeEndsWhenAHitCannotBeCopied() throws Exception {
		String target = PropertyConfigurer.getValue("to.elas.index");
		Client es = targetIndex(target);
		String code = newCode(), table = "JC_" + code + "_ERROR";
		index(es, target, code + "-no", table, "i", "no", "2020-01-02 03:04:05", code);
		// This hit differs from -no only by the extra field 备注(旧); execute must still succeed,
		// copy -no and leave this hit unmarked.
		es.prepareIndex(target, EsDataMigrationControllerTest.TYPE, code + "-remark").setSource("{\"ID\":\"" + code + "-remark\",\"tablename\":\""
				+ table + "\",\"stage\":\"i\",\"status\":\"no\",\"inserttime\":\"2020-01-02 03:04:05\",\"备注(旧)\":\"无\",\"content\":{\"TABLE_CODE\":\""
				+ code + "\",\"ERR_CODE\":\"40001\"}}").get();
		es.admin().indices().prepareRefresh(target).get();

		mvc.perform(as("admin", get("/dataHandle/execute"))).andExpect(content().string("Execute Successfully!"));

		assertEquals(1, extracted(code).size());
		assertNull(errState(es, target, code + "-remark"));
	}

	@Test
	public void executeClosesItsSearchClient() throws Exception {
		// The baseline is taken after one run, so only threads left behind by the second run would
		// change the count.
		mvc.perform(as("admin", get("/dataHandle/execute"))).andExpect(content().string("Execute Successfully!"));
		int before = clientThreads();
		mvc.perform(as("admin", get("/dataHandle/execute"))).andExpect(content().string("Execute Successfully!"));
		assertEquals(before, clientThreads());
	}
}
