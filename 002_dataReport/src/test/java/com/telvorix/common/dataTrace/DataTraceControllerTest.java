/*
 * Tests the data trace endpoints on the credit trace index. It covers the trace page view,
 * business traceability and record traceability. Business traceability lists a credit subject's
 * records in a business table, up to an optional end day and with paging. Record traceability
 * returns the sjcj, sjcl and sjwh lists for one record. Documents are written through doc(),
 * EsDataReportService.trace and DataTraceUtil.dataTrace, and refresh() then makes them searchable
 * before any query. Each document carries a content NO value, which labels() reads back to show
 * which documents returned and in what order. Follow-up reports are linked to their first record
 * through DP_MULTI_REPORT_RELATION.
 */
package com.telvorix.common.dataTrace;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.common.dataReport.service.EsDataReportService;
import com.telvorix.common.dataTrace.util.DataTraceUtil;
import com.telvorix.common.dataTrace.vo.DataTraceVo;
import com.telvorix.common.enmu.DataTraceItemEnum;
import com.telvorix.common.enmu.DataTraceItemTypeEnum;
import com.telvorix.test.WebTestBase;
import com.wa.framework.elastic.ESUtils;
import com.wa.framework.util.DateUtils;

import stubs.elastic.EsNodeLauncher;

public class DataTraceControllerTest extends WebTestBase {

	@Autowired
	private JdbcTemplate jdbcTemp1;

	private static String newId() {
		// Gives 32 uppercase hex characters, used for record, subject and document ids; fresh
		// random ids keep each test's data apart.
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	/** 写入时不刷新，查询前刷新索引 */
	private static void refresh() {
		EsNodeLauncher.start().client().admin().indices().prepareRefresh(ESUtils.CREDIT_TRACE_INDEX).get();
	}

	/** 按给定时间写一条追溯文档，content 中的 NO 作标签 */
	private static void doc(String id, String stage, String action, String time, String label, String... fields) {
		Map<String, Object> doc = new HashMap<String, Object>();
		doc.put("ID", id);
		doc.put("stage", stage);
		doc.put("action", action);
		doc.put("inserttime", time);
		// insertday is the first 10 characters of time, so time must start with a yyyy-MM-dd date;
		// 2017-03-15 10:00:00 gives 2017-03-15.
		doc.put("insertday", time.substring(0, 10));
		doc.put("content", Collections.singletonMap("NO", label));
		// fields holds name/value pairs; an odd count makes fields[i + 1] run past the end of the
		// array.
		for (int i = 0; i < fields.length; i += 2) {
			doc.put(fields[i], fields[i + 1]);
		}
		// Each document gets a fresh index id, so several documents for the same record ID are
		// stored side by side rather than replacing one another.
		new ESUtils().createIndex(ESUtils.CREDIT_TRACE_INDEX, ESUtils.CREDIT_TRACE_INDEX_TYPE, JSON.toJSONString(doc), newId());
	}

	private JSONObject business(String subject, String table, String endDay) throws Exception {
		return JSON.parseObject(mvc.perform(as("admin", get("/dataTrace/getBusinessTraceability").param("id", subject)
				.param("tableName", table).param("endTime", endDay))).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsString());
	}

	private JSONObject record(String id) throws Exception {
		return JSON.parseObject(mvc.perform(as("admin", get("/dataTrace/getRecordTraceability").param("id", id)))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
	}

	private static List<String> labels(JSONArray entries) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < entries.size(); i++) {
			// Assumes each entry has a content object with NO, as every document written here
			// does.
			labels.add(entries.getJSONObject(i).getJSONObject("content").getString("NO"));
		}
		return labels;
	}

