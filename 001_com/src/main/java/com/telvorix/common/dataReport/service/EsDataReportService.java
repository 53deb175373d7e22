/*
 * Writes and maintains trace records in one Elasticsearch index through ESUtils. At startup the
 * Spring bean creates that index and a fixed field mapping. Afterwards, the static trace methods
 * write at most one document per call, with fields chosen by the action code. updateDataStatus
 * rewrites status and optime on every matching document, and getDpFileParseErrorData returns the
 * first match. Each method builds its own ESUtils and shares nothing but the index and type
 * constants.
 */
package com.telvorix.common.dataReport.service;

import com.wa.framework.elastic.ESUtils;
import com.wa.framework.util.DateUtils;
import com.wa.framework.utils.PageUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.elasticsearch.client.Client;
import org.springframework.stereotype.Service;

@Service
public class EsDataReportService {

	private static final Logger logger = Logger.getLogger(EsDataReportService.class);
	
	/**
	 *@description:创建全息索引
	 */
	@PostConstruct
	public void createIndex(){
		// The index is created before its mapping, so the mapping call has an index to attach to.
		ESUtils client = new ESUtils();
		client.createIndex(ESUtils.CREDIT_TRACE_INDEX);
		elasticCreateNotMapping(client, ESUtils.CREDIT_TRACE_INDEX,ESUtils.CREDIT_TRACE_INDEX_TYPE);
	}
	/**
	 * @description:手写映射
	 * @param client
	 * @param index
	 * @param indexType
	 * @return 映射创建成功返回true
	 */
	private static boolean elasticCreateNotMapping(ESUtils client , String index , String indexType){
		// A null client is replaced with a fresh ESUtils, so callers may pass null.
		if (client == null) {
			client = new ESUtils();
		}
		try {
			// Maps each field name to its mapping settings; the seven string fields share the
			// single ana map instance, so editing ana changes all of them.
			Map<String, Map<String, String>> map = new HashMap<String, Map<String,String>>();
			Map<String ,String> ana = new HashMap<String, String>();
			ana.put("type", "string");
			ana.put("store", "yes");
			ana.put("index", "not_analyzed");
			map.put("ID", ana);
			map.put("tablename", ana);
			map.put("ywTableName", ana);
			map.put("action", ana);
			map.put("stage", ana);
			map.put("creditsubjectid", ana);
			map.put("item", ana);
			// These date formats must match the DateUtils.format patterns that trace and
			// updateDataStatus use for inserttime, insertday and optime.
			Map<String ,String> time = new HashMap<String, String>();
			time.put("type", "date");
			time.put("format", "yyyy-MM-dd HH:mm:ss");
			map.put("inserttime", time);
			Map<String ,String> date = new HashMap<String, String>();
			date.put("type", "date");
			date.put("format", "yyyy-MM-dd");
			map.put("insertday", date);
			Map<String ,String> optime = new HashMap<String, String>();
			optime.put("type", "date");
			optime.put("format", "yyyy-MM-dd HH:mm:ss");
			map.put("optime", optime);
			// Returns true only when no exception is thrown; any failure is logged and yields
			// false.
			client.createNotMapping(index, indexType, map);
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		return false;
	}
	public static void main(String[] args) {
		EsDataReportService r = new EsDataReportService();
		r.createIndex();
	}
	
	/**
	 * 
	 * @description:上报扩散链路
	 * dataMap 格式{"CP_REGCAP":[{"row":1.0,"value":"1000"},{"row":2.0,"value":null}],"CP_NAME":[{"row":1.0,"value":"xxx"},{"row":2.0,"value":"xxx2"}]}
	 * ri:  导入数据上报
	 * i:   表数据入库前上报
	 * d:   数据整理阶段上报
	 * e:   数据整理阶段错误数据上报
	 * ki： kettle引擎异常时上报，tableId 格式为"表名,原因"
	 * @param dataMap
	 */
	public static void trace(String id,String tableId,String taskcode,String zone,Map<String,Object> dataMap,String type,String item,String itemType){
		// Delegates with a null Elasticsearch client and a null dataMapStr.
		trace(null,id, tableId, taskcode, zone, dataMap, null, type, item, itemType);
	}
	public static void trace(Client elasticClient,String id,String tableId,String taskcode,String zone,Map<String,Object> dataMap,String dataMapStr,String type,String item,String itemType){
		// The action code is matched case-insensitively, and ri, i and ki share this branch.
		if("ri".equalsIgnoreCase(type)||"i".equalsIgnoreCase(type)||"ki".equalsIgnoreCase(type)){//导入数据上报/更新语句上报/Kettle上报
			String kettlereason = "";
			Map<String, Object> jsonMap = new HashMap<String, Object>();
			ESUtils es = new ESUtils();
			jsonMap.put("ID", id);
			jsonMap.put("insertday", DateUtils.format(new Date(), "yyyy-MM-dd"));
			jsonMap.put("inserttime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
			jsonMap.put("stage", zone);
			jsonMap.put("action",type);
			jsonMap.put("taskcode", taskcode);
			jsonMap.put("content", dataMap);
			// REPORT_WAY is lifted to the top level only when non-blank; a null dataMap yields the
			// empty default.
			String reportWay = MapUtils.getString(dataMap, "REPORT_WAY", "");
			if(StringUtils.isNotBlank(reportWay)){
			jsonMap.put("REPORT_WAY", reportWay);
			}
			if("ki".equalsIgnoreCase(type)){//如果是不支持引擎则将不支持原因加入节点
				// For ki, tableId must contain a comma. For example, "T_A,unsupported" gives
				// kettlereason "unsupported" and tablename "T_A"; without a comma, index 1 throws
				// ArrayIndexOutOfBoundsException.
				kettlereason = tableId.split(",")[1];
				tableId = tableId.split(",")[0];
				jsonMap.put("kettlereason", kettlereason);
			} 
			// Error tables are stored with status "no" and an optime, which updateDataStatus can
			// later select by status and overwrite.
			if(tableId.endsWith("_ERROR")){
				jsonMap.put("status", "no");
				jsonMap.put("optime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
			}
			jsonMap.put("tablename", tableId);
			// item and itemtype are added only for action i, and only when both are non-empty.
			if("i".equalsIgnoreCase(type) && StringUtils.isNotEmpty(item)
					&& StringUtils.isNotEmpty(itemType)){
				jsonMap.put("item", item);
				jsonMap.put("itemtype", itemType);
			}
			es.createIndex(elasticClient,ESUtils.CREDIT_TRACE_INDEX,ESUtils.CREDIT_TRACE_INDEX_TYPE,
					PageUtils.toJSONString(jsonMap),DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss")+id+UUID.randomUUID().toString().replaceAll("-", ""));//时间加ID加UUID作为文档id，同一秒内的多次上报互不覆盖
		}if("d".equalsIgnoreCase(type)){//d:   数据整理上报
			Map<String, Object> jsonMap = new HashMap<String, Object>();
			ESUtils es = new ESUtils();
			jsonMap.put("ID", id);
			jsonMap.put("insertday", DateUtils.format(new Date(), "yyyy-MM-dd"));
			jsonMap.put("inserttime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
			jsonMap.put("stage", zone);
			jsonMap.put("action", "d");
			jsonMap.put("taskcode", taskcode);
			jsonMap.put("content", dataMap);
			jsonMap.put("tablename", tableId);
			// Unlike the i branch, item fields are added for d whenever both are present.
			if(StringUtils.isNotEmpty(item) && StringUtils.isNotEmpty(itemType)){
				jsonMap.put("item", item);
				jsonMap.put("itemtype", itemType);
			}
			es.createIndex(elasticClient,ESUtils.CREDIT_TRACE_INDEX,ESUtils.CREDIT_TRACE_INDEX_TYPE,
					PageUtils.toJSONString(jsonMap),DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss")+id+UUID.randomUUID().toString().replaceAll("-", ""));//时间加ID加UUID作为文档id，同一秒内的多次上报互不覆盖
		}else if("e".equalsIgnoreCase(type)){//e:   数据整理阶段错误数据上报
			// Error reports carry no taskcode or item fields.
			Map<String, Object> jsonMap = new HashMap<String, Object>();
			ESUtils es = new ESUtils();
			jsonMap.put("ID", id);
			jsonMap.put("stage", zone);
			jsonMap.put("action", "e");
			jsonMap.put("insertday", DateUtils.format(new Date(), "yyyy-MM-dd"));
			jsonMap.put("inserttime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
			jsonMap.put("content", dataMap);
			jsonMap.put("tablename", tableId);
			es.createIndex(elasticClient,ESUtils.CREDIT_TRACE_INDEX,ESUtils.CREDIT_TRACE_INDEX_TYPE,
					PageUtils.toJSONString(jsonMap),DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss")+id+UUID.randomUUID().toString().replaceAll("-", ""));//时间加ID加UUID作为文档id，同一秒内的多次上报互不覆盖
		
		}
	}
	
	/**
	 *@description 更新数据状态,传递表名、分区、ID、标准模型错误标志
	 * @param tableName
	 * @param id
	 * @param propStage
	 * @param status
	 * @param errorDataFrom
	 * @param taskCode
	 * @param queryStatus 
	 * @return 查到数据返回true
	 */
	public static boolean updateDataStatus(String tableName, String id, String propStage,
			String status, String errorDataFrom, String taskCode,String queryStatus) {
		ESUtils es = new ESUtils();
		//处理数据
		Map<String, String> map = new HashMap<String, String>();
		map.put("taskcode", taskCode);
		map.put("tablename", tableName);
		// A blank id or stage is left out of the query, which widens the match to every document
		// of that task and table.
		if(StringUtils.isNotBlank(id)){
			map.put("ID", id);
		}
		if(StringUtils.isNotBlank(propStage)){
			map.put("stage", propStage);
		}
		// queryStatus is always included, even when it is null.
		map.put("status", queryStatus);
		List<Map<String, Object>> dataMapList = es.getCreditRraceData(map);
		if(dataMapList!=null&&dataMapList.size()>0){
			for (Map<String, Object> dataMap : dataMapList) {
				// The search hit's _id is the document id that updateIndex targets.
				String elasticId = (String) dataMap.get("_id");
				// A failed update is swallowed per document, so the remaining hits are still
				// processed.
				try {
					Map<String, String> updateFieldMap = new HashMap<String, String>();
					updateFieldMap.put("status", status);
					updateFieldMap.put("optime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
					es.updateIndex(ESUtils.CREDIT_TRACE_INDEX, 
							ESUtils.CREDIT_TRACE_INDEX_TYPE, elasticId, updateFieldMap);
				} catch (Exception e) {
					
				}
			}
		}else{
			// False means nothing matched; true is returned whenever there were hits, even if
			// every update failed.
			return false;
		}
		return true;
	}
	
	/**
	 *@description 获取文件解析失败信息
	 * @param taskCode
	 * @param id
	 * @return 第一条匹配数据，无数据时返回空Map
	 */
	public static Map<String,Object> getDpFileParseErrorData(String taskCode,String id){
		ESUtils es = new ESUtils();
		//处理数据
		Map<String, String> map = new HashMap<String, String>();
		map.put("taskcode", taskCode);
		if(StringUtils.isNotBlank(id)){
			map.put("ID", id);
		}
		List<Map<String, Object>> dataMapList = es.getCreditRraceData(map);
		// With no hits the caller gets an empty map rather than null.
		Map<String,Object> returnMap = new HashMap<String, Object>();
		if(dataMapList!=null&&dataMapList.size()>0){
			//取第一个
			returnMap = dataMapList.get(0);
		}
		return returnMap;
	}
	
}
