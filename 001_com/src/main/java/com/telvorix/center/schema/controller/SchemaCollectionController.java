/*
 * Serves the data-collection pages for logical tables: a landing page that preselects the first
 * available version, a paged list with status counts, a detail page with its paged data rows, and
 * a page of paged rows that have no relation yet. Page-opening handlers prepare header and column
 * metadata for the view. The matching list handlers read filter parameters from the request,
 * bundle them into a query map and return paged JSON. The detail page and its list share state
 * through a cache keyed by session id and table id, so the detail list returns rows only after the
 * detail page has been opened in the same session.
 */
package com.telvorix.center.schema.controller;

import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.center.schema.model.DpYsywRelation;
import com.telvorix.center.schema.service.SchemaCollectionService;
import com.telvorix.common.controller.SuperController;
import com.telvorix.common.dataReport.controller.data.HistoryDataReportData;
import com.telvorix.common.dataReport.controller.data.HistoryDataReportDataCache;
import com.telvorix.common.dataReport.service.DataReportService;
import com.telvorix.common.taskManage.service.CollectionTaskService;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.QueryCondition;
import com.wa.framework.SimplePageable;
import com.wa.framework.common.DTBean.DTRequestParamsBean;
import com.wa.framework.log.MethodDescription;
import com.wa.framework.service.BaseService;
import com.wa.framework.user.model.SysDepartment;
import com.wa.framework.util.DateUtils;
import com.wa.framework.util.easyui.ResponseUtils;
import com.wa.framework.utils.PageUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/schema/collection")
public class SchemaCollectionController extends SuperController {

	@Autowired
	private SchemaCollectionService schemaCollectionService;
	@Autowired
	private CollectionTaskService collectionTaskService;
	@Autowired
	private DataReportService dataReportService;
	@Autowired
	private BaseService baseService;
	
	/**
	 * One cache per controller instance, shared by every request. Entries are told apart only by
	 * the session id and logical table id passed to initGet and getData, so toDataReport must run
	 * for a session and table before dataReportList can find data.
	 */
	private HistoryDataReportDataCache tempDataCache = new HistoryDataReportDataCache();
	
