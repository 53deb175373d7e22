/*
 * Serves the history data-report pages: it renders the report and question-data views, lists
 * reported rows and question rows, edits rows, changes question-row status, exports question rows
 * to Excel and hands uploaded question-data files to a service. A HistoryDataReportData entry in
 * tempDataCache, keyed by session id and table id, carries table metadata between requests.
 * toDataReport and toErrorDetailInfo fill that entry with column codes, names and types. The list,
 * showUploadError, edit, editError, chgErrorDataStatus and uploadErrFile handlers read it back and
 * reply with an empty page or a failure when it is missing. Two static helpers rewrite raw error
 * reasons so that column codes appear as column names.
 */
package com.telvorix.common.dataReport.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.common.controller.SuperController;
import com.telvorix.common.dataReport.controller.data.HistoryDataReportData;
import com.telvorix.common.dataReport.controller.data.HistoryDataReportDataCache;
import com.telvorix.common.dataReport.model.QrtzErrorFileParse;
import com.telvorix.common.dataReport.service.DataReportService;
import com.telvorix.common.dataReport.service.ErrorDataReportService;
import com.telvorix.common.enmu.CollectionTaskEnum;
import com.telvorix.common.enmu.ReportWayEnmu;
import com.telvorix.common.service.CreditCommonService;
import com.telvorix.common.taskManage.dao.CollectionTaskDao;
import com.telvorix.common.util.ExcelUtils2;
import com.telvorix.common.vo.ExcelExportVo2;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.SimplePageable;
import com.wa.framework.common.DTBean.DTRequestParamsBean;
import com.wa.framework.common.PropertyConfigurer;
import com.wa.framework.log.MethodDescription;
import com.wa.framework.service.BaseService;
import com.wa.framework.util.DateUtils;
import com.wa.framework.util.easyui.ResponseUtils;
import com.wa.framework.utils.PageUtils;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

@Controller
@RequestMapping("/dp/historyDataReport")
public class HistoryDataReportController extends SuperController{
	private final Logger             logger            = Logger.getLogger(HistoryDataReportController.class);
	/**
	 * Lives as long as this controller and is shared by every request it serves; entries are told
	 * apart only by the session id and table id passed to initGet and getData.
	 */
	private HistoryDataReportDataCache tempDataCache = new HistoryDataReportDataCache();
	
	@Autowired
	private ErrorDataReportService errorDataReportService;
	@Autowired
	private CollectionTaskDao collectionTaskDao;
	@Autowired
	private CreditCommonService creditCommonService;
	@Autowired
	private DataReportService dataReportService;
	@Autowired
	private BaseService baseService;
	
