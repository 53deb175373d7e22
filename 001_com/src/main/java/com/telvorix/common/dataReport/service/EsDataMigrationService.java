/*
 * Copies trace documents from a source Elasticsearch index to a target index, or deletes target
 * documents matched by an optime range. Host, port, index and type for both sides are read once
 * from properties in the static block. transmitData opens both clients and then takes one of two
 * paths. The first pages through source documents whose migrationState is not STATE_DONE, reshapes
 * each one, registers field mappings on the target, bulk-indexes the page and marks the source
 * copies done. The second repeatedly searches and bulk-deletes target documents. Both loops search
 * from offset 0 on every pass, relying on handled documents dropping out of the next search.
 */
package com.telvorix.common.dataReport.service;

import com.telvorix.common.dataReport.dao.EsDataMigrationDao;
import com.telvorix.common.enmu.ReportWayEnmu;
import com.wa.framework.common.PropertyConfigurer;
import com.wa.framework.elastic.EsQueryBuilders;
import com.wa.framework.util.DateUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EsDataMigrationService {

	Logger logger = Logger.getLogger(this.getClass());

	@Autowired
	private EsDataMigrationDao esDataMigrationDao;

	// 	来源
	public static String CREDIT_TRACE_INDEX_PRE = "";
	public static String CREDIT_TRACE_INDEX_TYPE_PRE = "";
	public static String CREDIT_TRACE_HOST_PRE = "";
	public static int CREDIT_TRACE_PORT_PRE = 0;

	//目的
	public static String CREDIT_TRACE_INDEX = "";
	public static String CREDIT_TRACE_INDEX_TYPE = "";
	public static String CREDIT_TRACE_HOST = "";
	public static int CREDIT_TRACE_PORT = 0;

	/**
	 * Written to migrationState on each source document once it has been copied; the migration
	 * search excludes documents that hold it.
	 */
	public static String STATE_DONE = "3";

	static {
		CREDIT_TRACE_INDEX_PRE = PropertyConfigurer.getValue("from.elas.index");
		CREDIT_TRACE_INDEX_TYPE_PRE = PropertyConfigurer
				.getValue("from.elas.type");
		CREDIT_TRACE_HOST_PRE = PropertyConfigurer.getValue("from.elas.host");
		// A port property that is not numeric makes Integer.valueOf throw, so class initialization
		// fails.
		CREDIT_TRACE_PORT_PRE = Integer.valueOf(PropertyConfigurer
				.getValue("from.elas.port"));

		CREDIT_TRACE_INDEX = PropertyConfigurer.getValue("to.elas.index");
		CREDIT_TRACE_INDEX_TYPE = PropertyConfigurer
				.getValue("to.elas.type");
		CREDIT_TRACE_HOST = PropertyConfigurer.getValue("to.elas.host");
		CREDIT_TRACE_PORT = Integer.valueOf(PropertyConfigurer
				.getValue("to.elas.port"));
	}

	/**
	 * 按type将来源库未迁移的数据分批迁移到目的库，或按日期范围删除目的库中的数据
	 * @param type  1、2  (1,无参数查询)(2,范围删除)
	 * @param date  参数
	 */
	public void transmitData(String type,String date) {
		// Both clients are built on each call with cluster name "elasticsearch" and closed when it
		// ends; getClient returns null if building fails.
		Client fromClient = this.getClient(CREDIT_TRACE_HOST_PRE,
				CREDIT_TRACE_PORT_PRE, "elasticsearch");
		Client toClient = this.getClient(CREDIT_TRACE_HOST, CREDIT_TRACE_PORT,
				"elasticsearch");
		try {
		//如果连接建立失败则提示错误信息
		if (fromClient == null || toClient == null) {
			// Thrown inside the try, so the finally block still closes whichever client was built.
			throw new RuntimeException("dis connect from elastic server!");
		}

		Map<String, String> map = new HashMap<>();
		// Type "1" passes migrationState = STATE_DONE, which booleanQuerys turns into a must-not
		// clause. Type "2" needs a non-blank date. Any other type only opens and closes the
		// clients.
		if ("1".equals(type)){
			map.put("migrationState", STATE_DONE);
			pageQueryAndDealData(fromClient, CREDIT_TRACE_INDEX_PRE,
					CREDIT_TRACE_INDEX_TYPE_PRE, map, toClient, CREDIT_TRACE_INDEX,
					CREDIT_TRACE_INDEX_TYPE);
		}else if ("2".equals(type) && StringUtils.isNotBlank(date)){
			queryRangeDataAndDelete(fromClient, CREDIT_TRACE_INDEX_PRE,
					CREDIT_TRACE_INDEX_TYPE_PRE, map, toClient, CREDIT_TRACE_INDEX,
					CREDIT_TRACE_INDEX_TYPE, date);
		}
		} finally {
			if (fromClient != null) {
				fromClient.close();
			}
			if (toClient != null) {
				toClient.close();
			}
		}
	}

	/**
	 * Returns null instead of throwing when the transport client can't be built, so callers must
	 * check for null.
	 */
	public Client getClient(String ip, int port, String cluster) {
		Settings settings = addClusterName(cluster);
		Client client;
		try {
			client = getConnectToCluster(settings, ip, port);
		} catch (Exception e) {
			logger.error("build Elastic client error !", e);
			return null;
		}
		return client;
	}


	public void queryRangeDataAndDelete(Client client, String index, String type,
								   Map<String, String> filter,Client toClient, String indexNew, String typeNew,String date) {
		int fromIndex = 0;
		// Deletes page by page from 0: deleted documents drop out of the next search.
		int pagesize = 40000;
		SearchResponse response;
		// Example: 90000 matches means the first pass deletes 40000 and 90000 > 40000 loops. Next
		// 50000 > 40000 loops again. At 10000 total equals the page length and the loop stops.
		do {
			response = deleteData(client,index,type,filter,fromIndex,pagesize,toClient,indexNew,typeNew,date);
		} while (response.getHits().getTotalHits() > response.getHits().getHits().length);

	}


	public void pageQueryAndDealData(Client client, String index, String type,
									 Map<String, String> filter,Client toClient, String indexNew, String typeNew) {

		// The table-name to task-code map is loaded once per run and reused for every page.
		Map<String,String> taskCodeByTableName = esDataMigrationDao.getTaskCodeByTableCode();


		int fromIndex = 0;
		int pagesize = 40000;

		int totalRecords = 0;
		// Stops when dealData returns 0: either nothing matched beyond the current page, or no hit
		// on the page could be processed.
		do {
			totalRecords = dealData(client, index, type, filter, fromIndex,
					pagesize, toClient, indexNew, typeNew, taskCodeByTableName);
		} while (totalRecords > 0);

	}

	/**
	 * Synchronized on the service instance, so this method and deleteData never run at the same
	 * time on the same bean.
	 */
	private synchronized int dealData(Client client, String index, String type,
	                                  Map<String, String> filter, int fromIndex, int pagesize,
	                                  Client toClient, String indexNew, String typeNew, Map<String,String> taskCodeByTableName) {
		List<Map<String, Object>> list = new ArrayList<>();
		List<Map<String, Object>> oldList = new ArrayList<>();
		SearchResponse response = client.prepareSearch(index)
				.setTypes(type).setSearchType(SearchType.DEFAULT)
				.setQuery(booleanQuerys(filter))
				// 起始条数
				.setFrom(fromIndex)
				// 查询多少条
				.setSize(pagesize).execute().actionGet();
		// Mappings are collected across every hit of the page and sent once, after the loop.
		Map<String,Map<String,String>>contentMappings = new HashMap<>();
		Map<String,Map<String,String>>typeMappings = new HashMap<>();

		if (response != null && response.getHits().getHits().length > 0) {
			// 遍历response获取增量数据
			for (SearchHit hit : response.getHits().getHits()) {
				Map<String, Object> map = new HashMap<>();
				Map<String, Object> oldMap = new HashMap<>();
				try {
					//存储以前的数据，以便用于更新状态
					oldMap.put("_id", hit.getId());
					// oldMap keeps the source _id so that updateIndex can mark the same source
					// document as done.
					BeanUtils.populate(oldMap, hit.getSource());
					
					map.put("_id", hit.getId());
					BeanUtils.populate(map, hit.getSource());
					// A blank optime is replaced with the current time, formatted as yyyy-MM-dd
					// HH:mm:ss.
					String optime = MapUtils.getString(map, "optime","");
					if(StringUtils.isBlank(optime)){
						optime  = DateUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss");
					}
					//赋值
					map.put("optime",optime);

					// Any exception while reshaping a hit, such as a missing or non-map content,
					// lands in the catch below. That hit is then neither copied nor marked done.
					Map<String, Object> contentMap = (Map<String, Object>) map.get("content");

			
					//内容中加ID
					String idStr = (String) map.get("ID");
					if(StringUtils.isNotBlank(idStr)) {
						contentMap.put("ID",idStr);
					}

					//获取taskCode
					String tableName = (String) map.get("tablename");

					if(StringUtils.isNotBlank(tableName)){
						// Drops the first three characters, then cuts from _ERROR. Example:
						// "XY_ORDER_ERROR" becomes "ORDER_ERROR", where _ERROR is found at 5,
						// giving "ORDER".
						tableName = tableName.substring(3, tableName.length());
						if(tableName.indexOf("_ERROR")>0){
							tableName = tableName.substring(0, tableName.indexOf("_ERROR"));
						}
					}
					//若没表名则从表中取I_TASK_CODE
					String taskCode = MapUtils.getString(taskCodeByTableName,tableName);
					if(StringUtils.isNotBlank(taskCode)){
						contentMap.put("TASK_CODE",taskCode);
						contentMap.put("I_TASK_CODE",taskCode);
						map.put("taskcode",taskCode);
					}else{
						taskCode  = (String) contentMap.get("I_TASK_CODE");
						contentMap.put("TASK_CODE",taskCode);
						map.put("taskcode",taskCode);
					}
					// INSERT_TYPE wins over I_INSERT_TYPE. Only "hand" maps to 手动录入; xml, txt,
					// xls, xlsx and every other value map to 文件上传.
					String insertType = (String) contentMap.get("INSERT_TYPE");
					if(StringUtils.isBlank(insertType)){
						insertType = (String) contentMap.get("I_INSERT_TYPE");
					}
					//区分插入方式
					if("xml".equals(insertType) || "txt".equals(insertType) || "xls".equals(insertType) || "xlsx".equals(insertType)){
						insertType = ReportWayEnmu.文件上传.getKey();
					}else{
						if("hand".equals(insertType)){
							insertType = ReportWayEnmu.手动录入.getKey();
						}else {
							insertType = ReportWayEnmu.文件上传.getKey();
						}
					}
					map.put("REPORT_WAY",insertType);

					//将错误信息补充到content中
					String errorHead = (String) contentMap.get("I_ERROR_HEAD");
					if(StringUtils.isNotBlank(errorHead)){
						String errorData = (String) contentMap.get("I_ERROR_DATA");
						// The -1 limit keeps trailing empty fields. Example: head "A|B|C" with
						// data "1||" gives A=1, B="" and C="". A head with no data at its index is
						// skipped after its exception is printed.
						String[] headArr = errorHead.split("\\|",-1);
						String[] dataArr = errorData.split("\\|",-1);
						for(int i=0;i<headArr.length;i++){
							try {
								contentMap.put(headArr[i],dataArr[i]);
							}catch (Exception e){
								e.printStackTrace();
							}
						}
					}
					// Reached only when every reshaping step succeeded, so list and oldList stay
					// aligned hit for hit.
					list.add(map);
					// 只有处理成功的数据才在原索引库中标记为已迁移
					oldList.add(oldMap);

			/**
			 * 组装map
			 **/

					Set<String> keys = contentMap.keySet();
			//	创建映射
					Map<String,String> ana = new HashMap<>();
					// One mapping object is shared by all fields: a stored, non-analyzed string.
					ana.put("type","string");
					ana.put("store","yes");
					ana.put("index","not_analyzed");
				//为content中的字段登记映射
					for (String key : keys) {
						//时间字段不单独创建索引，可直接从optime中取
						if("I_CREATE_TIME".equals(key)||"createTime".equals(key)){

						}else {
							contentMappings.put(key,ana);
						}
					}
					// taskcode is the only top-level field given an explicit mapping.
					typeMappings.put("taskcode",ana);

				} catch (Exception e) {
					logger.error("elasticsearch get index failed " + e.getMessage());
				}

			}

		} else {
			logger
					.info("elasticsearch not found data");
		}
		// 子表创建映射

		createNotMapping1(toClient, indexNew, typeNew, contentMappings);
		//主表创建映射
		createNotMapping2(toClient, indexNew, typeNew, typeMappings);
		// 批量写入目的索引库，失败则不更新原索引库状态，留待下次迁移
		if (!createIndexByJsonArray(toClient, indexNew, typeNew, list)) {
			// The exception skips updateIndex. It also ends pageQueryAndDealData's loop and
			// reaches transmitData, whose finally closes both clients.
			throw new RuntimeException("elastic bulk index failed");
		}
		// 在原索引库里更新状态
		updateIndex(client,index,type,oldList);
		// 剩余数据记录数（本页之外）；本页没有一条迁移成功时为0，不再反复查询同一批失败的数据
		return oldList.isEmpty() ? 0 : (int)response.getHits().getTotalHits()-response.getHits().getHits().length;
	}

	/**
	 * 按optime范围查询目的库数据并删除
 	 */
	private synchronized SearchResponse deleteData(Client client, String index,
										   String type, Map<String, String> filter, int fromIndex, int pagesize,
										   Client toClient, String indexNew, String typeNew,String date) {
		List<Map<String, Object>> list = new ArrayList<>();
		// Searches the target index, not the source. The optime range built from date is applied
		// as a post filter.
		SearchResponse response = toClient
				.prepareSearch(indexNew).setTypes(typeNew)
				.setSearchType(SearchType.DEFAULT)
				// 按传过来的时间过滤optime
				.setPostFilter(EsQueryBuilders.rangeQuery("optime", date, null))
				// 起始条数
				.setFrom(fromIndex)
				// 查询多少条
				.setSize(pagesize).execute().actionGet();
		if (response != null && response.getHits().getHits().length > 0) {
			// 遍历response获取数据
			for (SearchHit hit : response.getHits().getHits()) {
				Map<String, Object> map = new HashMap<>();
				try {
					map.put("_id", hit.getId());
					BeanUtils.populate(map, hit.getSource());
					list.add(map);

				} catch (Exception e) {
					logger.error("elasticsearch get index failed " + e.getMessage());
				}

			}

		} else {
			logger
					.info("elasticsearch not found data");
		}

		// An empty page gives an empty list, so no delete request is sent, but the refresh still
		// runs.
		deleteRecord(toClient, indexNew, typeNew, list);
		// 刷新后下一页查询不再查到已删除的数据
		toClient.admin().indices().prepareRefresh(indexNew).get();
		// Returned so that queryRangeDataAndDelete can compare total hits with the page length.
		return response;
	}


	/**
	 * Returns false instead of throwing on any failure, leaving the decision to the caller. An
	 * empty list sends no request and returns true.
	 */
	public boolean createIndexByJsonArray(Client client, String index,String type, List<Map<String, Object>> datas) {
		BulkRequestBuilder bulkRequest = client.prepareBulk();
		try {
			for (int i = 0; i < datas.size(); i++) {
				Map<String, Object> data = datas.get(i);
				/**
				 * _id不是文档字段，需要从数据中去掉
				 */
				String elasticId = (String) data.remove("_id");
				// 创建索引
				bulkRequest.add(client.prepareIndex(index, type,
						elasticId).setSource(data));
				// 每40000条提交一次
				if ((i > 0 && i % 40000 == 0) || i >= datas.size() - 1) {
					// Example: with 3 maps the request executes once, at i = 2. Callers cap a page
					// at 40000, so a full page executes at i = 39999.
					bulkRequest.execute().actionGet();
				}
			}
			return true;
		} catch (Exception e) {
			logger.error("", e);
			return false;
		}

	}
	

	/**
	 * Builds {type: {date_detection: false, properties: {content: {properties: {field:
	 * attributes}}}}}, so the collected fields are mapped under the nested content object.
	 */
	public void createNotMapping1(Client client, String index, String type,
			Map<String,Map<String,String>> map) {
		XContentBuilder builder = null;
		try {
			//如果服务去不是运行状态则提示错误信息
			if(client ==null){
				// This RuntimeException is not caught by the IOException handler below, so it
				// reaches the caller.
				throw new RuntimeException("dis connect from elastic server!");
			}
			builder = XContentFactory.jsonBuilder().startObject()
					.startObject(type).field("date_detection", false)
					.startObject("properties");
			builder = builder.startObject("content").startObject("properties");

			for (String filed : map.keySet()) {
				builder = builder.startObject(filed);
				for(String ff : map.get(filed).keySet()) {
					builder = builder.field(ff, map.get(filed).get(ff));
				}
				builder=builder.endObject();
			}
			// Closes, in order, the field list, content, the type's properties, the type and the
			// root object.
			builder.endObject().endObject().endObject().endObject().endObject();
			PutMappingRequest mapping = Requests
					.putMappingRequest(index).type(type).source(builder);
			client.admin().indices().putMapping(mapping).actionGet();
		} catch (IOException e) {
			logger.error("elastic 索引库已经存在");
			logger.error(e.getMessage(),e);
		}
	}

	/**
	 * Same shape as createNotMapping1, but the fields sit directly under the type's properties
	 * instead of under content.
	 */
	public void createNotMapping2(Client client, String index, String type,
								  Map<String,Map<String,String>> map) {
		XContentBuilder builder = null;
		try {
			//如果服务去不是运行状态则提示错误信息
			if(client ==null){
				throw new RuntimeException("dis connect from elastic server!");
			}
			builder = XContentFactory.jsonBuilder().startObject()
					.startObject(type).field("date_detection", false)
					.startObject("properties");

			for (String filed : map.keySet()) {
					builder = builder.startObject(filed);
					for(String ff : map.get(filed).keySet()) {
						builder = builder.field(ff, map.get(filed).get(ff));
					}
					builder=builder.endObject();
			}
			// Three closes match the root, type and properties objects opened above.
			builder.endObject().endObject().endObject();
			PutMappingRequest mapping = Requests
					.putMappingRequest(index).type(type).source(builder);
			client.admin().indices().putMapping(mapping).actionGet();
		} catch (IOException e) {
			logger.error("elastic 索引库已经存在");
			logger.error(e.getMessage(),e);
		}
	}

	
	
	
	private Settings addClusterName(String cluster) {
		// The cluster name must match the server's. The ping timeout sets how long the transport
		// client waits on node pings.
		return Settings.settingsBuilder()
				.put("cluster.name", cluster)// 集群名字
				.put("client.transport.ping_timeout", "120s")
				.build();
	}

	private TransportClient getConnectToCluster(Settings settings,
			String ip, int port) {
		TransportClient client = null;
		if (settings == null) {
			// getClient always passes settings from addClusterName, so only the second branch runs
			// there.
			client = new TransportClient.Builder().build();
		} else {
			client = new TransportClient.Builder().settings(settings).build();
		}
		// 获取需要连接的集群
		client.addTransportAddress(new InetSocketTransportAddress(
				new InetSocketAddress(ip, port)));
		return client;
	}

	
	/**
	 * Sets migrationState to STATE_DONE on each listed source document, keyed by the _id removed
	 * from its map. Any failure becomes a RuntimeException that ends the migration loop.
	 */
	public void updateIndex(Client client, String index, String type,
			List<Map<String, Object>> datas) {
		BulkRequestBuilder bulkRequest = client.prepareBulk();
		try {
			for (int i = 0; i < datas.size(); i++) {
				UpdateRequest uRequest = new UpdateRequest();
				Map<String, Object> data = datas.get(i);
				String elasticId = (String) data.remove("_id");
				uRequest.index(index);
				uRequest.type(type);
				uRequest.id(elasticId);
				// A partial doc update changes only migrationState and leaves the rest of the
				// source document as it was.
				uRequest.doc(XContentFactory.jsonBuilder().startObject()
						.field("migrationState", STATE_DONE).endObject());
				bulkRequest.add(uRequest);
				// 每40000条提交一次
				if ((i > 0 && i % 40000 == 0) || i >= datas.size() - 1) {
					bulkRequest.execute().actionGet();
				}
			}
			
		} catch (Exception e) {
			throw new RuntimeException("elastic update failed");
		}
		
	}

	public void deleteRecord(Client client, String index, String type,
							 List<Map<String, Object>> datas) {
		BulkRequestBuilder bulkRequest = client.prepareBulk();
		try {
			for (int i = 0; i < datas.size(); i++) {
				DeleteRequest request = new DeleteRequest();
				Map<String, Object> data = datas.get(i);
				String elasticId = (String) data.remove("_id");
				request.index(index);
				request.type(type);
				request.id(elasticId);
				bulkRequest.add(request);
				// 每1500条提交一次
				if ((i > 0 && i % 1500 == 0) || i >= datas.size() - 1) {
					bulkRequest.execute().actionGet();
				}
			}

		} catch (Exception e) {
			// Any bulk failure surfaces as a RuntimeException that ends the delete loop.
			throw new RuntimeException("elastic delete failed");
		}

	}
	
/**
 * 组合查询条件
 * @param filter
 * @return
 */
	private static QueryBuilder booleanQuerys(Map<String, String> filter) {
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		for (String filed : filter.keySet()) {
			 String value = filter.get(filed);
			 // Each entry becomes a must-not term. An empty filter adds no clauses, and a bool
			 // query with no clauses matches all documents.
			 queryBuilder.mustNot(QueryBuilders.termQuery(filed, value));
		}
		return queryBuilder;
	}


}