	/**
	 * 打开数据征集页面
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/toCollectionList")
	@MethodDescription(desc = "打开数据征集页面")
	@RequiresPermissions(value = { "schema.collection.list" })
	public ModelAndView toCollectionList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView view = new ModelAndView();
		view.setViewName("center/schema/schema_collection_list");
		List<Map<String,Object>> list = collectionTaskService.getVersionSelect();
		Map<String,Object> versionListMap = new HashMap<String,Object>();
		// When the version query returns null or no rows, the map stays empty and versionId
		// becomes an empty string. Otherwise only the first row's ID is used, e.g. rows [{ID: v2},
		// {ID: v1}] give versionId v2.
		if(list != null && list.size() > 0){
			versionListMap = list.get(0);
		}
		String versionId = MapUtils.getString(versionListMap, "ID","");
		view.addObject("versionId", versionId);
		return view;
	}
	
	@RequestMapping(value = "/getTaskStatusCount")
	@RequiresPermissions(value = { "schema.collection.list" })
	public void getTaskStatusCount(HttpServletRequest request,Writer writer) throws IOException {
		String tableName = request.getParameter("tableName");
		String deptId = request.getParameter("deptId");
		String versionId = request.getParameter("versionId");
		
		// The three filters go to the service exactly as received, so any of them is null when its
		// parameter is absent. The resulting map is written back as JSON unchanged.
		Map<String, Object> res = schemaCollectionService.getTaskStatusCount(tableName,deptId,versionId);
		writer.write(ResponseUtils.toJSONString(res));
	}
	
	@RequestMapping(value = "/list")
	@RequiresPermissions(value = { "schema.collection.list" })
	public void list(HttpServletRequest request,Writer writer) throws IOException {
		String tableName = request.getParameter("tableName");
		String deptId = request.getParameter("deptId");
		String versionId = request.getParameter("versionId");
		
		// The map keys are the names the service reads. Absent parameters are stored as null
		// values rather than left out.
		Map<String,Object> queryParams = new HashMap<String,Object>();
		queryParams.put("tableName", tableName);
		queryParams.put("deptId", deptId);
		queryParams.put("versionId", versionId);
		Page page = PageUtils.buildPage(request); // 需要传入dt分页时设置的request
		Pageable<Map<String, Object>> pageable = schemaCollectionService.findSchemaSizeList(page, queryParams);
		String json = PageUtils.buildDTData(pageable, request);
		writer.write(json);
	}
	
	/**
	 * 数据明细
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/dataReport")
	@MethodDescription(desc = "打开数据征集-数据明细页面")
	@RequiresPermissions(value = { "schema.collection.list" })
	public ModelAndView toDataReport(HttpServletRequest request, HttpServletResponse response,
			String logicTableId,String versionId,String deptId){
		ModelAndView view = new ModelAndView();
		String sessionId = request.getSession().getId();
		DpLogicTable table = baseService.findById(DpLogicTable.class, logicTableId);
		// The cached entry is keyed by the session id and this table id. The fields set below are
		// what dataReportList later reads back for the same pair.
		HistoryDataReportData tempData = tempDataCache.initGet(sessionId,logicTableId);

		// The data table code is the logical table code with a JC_ prefix, e.g. code ORG_INFO
		// gives JC_ORG_INFO.
		tempData.tablecode = "JC_" + table.getCode();
		tempData.tableId = logicTableId;
		// Header rows come from the report service for this table and version. Each row must carry
		// CODE, NAME and TYPE, since toString is called on each value.
		tempData.tableHeaderList = dataReportService.getTable(logicTableId,versionId);
		for (Map<String, Object> tableHeaderMap : tempData.tableHeaderList){
			// Column codes are upper-cased, so typeMap and codeNameMap are keyed in upper case.
			// The three lists stay parallel in header order: index i of codeList, nameList and
			// typeList describes the same column.
			String colCode = tableHeaderMap.get("CODE").toString().toUpperCase();
			tempData.codeList.add(colCode);
			tempData.nameList.add(tableHeaderMap.get("NAME").toString());
			tempData.typeList.add(tableHeaderMap.get("TYPE").toString());
			tempData.typeMap.put(colCode, tableHeaderMap.get("TYPE").toString());
			tempData.codeNameMap.put(colCode, tableHeaderMap.get("NAME").toString());
		}

		// The three lists reach the view as JSON strings, while the header rows are passed as the
		// list itself.
		view.addObject("codeList", ResponseUtils.toJSONString(tempData.codeList));
		view.addObject("nameList", ResponseUtils.toJSONString(tempData.nameList));
		view.addObject("typeList", ResponseUtils.toJSONString(tempData.typeList));
		view.addObject("tableColumList", tempData.tableHeaderList);
		view.addObject("reportName", table.getName());
		view.addObject("logicTableId", logicTableId);
		view.addObject("versionId", versionId);
		view.addObject("deptId", deptId);
		view.setViewName("center/schema/detail_info");
		return view;
	}
	
	/**
	 * 获取明细信息
	 * @param request
	 * @param response
	 * @param taskCode
	 * @param tableId
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/detailList")
	@ResponseBody
	@RequiresPermissions(value = { "schema.collection.list" })
	public String dataReportList(HttpServletRequest request,HttpServletResponse response,
			String taskCode,String tableId) throws Exception {
		DTRequestParamsBean dtParams = PageUtils.getDTParams(request);
		String sessionId = request.getSession().getId();
		HistoryDataReportData tempData = tempDataCache.getData(sessionId,tableId);
		
		// No cached entry means the detail page was not opened for this session and table. An
		// empty page is then returned that keeps only the requested page size, e.g. page size 10
		// with zero pages and zero records.
		if (tempData == null){
			Pageable<Map<String,Object>> pageable = new SimplePageable<Map<String,Object>>();
			pageable.setCurrentPage(0);
			pageable.setPageSize(dtParams.getPage().getPageSize());
			pageable.setTotalPages(0);
			pageable.setTotalRecords(0);
			return PageUtils.buildDTData(pageable, request);
		}
		
		// The cached table id is replaced by the request's tableId parameter, the same value
		// Spring binds to the tableId argument used for the lookup above. The query uses this
		// value.
		tempData.tableId = request.getParameter("tableId");
		String tableCoulmn = request.getParameter("tableCoulmn");
		String coulmnValue = request.getParameter("coulmnValue");
		String reprotDataType = request.getParameter("reprotDataType");
		String reprotDataStatus = request.getParameter("reprotDataStatus");
		String beginTime = request.getParameter("beginTime");
		String endTime = request.getParameter("endTime");
		String deptId = request.getParameter("deptId");
		String versionId = request.getParameter("versionId");
		
		// Keys here are the names the report service looks up, so they must keep their exact
		// spelling.
		Map<String,Object> queryParams = new HashMap<String,Object>();
		queryParams.put("tableId", tempData.tableId);
		queryParams.put("tableCoulmn", tableCoulmn);
		queryParams.put("coulmnValue", coulmnValue);
		queryParams.put("reprotDataType", reprotDataType);
		queryParams.put("reprotDataStatus", reprotDataStatus);
		queryParams.put("beginTime", beginTime);
		queryParams.put("endTime", endTime);
		queryParams.put("taskCode", taskCode);
		queryParams.put("versionId", versionId);
		
		// A non-empty department id is swapped for the department's code, so the query map carries
		// deptCode rather than deptId. With no deptId, no department entry is added.
		if(StringUtils.isNotEmpty(deptId)){
			SysDepartment dept = baseService.findById(SysDepartment.class, deptId);
			queryParams.put("deptCode", dept.getCode());
		}
		
		Pageable<Map<String,Object>> page = dataReportService.getDataReportList(dtParams.getPage(), queryParams);
		return PageUtils.buildDTData(page,request);
	}
	
	/**
	 * 未关联数据
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/toNoRelatedList")
	@MethodDescription(desc = "打开数据征集-未关联数据页面")
	@RequiresPermissions(value = { "schema.collection.list" })
	public ModelAndView toNoRelatedList(HttpServletRequest request, HttpServletResponse response,
			String logicTableId,String deptId,String versionId){
		ModelAndView view = new ModelAndView();
		DpLogicTable table = baseService.findById(DpLogicTable.class, logicTableId);
		// The relation linking this logical table to a business table is found by the table's
		// code. unique expects at most one match.
		DpYsywRelation relation = baseService.unique(DpYsywRelation.class, QueryCondition.eq("tableCode", table.getCode()));
		
		List<String> codeList = new ArrayList<String>();
		List<Map<String,Object>> columnList = new ArrayList<Map<String,Object>>();
		
		// Without a relation the page still opens, with empty column and code lists and no
		// tableCode attribute.
		if(relation != null){
			columnList = schemaCollectionService.getColumnList(relation.getYwTableName());
			for (Map<String,Object> map : columnList) {
				String columnName = (String)map.get("COLUMN_NAME");
				// Column names are upper-cased for the JSON code list. The column rows themselves
				// go to the view unchanged.
				codeList.add(columnName.toUpperCase());
			}
			view.addObject("tableCode", relation.getYwTableName());
		}
		
		view.addObject("codeList", ResponseUtils.toJSONString(codeList));
		view.addObject("tableColumList", columnList);
		view.addObject("reportName", table.getName());
		view.addObject("logicTableId", logicTableId);
		view.addObject("deptId", deptId);
		view.addObject("versionId", versionId);
		view.setViewName("center/schema/no_related_list");
		return view;
	}
	
	/**
	 * 获取未关联明细信息
	 * @param request
	 * @param response
	 * @param tableCode
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/noRelatedList")
	@ResponseBody
	@RequiresPermissions(value = { "schema.collection.list" })
	public String noRelatedList(HttpServletRequest request,HttpServletResponse response,
			String tableCode) throws Exception {
		DTRequestParamsBean dtParams = PageUtils.getDTParams(request);
		String tableCoulmn = request.getParameter("tableCoulmn");
		String coulmnValue = request.getParameter("coulmnValue");
		String reprotDataType = request.getParameter("reprotDataType");
		String beginTime = request.getParameter("beginTime");
		String endTime = request.getParameter("endTime");
		String deptId = request.getParameter("deptId");
		String versionId = request.getParameter("versionId");
		String taskCode = request.getParameter("taskCode");
		
		Map<String,Object> queryParams = new HashMap<String,Object>();
		queryParams.put("tableCode", tableCode);
		queryParams.put("taskCode", taskCode);
		queryParams.put("tableCoulmn", tableCoulmn);
		queryParams.put("coulmnValue", coulmnValue);
		queryParams.put("reprotDataType", reprotDataType);
		queryParams.put("beginTime", beginTime);
		queryParams.put("endTime", endTime);
		queryParams.put("versionId", versionId);
		
		// As in the detail list, a department id is turned into its code before querying.
		if(StringUtils.isNotEmpty(deptId)){
			SysDepartment dept = baseService.findById(SysDepartment.class, deptId);
			queryParams.put("deptCode", dept.getCode());
		}
		
		Pageable<Map<String,Object>> pageList = schemaCollectionService.getNoRelatedList(dtParams.getPage(), queryParams);
		// CREATE_TIME is turned from a Date into a yyyy-MM-dd HH:mm:ss string before
		// serialization. It therefore keeps the time of day instead of the yyyy-MM-dd pattern
		// given to buildDTData, e.g. a value at 14:05:09 shows its date followed by 14:05:09.
		if(pageList.getList() != null && pageList.getList().size() > 0){
			for (Map<String,Object> map : pageList.getList()) {
				String createTime = DateUtils.format((Date)map.get("CREATE_TIME"), "yyyy-MM-dd HH:mm:ss");
				map.put("CREATE_TIME", createTime);
			}
		}
		return PageUtils.buildDTData(pageList, request,"yyyy-MM-dd");
	}
	
	@RequestMapping(value = "/isHasRelation")
	@RequiresPermissions(value = { "schema.collection.list" })
	public void isHasRelation(HttpServletRequest request,Writer writer) throws IOException {
		DTRequestParamsBean dtParams = PageUtils.getDTParams(request);
		String logicTableId = request.getParameter("logicTableId");
		
		DpLogicTable table = baseService.findById(DpLogicTable.class, logicTableId);
		DpYsywRelation relation = baseService.unique(DpYsywRelation.class, QueryCondition.eq("tableCode", table.getCode()));
		
		if(relation != null){
			// A relation to YW_L_JGSLBGDJ answers 1 without querying any rows.
			if(relation.getYwTableName().equalsIgnoreCase("YW_L_JGSLBGDJ")){
				writer.write(ResponseUtils.toJSONString(1));
			}else {
				// Otherwise the unrelated-rows query runs with only the business table as its
				// filter and the paging from the request. Any row found gives 0, none gives 2.
				Map<String,Object> queryParams = new HashMap<String,Object>();
				queryParams.put("tableCode", relation.getYwTableName());
				Pageable<Map<String,Object>> pageList = schemaCollectionService.getNoRelatedList(dtParams.getPage(), queryParams);
				
				if(pageList.getList().size() > 0){
					writer.write(ResponseUtils.toJSONString(0));
				}else{
					writer.write(ResponseUtils.toJSONString(2));
				}
			}
		}else {
			// A table with no relation also answers 2.
			writer.write(ResponseUtils.toJSONString(2));
		}
	}
}