	public static final String ERROR_DATA_CATEGORY  = "1";
	@RequestMapping("/dataReport")
	@MethodDescription(desc = "上报数据")
	@RequiresPermissions("his.task.dataReport")
	public ModelAndView toDataReport(HttpServletRequest request, HttpServletResponse response, String taskCode, String logicTableId, boolean erorData,String parentMenu,String toMore) {
		// deptId and versionId are read straight from the request and only narrow the getTaskMsg
		// and getTaskTimeCheck lookups; they are not validated here.
		String deptId=request.getParameter("deptId");
		String versionId=request.getParameter("versionId");
		ModelAndView view = new ModelAndView();
	    // A blank taskCode gives the normal history view with errorTaskCode set, so the page shows
	    // its error state instead of a form.
	    if (StringUtils.isBlank(taskCode)) {
	    	view.addObject("errorTaskCode", true);
	    	view.setViewName("gov/dataReport/dataReportHistory");
	        return view;
	    }
	    String sessionId = request.getSession().getId();
	    // The entry is keyed by logicTableId, so later handlers find it only when the page sends
	    // the same id back as tableId or logicTableId.
	    HistoryDataReportData tempData = tempDataCache.initGet(sessionId, logicTableId);
	    List<Map<String,Object>> rulesList =  new ArrayList<Map<String,Object>>();
	    Map<String,Object> taskMsg = dataReportService.getTaskMsg(logicTableId,deptId,versionId);
	    List<Map<String, Object>> checkTime = dataReportService.getTaskTimeCheck(logicTableId, versionId);
	    // An unknown task (null or empty task message) gets the same error view as a blank
	    // taskCode; tempData was already created above but is left unfilled.
	    if(taskMsg==null || taskMsg.isEmpty()) {
	    	view.addObject("errorTaskCode", true);
	    	view.setViewName("gov/dataReport/dataReportHistory");
	        return view;
	    }else{
	    	tempData.deptId = deptId;
	    	tempData.taskCodeH = taskCode;
	    	// Each toString requires the task query to return a non-null value under these keys; a
	    	// missing one ends the request with a NullPointerException.
	    	tempData.taskName = taskMsg.get("TABLENAME").toString();
	    	tempData.departmentName = taskMsg.get("DEPARTMENT_NAME").toString();
	    	tempData.departmentcode = taskMsg.get("CODE").toString();
	    	// The "JC_" prefix is part of the stored table code; showUploadError sends it as
	    	// tableCode, and exportData builds the same prefix on its own.
	    	tempData.tablecode = "JC_"+taskMsg.get("TABLECODE").toString();
	    	tempData.tableId = taskMsg.get("TABLE_ID").toString();
	    	tempData.versionId = taskMsg.get("VERSIONID").toString();
	    	tempData.tableHeaderList = dataReportService.getTable(tempData.tableId,tempData.versionId);
	    	for(Map<String,Object> tableHeaderMap:tempData.tableHeaderList){
	    		// Codes are upper-cased so typeMap and codeNameMap keys match the codeList
	    		// entries, and position i in codeList, nameList and typeList always refers to the
	    		// same column, which the edit handlers rely on.
	    		String colCode = tableHeaderMap.get("CODE").toString().toUpperCase();
	    		tempData.codeList.add(colCode);
	    		tempData.nameList.add(tableHeaderMap.get("NAME").toString());
	    		tempData.typeList.add(tableHeaderMap.get("TYPE").toString());
	    		tempData.typeMap.put(colCode, tableHeaderMap.get("TYPE").toString());
	    		tempData.codeNameMap.put(colCode, tableHeaderMap.get("NAME").toString());
	    		String columnId = tableHeaderMap.get("ID").toString();
	    		// Loads the validation rules of this column for the CollectionTaskEnum.校验数据 key;
	    		// they reach the page through rulesList.
	    		List<Map<String,Object>> patternAndMsgList = dataReportService.getRulesList(tempData.versionId,columnId, CollectionTaskEnum.校验数据.getKey());
	    		String requiredGroup = (String)tableHeaderMap.get("REQUIRED_GROUP");
	    		// A column that belongs to any required group is marked NULLABLE false in its
	    		// header map, which the view receives unchanged as tableColumList.
	    		if(StringUtils.isNotBlank(requiredGroup)){
	    			tableHeaderMap.put("NULLABLE", false);
	    		}
	    		
	    		// One single-key map per column (code to rule list), so rulesList serialises to a
	    		// JSON array of one-key objects in column order.
	    		Map<String,Object> rulesMap = new HashMap<String,Object>();
	    		rulesMap.put(colCode, patternAndMsgList);
	    		rulesList.add(rulesMap);
	    	}
	    	//表单提示信息
	    	List<Map<String,Object>> requiredGroupList = dataReportService.getRequiredGroupList(tempData.versionId,tempData.tableId);
	    	String warningMsg = "";
	    	int i = 0;
	    	// The counter numbers the groups from 1; with two groups warningMsg is
	    	// "<br>1.【names】…<br>2.【names】…", one line per group whose NAMELIST values must have
	    	// at least one filled in.
	    	for(Map<String,Object> requiredGroupMap:requiredGroupList){
	    		i++;
	    		warningMsg = warningMsg+"<br>"+i+".【"+requiredGroupMap.get("NAMELIST").toString()+"】必须填写其中一项。";
	    	}
	    	// The raw reportWay parameter is turned into its display value through the dictionary
	    	// lookup before it reaches the view.
	    	String reportWay = dataReportService.getReportWayByDictKey(request.getParameter("reportWay"));
	    
	    	view.addObject("taskCode", taskCode);
	    	view.addObject("deptName", tempData.departmentName);
	    	view.addObject("reportName", tempData.taskName);
	    	view.addObject("tableId", tempData.tableId);
	    	view.addObject("templateFilePath", tempData.templateFilePath);
	    	view.addObject("codeList", ResponseUtils.toJSONString(tempData.codeList));
	    	view.addObject("nameList", ResponseUtils.toJSONString(tempData.nameList));
	    	view.addObject("typeList", ResponseUtils.toJSONString(tempData.typeList));
	    	view.addObject("tableColumList", tempData.tableHeaderList);
	    	view.addObject("rulesList", ResponseUtils.toJSONString(rulesList));
	    	view.addObject("requiredGroupList",ResponseUtils.toJSONString(requiredGroupList));
	    	view.addObject("warningMsg", warningMsg);
	    	view.addObject("checkTime", ResponseUtils.toJSONString(checkTime));
	    	view.addObject("errorTaskCode", false);
	    	view.addObject("logicTableId", logicTableId);
	    	view.addObject("toMore",toMore);
	    	view.addObject("parentMenu", parentMenu);
	    	view.addObject("reportWay", reportWay);
	    	// validDay is read from the report.valid.days configuration property on every call.
	    	view.addObject("validDay", PropertyConfigurer.getValue("report.valid.days"));
	    	view.addObject("confirmStatus",request.getParameter("confirmStatus"));
	    	// The erorData flag only chooses between the normal and the error variant of the
	    	// history page; the model is the same for both.
	    	if(!erorData){
	    		view.setViewName("gov/dataReport/dataReportHistory");
	    	}else{
	    		view.setViewName("gov/dataReport/dataReportHistoryError");
	    	}
	    	return view;
	    }
	}
	
