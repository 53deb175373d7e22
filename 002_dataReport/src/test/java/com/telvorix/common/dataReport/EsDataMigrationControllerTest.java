/*
 * Tests the Elasticsearch migration endpoints and EsDataMigrationService against an embedded node.
 * Before each test, the source and target indexes named in the configuration are created with date
 * mappings, and a client to the node is kept in es. Tests write documents straight into the
 * indexes and refresh so they can be searched. They then call /dataMigration/execute or
 * /dataMigration/deleteDataByDate as admin and read the results back through doc, which refreshes
 * first. The migration test also inserts DP_LOGIC_TABLE and DP_DATA_SIZE rows so that a migrated
 * document can get a task code from its table code.
 */
package com.telvorix.common.dataReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.Action;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.bulk.BulkAction;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.FilterClient;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.telvorix.common.dataReport.service.EsDataMigrationService;
import com.telvorix.test.WebTestBase;
import com.wa.framework.common.PropertyConfigurer;
import com.wa.framework.elastic.ESUtils;

import stubs.elastic.EsNodeLauncher;

public class EsDataMigrationControllerTest extends WebTestBase {

	/**
	 * Mapping type used by both indexes and by every write, read and service call in these tests.
	 */
	static final String TYPE = "trace";

	@Autowired
	private JdbcTemplate jdbcTemp1;

	@Autowired
	private EsDataMigrationService service;

	private Client es;

	private String source, target;

	/**
	 * 源与目标索引按追溯索引的映射建好（时间字段为日期，其余字符串整值保存）
	 */
	static Client traceIndexes(String... indexes) throws Exception {
		// One map object serves both inserttime and optime, so the two fields always share the
		// same type and pattern.
		Map<String, String> time = new HashMap<String, String>();
		time.put("type", "date");
		time.put("format", "yyyy-MM-dd HH:mm:ss");
		Map<String, Map<String, String>> fields = new HashMap<String, Map<String, String>>();
		fields.put("inserttime", time);
		fields.put("optime", time);
		ESUtils utils = new ESUtils();
		for (String index : indexes) {
			utils.createIndex(index);
			utils.createNotMapping(index, TYPE, fields);
		}
		// Indexes are created through ESUtils first; the client returned is a separate connection
		// from EsNodeLauncher.start().
		return EsNodeLauncher.start().client();
	}

	@Before
	public void setUpIndexes() throws Exception {
		// Index names come from configuration, so the tests work on whichever indexes the
		// from.elas.index and to.elas.index properties name.
		source = PropertyConfigurer.getValue("from.elas.index");
		target = PropertyConfigurer.getValue("to.elas.index");
		es = traceIndexes(source, target);
	}

	private Map<String, Object> doc(String index, String id) {
		// Refresh first so a document written moments ago is visible; getSource is null for an
		// absent id, which is why absence checks below use isExists instead.
		es.admin().indices().prepareRefresh(index).get();
		return es.prepareGet(index, TYPE, id).get().getSource();
	}

	private String json(String tablename, String optime, String contentJson) {
		// Each call gets a fresh random ID, stage i and a fixed inserttime; a null optime drops
		// the key entirely, and contentJson is pasted in raw, so it must already be valid JSON.
		return "{\"ID\":\"" + UUID.randomUUID() + "\",\"tablename\":\"" + tablename + "\",\"stage\":\"i\","
				+ "\"inserttime\":\"2020-01-02 03:04:05\"" + (optime == null ? "" : ",\"optime\":\"" + optime + "\"")
				+ ",\"content\":" + contentJson + "}";
	}

	@SuppressWarnings("unchecked")
	@Test
	public void executeCopiesEnrichedDocumentsToTargetAndMarksSource() throws Exception {
		// M plus the first 12 hex digits of a UUID, upper-cased, gives each run its own table
		// code, so the catalogue lookup cannot match rows left from another run.
		String code = "M" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
		String tableId = UUID.randomUUID().toString(), taskCode = "T" + code;
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE (ID, CODE, NAME) VALUES (?, ?, ?)", tableId, code, "迁移表");
		jdbcTemp1.update("INSERT INTO DP_DATA_SIZE (ID, LOGIC_TABLE_ID, TASK_CODE) VALUES (?, ?, ?)", UUID.randomUUID().toString(), tableId, taskCode);
		String hand = code + "-hand", error = code + "-error";
		// The hand document has no optime and carries its own I_TASK_CODE; the target copy is
		// expected to take taskCode from the catalogue, get REPORT_WAY 0, have an optime filled in
		// and have a content ID equal to its top-level ID.
		es.prepareIndex(source, TYPE, hand).setSource(json("JC_" + code, null,
				"{\"NAME\":\"张三\",\"I_TASK_CODE\":\"old\",\"INSERT_TYPE\":\"hand\"}")).get();
		// This table name has no catalogue row, so taskcode is expected to come from the content's
		// own I_TASK_CODE; the head A|B split against data 1| is expected to give content A=1 and
		// B empty, with REPORT_WAY 1 and the given optime kept.
		es.prepareIndex(source, TYPE, error).setSource(json("JC_NOTASK" + code + "_ERROR", "2020-03-04 05:06:07",
				"{\"I_TASK_CODE\":\"own\",\"I_INSERT_TYPE\":\"xls\",\"I_ERROR_HEAD\":\"A|B\",\"I_ERROR_DATA\":\"1|\"}")).get();
		es.admin().indices().prepareRefresh(source).get();

		mvc.perform(as("admin", get("/dataMigration/execute"))).andExpect(content().string("Execute Successfully!"));

		Map<String, Object> handDoc = doc(target, hand), errorDoc = doc(target, error);
		Map<String, Object> handContent = (Map<String, Object>) handDoc.get("content");
		assertEquals(taskCode, handDoc.get("taskcode"));
		assertEquals(taskCode, handContent.get("TASK_CODE"));
		assertEquals(handDoc.get("ID"), handContent.get("ID"));
		assertEquals("0", handDoc.get("REPORT_WAY"));
		assertNotNull(handDoc.get("optime"));
		Map<String, Object> errorContent = (Map<String, Object>) errorDoc.get("content");
		assertEquals("own", errorDoc.get("taskcode"));
		assertEquals("1", errorDoc.get("REPORT_WAY"));
		assertEquals("2020-03-04 05:06:07", errorDoc.get("optime"));
		assertEquals("1", errorContent.get("A"));
		assertEquals("", errorContent.get("B"));
		// Both source documents are expected to carry migrationState 3 once copied.
		assertEquals("3", doc(source, hand).get("migrationState"));
		assertEquals("3", doc(source, error).get("migrationState"));
	}

