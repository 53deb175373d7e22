package com.telvorix.common.dataReport;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.elasticsearch.client.Client;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.telvorix.test.WebTestBase;
import com.wa.framework.common.PropertyConfigurer;

public class SzDataHandleControllerTest extends WebTestBase {

	@Autowired
	private JdbcTemplate jdbcTemp1;

	private void index(Client es, String source, String id, String tablename, String stage, String status, String inserttime, String code) {
		es.prepareIndex(source, EsDataMigrationControllerTest.TYPE, id).setSource("{\"ID\":\"" + id + "\",\"tablename\":\"" + tablename
				+ "\",\"stage\":\"" + stage + "\",\"status\":\"" + status + "\",\"inserttime\":\"" + inserttime
				+ "\",\"content\":{\"TABLE_CODE\":\"" + code + "\",\"ERR_CODE\":\"40001\",\"I_TASK_CODE\":\"T" + code + "\"}}").get();
	}

	private List<Map<String, Object>> extracted(String code) {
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
		index(es, source, code + "-no", table, "i", "no", "2020-01-02 03:04:05", code);
		index(es, source, code + "-ignore", table, "e", "ignore", "2017-09-29 00:00:00", code);
		index(es, source, code + "-stage-s", table, "s", "no", "2020-01-02 03:04:05", code);
		index(es, source, code + "-too-old", table, "i", "no", "2017-09-28 23:59:59", code);
		index(es, source, code + "-other-table", "JC_" + code, "i", "no", "2020-01-02 03:04:05", code);
		// 规则错误数据经迁移（J36）进入目标索引
		es.admin().indices().prepareRefresh(source).get();
		mvc.perform(as("admin", get("/dataMigration/execute"))).andExpect(content().string("Execute Successfully!"));
		es.admin().indices().prepareRefresh(target).get();

		mvc.perform(as("admin", get("/dataHandle/execute"))).andExpect(content().string("Execute Successfully!"));
		es.admin().indices().prepareRefresh(target).get();
		mvc.perform(as("admin", get("/dataHandle/execute"))).andExpect(content().string("Execute Successfully!"));

		List<Map<String, Object>> rows = extracted(code);
		assertEquals(2, rows.size());
		assertEquals(Arrays.asList(code + "-no", "0", "2020-01-02 03:04:05", "40001", "T" + code), Arrays.asList(rows.get(0).values().toArray()));
		assertEquals(Arrays.asList(code + "-ignore", "2", "2017-09-29 00:00:00", "40001", "T" + code), Arrays.asList(rows.get(1).values().toArray()));
		es.admin().indices().prepareRefresh(target).get();
		assertEquals("1", es.prepareGet(target, EsDataMigrationControllerTest.TYPE, code + "-no").get().getSource().get("migrationErrState"));
	}
}
