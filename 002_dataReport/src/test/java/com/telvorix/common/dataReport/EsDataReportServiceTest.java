/*
 * Checks against the embedded node that the credit trace index already exists with its mapping
 * once the application is up, with ID not analysed and inserttime in the yyyy-MM-dd HH:mm:ss
 * format. It also checks that a document written by EsDataReportService.trace can be found again
 * by ID through ESUtils.
 */
package com.telvorix.common.dataReport;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.junit.Test;

import com.telvorix.common.dataReport.service.EsDataReportService;
import com.telvorix.test.WebTestBase;
import com.wa.framework.elastic.ESUtils;

import stubs.elastic.EsNodeLauncher;

public class EsDataReportServiceTest extends WebTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void indexIsCreatedAtStartAndTracesAreFoundById() throws Exception {
		Client client = EsNodeLauncher.start().client();
		Map<String, Object> properties = (Map<String, Object>) client.admin().indices().prepareGetMappings(ESUtils.CREDIT_TRACE_INDEX).get()
				.getMappings().get(ESUtils.CREDIT_TRACE_INDEX).get(ESUtils.CREDIT_TRACE_INDEX_TYPE).sourceAsMap().get("properties");
		assertEquals("not_analyzed", ((Map<String, Object>) properties.get("ID")).get("index"));
		assertEquals("yyyy-MM-dd HH:mm:ss", ((Map<String, Object>) properties.get("inserttime")).get("format"));

		// The nanoTime suffix keeps the ID unique across runs, so exactly one hit is expected.
		String id = "trace-" + System.nanoTime();
		EsDataReportService.trace(id, "JC_TRACE", "T1", "s", Collections.<String, Object>singletonMap("NAME", "甲"), "i", "数据采集入库", "数据采集");
		// The trace has only just been written, so the index is refreshed before the search.
		client.admin().indices().prepareRefresh(ESUtils.CREDIT_TRACE_INDEX).get();
		List<Map<String, Object>> found = new ESUtils().getAllListOrder(Collections.singletonMap("ID", id), "inserttime", "asc");
		assertEquals(1, found.size());
		assertEquals("JC_TRACE", found.get(0).get("tablename"));
	}
}
