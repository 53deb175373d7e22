/*
 * Counts and extracts per-table error records held in Elasticsearch, using connection settings
 * loaded once from properties in the static block. Both public entry points read the same
 * table-code list from the DAO and turn each code into a "JC_<code>_ERROR" table name that is
 * matched as an exact term on "tablename". handleData counts matching hits in the source cluster
 * and saves each count through the DAO. handleErrorData pulls hits from the target cluster in
 * pages, saves converted rows through the DAO, then marks those hits with migrationErrState so
 * that later queries exclude them, and repeats until a pass reports nothing left. Each run opens
 * its own transport client and closes it in a finally block, while the helpers build term queries
 * and run bulk index, update, delete and put-mapping requests.
 */
package com.telvorix.common.dataReport.service;

import com.telvorix.common.dataReport.dao.SzDataHandleDao;
import com.wa.framework.common.PropertyConfigurer;
import com.wa.framework.elastic.EsQueryBuilders;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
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

/**
 * @description: 数据校验
 **/
@Service
public class SzDataHandleService{

	Logger logger = Logger.getLogger(getClass());
	@Autowired
	private SzDataHandleDao szDataHandleDao;
	/**
	 * The "_PRE" fields hold the source cluster settings from the "from.elas.*" keys, and
	 * handleData reads them. They are public, static and not final, so any code can reassign them
	 * after class load.
	 */
	public static String CREDIT_TRACE_INDEX_PRE = "";
	public static String CREDIT_TRACE_INDEX_TYPE_PRE = "";
	public static String CREDIT_TRACE_HOST_PRE = "";
	public static int CREDIT_TRACE_PORT_PRE;
	
	/**
	 * These hold the target cluster settings from the "to.elas.*" keys, and handleErrorData reads
	 * them.
	 */
	public static String CREDIT_TRACE_INDEX = "";
	public static String CREDIT_TRACE_INDEX_TYPE = "";
	public static String CREDIT_TRACE_HOST = "";
	public static int CREDIT_TRACE_PORT;
	/**
	 * updateIndex writes this value into migrationErrState, and handleErrorData's must_not clause
	 * excludes it, so a marked hit is never pulled again.
	 */
	public static String STATE_DONE = "1";
	
	static{
		// Runs once when the class loads. If a port value is not an integer string,
		// Integer.valueOf throws and class initialization fails.
		CREDIT_TRACE_INDEX_PRE = PropertyConfigurer.getValue("from.elas.index");
		CREDIT_TRACE_INDEX_TYPE_PRE = PropertyConfigurer.getValue("from.elas.type");
		CREDIT_TRACE_HOST_PRE = PropertyConfigurer.getValue("from.elas.host");
		CREDIT_TRACE_PORT_PRE = Integer.valueOf(PropertyConfigurer.getValue("from.elas.port"));
		
		
		CREDIT_TRACE_INDEX = PropertyConfigurer.getValue("to.elas.index");
		CREDIT_TRACE_INDEX_TYPE = PropertyConfigurer.getValue("to.elas.type");
		CREDIT_TRACE_HOST = PropertyConfigurer.getValue("to.elas.host");
		CREDIT_TRACE_PORT = Integer.valueOf(PropertyConfigurer.getValue("to.elas.port"));
	}
	
	/**
	 * 统计各表对应ERROR表的数据量，并将结果保存至本地
	 */
	public void handleData(){
		// getClient throws on failure. The client is closed when the counting ends.
		Client client = getClient(CREDIT_TRACE_HOST_PRE, CREDIT_TRACE_PORT_PRE, "elasticsearch");
		try {
		int fromIndex = 0;
		// The total count comes from the hit count, not from the page, so no documents need to
		// come back.
		int pagesize = 0;
		// Each row supplies a table code under "CODE". A row without it gives the empty string and
		// so the name "JC__ERROR".
		List<Map<String, Object>> list = szDataHandleDao.getTaskCodeByTableCode();
		for (Map<String, Object> listMap : list) {		
			Map<String, String> map = new HashMap<String, String>();
			String tableName = MapUtils.getString(listMap, "CODE", "");
			// Example: code "ABC" becomes "JC_ABC_ERROR".
			StringBuffer tableNameErr = new StringBuffer("JC_");
			tableNameErr.append(tableName).append("_ERROR");
			map.put("tablename", tableNameErr.toString());
			int errorCount = getErrorCount(client, CREDIT_TRACE_INDEX_PRE, CREDIT_TRACE_INDEX_TYPE_PRE, map, fromIndex, pagesize);
			// The count is stored under the plain table code, not under the "JC_..._ERROR" name
			// that was queried.
			szDataHandleDao.addTempTableSize(tableName, errorCount);
		}
		} finally {
			client.close();
		}
	}
	