	@RequestMapping("/list")
	@ResponseBody
	@RequiresPermissions("his.task.dataReport")
	public String dataReportList(HttpServletRequest request, HttpServletResponse response, String taskCode,String tableId) throws Exception {
	    DTRequestParamsBean dtParams = PageUtils.getDTParams(request);
	    String sessionId = request.getSession().getId();
	    HistoryDataReportData tempData = tempDataCache.getData(sessionId, tableId);
	    
	    // Without a cached entry the reply is an empty DataTables page: zero records and pages,
	    // with the page size taken from the request.
	    if (tempData == null) {
	    	Pageable<Map<String, Object>> pageable=new SimplePageable();
	    	pageable.setCurrentPage(0);
	    	pageable.setPageSize(dtParams.getPage().getPageSize());
	    	pageable.setTotalPages(0);
	    	pageable.setTotalRecords(0);
	    	return PageUtils.buildDTData(pageable,request,"yyyy-MM-dd HH:mm:ss");
	    } 
	    // Overwrites the cached tableId with the request value, which is the same value Spring
	    // bound to the tableId argument used as the cache key.
	    tempData.tableId = request.getParameter("tableId");
	    String tableCoulmn = request.getParameter("tableCoulmn");
	    String coulmnValue = request.getParameter("coulmnValue");
	    String reprotDataType = request.getParameter("reprotDataType");
	    String reprotDataStatus = request.getParameter("reprotDataStatus");
	    String beginTime = request.getParameter("beginTime");
	    
		// The filter values come from the request, while task code, department code and version
		// come from the cached entry filled by toDataReport.
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("tableId", tempData.tableId);
		queryParams.put("tableCoulmn", tableCoulmn);
		queryParams.put("coulmnValue", coulmnValue);
		queryParams.put("reprotDataType", reprotDataType);
		queryParams.put("reprotDataStatus", reprotDataStatus);
		queryParams.put("beginTime", beginTime);
		queryParams.put("taskCode", tempData.taskCodeH);
		queryParams.put("deptCode", tempData.departmentcode);
		queryParams.put("versionId", tempData.versionId);
		Pageable<Map<String, Object>> page = dataReportService.getDataReportList(dtParams.getPage(), queryParams);
	  
	  
	    return PageUtils.buildDTData(page, request, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 功能描述: 疑问数据列表查询
	 *
	 * @param request
	 * @param writer
	 * @throws IOException
	 */
	@RequestMapping("/showUploadError")
	@RequiresPermissions("his.task.dataReport")
	public void showUploadError(HttpServletRequest request, Writer writer) throws IOException {
		// checkDept places a deptId attribute on the request; an explicit deptId parameter, when
		// not blank, takes its place.
		creditCommonService.checkDept(request);
		String deptId=(String) request.getAttribute("deptId");
		if(StringUtils.isNotBlank(request.getParameter("deptId"))){
			deptId=request.getParameter("deptId");
		}
		String versionId = request.getParameter("versionId");
		String taskCode = request.getParameter("taskCode");
		String tableId = request.getParameter("tableId");
		String errorDataStatus = request.getParameter("errorDataStatus");
		String tableCoulmnName = request.getParameter("tableCoulmnName");
		String tableCoulmnNameValue = request.getParameter("tableCoulmnNameValue");
		String reportWay = request.getParameter("reportWay");
		String errorReason = request.getParameter("errorReason");
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		String sessionId = request.getSession().getId();
		// No cached entry means no column list, so an empty DataTables page is written instead of
		// querying.
		HistoryDataReportData tempData = tempDataCache.getData(sessionId, tableId);
		if (tempData == null) {
			writer.write(PageUtils.buildDTData(new SimplePageable<Map<String, Object>>(), request));
			return;
		}
		
		Map<String,Object> queryMap = new HashMap<>();
		queryMap.put("deptId",deptId);
		queryMap.put("versionId",versionId);
		queryMap.put("taskCode",taskCode);
		queryMap.put("tableCode",tempData.tablecode);
		queryMap.put("tableId",tableId);
		queryMap.put("errorDataStatus",errorDataStatus);
		queryMap.put("tableCoulmnName",tableCoulmnName);
		queryMap.put("tableCoulmnNameValue",tableCoulmnNameValue);
		queryMap.put("reportWay",reportWay);
		queryMap.put("errorReason",errorReason);
		queryMap.put("startDate",startDate);
		queryMap.put("endDate",endDate);
		// codeList passes the cached column codes along with the filters, in the same order as the
		// page's grid columns.
		queryMap.put("codeList", tempData.codeList);

		Page page= PageUtils.buildPage(request);
		Pageable<Map<String, Object>> pageable= dataReportService.getErrorData(page, queryMap);
		// Every column code gets a value, with "" for null or absent ones, so the grid can render
		// each row; OPERATE_TIME is copied from UPDATE_TIME because that is the name the page and
		// exportData use.
		for(Map<String, Object> map:pageable.getList()){
			for(String code:tempData.codeList){
                map.put(code, MapUtils.getString(map,code,""));
            }
            map.put("OPERATE_TIME",  MapUtils.getObject(map,"UPDATE_TIME"));
		}
		String json = PageUtils.buildDTData(pageable , request);
		writer.write(json);
	}
	
	/**
	 * 功能描述: 修改上报数据
	 *
	 * @param request
	 * @param response
	 * @param writer
	 * @throws Exception
	 */
	@RequestMapping("/edit")
	@ResponseBody
	@MethodDescription(desc = "修改上报数据")
	@RequiresPermissions(value={"dp.dataReport.edit","dp.dataReport.query"},logical= Logical.OR)
	public void editData(HttpServletRequest request,HttpServletResponse response,Writer writer) throws Exception {
		// The reply starts as a failure and keeps that state if the cache entry is missing or an
		// exception is thrown before the service returns its own map.
		Map<String,Object> resMap = new HashMap<String, Object>();
		resMap.put("result", false);
		resMap.put("message", "修改数据失败!");
		
		String sessionId = request.getSession().getId();
		// This handler looks the entry up by the logicTableId parameter, unlike editError, which
		// uses tableId.
		String tableId = request.getParameter("logicTableId");
		
		HistoryDataReportData tempData = tempDataCache.getData(sessionId, tableId);
		if (tempData == null) {
			String json = ResponseUtils.buildResultJson(resMap);
			writer.write(json);
			return ;
		}
		
		String isReportViewEdit = request.getParameter("isReportViewEdit");
		String editId = request.getParameter("editId");
		String editDataFrom = request.getParameter("editDataFrom");
		String taskCode = request.getParameter("taskCode");
		String dataStatus = request.getParameter("dataStatus");
		if("0".equals(dataStatus))dataStatus= "no";
		else if("1".equals(dataStatus))dataStatus= "do";
		else if("4".equals(dataStatus))dataStatus= "modify";
		else dataStatus= "ignore";
		try {
			Map<String,Object> dataMap = new HashMap<String,Object>();
			// Walks the columns by index so typeList.get(i) gives the type of codeList.get(i);
			// each column value is read from the request parameter named after its upper-case
			// code.
			for(int i=0;i< tempData.codeList.size();i++){
				String columnCode = tempData.codeList.get(i);
				String columnVal = request.getParameter(columnCode);
				String type = tempData.typeList.get(i);
				// DATE is matched case-insensitively; a blank date leaves the column out of
				// dataMap because continue skips the put, and a non-blank one must follow the
				// single pattern yyyy-MM-dd HH:mm:ss.
				if(StringUtils.equalsIgnoreCase(type, "DATE")){
					if(StringUtils.isBlank(columnVal)){
						columnVal = null;
					}else{
						dataMap.put(columnCode, DateUtils.parseDate(columnVal,"yyyy-MM-dd HH:mm:ss"));
					}
					continue;
				}
				// Every non-DATE column is stored as the raw request string, or null when the
				// parameter is absent.
				dataMap.put(columnCode, columnVal);
			}
			resMap = dataReportService.editData(editDataFrom,dataMap, taskCode,tempData.versionId,tempData.tableId,tempData.typeMap,editId,resMap,isReportViewEdit);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		String json = ResponseUtils.buildResultJson(resMap);
		writer.write(json);
	}
	/**
	 * 功能描述: 修改疑问数据
	 *
	 * @param request
	 * @param editId
	 * @param dataId
	 * @param taskCode
	 * @param editDataFrom
	 * @param writer
	 * @throws Exception
	 */
	@RequestMapping("/editError")
	@ResponseBody
	@MethodDescription(desc = "修改疑问数据")
	@RequiresPermissions("dp.dataReport.dataReportCheck")
	public void editDataError(HttpServletRequest request,String editId,String dataId,String taskCode,String editDataFrom,Writer writer) throws Exception {
		Map<String,Object> resMap = new HashMap<String, Object>();
		resMap.put("result", false);
		resMap.put("message", "修改数据失败!");
		
		String sessionId = request.getSession().getId();
		String tableId = request.getParameter("tableId");
		HistoryDataReportData tempData = tempDataCache.getData(sessionId, tableId);
		if (tempData == null) {
			String json = ResponseUtils.buildResultJson(resMap);
			writer.write(json);
			return ;
		}
		
		//判断批次状态
		boolean isNotStatus = dataReportService.getTaskConfirmStatus(taskCode);
		if(!isNotStatus){
			JSONObject msg = new JSONObject();
			msg.put("result", false);
			msg.put("message", "该批次已手动确认或自动确认，不能修改");
			writer.write(msg.toJSONString());
			return;
		}
		try {
			Map<String,Object> dataMap = new HashMap<String,Object>();
			for(int i=0;i< tempData.codeList.size();i++){
				String columnCode = tempData.codeList.get(i);
				String columnVal = request.getParameter(columnCode);
				String type = tempData.typeList.get(i);
				// DATE values go through strToDate, which accepts several patterns; the first date
				// that none of them parses ends the request with a message naming that column and
				// the accepted formats.
				if(StringUtils.equalsIgnoreCase(type, "DATE")){
					if(StringUtils.isBlank(columnVal)){
						columnVal = null;
					}else{
						//判断时间格式是否正确
						String msg = "";
						Date colVal = strToDate(columnVal);
						if(colVal==null){
							String codeName = tempData.nameList.get(i);
							msg = msg+"【"+codeName+"】";
						}
						if(StringUtils.isNotBlank(msg)){
							msg = msg+"的日期格式不正确。目前支持的日期格式有："+
									"yyyy-MM-dd，"+
									"yyyy-MM-dd hh:mm:ss，"+
									"yyyy/MM/dd，"+
									"yyyy/MM/dd hh:mm:ss，"+
									"yyyyMMdd，"+
									"yyyy年MM月dd日。";
							String json = ResponseUtils.buildResultJson(false,msg);
							writer.write(json);
							return;
						}
						dataMap.put(columnCode, colVal);
					}
					continue;
				}
				//非date型数据均为String型
				dataMap.put(columnCode, columnVal);
			}
			// The same service method as in editData, here given editId first and editDataFrom
			// last, with dataId in the record-id slot.
			resMap = dataReportService.editData(editId,dataMap,taskCode,tempData.versionId,tempData.tableId,tempData.typeMap, dataId,resMap,editDataFrom);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		String json = ResponseUtils.buildResultJson(resMap);
		writer.write(json);
	}
	/**
	 * Tries each pattern in array order and returns the first successful parse, or null when none
	 * fits. SimpleDateFormat.parse stops once the pattern is used up and ignores trailing text, so
	 * the date-time patterns come before the date-only ones: otherwise a value with a time would
	 * match yyyy-MM-dd and lose its time. An eight-digit value without separators matches none of
	 * the separator patterns and falls through to yyyyMMdd. A new formatter is made per attempt,
	 * so no SimpleDateFormat instance is shared between request threads.
	 */
	private Date strToDate(String valueStr){
		Date date = null;
		String[] dateFormatArr = {"yyyy-MM-dd HH:mm:ss","yyyy/MM/dd HH:mm:ss","yyyy/MM/dd",
				"yyyy-MM-dd","yyyyMMdd","yyyy年MM月dd日"};
		for(String dateFormat:dateFormatArr){
			try{
				SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
				date = formatter.parse(valueStr);
				break;
			}catch(Exception e){
				// 格式不匹配时尝试下一个格式
			}
		}
		return date;
	}
	/**
	 * 
	  * @Description: 获取出现错误的上传数据及错误提示List
	  */
	@SuppressWarnings("unused")
	private Pageable<Map<String, Object>> uploadErrorEffect(HttpServletRequest request, Map<String, Object> queryMap) throws IOException {
		String sessionId = request.getSession().getId();
		String tableId = MapUtils.getString(queryMap, "tableId","");
		HistoryDataReportData tempData = tempDataCache.getData(sessionId, tableId);
		List<String> list = new ArrayList<>();
		if(tempData != null){
			list = tempData.codeList;
		}
		String taskCode = MapUtils.getString(queryMap, "taskCode","");

		Page page= PageUtils.buildPage(request);
		Pageable<Map<String, Object>> pageable = dataReportService.getEffectDataBaseErrorData(page,list,queryMap);
		// Rows whose stage is "s" come from file rule parsing and need both I_ERROR_HEAD and
		// I_ERROR_DATA; a row missing either is logged and left as loaded. All other rows go
		// through operateErrorEffectReason.
		for(Map<String, Object> data:pageable.getList()){
			String stage = (String) data.get("stage");
			if("s".equals(stage)){
				String errorHeadStr = (String) data.get("I_ERROR_HEAD");
				if(StringUtils.isBlank(errorHeadStr)){
					logger.error("get Dp_File_Parse_Error_Data error! taskCode="+taskCode+",id="+data.get("ID"));
					continue;
				}
				String errorData = (String) data.get("I_ERROR_DATA");
				if(StringUtils.isBlank(errorData)){
					logger.error("get Dp_File_Parse_Error_Data error! taskCode="+taskCode+",id="+data.get("ID"));
					continue;
				}
				getUploadErrorData(errorHeadStr,errorData,data,tempData.codeNameMap,tempData.codeList);
			}else{
				operateErrorEffectReason(data,tempData.codeNameMap);
			}
			
		}
		return pageable;
	}
	
	/**
	 * Builds ERROR_REASON from I_ERROR_REASON, which holds bracketed "code:message" segments,
	 * replacing known codes with column names and adding the 规则解析错误_ prefix. Splitting on the
	 * literal "][" gives one element per segment. When I_ERROR_REASON is blank, or a single
	 * segment has more than one colon or an unknown code, ERROR_REASON is left as it was. The
	 * head, data and codeList arguments are not read.
	 */
	public static void getUploadErrorData(String errorHeadStr, String errorData, Map<String, Object> errorDataMap,
			Map<String, String> codeNameMap, List<String> codeList) {
		StringBuffer errorType = new StringBuffer("规则解析错误_");
		String errorReason = (String) errorDataMap.get("I_ERROR_REASON");
		String[] errorReasons = StringUtils.isNoneBlank(errorReason)?errorReason.split("\\]\\["):null;
			if(errorReasons!=null){
				// Single segment: with no colon the whole reason is appended to the prefix; with
				// one colon, "[AGE:too long]" splits into "[AGE" and "too long]".
				if(errorReasons.length ==1){
					String[] errorReasonDatas = errorReason.split(":");
					if(errorReasonDatas.length==1){
						errorDataMap.put("ERROR_REASON", errorType.append(errorReasonDatas[0]).toString());
						return;
					}else if(errorReasonDatas.length==2){
						String dataCode = errorReasonDatas[0];
						// Drops the leading "[" so the code can be looked up; "[AGE" becomes
						// "AGE".
						dataCode = dataCode.substring(1,dataCode.length());
						String codeName = codeNameMap.get(dataCode);
						
						
						if(StringUtils.isNoneBlank(codeName)){
							// The replace runs on the whole reason, brackets included: with AGE
							// mapped to Age, "[AGE:too long]" becomes "规则解析错误_[Age:too long]".
							errorReason = errorType.append(errorReason.replace(dataCode, codeName)).toString();
							errorDataMap.put("ERROR_REASON", errorReason);
							return;
						}
					}
				}else{
					
					String newErrorReason = "";
					// Several segments: "[A:x][B:y][C:z]" splits into "[A:x", "B:y" and "C:z]";
					// the first loses its leading "[", the last its final character, and each is
					// wrapped again in brackets after lookup, giving "[Name A:x][B:y][Name C:z]"
					// when only A and C are known.
					for(int i=0;i<errorReasons.length;i++){
						String errorReasonStr = errorReasons[i];
						if(i==0){
							errorReasonStr = errorReasonStr.replaceFirst("\\[", "");
						}else if(i==errorReasons.length-1){
							errorReasonStr=errorReasonStr.substring(0,errorReasonStr.length()-1);
						}
						String[] errorReasonDatas = errorReasonStr.split(":");
						if(errorReasonDatas.length<2){
							newErrorReason=newErrorReason+"["+errorReasonStr+"]";
						}else{
							String dataCode = errorReasonDatas[0];
							String codeName = codeNameMap.get(dataCode);
							if(StringUtils.isNoneBlank(codeName)){
								// String.replace changes every occurrence of the code inside the
								// segment, including any in the message part.
								errorReasonStr=errorReasonStr.replace(dataCode, codeName);
								newErrorReason=newErrorReason+"["+errorReasonStr+"]";
							}else{
								newErrorReason=newErrorReason+"["+errorReasonStr+"]";
							}
						}
					}
					errorDataMap.put("ERROR_REASON", errorType.append(newErrorReason).toString());
					return;
				}
			}
	}
	
	/**
	 * Sets ERROR_REASON from kettlereason: "未知" when that is blank, a copy of kettlereason when it
	 * is anything other than "格式错误" or when ERROR_HEAD is blank; only the format-error case pairs
	 * column heads with their reasons.
	 */
	public static void operateErrorEffectReason(Map<String, Object> data, Map<String, String> codeNameMap) {
		String kettleReason = (String) data.get("kettlereason");
		if(StringUtils.isBlank(kettleReason)){
			data.put("ERROR_REASON", "未知");
			return;
		}
		if(!StringUtils.equals(kettleReason, "格式错误")){
			data.put("ERROR_REASON", kettleReason);
			return;
		}
		String errorHeadStr = (String) data.get("ERROR_HEAD");
		if(StringUtils.isBlank(errorHeadStr)){
			data.put("ERROR_REASON", kettleReason);
			return;
		}
		String errorReasonStr = (String) data.get("ERROR_REASON");
		// Heads and reasons are split on "|" and paired by index, so ERROR_REASON needs at least
		// as many parts as ERROR_HEAD. With heads "A|B", reasons "bad|long" and A mapped to Name
		// A, the result is "[Name A:bad][B:long]".
		String[] errorHeads = errorHeadStr.split("\\|");
		String[] errorReasons = errorReasonStr.split("\\|");
		String newErorReason="";
		for(int i=0;i<errorHeads.length;i++){
			String errorHead = errorHeads[i];
			String errorReason = errorReasons[i];
			// The lookup is case-sensitive against the upper-case codes in codeNameMap; an
			// unmatched head is shown as the raw code.
			String errorHeadDesc = codeNameMap.get(errorHead);
			if(errorHeadDesc == null){
				
				newErorReason=newErorReason+"["+errorHead+":"+errorReason+"]";
			}else{
				
				newErorReason =newErorReason+"["+errorHeadDesc+":"+errorReason+"]";
			}
		}
		data.put("ERROR_REASON", newErorReason);
	}
	
	/**
	 * 
	  * @Description: 删除（忽略）疑问数据
	 */
	@RequestMapping("/chgErrorDataStatus")
	@RequiresPermissions("dp.dataReport.dataReportCheck")
	@MethodDescription(desc = "删除（忽略）疑问数据")
	public void chgErrorDataStatus(HttpServletRequest request, Writer writer) throws IOException {
		// The cached entry is looked up by logicTableId and supplies the table id for the status
		// change, so the page must have been opened through toDataReport first.
		String sessionId = request.getSession().getId();
		String taskCode = request.getParameter("taskCode");
		String tableId = request.getParameter("logicTableId");
		HistoryDataReportData tempData = tempDataCache.getData(sessionId, tableId);
		if (tempData == null) {
			String json = ResponseUtils.buildResultJson(false);
			writer.write(json);
			return ;
		}
		
		//判断批次状态
		boolean isNotStatus = dataReportService.getTaskConfirmStatus(taskCode);
		if(!isNotStatus){
			JSONObject msg = new JSONObject();
			msg.put("result", false);
			msg.put("message", "该批次已手动确认或自动确认，不能修改");
			writer.write(msg.toJSONString());
			return;
		}
		
		String delOrIgnoreStr = request.getParameter("delOrIgnore");
		if(StringUtils.isBlank(taskCode)||StringUtils.isBlank(delOrIgnoreStr))return;
		// BooleanUtils.toBoolean treats values such as "true", "yes", "on", "y" and "t" (any case)
		// as true and everything else as false.
		boolean delOrIgnore = BooleanUtils.toBoolean(delOrIgnoreStr);	
		String dataIdsStr = request.getParameter("dataIds");
		// The id list may arrive HTML-escaped (for example &quot;), so it is unescaped before
		// being parsed as a JSON array.
		dataIdsStr = HtmlUtils.htmlUnescape(dataIdsStr);
		JSONArray dataIdArray = JSON.parseArray(dataIdsStr);
			
		try {
			// delOrIgnore true stores status 3 and false stores 2; exportData shows 2 under the
			// ignored label.
			dataReportService.chgUploadErrorDataStatus(taskCode,tempData.tableId,delOrIgnore?3:2,dataIdArray , "no");
			writer.write(ResponseUtils.buildResultJson(true));
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			writer.write(ResponseUtils.buildResultJson(false));
		}
	}

	@RequestMapping("/exportData")
	@ResponseBody
	@RequiresPermissions("dp.dataReport.dataReportCheck")
	public void exportData(HttpServletRequest request,HttpServletResponse response) {
		// Unlike the grid handlers, export does not use the session cache; it rebuilds the column
		// list and header names from the task and table metadata.
		creditCommonService.checkDept(request);
		// versionId comes from the "version" request attribute, not from a parameter.
		String versionId=(String) request.getAttribute("version");
		String deptId=(String) request.getAttribute("deptId");
		if(StringUtils.isNotBlank(request.getParameter("deptId"))){
			deptId=request.getParameter("deptId");
		}
		String taskCode = request.getParameter("taskCode");
		String errorReason = request.getParameter("errorReason");
		String tableId = request.getParameter("tableId");
		String errorDataStatus = request.getParameter("errorDataStatus");
		String tableCoulmnName = request.getParameter("tableCoulmnName");
		String tableCoulmnNameValue = request.getParameter("tableCoulmnNameValue");
		String reportWay = request.getParameter("reportWay");
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		request.getParameter("reportBatch");
		
		String deptName="";
		String tableName = "";
		String deptCode="";
		String tableCode = "";
		// Department and table names and codes come from the task record; any missing value
		// becomes "" and so shows up empty in the file name and category map.
		Map<String,Object> dataReportMap = collectionTaskDao.getDataReportMsg(taskCode);
		deptName = MapUtils.getString(dataReportMap, "DEPARTMENT_NAME","");
		tableName = MapUtils.getString(dataReportMap, "TABLE_NAME", "");
		deptCode = MapUtils.getString(dataReportMap, "DEPT_CODE", "");
		tableCode = MapUtils.getString(dataReportMap, "TABLE_CODE", "");
		
		// When the page sends no tableId, the task record's LOGIC_TABLE_ID is used, so getTable
		// and the query still have a table.
		if(StringUtils.isBlank(tableId)){
			tableId = MapUtils.getString(dataReportMap, "LOGIC_TABLE_ID","");
		}
		
		
		Map<String,Object> queryMap = new HashMap<>();
		queryMap.put("deptId",deptId);
		queryMap.put("taskCode",taskCode);
		queryMap.put("tableCode","JC_"+tableCode);
		queryMap.put("tableId",tableId);
		queryMap.put("errorDataStatus",errorDataStatus);
		queryMap.put("tableCoulmnName",tableCoulmnName);
		queryMap.put("tableCoulmnNameValue",tableCoulmnNameValue);
		queryMap.put("reportWay",reportWay);
		queryMap.put("errorReason",errorReason);
		queryMap.put("startDate",startDate);
		queryMap.put("endDate",endDate);
		String name = deptName+"-"+tableName+"疑问数据";
		List<Map<String,Object>> tableHeaderList = dataReportService.getTable(tableId, versionId);
		List<String> codeList = new ArrayList<>();
		Map<String,String> codeNameMap = new HashMap<>();
		for(Map<String,Object> tableHeaderMap:tableHeaderList){
			String colCode = tableHeaderMap.get("CODE").toString().toUpperCase();
			codeList.add(colCode);
			codeNameMap.put(colCode, tableHeaderMap.get("NAME").toString());
		}
		queryMap.put("codeList", codeList);
		List<Map<String, Object>> listMap = dataReportService.getTable(tableId,versionId);
        // Seven fixed columns come before the table columns, so a table with 3 columns gives
        // arrays of 10, with table columns at positions 7 to 9.
        String[] strName =  new String[listMap.size()+7];
        String[] strCode =  new String[listMap.size()+7];
        strName[0]="DATA_ID";
        strCode[0]="DATA_ID";
        strName[1]="ID";
        strCode[1]="ID";
        strName[2]="错误原因";
        strCode[2]="ERROR_REASON";
        strName[3]="上报批次编号";
        strCode[3]="TASK_CODE";
        strName[4]="上报方式";
        strCode[4]="REPORT_WAY";
        strName[5]="数据状态";
        strCode[5]="OPERATE_STATUS";
        strName[6]="更新时间";
        strCode[6]="OPERATE_TIME";
        
		// Table column names and codes are written in getTable order after the fixed ones; codes
		// keep their stored case here, not the upper case used in codeList.
		int i = 7;
		for(Map<String, Object> map : listMap){
			strName[i] = map.get("NAME").toString();
			strCode[i] = map.get("CODE").toString();
			i++;
		} 
		List<Map<String, Object>> result = dataReportService.getErrorDataAll(queryMap);
		// Every table column gets a value, with "" where the row has null, before the rows reach
		// the Excel writer.
		for(String coulmns : codeList){
			for(Map<String, Object> data:result){
				if(data.get(coulmns) == null){
					data.put(coulmns, "");
				}
			}
		}
		if(result!= null  && result.size() > 0){
			for(Map<String,Object> map : result){
				// OPERATE_STATUS becomes a label: 0 未处理, 1 已处理, 2 已忽略, and any other value 已修改; a
				// null OPERATE_STATUS would throw here.
				if("0".equals(map.get("OPERATE_STATUS").toString())){
					map.put("OPERATE_STATUS", "未处理");
				}else if("1".equals(map.get("OPERATE_STATUS").toString())){
					map.put("OPERATE_STATUS", "已处理");
				}else if("2".equals(map.get("OPERATE_STATUS").toString())){
					map.put("OPERATE_STATUS", "已忽略");
				}else{
					map.put("OPERATE_STATUS", "已修改");
				}
				// REPORT_WAY keys from ReportWayEnmu are turned into display labels; a key that
				// matches none of them is left as stored.
				if(ReportWayEnmu.手动录入.getKey().equals(map.get("REPORT_WAY").toString())){
					map.put("REPORT_WAY", "手动录入");
				}else if(ReportWayEnmu.文件上传.getKey().equals(map.get("REPORT_WAY").toString())){
					map.put("REPORT_WAY", "文件上传");
				}else if(ReportWayEnmu.数据库上报.getKey().equals(map.get("REPORT_WAY").toString())){
					map.put("REPORT_WAY", "数据库上报");
				}else if(ReportWayEnmu.FTP上报.getKey().equals(map.get("REPORT_WAY").toString())){
					map.put("REPORT_WAY", "FTP上报");
				}else if(ReportWayEnmu.接口上传.getKey().equals(map.get("REPORT_WAY").toString())){
					map.put("REPORT_WAY", "接口上报");
				}
				// A non-null UPDATE_TIME loses its last two characters of string form before going
				// into OPERATE_TIME.
				if(MapUtils.getObject(map,"UPDATE_TIME")!=null){
                    String operateTime = MapUtils.getString(map, "UPDATE_TIME");
                    operateTime=operateTime.substring(0,operateTime.length()-2);
                    map.put("OPERATE_TIME", operateTime);
                }else{
                    map.put("OPERATE_TIME",  MapUtils.getObject(map,"UPDATE_TIME"));
                }
			}
		}
		Map<String,Object> categoryMap = new HashMap<>();
		categoryMap.put("tableCode", tableCode);
		categoryMap.put("tableName", tableName);
		categoryMap.put("deptCode", deptCode);
		categoryMap.put("deptName", deptName);
		// Columns 0 and 1 (DATA_ID and ID) are exported but hidden, so the sheet keeps the row
		// identifiers.
		List<Integer> hiddenColumns = new ArrayList<>();
		hiddenColumns.add(0);
		hiddenColumns.add(1);
		try{
			ExcelExportVo2 excelExportVo2 = new ExcelExportVo2();
			excelExportVo2.setExcelName(name);
			// Titles and column codes are comma-joined, so the two arrays must stay the same
			// length and order.
			excelExportVo2.setTitles1(StringUtils.join(strName, ","));
			excelExportVo2.setColumns(StringUtils.join(strCode, ","));
			excelExportVo2.setSheetName(name);
			excelExportVo2.setHiddenColumns(hiddenColumns);
			ExcelUtils2.excelExport3(response, excelExportVo2, result,categoryMap);
		}catch(Exception e){
			logger.error(e.getMessage(),e);
			// Export errors are logged and rethrown unchecked, since the response stream may
			// already hold part of the file.
			throw new RuntimeException(e);
		}
	}
	
	
	@RequestMapping("/uploadErrFile")
	@ResponseBody
	@MethodDescription(desc = "导入疑问数据文件")
	public void uploadErrFile(HttpServletRequest request,HttpServletResponse response,String filePathStr,String fileNameStr,String tableId,Writer writer) throws Exception {
		// The content type is set before anything is written, so the JSON reply goes out as UTF-8
		// text/html.
		response.setContentType("text/html;charset=UTF-8");
		JSONObject msg = new JSONObject();
		String sessionId = request.getSession().getId();
		// Without a cached entry there is no column list or table code to describe the file, so
		// the upload is refused.
		HistoryDataReportData tempData = tempDataCache.getData(sessionId, tableId);
		if (tempData == null) {
			msg.put("result", false);
			msg.put("message", "上传失败！");
			writer.write(msg.toJSONString());
			return ;
		}
		try {
			// headerMap is replaced on the shared entry for each upload and holds the table code,
			// department code, column codes and task name the service needs.
			tempData.headerMap = new HashMap<String,Object>();			
			tempData.headerMap.put("tablecode", tempData.tablecode);
			tempData.headerMap.put("departmentcode", tempData.departmentcode);
			tempData.headerMap.put("codeList", tempData.codeList);
			tempData.headerMap.put("taskName", tempData.taskName);
			// The column codes are joined with commas in codeList order to describe the file's
			// expected columns in QrtzErrorFileParse.
			String codeArrStr = StringUtils.join(tempData.codeList, ",");
			QrtzErrorFileParse qrtzErrorFileParse = new QrtzErrorFileParse();
			qrtzErrorFileParse.setTableCode(tempData.tablecode);
			qrtzErrorFileParse.setDeptCode(tempData.departmentcode);
			qrtzErrorFileParse.setDeptName(tempData.departmentName);
			qrtzErrorFileParse.setTableColumnCode(codeArrStr);
			qrtzErrorFileParse.setTaskName(tempData.taskName);
			qrtzErrorFileParse.setLoginTableId(tempData.tableId);
			// msg is passed to the service, and the reply is whatever msg holds after the call.
			errorDataReportService.uploadDataFile(filePathStr, fileNameStr,msg, tempData.headerMap,qrtzErrorFileParse);
		} catch (Exception e) {
			// Any failure in building the request or in the service call ends as a plain upload
			// failure reply.
			logger.error(e.getMessage(), e);
			msg.put("result", false);
			msg.put("message", "上传失败！");
		} 
		writer.write(msg.toJSONString());
	}
	
	@RequestMapping("/toErrorDetailInfo")
	@MethodDescription(desc = "打开数据征集-疑问数据页面")
	@RequiresPermissions("schema.collection.list")
	public ModelAndView toErrorDetailInfo(HttpServletRequest request, HttpServletResponse response, String logicTableId,String versionId,String deptId) throws Exception {
		ModelAndView view = new ModelAndView();
		view.setViewName("center/schema/error_detail_info");
		String sessionId = request.getSession().getId();
		// The entry is keyed by logicTableId, as in toDataReport, so the question-data handlers
		// can find it by the same id.
		HistoryDataReportData tempData = tempDataCache.initGet(sessionId, logicTableId);
		// The logic table record gives the "JC_" table code and the page title.
		DpLogicTable logicTable = baseService.findById(DpLogicTable.class, logicTableId);
		tempData.tablecode = "JC_"+logicTable.getCode();
		tempData.tableId = logicTableId;
		tempData.tableHeaderList = dataReportService.getTable(tempData.tableId,versionId);
		// Fills the same column lists and maps as toDataReport, upper-casing codes so lookups and
		// index pairing line up; the department, task and version fields of the entry are not set
		// here.
		for(Map<String,Object> tableHeaderMap:tempData.tableHeaderList){
			String colCode = tableHeaderMap.get("CODE").toString().toUpperCase();
			tempData.codeList.add(colCode);
			tempData.nameList.add(tableHeaderMap.get("NAME").toString());
			tempData.typeList.add(tableHeaderMap.get("TYPE").toString());
			tempData.typeMap.put(colCode, tableHeaderMap.get("TYPE").toString());
			tempData.codeNameMap.put(colCode, tableHeaderMap.get("NAME").toString());
		}
		view.addObject("reportName", logicTable.getName());
		view.addObject("tableId", tempData.tableId);
		view.addObject("codeList", ResponseUtils.toJSONString(tempData.codeList));
		view.addObject("nameList", ResponseUtils.toJSONString(tempData.nameList));
		view.addObject("typeList", ResponseUtils.toJSONString(tempData.typeList));
		view.addObject("tableColumList", tempData.tableHeaderList);
		view.addObject("logicTableId", logicTableId);
		view.addObject("deptId", deptId);
		view.addObject("versionId", versionId);
		view.addObject("validDay", PropertyConfigurer.getValue("report.valid.days"));
		view.addObject("confirmStatus",request.getParameter("confirmStatus"));
		return view;
		
	}
}
