/*
 * Reads and writes one Elasticsearch 2.x index through a single TransportClient, built on first
 * use and shared by all instances. The index name and type come from configuration; they are read
 * at class load and read again in the constructor if still null. Writes use single-document, bulk
 * and partial-update calls. Reads build one bool query from exact, wildcard and range conditions,
 * then either scroll through every hit or fetch one page. Each hit becomes its _source plus _id,
 * and page rows also move the fields of a nested content object to the top level.
 */
package com.wa.framework.elastic;

import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.SimplePageable;
import com.wa.framework.common.PropertyConfigurer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * 信用追溯索引（Elasticsearch 2.x）读写工具。
 * 连接取自配置 elas.host / elas.port / elas.cluster.name，索引与类型取自 elas.index / elas.type；
 * TransportClient 首次使用时建立，全局共用。
 */
public class ESUtils {

	private static final Logger logger = Logger.getLogger(ESUtils.class);

	/** 信用追溯索引名（elas.index） */
	public static String CREDIT_TRACE_INDEX = PropertyConfigurer.getValue("elas.index");

	/** 信用追溯索引类型（elas.type） */
	public static String CREDIT_TRACE_INDEX_TYPE = PropertyConfigurer.getValue("elas.type");

	/** 全量读取时每批条数 */
	private static final int SCROLL_SIZE = 500;

	/**
	 * Each scroll call renews the server-side context for one minute, so each batch must be
	 * handled within that time.
	 */
	private static final TimeValue SCROLL_KEEP_ALIVE = TimeValue.timeValueMinutes(1);

	/**
	 * Null until the first getClient call and guarded by that method's class lock.
	 */
	private static Client client;

	/**
	 * The static fields are filled at class load. If that returned null, each new instance
	 * retries, and a value found then is shared by all instances.
	 */
	public ESUtils() {
		// 类若在配置加载前被载入，这里补读
		if (CREDIT_TRACE_INDEX == null) {
			CREDIT_TRACE_INDEX = PropertyConfigurer.getValue("elas.index");
		}
		if (CREDIT_TRACE_INDEX_TYPE == null) {
			CREDIT_TRACE_INDEX_TYPE = PropertyConfigurer.getValue("elas.type");
		}
	}