	/**
	 * 
	 * @Title: handleErrorData
	 * @Description: 数据校验时，规则执行报错数据自动提取
	 */
	public void handleErrorData(){
		// Connects to the target cluster with the same fixed cluster name that handleData uses.
		Client client = getClient(CREDIT_TRACE_HOST, CREDIT_TRACE_PORT, "elasticsearch");
		try {
		int start = 0;
		// Each pass fetches at most this many hits.
		int pagesize = 40*1000;
		int totalRecords = 0;
		List<Map<String, Object>> list = szDataHandleDao.getTaskCodeByTableCode();
		for (Map<String, Object> listMap : list) {
			totalRecords = 0;
			Map<String, String> mustMap = new HashMap<>();
			Map<String, String> mustNotMap = new HashMap<>();
			String tableName = MapUtils.getString(listMap, "CODE", "");
			StringBuffer tableNameErr = new StringBuffer("JC_");
			tableNameErr.append(tableName).append("_ERROR");
			// A hit is left out if either must_not term matches, that is, if it is already marked
			// done or its stage is "s".
			mustNotMap.put("migrationErrState", STATE_DONE);
			mustNotMap.put("stage", "s");
			mustMap.put("tablename", tableNameErr.toString());
			// 已提取的数据会被标记，因此每次都从头查询，直到没有剩余数据
			do {
				// The loop ends once getErrorData returns zero or less. An exception from the DAO
				// or from updateIndex leaves the loop and skips the remaining tables, and the
				// finally block still closes the client.
				totalRecords = getErrorData(client, CREDIT_TRACE_INDEX, CREDIT_TRACE_INDEX_TYPE, mustMap, mustNotMap, start, pagesize);
			} while (totalRecords > 0);
		}
		} finally {
			client.close();
		}
	}
	
	/**
	 * 获取客户端链接
	 * @param ip
	 * @param port
	 * @param cluster
	 * @return 连接失败时抛出异常
	 */
	public Client getClient(final String ip, final int port, final String cluster){
		// Only a failure inside getConnectToCluster is logged and wrapped here, so a returned
		// client is never null.
		Settings settings = addClusterName(cluster);
		Client client = null;
		try {
			client = getConnectToCluster(settings, ip, port);
		} catch(Exception e) {
			logger.error("build Elastic client error !", e);
			throw new RuntimeException("build Elastic client error !", e);
		}		
		return client;
	}	

	
	/**
	 * 获取索引库配置的规则执行表名对应的规则执行错误数量
	 * @param client
	 * @param index
	 * @param type
	 * @param filter
	 * @param fromIndex
	 * @param pagesize
	 * @return
	 */
	private synchronized int getErrorCount(Client client, final String index, final String type, 
			Map<String, String> filter, int fromIndex, int pagesize){
		// Runs a bool query of exact must terms from filter and returns the hit total narrowed
		// from long to int. The method is synchronized on the service instance, like the other
		// helpers, so threads sharing this bean run it one at a time.
		SearchResponse response = client.prepareSearch(index).setTypes(type)
		.setSearchType(SearchType.DEFAULT).setQuery(booleanQuerys(filter))		 
		.setFrom(fromIndex).setSize(pagesize)
		.execute().actionGet();
		return (int)response.getHits().getTotalHits();
	}
	