	@Test
	public void subjectAndRecordAreTraced() throws Exception {
		mvc.perform(as("admin", get("/dataTrace/toDataTrace").param("qyid", "Q1").param("qymc", "某企业")))
				.andExpect(status().isOk()).andExpect(view().name("common/dataTrace/dataTrace"))
				.andExpect(model().attribute("qyid", "Q1")).andExpect(model().attribute("qymc", "某企业"));

		String subject = newId(), table = "YW_" + newId().substring(0, 8), r1 = newId(), r2 = newId();
		// Each of three records gets a collection trace, a stage x document and a business trace.
		// Only r1 and r2 belong to subject; the third record must not be listed.
		for (String id : new String[] { r1, r2, newId() }) {
			EsDataReportService.trace(id, "JC_T1", "201702170113", "s", Collections.<String, Object>singletonMap("NO", id),
					"i", DataTraceItemEnum.数据采集入库.getKey(), DataTraceItemTypeEnum.数据采集.getKey());
			doc(id, "x", "d", DateUtils.format(new Date()), id, "tablename", "YX_T1", "transname", "x2w");
			DataTraceVo vo = new DataTraceVo();
			vo.setId(id);
			vo.setCreditSubjectId(id.equals(r1) || id.equals(r2) ? subject : newId());
			vo.setTableName(table);
			vo.setContent(Collections.<String, Object>singletonMap("NO", id));
			vo.setItem(DataTraceItemEnum.业务数据入库.getKey());
			vo.setItemType(DataTraceItemTypeEnum.数据上报.getKey());
			DataTraceUtil.dataTrace(vo);
		}
		refresh();

		JSONArray rows = business(subject, table, DateUtils.format(new Date(), "yyyy-MM-dd")).getJSONArray("data");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < rows.size(); i++) {
			ids.add(rows.getJSONObject(i).getString("ID"));
		}
		// Sorted because only the set of returned ids is asserted, not their order.
		Collections.sort(ids);
		assertEquals(r1.compareTo(r2) < 0 ? Arrays.asList(r1, r2) : Arrays.asList(r2, r1), ids);