	private static synchronized Client getClient() {
		if (client == null) {
			Settings.Builder settings = Settings.settingsBuilder();
			String cluster = PropertyConfigurer.getValue("elas.cluster.name");
			if (StringUtils.isNotBlank(cluster)) {
				settings.put("cluster.name", cluster);
			}
			String host = StringUtils.defaultIfBlank(PropertyConfigurer.getValue("elas.host"), "127.0.0.1");
			int port = NumberUtils.toInt(PropertyConfigurer.getValue("elas.port"), 9300);
			TransportClient transportClient = TransportClient.builder().settings(settings).build();
			transportClient.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress(host, port)));
			client = transportClient;
		}
		return client;
	}

	/**
	 * 索引不存在时创建；失败（如ES未启动）只记日志，不影响启动
	 */
	public void createIndex(String index) {
		try {
			Client c = getClient();
			// Checks for the index first, so an existing index and its data are left untouched.
			if (!c.admin().indices().prepareExists(index).get().isExists()) {
				c.admin().indices().prepareCreate(index).get();
			}
		} catch (Exception e) {
			logger.error("创建索引失败：" + index + "，" + e.getMessage(), e);
		}
	}

	/**
	 * 写入手写映射 {type:{date_detection:false, dynamic_templates, properties:{字段:{设置}}}}。
	 * 未列出的字符串字段（含 content 下各列）也按 not_analyzed 整值保存，以便精确与通配筛选；
	 * 超过 ignore_above 的长值不进倒排（Lucene 单词条上限 32766 字节），原文仍在 _source 中
	 */
	public void createNotMapping(String index, String type, Map<String, Map<String, String>> fieldMappings)
			throws Exception {
		XContentBuilder mapping = XContentFactory.jsonBuilder().startObject().startObject(type)
				.field("date_detection", false)
				.startArray("dynamic_templates").startObject().startObject("strings")
				.field("match_mapping_type", "string")
				.startObject("mapping").field("type", "string").field("index", "not_analyzed")
				.field("ignore_above", 10000).endObject()
				.endObject().endObject().endArray()
				.startObject("properties");
		// Each outer key becomes a property name and each inner entry one of its settings, written
		// as string values. Example: {"name":{"type":"string","index":"not_analyzed"}}.
		for (Map.Entry<String, Map<String, String>> field : fieldMappings.entrySet()) {
			mapping.startObject(field.getKey());
			for (Map.Entry<String, String> setting : field.getValue().entrySet()) {
				mapping.field(setting.getKey(), setting.getValue());
			}
			mapping.endObject();
		}
		// Closes properties, then the type object, then the root object.
		mapping.endObject().endObject().endObject();
		// Unlike createIndex(String), this method does not catch failures; they reach the caller.
		getClient().admin().indices().preparePutMapping(index).setType(type).setSource(mapping).get();
	}

	/**
	 * 写入一条文档，json 为文档内容
	 */
	public void createIndex(String index, String type, String json, String docId) {
		createIndex(null, index, type, json, docId);
	}

	/**
	 * 写入一条文档；client 为空时用共用连接
	 */
	public void createIndex(Client client, String index, String type, String json, String docId) {
		// A client passed in is used for this call only and is not stored.
		Client c = client == null ? getClient() : client;
		// Writing with an id that already exists replaces that document.
		c.prepareIndex(index, type, docId).setSource(json).get();
	}

	/**
	 * 批量写入，键为文档id，值为文档json
	 */
	public void createIndexByMap(String index, String type, Map<String, String> docIdToJson) {
		// A null or empty map returns without contacting the cluster.
		if (docIdToJson == null || docIdToJson.isEmpty()) {
			return;
		}
		Client c = getClient();
		BulkRequestBuilder bulk = c.prepareBulk();
		for (Map.Entry<String, String> doc : docIdToJson.entrySet()) {
			bulk.add(c.prepareIndex(index, type, doc.getKey()).setSource(doc.getValue()));
		}
		// Per-document failures are logged, not thrown; the documents that succeeded stay written.
		BulkResponse response = bulk.get();
		if (response.hasFailures()) {
			logger.error("批量写入失败：" + response.buildFailureMessage());
		}
	}

	/**
	 * 按文档id更新给定字段
	 */
	public void updateIndex(String index, String type, String docId, Map<String, String> fields) throws Exception {
		// setDoc merges the given fields into the stored document. Elasticsearch raises an error
		// if the id does not exist.
		getClient().prepareUpdate(index, type, docId).setDoc(fields).get();
	}

	/**
	 * 全部匹配文档，每条为 _source 加 "_id"
	 */
	public List<Map<String, Object>> getCreditRraceData(Map<String, String> termFilter) {
		// No sort is given, so hits arrive in the order the cluster returns them.
		return searchAll(buildQuery(termFilter, null, null), null, null);
	}

	/**
	 * 分页查询，行为 content 展开后的平铺数据
	 */
	public Pageable<Map<String, Object>> getCreditRraceDataList(Map<String, String> termFilter, Page page) {
		return searchPage(buildQuery(termFilter, null, null), page);
	}

	/**
	 * 分页查询：精确条件、通配条件（包含该值）与可选范围条件，行为平铺数据
	 */
	public Pageable<Map<String, Object>> getCreditTraceDataList(Map<String, String> termFilter,
			Map<String, String> wildcardFilter, Page page, QueryBuilder range) {
		return searchPage(buildQuery(termFilter, wildcardFilter, range), page);
	}

	/**
	 * 全部匹配文档，按 sortField 排序（order 为 asc/desc）
	 */
	public List<Map<String, Object>> getAllListOrder(Map<String, String> termFilter, String sortField, String order) {
		return searchAll(buildQuery(termFilter, null, null), sortField, order);
	}

	/**
	 * 同 getAllListOrder，另加范围条件；sortInContent 为 true 时按 content 下的字段排序
	 */
	public List<Map<String, Object>> getAllListOrderAndRange(Map<String, String> termFilter, String sortField,
			String order, QueryBuilder range, boolean sortInContent) {
		// Example: sortField "time" with sortInContent true sorts on "content.time".
		String sort = sortInContent ? "content." + sortField : sortField;
		return searchAll(buildQuery(termFilter, null, range), sort, order);
	}

	/**
	 * 值为空的条件不参与筛选
	 */
	private static QueryBuilder buildQuery(Map<String, String> termFilter, Map<String, String> wildcardFilter,
			QueryBuilder range) {
		// With no non-empty conditions the bool query has no clauses and matches every document.
		BoolQueryBuilder query = QueryBuilders.boolQuery();
		if (termFilter != null) {
			for (Map.Entry<String, String> term : termFilter.entrySet()) {
				if (StringUtils.isNotEmpty(term.getValue())) {
					// Term queries are not analyzed, so the value must equal the stored value
					// exactly, as the not_analyzed string mapping keeps it.
					query.must(QueryBuilders.termQuery(term.getKey(), term.getValue()));
				}
			}
		}
		if (wildcardFilter != null) {
			for (Map.Entry<String, String> wildcard : wildcardFilter.entrySet()) {
				if (StringUtils.isNotEmpty(wildcard.getValue())) {
					// 用户输入中的通配符按原字符匹配
					String value = wildcard.getValue().replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");
					// Backslashes are doubled first so the escapes added next are not doubled
					// again. Example: input a*b becomes the pattern *a\*b*, which matches values
					// that contain the literal text a*b.
					query.must(QueryBuilders.wildcardQuery(wildcard.getKey(), "*" + value + "*"));
				}
			}
		}
		if (range != null) {
			// filter restricts the results without affecting scoring.
			query.filter(range);
		}
		return query;
	}

	/**
	 * Every read goes through here, so all searches use the configured index and type.
	 */
	private SearchRequestBuilder prepareSearch(QueryBuilder query) {
		// 索引不存在时返回空结果
		return getClient().prepareSearch(CREDIT_TRACE_INDEX).setTypes(CREDIT_TRACE_INDEX_TYPE)
				.setIndicesOptions(IndicesOptions.lenientExpandOpen()).setQuery(query);
	}

	private List<Map<String, Object>> searchAll(QueryBuilder query, String sortField, String order) {
		// Fetches hits in batches of SCROLL_SIZE under a scroll context.
		SearchRequestBuilder request = prepareSearch(query).setScroll(SCROLL_KEEP_ALIVE).setSize(SCROLL_SIZE);
		if (StringUtils.isNotBlank(sortField)) {
			// unmappedType lets the sort run where the field has no mapping instead of failing.
			// Any order other than desc, checked without case and including null, sorts ascending.
			request.addSort(SortBuilders.fieldSort(sortField).unmappedType("string")
					.order("desc".equalsIgnoreCase(order) ? SortOrder.DESC : SortOrder.ASC));
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SearchResponse response = request.get();
		// Stops at the first scroll call that returns no hits. Each call uses the scroll id from
		// the latest response.
		while (response.getHits().getHits().length > 0) {
			for (SearchHit hit : response.getHits().getHits()) {
				list.add(toMap(hit));
			}
			response = getClient().prepareSearchScroll(response.getScrollId()).setScroll(SCROLL_KEEP_ALIVE).get();
		}
		// Frees the scroll context at once instead of waiting for it to expire.
		if (response.getScrollId() != null) {
			getClient().prepareClearScroll().addScrollId(response.getScrollId()).get();
		}
		return list;
	}

	/**
	 * currentPage 为空按第1页；pageSize 小于等于0不分页
	 */
	private Pageable<Map<String, Object>> searchPage(QueryBuilder query, Page page) {
		// A null page size counts as no paging.
		int pageSize = page.getPageSize() == null ? 0 : page.getPageSize();
		int currentPage = page.getCurrentPage() == null || page.getCurrentPage() < 1 ? 1 : page.getCurrentPage();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		long total;
		if (pageSize <= 0) {
			// Without paging, every hit is read by scrolling, and the total is the number of rows
			// read.
			for (Map<String, Object> source : searchAll(query, null, null)) {
				rows.add(flatten(source));
			}
			total = rows.size();
		} else {
			// Example: page 3 with size 20 requests hits 40 to 59. The total is the full hit
			// count, not the number of rows on this page.
			SearchResponse response = prepareSearch(query).setFrom((currentPage - 1) * pageSize).setSize(pageSize).get();
			for (SearchHit hit : response.getHits().getHits()) {
				rows.add(flatten(toMap(hit)));
			}
			total = response.getHits().getTotalHits();
		}
		Pageable<Map<String, Object>> result = new SimplePageable<Map<String, Object>>();
		result.addData(rows);
		result.setTotalRecords((int) total);
		result.setPageSize(pageSize);
		result.setCurrentPage(currentPage);
		if (pageSize > 0) {
			// Example: 45 hits at size 20 give (45+19)/20 = 3 pages.
			result.setTotalPages((int) ((total + pageSize - 1) / pageSize));
		} else {
			// Unpaged results count as one page when there is any row and zero pages when there is
			// none.
			result.setTotalPages(total > 0 ? 1 : 0);
		}
		return result;
	}

	private static Map<String, Object> toMap(SearchHit hit) {
		// The source is null when _source is not stored or returned, so an empty map stands in for
		// it.
		Map<String, Object> source = hit.getSource();
		if (source == null) {
			source = new HashMap<String, Object>();
		}
		// Written into the same map, so a source field named _id is overwritten.
		source.put("_id", hit.getId());
		return source;
	}

	/**
	 * content 下的字段提到顶层，同名时以顶层字段为准
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> flatten(Map<String, Object> source) {
		Map<String, Object> row = new HashMap<String, Object>();
		Object content = source.get("content");
		if (content instanceof Map) {
			// Content fields go in first, so top-level fields written after them win a clash.
			// Example: {"a":1,"content":{"a":2,"b":3}} becomes {"a":1,"b":3}.
			row.putAll((Map<String, Object>) content);
		}
		for (Map.Entry<String, Object> field : source.entrySet()) {
			if (!"content".equals(field.getKey())) {
				row.put(field.getKey(), field.getValue());
			}
		}
		return row;
	}
}