	/**
	 * 
	 * @Title: getErrorData
	 * @Description: 根据表条件，提取错误信息数据
	 * @param client    
	 * @param index
	 * @param type
	 * @param mustMap
	 * @param mustNotMap
	 * @param start
	 * @param pagesize    
	 * @return int 
	 */
	private synchronized int getErrorData(Client client, final String index, final String type,
			Map<String, String> mustMap, Map<String, String> mustNotMap, int start, int pagesize){
		
		// The must and must_not terms form the query, and the post filter keeps only hits whose
		// inserttime is on or after the fixed lower bound, with no upper bound.
		SearchResponse response = client.prepareSearch(index).setTypes(type).setSearchType(SearchType.DEFAULT)
				.setQuery(combinatorialQuerys(mustMap, mustNotMap))//term
				.setPostFilter(EsQueryBuilders.rangeQuery("inserttime", "2017-09-29 00:00:00", null))				
		.setFrom(start).setSize(pagesize).execute().actionGet();

		// oldList collects the _id and source of every hit so that updateIndex can mark them. It
		// is kept apart from the converted rows so that hits which fail conversion can be taken
		// out before marking.
		List<Map<String, Object>> oldList = new ArrayList<>();
		if (response != null && response.getHits().getHits().length > 0) {
			for (SearchHit hit : response.getHits().getHits()) {
				Map<String, Object> oldMap = new HashMap<>();
				oldMap.put("_id", hit.getId());
				try {
					// BeanUtils.populate copies each source entry into the map, next to the "_id"
					// key.
					BeanUtils.populate(oldMap, hit.getSource());
					oldList.add(oldMap);
				} catch (Exception e) {
					logger.error("elasticsearch get index failed " + e.getMessage());
				}
			}
		}
		List<Map<String, String>> list = new ArrayList<>();
		if (response != null && response.getHits().getHits().length > 0) {
			for (SearchHit hit : response.getHits().getHits()) {
				Map<String, Object> map = new HashMap<>();
				try {
					map.put("_id", hit.getId());
					BeanUtils.populate(map, hit.getSource());
					// If ID, inserttime or status is not a String, the cast throws
					// ClassCastException. The catch below handles it the same way as a missing
					// content object.
					String idStr = (String)map.get("ID");
					String inserttime = (String)map.get("inserttime");
					String status = (String)map.get("status");
					@SuppressWarnings("unchecked")
					Map<String, Object> contentMap = (Map<String, Object>) map.get("content");
					// A hit with no "content" object throws here. The catch below logs it and
					// leaves that row out of the list and unmarked.
					String tableName = (String)contentMap.get("TABLE_CODE");
					String errCode = (String)contentMap.get("ERR_CODE");
					String taskCode = (String)contentMap.get("TASK_CODE");
					// Maps status text to codes: "no" becomes "0", "ignore" becomes "2", and any
					// other non-blank value becomes "1". A null or blank status passes through
					// unchanged. Example: "yes" gives "1".
					if(StringUtils.isNotBlank(status))
						if("no".equals(status))
							status = "0";
						else if("ignore".equals(status))
							status = "2";
						else
							status = "1";
					
					// Builds one row for addEtlErrorCode from the hit's ID, inserttime and status
					// and the content fields TABLE_CODE, ERR_CODE and TASK_CODE.
					Map<String, String> newMap = new HashMap<String, String>();
					newMap.put("dataId", idStr);
					newMap.put("code", tableName);
					newMap.put("createTime", inserttime);
					newMap.put("errCode", errCode);
					newMap.put("taskCode", taskCode);
					newMap.put("status", status);
					list.add(newMap);
				} catch (Exception e) {
					logger.error("elasticsearch get index failed " + e.getMessage());
					// Matches on _id because oldList was filled in a separate loop. A hit that had
					// already failed the first populate was never added, so removeIf finds nothing
					// to remove.
					oldList.removeIf(old -> hit.getId().equals(old.get("_id")));
				}
			}
		}else{
			logger.info("elasticsearch not found data");
		}
		// This call is made even when the list is empty. If the DAO throws, updateIndex never
		// runs, so no hit from this page gets marked.
		addErrorData(list);
		// 保存成功后只标记已转换的数据，未转换或保存失败的数据留待下次提取
		updateIndex(client, index, type, oldList);
		// Hits matched before this pass, minus the hits read in it. Example: 100000 hits with a
		// 40000 page gives 60000, so the caller runs another pass. A hit that fails conversion
		// stays unmarked but is counted here, so the value reaches zero.
		return (int)response.getHits().getTotalHits() - response.getHits().getHits().length;
	}
	
	
	/**
	 * 
	 * @Title: addErrorData
	 * @Description: 获取的错误数据保存到表中
	 * @param datas    
	 */
	private synchronized void addErrorData(List<Map<String, String>> datas) {
		// Passes the whole page of rows to the DAO in one call.
		szDataHandleDao.addEtlErrorCode(datas);
	}
	