		JSONObject trace = record(r1);
		// record(r1) must give exactly r1's entry in each list: the collection item 数据采集入库, the
		// stage x document with pointTo da0, and the business entry.
		assertEquals(Arrays.asList(r1), labels(trace.getJSONArray("sjcj")));
		assertEquals("数据采集入库", trace.getJSONArray("sjcj").getJSONObject(0).getString("item"));
		assertEquals(Arrays.asList(r1), labels(trace.getJSONArray("sjcl")));
		assertEquals("da0", trace.getJSONArray("sjcl").getJSONObject(0).getString("pointTo"));
		assertEquals(Arrays.asList(r1), labels(trace.getJSONArray("sjwh")));
	}

	@Test
	public void followUpReportsCountAsTheirFirstRecord() throws Exception {
		String subject = newId(), table = "YW_" + newId().substring(0, 8), r1 = newId(), r2 = newId(), r3 = newId();
		// r2 and r3 are follow-ups of r1, linked at 10:30 and 11:30.
		jdbcTemp1.update("INSERT INTO DP_MULTI_REPORT_RELATION (ID, FIRST_RECORD_ID, MULTI_RECORD_ID, CREATE_TIME) "
				+ "VALUES (?, ?, ?, TO_DATE('2017-03-15 10:30:00', 'yyyy-mm-dd hh24:mi:ss'))", newId(), r1, r2);
		jdbcTemp1.update("INSERT INTO DP_MULTI_REPORT_RELATION (ID, FIRST_RECORD_ID, MULTI_RECORD_ID, CREATE_TIME) "
				+ "VALUES (?, ?, ?, TO_DATE('2017-03-15 11:30:00', 'yyyy-mm-dd hh24:mi:ss'))", newId(), r1, r3);
		doc(r1, "s", "i", "2017-03-15 09:00:00", "r1-i");
		doc(r2, "s", "i", "2017-03-15 10:30:00", "r2-i");
		doc(r2, "s", "d", "2017-03-15 10:40:00", "r2-d");
		doc(r3, "s", "i", "2017-03-15 11:30:00", "r3-i");
		doc(r3, "s", "d", "2017-03-15 11:40:00", "r3-d");
		// r1's business document names the table through tablename, while r2 and r3 use
		// ywTableName; all three count for the table.
		doc(r1, "w", null, "2017-03-15 10:00:00", "r1-w", "creditsubjectid", subject, "tablename", table);
		doc(r2, "w", null, "2017-03-15 11:00:00", "r2-w", "creditsubjectid", subject, "ywTableName", table);
		doc(r3, "w", null, "2017-03-15 12:00:00", "r3-w", "creditsubjectid", subject, "ywTableName", table);
		refresh();

		// 后续上报不单列，取其中最新的一次
		JSONArray rows = business(subject, table, "2017-03-15").getJSONArray("data");
		assertEquals(1, rows.size());
		assertEquals(r3, rows.getJSONObject(0).getString("ID"));

		// 从后续上报回到首次上报；新增数据只取最新一次上报的
		JSONObject trace = record(r2);
		// All three insert documents come back in time order, but of the two d documents only
		// r3-d, from the latest report, is kept.
		assertEquals(Arrays.asList("r1-i", "r2-i", "r3-i", "r3-d"), labels(trace.getJSONArray("sjcj")));
		// All three business documents of the chain are returned, again oldest first.
		assertEquals(Arrays.asList("r1-w", "r2-w", "r3-w"), labels(trace.getJSONArray("sjwh")));
	}

	@Test
	public void nothingIsFoundForUnknownIdsOrBeforeTheEndDay() throws Exception {
		String subject = newId(), table = "YW_" + newId().substring(0, 8), r1 = newId();
		doc(r1, "w", null, "2017-03-15 10:00:00", "r1-w", "creditsubjectid", subject, "tablename", table);
		refresh();

		// A document at 2017-03-15 10:00:00 is found with end day 2017-03-15, so the end day
		// includes that whole day; it is not found with 2017-03-14.
		assertEquals(1, business(subject, table, "2017-03-15").getJSONArray("data").size());
		assertEquals(0, business(subject, table, "2017-03-14").getJSONArray("data").size());
		// An unknown subject gives recordsTotal 0, and an unknown record id gives three empty
		// lists.
		assertEquals(0, business(newId(), table, "2017-03-15").getIntValue("recordsTotal"));
		JSONObject trace = record(newId());
		assertEquals(0, trace.getJSONArray("sjcj").size() + trace.getJSONArray("sjcl").size() + trace.getJSONArray("sjwh").size());
	}

	@Test
	public void businessTraceWithoutEndDayHasNoUpperBound() throws Exception {
		String subject = newId(), table = "YW_" + newId().substring(0, 8), r1 = newId();
		doc(r1, "w", null, "2017-03-15 10:00:00", "r1-w", "creditsubjectid", subject, "tablename", table);
		refresh();

		// No endTime parameter is sent, and the 2017 document is still returned.
		JSONArray rows = JSON.parseObject(mvc.perform(as("admin", get("/dataTrace/getBusinessTraceability").param("id", subject)
				.param("tableName", table))).andExpect(status().isOk()).andReturn().getResponse().getContentAsString()).getJSONArray("data");
		assertEquals(1, rows.size());
		assertEquals(r1, rows.getJSONObject(0).getString("ID"));
	}

	@Test
	public void businessTraceReturnsOnlyTheRequestedPage() throws Exception {
		String subject = newId(), table = "YW_" + newId().substring(0, 8);
		for (int i = 0; i < 3; i++) {
			// Writes three documents one second apart, from 10:00:00 to 10:00:02.
			doc(newId(), "w", null, "2017-03-15 10:00:0" + i, "w" + i, "creditsubjectid", subject, "tablename", table);
		}
		refresh();

		// start 2 with length 2 skips two of the three matches, which leaves one on the page while
		// recordsTotal still counts all three.
		JSONObject page2 = JSON.parseObject(mvc.perform(as("admin", get("/dataTrace/getBusinessTraceability").param("id", subject)
				.param("tableName", table).param("endTime", "2017-03-15").param("start", "2").param("length", "2")))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
		assertEquals(3, page2.getIntValue("recordsTotal"));
		assertEquals(1, page2.getJSONArray("data").size());
	}
}