	@Test
	public void deleteDataByDateRemovesTargetDocumentsFromThatTimeOnAndIgnoresBlankDate() throws Exception {
		String older = UUID.randomUUID().toString(), newer = UUID.randomUUID().toString();
		// The two documents are one second apart across midnight, so deleting from 2001-01-02
		// 00:00:00 shows that the boundary time is included and earlier documents are kept.
		es.prepareIndex(target, TYPE, older).setSource(json("JC_DEL", "2001-01-01 23:59:59", "{}")).get();
		es.prepareIndex(target, TYPE, newer).setSource(json("JC_DEL", "2001-01-02 00:00:00", "{}")).get();
		es.admin().indices().prepareRefresh(target).get();

		// A blank date is expected to report success and delete nothing.
		mvc.perform(as("admin", get("/dataMigration/deleteDataByDate").param("date", " ")))
				.andExpect(content().string("Execute Successfully!"));
		assertNotNull(doc(target, newer));

		mvc.perform(as("admin", get("/dataMigration/deleteDataByDate").param("date", "2001-01-02 00:00:00")))
				.andExpect(content().string("Execute Successfully!"));
		assertTrue(es.prepareGet(target, TYPE, older).get().isExists());
		assertFalse(es.prepareGet(target, TYPE, newer).get().isExists());
	}

	@Test
	public void aDocumentThatFailsIsNotMarkedMigrated() throws Exception {
		String bad = "NOCONTENT-" + UUID.randomUUID();
		// This document has no content and no inserttime; it must not reach the target, and its
		// source must stay unmarked.
		es.prepareIndex(source, TYPE, bad).setSource("{\"ID\":\"" + bad + "\",\"tablename\":\"JC_NOCONTENT\",\"stage\":\"i\"}").get();
		es.admin().indices().prepareRefresh(source).get();

		mvc.perform(as("admin", get("/dataMigration/execute"))).andExpect(content().string("Execute Successfully!"));
		assertFalse(es.prepareGet(target, TYPE, bad).get().isExists());
		assertNull(doc(source, bad).get("migrationState"));
	}

	@Test
	public void aFailedBulkWriteLeavesTheSourceUnmarked() throws Exception {
		String id = "BULKFAIL-" + UUID.randomUUID();
		es.prepareIndex(source, TYPE, id).setSource(json("JC_BULKFAIL", null, "{\"NAME\":\"甲\"}")).get();
		es.admin().indices().prepareRefresh(source).get();
		// Wraps the real client so that only bulk requests fail, through the listener; gets and
		// other actions still reach the node.
		Client bulkFails = new FilterClient(es) {
			@Override
			protected <Q extends ActionRequest, R extends ActionResponse, B extends ActionRequestBuilder<Q, R, B>> void doExecute(
					Action<Q, R, B> action, Q request, ActionListener<R> listener) {
				if (action == BulkAction.INSTANCE) {
					listener.onFailure(new ElasticsearchException("bulk rejected"));
				} else {
					super.doExecute(action, request, listener);
				}
			}
		};
		try {
			// Reads go through es and writes through bulkFails; any RuntimeException is swallowed
			// because the only outcome checked is that the source stays unmarked.
			service.pageQueryAndDealData(es, source, TYPE, Collections.singletonMap("migrationState", "3"), bulkFails, target, TYPE);
		} catch (RuntimeException expected) {
		}
		assertNull(doc(source, id).get("migrationState"));
	}

	@Test
	public void eachCallClosesItsClients() throws Exception {
		// A warm-up call, so that threads started once per process are already included in before.
		mvc.perform(as("admin", get("/dataMigration/deleteDataByDate").param("date", " ")));
		int before = Thread.activeCount();
		for (int i = 0; i < 3; i++) {
			mvc.perform(as("admin", get("/dataMigration/deleteDataByDate").param("date", " ")));
		}
		// Three more calls must add fewer than five live threads, which would not hold if every
		// call left its own client threads running.
		assertTrue(Thread.activeCount() - before < 5);
	}
}