	/**
	 * Searches toClient for hits whose optime is on or after date, collects their ids and deletes
	 * them from the same index and type through deleteRecord. It returns the search response so
	 * the caller can see what matched.
	 */
	private synchronized SearchResponse deleteData(Client client, final String index, final String type, Map<String, String> m,
			int fromIndex, int pagesize, Client toClient,  
			final String indexNew, final String typeNew, final String date){
		List<Map<String, Object>> list = new ArrayList<>();
		SearchResponse response = toClient.prepareSearch(indexNew).setTypes(typeNew)
				.setSearchType(SearchType.DEFAULT)
				.setPostFilter(EsQueryBuilders.rangeQuery("optime", date, null))
				
		.setFrom(fromIndex).setSize(pagesize)
		.execute().actionGet();
		if (response != null && response.getHits().getHits().length > 0) {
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
		}else{
			logger.info("elasticsearch not found data");
		}
		deleteRecord(toClient, indexNew, typeNew, list);
		return response;
	}
	
	/**
	 * Indexes each map as a document, taking its "_id" entry out of the caller's map to use as the
	 * document id. The bulk request is executed when i is a positive multiple of 40000 or when it
	 * reaches the last element. Example: three maps are sent at i = 2. An empty list sends nothing
	 * and returns true. Any exception is logged and the method returns false.
	 */
	public boolean createIndexByJsonArray(Client client, final String index, final String type,
			List<Map<String, Object>> datas) {
		BulkRequestBuilder bulkRequest = client.prepareBulk();
		try {
			for (int i=0;i<datas.size();i++) {	
				Map<String, Object> data = datas.get(i);
				String elasticId = (String) data.remove("_id");
				bulkRequest.add(client.prepareIndex(index,type,elasticId).setSource(data));
				if((i>0 && i%40000 ==0) || i>=(datas.size()-1)){
					bulkRequest.execute().actionGet();
				}
			}
			return true;
		}catch (Exception e) {
			logger.error("",e);
			return false;
		}
	}

	/**
	 * Puts a mapping with date_detection off, where each outer key becomes a field under
	 * content.properties and its inner entries become that field's settings. Example: {"ERR_CODE":
	 * {"type": "string"}} gives content.properties.ERR_CODE.type = "string". Only IOException is
	 * caught, so the null-client error and putMapping failures reach the caller.
	 */
	public void createNotMapping1(Client client, final String index, final String type,
			Map<String, Map<String, String>> map) {
		XContentBuilder builder = null;
		try {
			if (client == null) {
				throw new RuntimeException("dis connect from elastic server!");
			}
			builder = XContentFactory.jsonBuilder().startObject().startObject(type)
					.field("date_detection", false)
					.startObject("properties");

			builder = builder.startObject("content").startObject("properties");

			for (String filed : map.keySet()) {
				builder = builder.startObject(filed);
				for (String ff : map.get(filed).keySet()) {
					builder = builder.field(ff, map.get(filed).get(ff));
				}
				builder = builder.endObject();
			}
			builder.endObject().endObject().endObject().endObject().endObject();
			PutMappingRequest mapping = Requests.putMappingRequest(index).type(type).source(builder);
			client.admin().indices().putMapping(mapping).actionGet();
		} catch (IOException e) {
			logger.error("elastic 索引库已经存在");
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Same as createNotMapping1, except that the fields are placed directly under the type's
	 * top-level properties instead of inside content.
	 */
	public void createNotMapping2(Client client, final String index, final String type,
			Map<String, Map<String, String>> map) {
		XContentBuilder builder = null;
		try {
			if (client == null) {
				throw new RuntimeException("dis connect from elastic server!");
			}
			builder = XContentFactory.jsonBuilder().startObject().startObject(type)
					.field("date_detection", false)
					.startObject("properties");

			for (String filed : map.keySet()) {
				builder = builder.startObject(filed);
				for (String ff : map.get(filed).keySet()) {
					builder = builder.field(ff, map.get(filed).get(ff));
				}
				builder = builder.endObject();
			}
			builder.endObject().endObject().endObject();
			PutMappingRequest mapping = Requests.putMappingRequest(index).type(type).source(builder);
			client.admin().indices().putMapping(mapping).actionGet();
		} catch (IOException e) {
			logger.error("elastic 索引库已经存在");
			logger.error(e.getMessage(), e);
		}
	}

	
	/**
	 * Sets the cluster name and a 120 second ping timeout for the transport client.
	 */
	private Settings addClusterName(final String cluster){
		return Settings.settingsBuilder()
		.put("cluster.name", cluster)
		.put("client.transport.ping_timeout", "120s")
		.build();
		
	}
	
	/**
	 * Builds a transport client, using default settings when settings is null, and registers the
	 * single node given by ip and port.
	 */
	private TransportClient getConnectToCluster(Settings settings, final String ip, final int port) {
		TransportClient client = null;
		if(settings == null)
			client = new TransportClient.Builder().build();
		else {
			client = new TransportClient.Builder().settings(settings).build();
		}
		client.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress(ip, port)));
		return client;
	}
	
	/**
	 * Sends one partial-update document per map, setting migrationErrState to STATE_DONE, with the
	 * id taken out of each map's "_id" entry, which mutates the caller's maps. An empty list sends
	 * no request.
	 */
	public synchronized void updateIndex(Client client, final String index, final String type, List<Map<String, Object>> datas) {
		// 标记后立即刷新，下一轮查询不再取到已标记的数据
		BulkRequestBuilder bulkRequest = client.prepareBulk().setRefresh(true);
		try {
			for (int i = 0; i < datas.size(); i++) {	
				UpdateRequest uRequest = new UpdateRequest();
				Map<String, Object> data = datas.get(i);
				String elasticId = (String) data.remove("_id");
				uRequest.index(index);
				uRequest.type(type);
				uRequest.id(elasticId);
				uRequest.doc(XContentFactory.jsonBuilder()
						.startObject()
							.field("migrationErrState", STATE_DONE)
						.endObject());
				bulkRequest.add(uRequest);
				// The bulk request is executed when i is a positive multiple of 1500 or reaches
				// the last index. Example: 1600 maps trigger execution at i = 1500 and at i =
				// 1599.
				if ((i > 0 && i % 1500 == 0) || i >= (datas.size() - 1)) {
					BulkResponse bulkResponse = bulkRequest.execute().actionGet();
					// Any failed item ends the method with the bulk failure message, which the
					// catch below then wraps.
					if (bulkResponse.hasFailures()) {
						throw new RuntimeException(bulkResponse.buildFailureMessage());
					}
				}
			}
		} catch (Exception e) {
			// The cause is kept under the fixed message, and it ends the extraction run.
			throw new RuntimeException("elastic update failed", e);
		}
	}
	/**
	 * 删除数据
	 * @param client
	 * @param index
	 * @param type
	 * @param datas
	 */
	public void deleteRecord(Client client, final String index, final String type,
			List<Map<String, Object>> datas) {
		// Batches delete requests by id, using the same flush rule and the same "_id" removal as
		// updateIndex. An empty list sends no request.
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
				if ((i > 0 && i % 1500 == 0) || i >= (datas.size() - 1)) {
					bulkRequest.execute().actionGet();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("elastic delete failed");
		}
	}
	
	/**
	 * 多条件查询，各条件均须满足
	 * @param map
	 * @return
	 */
	private static QueryBuilder booleanQuerys(Map<String, String> map){
		// Each entry becomes an exact term must clause, so a document must match every pair. An
		// empty map gives a bool query with no clauses, which matches all documents.
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		for (String filed : map.keySet()) {
			String value = map.get(filed);
			queryBuilder.must(QueryBuilders.termQuery(filed, value));
		}
		return queryBuilder;
	}
	
	/**
	 * must条件与must_not条件组合查询
	 * @param mustMap
	 * @param mustNotMap
	 * @return
	 */
	private static QueryBuilder combinatorialQuerys(Map<String, String> mustMap, Map<String, String> mustNotMap){
		// With handleErrorData's maps, the result requires tablename = "JC_<code>_ERROR" and
		// excludes hits with migrationErrState "1" or stage "s".
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		for (String filed : mustMap.keySet()) {
			String value = mustMap.get(filed);
			queryBuilder.must(QueryBuilders.termQuery(filed, value));
		}
		for (String filed : mustNotMap.keySet()) {
			String value = mustNotMap.get(filed);
			queryBuilder.mustNot(QueryBuilders.termQuery(filed, value));
		}
		return queryBuilder;
	}
}
