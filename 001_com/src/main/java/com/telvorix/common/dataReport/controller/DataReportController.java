/*
 * Serves the data-report pages for one reporting task under /dp/dataReport: viewing, adding,
 * editing and deleting report rows, uploading and downloading files, and handling and exporting
 * error data. toDataReport loads the task's column codes, names, types, rules and department
 * details into the DataReportData that tempDataCache gives back for the HTTP session id. Every
 * later handler that needs that metadata reads it with getData(sessionId). When getData returns
 * null, the handler writes a failure result or an empty page instead of calling a service. Most
 * handlers write JSON built by ResponseUtils to the injected Writer, and the file handlers first
 * check the joined path with isWithinBase.
 */
package com.telvorix.common.dataReport.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.common.dataReport.controller.data.DataReportData;
import com.telvorix.common.dataReport.controller.data.DataReportDataCache;
import com.telvorix.common.dataReport.model.QrtzErrorFileParse;
import com.telvorix.common.dataReport.model.QrtzFileParse;
import com.telvorix.common.dataReport.service.DataReportService;
import com.telvorix.common.dataReport.service.ErrorDataReportService;
import com.telvorix.common.dataReport.service.EsDataReportService;
import com.telvorix.common.enmu.CollectionTaskEnum;
import com.telvorix.common.enmu.DataTraceItemEnum;
import com.telvorix.common.enmu.DataTraceItemTypeEnum;
import com.telvorix.common.enmu.ReportWayEnmu;
import com.telvorix.common.service.CreditCommonService;
import com.telvorix.common.util.ExcelUtils2;
import com.telvorix.common.util.FileUtils;
import com.telvorix.common.vo.ExcelExportVo2;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.SimplePageable;
import com.wa.framework.common.CommonUtil;
import com.wa.framework.common.DTBean.DTRequestParamsBean;
import com.wa.framework.common.PropertyConfigurer;
import com.wa.framework.log.MethodDescription;
import com.wa.framework.util.DateUtils;
import com.wa.framework.util.easyui.ResponseUtils;
import com.wa.framework.utils.PageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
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

/**
 * The handlers share one tempDataCache instance field, so the per-session entries are reached only
 * through the session id that each request carries.
 */
@Controller
@RequestMapping(value = "/dp/dataReport")
public class DataReportController {

    private final Logger logger = Logger.getLogger(DataReportController.class);

    @Autowired
    private DataReportService dataReportService;

    @Autowired
    private ErrorDataReportService errorDataReportService;

    /**
     * Provides the SQ_RWBH sequence used in task codes and the department check used by
     * showUploadError.
     */
    @Autowired
    private CreditCommonService creditCommonService;

    //用来存放该jsp页面的所有信息
    private DataReportDataCache tempDataCache = new DataReportDataCache();

    /**
     * Static handle to the most recently built controller, so code outside Spring injection can
     * reach it through getInstance; it is null until the constructor has run.
     */
    private static DataReportController me;

    /**
     * Each construction overwrites me, so getInstance returns whichever instance was built last.
     */
    public DataReportController() {
        me = this;
    }

    public static DataReportController getInstance() {
        return me;
    }

    /*
     * 错误数据类型
     */
    public static final String ERROR_DATA_CATEGORY = "1";

    /**
     * Builds the report page for a task: it fills the session's DataReportData from the task
     * record and column metadata, then exposes that data to the JSP, most of it as JSON strings.
     * The session entry it fills is the one that list, save, edit, upload and the error-data
     * handlers read later, so this page must be opened first in the session.
     */
    @RequestMapping(value = "/dataReport")
    @MethodDescription(desc = "上报数据")
    @RequiresPermissions(value = {"dp.dataReport.query", "dp.dataReport.dataReport"}, logical = Logical.OR)
    public ModelAndView toDataReport(HttpServletRequest request, HttpServletResponse response, String logicTableId,
                                     String queryType, boolean showErrorData) {
        // deptId and versionId come from raw request parameters, not method arguments; versionId
        // picks the table version used for both the task lookup and the time check.
        String deptId = request.getParameter("deptId");
        String versionId = request.getParameter("versionId");

        String sessionId = request.getSession().getId();
        // Uses initGet rather than getData, so this handler works with whatever entry the cache
        // gives back for the session instead of stopping on null.
        DataReportData tempData = tempDataCache.initGet(sessionId);

        List<Map<String, Object>> rulesList = new ArrayList<Map<String, Object>>();
        ModelAndView view = new ModelAndView();
        // The time-check list is fetched before taskMsg is tested, so it is queried even when the
        // task turns out not to exist.
        Map<String, Object> taskMsg = dataReportService.getTaskMsg(logicTableId, deptId, versionId);
        List<Map<String, Object>> checkTime = dataReportService.getTaskTimeCheck(logicTableId, versionId);
        // A null or empty task record keeps the normal view name but sets errorTaskCode=true and
        // adds no task data, so the page can report an unknown task.
        if (taskMsg == null || taskMsg.isEmpty()) {
            view.addObject("errorTaskCode", true);
            view.setViewName("gov/dataReport/dataReport");
        } else {
            tempData.deptId = deptId;

            // toString is called on each of these task fields, so the record must carry non-null
            // TABLENAME, DEPARTMENT_NAME, CODE, TABLECODE, TABLE_ID, VERSIONID and VERSION.
            tempData.taskName = taskMsg.get("TABLENAME").toString();
            tempData.departmentName = taskMsg.get("DEPARTMENT_NAME").toString();
            tempData.departmentcode = taskMsg.get("CODE").toString();
            // The stored table code gets a "JC_" prefix: TABLECODE "ABC" becomes "JC_ABC".
            // exportData later removes the first three characters to get "ABC" back.
            tempData.tablecode = "JC_" + taskMsg.get("TABLECODE").toString();
            tempData.tableId = taskMsg.get("TABLE_ID").toString();
            tempData.versionId = taskMsg.get("VERSIONID").toString();
            String version = taskMsg.get("VERSION").toString();
            // Template path is version, department name and task name joined by dashes: "v2",
            // "Dept", "Task" gives "v2-Dept-Task".
            tempData.templateFilePath = version + "-" + tempData.departmentName + "-" + tempData.taskName;
            tempData.tableHeaderList = dataReportService.getTable(tempData.tableId, tempData.versionId);
            // Builds codeList, nameList and typeList in the same column order, so index i names
            // the same column in all three; saveData, editData and editDataError rely on that
            // shared index.
            for (Map<String, Object> tableHeaderMap : tempData.tableHeaderList) {
                // The upper-cased code is the key in typeMap, codeNameMap and rulesMap, and it is
                // also the request parameter name that saveData and editData read for each column.
                String colCode = tableHeaderMap.get("CODE").toString().toUpperCase();
                tempData.codeList.add(colCode);
                tempData.nameList.add(tableHeaderMap.get("NAME").toString());
                tempData.typeList.add(tableHeaderMap.get("TYPE").toString());
                tempData.typeMap.put(colCode, tableHeaderMap.get("TYPE").toString());
                tempData.codeNameMap.put(colCode, tableHeaderMap.get("NAME").toString());

                // The column's ID, not its code, selects the rules; only rules with the 校验数据 key
                // are loaded here.
                String columnId = tableHeaderMap.get("ID").toString();
                List<Map<String, Object>> patternAndMsgList = new ArrayList<Map<String, Object>>();
                // 上报数据时，只处理要求校验数据的规则
                patternAndMsgList = dataReportService.getRulesList(tempData.versionId, columnId,
                        CollectionTaskEnum.校验数据.getKey());
                // 如果有联合必填规则，则不允许单个字段为空
                String requiredGroup = (String) tableHeaderMap.get("REQUIRED_GROUP");
                // NULLABLE is set to false in the header map itself, and that map is sent to the
                // page as tableColumList, so any column in a required group is shown as not
                // nullable.
                if (StringUtils.isNotBlank(requiredGroup)) {
                    tableHeaderMap.put("NULLABLE", false);
                }

                // 以及字段和对应规则进行绑定
                Map<String, Object> rulesMap = new HashMap<>();
                // Each column's rules go into their own one-entry map, so rulesList stays an
                // ordered list of {code: rules}, one per column in header order.
                rulesMap.put(colCode, patternAndMsgList);
                rulesList.add(rulesMap);
            }

            List<Map<String, Object>> requiredGroupList = dataReportService.getRequiredGroupList(tempData.versionId,
                    tempData.tableId);

            // Builds one numbered line per required group: groups with NAMELIST "A,B" and "C" give
            // "<br>1.【A,B】必须填写其中一项。<br>2.【C】必须填写其中一项。". An empty group list leaves the message
            // empty.
            String warningMsg = "";
            int i = 0;
            for (Map<String, Object> requiredGroupMap : requiredGroupList) {
                i++;
                warningMsg += "<br>" + i + ".【" + requiredGroupMap.get("NAMELIST").toString() + "】必须填写其中一项。";
            }

            // 手动录入、文件上报、数据库上报、FTP上报、接口上报
            String reportWay = dataReportService.getReportWayByDictKey(request.getParameter("reportWay"));

            // The reportWay used below is the dictionary value found for the reportWay request
            // parameter, not the raw parameter.
            view.addObject("deptName", tempData.departmentName);
            view.addObject("reportName", tempData.taskName);
            view.addObject("tableId", tempData.tableId);
            view.addObject("templateFilePath", tempData.templateFilePath);
            // The parallel column lists go to the page as JSON strings so its script can parse
            // them in the same index order.
            view.addObject("codeList", ResponseUtils.toJSONString(tempData.codeList));
            view.addObject("nameList", ResponseUtils.toJSONString(tempData.nameList));
            view.addObject("typeList", ResponseUtils.toJSONString(tempData.typeList));
            view.addObject("tableColumList", tempData.tableHeaderList);
            view.addObject("rulesList", ResponseUtils.toJSONString(rulesList));
            view.addObject("requiredGroupList", ResponseUtils.toJSONString(requiredGroupList));
            view.addObject("warningMsg", warningMsg);
            view.addObject("checkTime", ResponseUtils.toJSONString(checkTime));
            view.addObject("errorTaskCode", false);
            view.addObject("beginTime", request.getParameter("beginTime"));
            view.addObject("tableStatus", request.getParameter("tableStatus"));
            view.addObject("reportWay", reportWay);
            // The number of valid days comes from the report.valid.days configuration value.
            view.addObject("validDay", PropertyConfigurer.getValue("report.valid.days"));

            // showErrorData chooses the error-data view, and only that view gets queryType; both
            // views get the same model data.
            if (!showErrorData) {
                view.setViewName("gov/dataReport/dataReport");
            } else {
                view.addObject("queryType", queryType);
                view.setViewName("gov/dataReport/dataReportError");// 显示疑问数据页面
            }
        }

        return view;
    }

    //显示主数据
    @RequestMapping("/list")
    @ResponseBody
    @RequiresPermissions(value = {"dp.dataReport.query", "dp.dataReport.dataReport"}, logical = Logical.OR)
    public String dataReportList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Returns one DataTables page of report rows. The filters come from the request, while
        // department code and version come from the session entry.
        DTRequestParamsBean dtParams = PageUtils.getDTParams(request);

        String sessionId = request.getSession().getId();
        DataReportData tempData = tempDataCache.getData(sessionId);
        // With no session entry the result is an empty page: current page 0, zero records, and the
        // page size taken from the request.
        if (tempData == null) {
            Pageable<Map<String, Object>> pageable = new SimplePageable<Map<String, Object>>();
            pageable.setCurrentPage(0);
            pageable.setPageSize(dtParams.getPage().getPageSize());
            pageable.setTotalPages(0);
            pageable.setTotalRecords(0);
            return PageUtils.buildDTData(pageable, request, "yyyy-MM-dd");
        }

        // Overwrites the session's tableId with the request value. chgErrorDataStatus, editData
        // and editDataError read tempData.tableId later, so this call changes which table they act
        // on.
        tempData.tableId = request.getParameter("tableId");

        String tableCoulmn = request.getParameter("tableCoulmn");
        String coulmnValue = request.getParameter("coulmnValue");

        String reprotDataType = request.getParameter("reportWay");
        String reprotDataStatus = request.getParameter("reprotDataStatus");// 数据状态
        String beginTime = request.getParameter("beginTime");
        String endTime = request.getParameter("endTime");
        String taskCode = request.getParameter("taskCode");
        // 组装查询参数
        Map<String, Object> queryParams = new HashMap<String, Object>();
        // deptCode and versionId come from the session entry, so a client cannot query another
        // department's rows through request parameters.
        queryParams.put("tableId", tempData.tableId);
        queryParams.put("tableCoulmn", tableCoulmn);
        queryParams.put("coulmnValue", coulmnValue);
        queryParams.put("reprotDataType", reprotDataType);
        queryParams.put("reprotDataStatus", reprotDataStatus);
        queryParams.put("beginTime", beginTime);
        queryParams.put("endTime", endTime);
        queryParams.put("taskCode", taskCode);
        queryParams.put("deptCode", tempData.departmentcode);
        queryParams.put("versionId", tempData.versionId);
        Pageable<Map<String, Object>> page = dataReportService.getDataReportList(dtParams.getPage(), queryParams);

        return PageUtils.buildDTData(page, request);
    }

    //删除数据
    @RequestMapping(value = "/delete")
    @ResponseBody
    @MethodDescription(desc = "删除上报数据")
    @RequiresPermissions(value = {"dp.dataReport.query", "dp.dataReport.dataReport"}, logical = Logical.OR)
    public void dataReportDelete(HttpServletRequest request, HttpServletResponse response, String ids, String tableId,
                                 Writer writer) throws Exception {
        // The id list arrives as an HTML-escaped JSON array. It is unescaped first, so that
        // [&quot;a&quot;] parses as ["a"].
        ids = HtmlUtils.htmlUnescape(ids);
        JSONArray dataIdJson = JSON.parseArray(ids);
        List<String> dataIdList = new ArrayList<String>();
        for (int i = 0; i < dataIdJson.size(); i++) {
            // Each array element is cast to String, so the ids must be JSON strings; a numeric
            // element would cause a ClassCastException.
            dataIdList.add((String) dataIdJson.get(i));
        }
        // 删除前先查询出数据，用于数据追踪
        List<Map<String, Object>> tableMap = dataReportService.getDataByIds(dataIdList, tableId);
        // The rows were read before this delete so that their contents are still available to the
        // trace step below.
        boolean res = dataReportService.deleteByRowIds(tableId, dataIdList);
        // 数据追踪
        if (res) {
            // Tracing runs only after a successful delete, and the table code is looked up once
            // for all rows.
            String tablecode = dataReportService.getTableCodeById(tableId);
            for (Map<String, Object> map : tableMap) {
                String id = (String) map.get("ID");
                // needRecordTrace decides for each row separately, so only some of the deleted
                // rows may get a trace entry.
                boolean isNeedTrace = dataReportService.needRecordTrace(id);
                if (isNeedTrace) {//如果需要记录变更记录
                    // Each trace entry carries the row id, table code, the row's TASK_CODE and its
                    // full old content, with the markers "s" and "d" and the data-collection enum
                    // keys.
                    EsDataReportService.trace(id, tablecode, String.valueOf(map.get("TASK_CODE")),
                            "s", map, "d", DataTraceItemEnum.数据采集入库.getKey(),
                            DataTraceItemTypeEnum.数据采集.getKey());
                }
            }
        }
        String json = ResponseUtils.buildResultJson(res);
        writer.write(json);
    }

    /**
     * Creates one manually entered row from request parameters named by the session's column
     * codes, then gives it to dataReportService.saveData together with the session entry.
     */
    @RequestMapping("/save")
    @MethodDescription(desc = "新增上报数据")
    @RequiresPermissions(value = {"dp.dataReport.query", "dp.dataReport.dataReport"}, logical = Logical.OR)
    public void saveData(HttpServletRequest request, HttpServletResponse response, Writer writer) throws Exception {
        // The table version comes from the "version" request parameter, not from the session
        // entry.
        String versionId = request.getParameter("version");
        Map<String, Object> resMap = new HashMap<String, Object>();
        // resMap starts as a failure result; it shows success only when the service returns a map
        // saying so.
        resMap.put("result", false);
        resMap.put("message", "新增数据失败!");

        String sessionId = request.getSession().getId();
        DataReportData tempData = tempDataCache.getData(sessionId);
        if (tempData == null) {
            String json = ResponseUtils.buildResultJson(resMap);
            writer.write(json);
            return;
        }

        try {
            Map<String, Object> dataMap = new HashMap<String, Object>();
            // Blank values are left out of dataMap entirely, so the service sees only the columns
            // that were filled in.
            for (int i = 0; i < tempData.codeList.size(); i++) {
                String columnCode = tempData.codeList.get(i);
                String type = tempData.typeList.get(i);
                String val = request.getParameter(columnCode);
                // 日期为空时，前端传输的是空字符串，使用StringUtils.isNotBlank判断，而不是用!isEmpty
                if (!StringUtils.isBlank(val)) {
                    // DATE columns must use the yyyy-MM-dd HH:mm:ss format; a value in another
                    // format makes parseDate throw, and the catch block below handles it.
                    if (StringUtils.equalsIgnoreCase(type, "DATE")) {
                        dataMap.put(columnCode,
                                DateUtils.parseDate(val, "yyyy-MM-dd HH:mm:ss"));
                    } else {
                        dataMap.put(columnCode, val);
                    }
                }
            }
            // The task code is today's yyyyMMdd followed by the sequence value padded to four
            // digits: sequence "42" gives the date prefix plus "0042". A value above 9999 gives
            // more digits, and a non-numeric value throws NumberFormatException.
            String rwbhSeq = creditCommonService.getSequenceNextValue("SQ_RWBH");
            String taskCode = DateUtils.format(new Date(), "yyyyMMdd")
                    + String.format("%04d", Integer.parseInt(rwbhSeq));

            // Marks the row with the manual-entry report-way key and adds the audit fields the
            // form does not send.
            dataMap.put("INSERT_TYPE", ReportWayEnmu.手动录入.getKey());
            dataMap.put("TASK_CODE", taskCode);
            dataMap.put("CREATE_USER", CommonUtil.getCurrentUserId());
            dataMap.put("DEPT_CODE", tempData.departmentcode);
            dataMap.put("DEPT_NAME", tempData.departmentName);
            dataMap.put("TABLE_VERSION_ID", versionId);

            // tableStatus and deptId are put into resMap before the call, so the map the service
            // receives already holds them.
            resMap.put("tableStatus", request.getParameter("tableStatus"));
            resMap.put("deptId", tempData.deptId);
            resMap = dataReportService.saveData(dataMap, tempData, resMap);
        } catch (Exception e) {
            // On any exception the error is logged and resMap is written as it stood, which is the
            // failure default unless the service had already returned.
            logger.error(e.getMessage(), e);
        }

        String json = ResponseUtils.buildResultJson(resMap);
        writer.write(json);
    }

    /**
     * Reports whether a template file exists. The relative path is joined to the template base
     * with no separator added, so filePath must begin with one if the base has none at its end.
     */
    @RequestMapping(value = "/checkFile")
    @RequiresPermissions(value = {"dp.dataReport.query", "dp.dataReport.checkFile"}, logical = Logical.OR)
    public void checkFile(HttpServletRequest request, HttpServletResponse response, String filePath, Writer writer)
            throws Exception {
        String realPath = PropertyConfigurer.getValue("template.file.path");
        // && stops early, so checkFile is never called for a path that resolves outside the
        // template base.
        boolean res = isWithinBase(realPath, realPath + filePath) && dataReportService.checkFile(realPath + filePath);
        String json = ResponseUtils.buildResultJson(res);
        response.setContentType("text/html;charset=UTF-8");
        writer.write(json);
    }

    /**
     * Returns one row as JSON for the edit form; editId may carry extra fields after a pipe.
     */
    @RequestMapping(value = "/getEditData")
    @ResponseBody
    @RequiresPermissions(value = "dp.dataReport.edit")
    public void getEditData(HttpServletRequest request, HttpServletResponse response, String editId, String tableId,
                            Writer writer) throws Exception {
        String id = "";
        if (StringUtils.isNotBlank(editId)) {
            // The pipe is escaped because split takes a regex: "abc|1" gives id "abc". A blank
            // editId leaves id as "", which is still passed to the service.
            String[] dataArr = editId.split("\\|");
            if (dataArr.length > 0) {
                id = dataArr[0];
            }
        }

        Map<String, Object> editData = dataReportService.getDataById(id, tableId);
        String json = ResponseUtils.toJSONString(editData);
        writer.write(json);
    }

    /**
     * Updates one row from the edit form and passes the editing source, task code and the
     * session's version, table and column types to dataReportService.editData.
     */
    @RequestMapping(value = "/edit")
    @ResponseBody
    @MethodDescription(desc = "修改上报数据")
    @RequiresPermissions(value = {"dp.dataReport.edit", "dp.dataReport.query"}, logical = Logical.OR)
    public void editData(HttpServletRequest request, HttpServletResponse response, Writer writer) throws Exception {
        Map<String, Object> resMap = new HashMap<String, Object>();
        resMap.put("result", false);
        resMap.put("message", "修改数据失败!");
        String sessionId = request.getSession().getId();
        DataReportData tempData = tempDataCache.getData(sessionId);
        if (tempData == null) {
            String json = ResponseUtils.buildResultJson(resMap);
            writer.write(json);
            return;
        }

        String isReportViewEdit = request.getParameter("isReportViewEdit");
        String editId = request.getParameter("editId");
        String editDataFrom = request.getParameter("editDataFrom");// 用于记录编辑来源
        String taskCode = request.getParameter("taskCode");
        String dataStatus = request.getParameter("dataStatus");// 用于记录editDataFrom为loadData时的数据状态
        if ("0".equals(dataStatus)) {
            dataStatus = "no";
        } else if ("1".equals(dataStatus)) {
            dataStatus = "do";
        } else if ("4".equals(dataStatus)) {// 记录已修改的数据
            dataStatus = "modify";
        } else {
            dataStatus = "ignore";
        }
        try {
            Map<String, Object> dataMap = new HashMap<String, Object>();
            // Unlike saveData, every non-date column is put into dataMap even when its parameter
            // is blank or missing, so the service receives blanks or null for them. A blank date
            // column is the only kind left out.
            for (int i = 0; i < tempData.codeList.size(); i++) {
                String columnCode = tempData.codeList.get(i);
                String columnVal = request.getParameter(columnCode);
                String type = tempData.typeList.get(i);
                if (StringUtils.equalsIgnoreCase(type, "DATE")) {
                    if (StringUtils.isBlank(columnVal)) {
                        columnVal = null;
                    } else {
                        dataMap.put(columnCode,
                                DateUtils.parseDate(columnVal, "yyyy-MM-dd HH:mm:ss"));
                    }
                } else {
                    dataMap.put(columnCode, columnVal);
                }
            }
            // Version, table and typeMap come from the session entry; the edit source, task code
            // and editId come from the request.
            resMap = dataReportService.editData(editDataFrom, dataMap, taskCode, tempData.versionId, tempData.tableId, tempData.typeMap,
                    editId, resMap, isReportViewEdit);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        String json = ResponseUtils.buildResultJson(resMap);
        writer.write(json);
    }

    /**
     * Registers an uploaded data file for parsing. It builds a header map and a QrtzFileParse
     * record from the session metadata and a new task code, and dataReportService.uploadDataFile
     * is expected to fill msg.
     */
    @RequestMapping("/uploadFile")
    @ResponseBody
    @MethodDescription(desc = "上传数据文件")
    @RequiresPermissions(value = {"dp.dataReport.query", "dp.dataReport.checkFile"}, logical = Logical.OR)
    public void uploadFile(HttpServletRequest request, HttpServletResponse response, String filePathStr,
                           String fileNameStr, String versionId, Writer writer) throws Exception {
        response.setContentType("text/html;charset=UTF-8");
        JSONObject msg = new JSONObject();
        // msg starts as success with an empty message. The service can change it, and the catch
        // block sets failure.
        msg.put("result", true);
        msg.put("message", "");
        String sessionId = request.getSession().getId();
        DataReportData tempData = tempDataCache.getData(sessionId);
        if (tempData == null) {
            msg.put("result", false);
            msg.put("message", "上传失败！");
            writer.write(msg.toJSONString());
            return;
        }

        try {
            // The task code is built the same way as in saveData: date prefix plus the SQ_RWBH
            // value padded to four digits.
            String rwbhSeq = creditCommonService.getSequenceNextValue("SQ_RWBH");
            String taskCode = DateUtils.format(new Date(), "yyyyMMdd")
                    + String.format("%04d", Integer.parseInt(rwbhSeq));

            // The session's headerMap is replaced on every upload, so it only ever holds the most
            // recent upload's task code, status and version.
            tempData.headerMap = new HashMap<String, Object>();
            tempData.headerMap.put("tablecode", tempData.tablecode);
            tempData.headerMap.put("departmentcode", tempData.departmentcode);
            tempData.headerMap.put("codeList", tempData.codeList);
            tempData.headerMap.put("taskName", tempData.taskName);
            tempData.headerMap.put("taskCode", taskCode);
            tempData.headerMap.put("tableStatus", request.getParameter("tableStatus"));
            tempData.headerMap.put("deptId", tempData.deptId);
            tempData.headerMap.put("versionId", versionId);
            // Column codes are joined with commas in header order, for example "A,B,C", and stored
            // as the record's column list.
            String codeArrStr = StringUtils.join(tempData.codeList, ",");

            // 把数据文件上传信息插入 [qrtz_file_parse]
            QrtzFileParse qrtzFileParse = new QrtzFileParse();
            // versionId here is the request argument, not tempData.versionId, so the record and
            // header map use the version the client sent.
            qrtzFileParse.setTaskCode(taskCode);
            qrtzFileParse.setTableCode(tempData.tablecode);
            qrtzFileParse.setDeptCode(tempData.departmentcode);
            qrtzFileParse.setDeptName(tempData.departmentName);
            qrtzFileParse.setTableColumnCode(codeArrStr);
            qrtzFileParse.setTaskName(tempData.taskName);
            qrtzFileParse.setLoginTableId(tempData.tableId);
            qrtzFileParse.setTableVersionId(versionId);
            // The service receives msg, the header map and the record, and reports its outcome by
            // changing msg.
            dataReportService.uploadDataFile(filePathStr, fileNameStr, msg, tempData.headerMap, qrtzFileParse);
        } catch (Exception e) {
            // Any failure, including the task-code step, replaces the result with 上传失败！.
            logger.error(e.getMessage(), e);
            msg.put("result", false);
            msg.put("message", "上传失败！");
        }

        writer.write(msg.toJSONString());
    }

    /**
     * Streams a template file from under the template base. The download name is the last segment
     * of the path, and the fileName argument is replaced by it.
     */
    @RequestMapping(value = "/downLoadFile")
    @MethodDescription(desc = "下载数据上报模板")
    @RequiresPermissions(value = {"dp.dataReport.query", "dp.dataReport.checkFile"}, logical = Logical.OR)
    public void downLoadFile(HttpServletRequest request, HttpServletResponse response, String fileName, String filePath)
            throws Exception {
        String templateBase = PropertyConfigurer.getValue("template.file.path");
        String realPath = templateBase + filePath;
        // A path that resolves outside the base, for example through "..", is rejected with
        // FileNotFoundException before any file is opened.
        if (!isWithinBase(templateBase, realPath)) {
            throw new FileNotFoundException(filePath);
        }
        if (StringUtils.isNotEmpty(realPath)) {
            // Takes the text after the last "/": "dir/tpl.xls" gives "tpl.xls". A path with no "/"
            // keeps the whole string, because lastIndexOf returns -1.
            fileName = realPath.substring(realPath.lastIndexOf("/") + 1, realPath.length());
        }
        // The stream is opened before the download headers are set, so a missing file throws
        // before anything is written to the response.
        InputStream inStream = new FileInputStream(realPath);// 文件的存放路径
        FileUtils.setDownFileName(response, request, fileName);
        // Copies in 100-byte chunks; read returns -1 at end of file, which ends the loop.
        byte[] b = new byte[100];
        int len;
        try {
            while ((len = inStream.read(b)) > 0)
                response.getOutputStream().write(b, 0, len);
        } catch (Exception e) {
            // A copy error is printed and not rethrown, and the finally block still closes the
            // input stream.
            e.printStackTrace();
        } finally {
            inStream.close();
        }
    }

    /**
     * Lists the uploaded files under the folder named reportName in the upload base. The result is
     * an empty pageable when the folder lies outside the base or does not exist.
     */
    @RequestMapping(value = "/fileList")
    @RequiresPermissions(value = {"dp.dataReport.query", "dp.dataReport.checkFile"}, logical = Logical.OR)
    public void fileList(HttpServletRequest request, HttpServletResponse response, Writer writer) throws Exception {
        String reportName = request.getParameter("reportName");
        Pageable<Map<String, Object>> pageable = new SimplePageable<Map<String, Object>>();
        String uploadBase = PropertyConfigurer.getValue("upload.file.path");
        String fileListPath = uploadBase + reportName;
        File file = new File(fileListPath);
        if (isWithinBase(uploadBase, fileListPath) && file.exists()) {
            pageable = dataReportService.getFileList(fileListPath);
        }

        String json = ResponseUtils.buildJson(pageable);
        writer.write(json);
    }

    @RequestMapping(value = "/deleteFile")
    @MethodDescription(desc = "删除数据上报文件")
    @RequiresPermissions(value = {"dp.dataReport.query", "dp.dataReport.checkFile"}, logical = Logical.OR)
    public void deleteFile(HttpServletRequest request, HttpServletResponse response, Writer writer, String fileRealName,
                           String reportName) throws Exception {
        // The path is base + reportName + separator + fileRealName: base "/up/", "R" and "f.xls"
        // give "/up/R" + separator + "f.xls".
        String uploadBase = PropertyConfigurer.getValue("upload.file.path");
        String filePath = uploadBase + reportName + File.separator + fileRealName;
        // deleteFile is only called when the joined path resolves inside the upload base;
        // otherwise the result is false.
        boolean res = isWithinBase(uploadBase, filePath) && dataReportService.deleteFile(filePath);
        String json = ResponseUtils.toJSONString(res);
        writer.write(json);
    }

    /**
     * Returns a DataTables page of error data. The filters come from the request, and tableCode
     * and codeList come from the session entry.
     */
    @RequestMapping(value = "/showUploadError")
    @RequiresPermissions("dp.dataReport.dataReportCheck")
    public void showUploadError(HttpServletRequest request, Writer writer) throws IOException {
        // checkDept is called first because deptId is then read from the request attribute, not
        // from a parameter.
        creditCommonService.checkDept(request);
        String deptId = (String) request.getAttribute("deptId");
        String taskCode = request.getParameter("taskCode");
        String tableId = request.getParameter("tableId");
        // 数据状态
        String errorDataStatus = request.getParameter("errorDataStatus");
        // 字段名
        String tableCoulmnName = request.getParameter("tableCoulmnName");
        String tableCoulmnNameValue = request.getParameter("tableCoulmnNameValue");
        String reportWay = request.getParameter("reportWay");
        String errorReason = request.getParameter("errorReason");
        String startDate = request.getParameter("startDate");
        String endDate = request.getParameter("endDate");

        String sessionId = request.getSession().getId();
        DataReportData tempData = tempDataCache.getData(sessionId);
        if (tempData == null) {
            // Without a session entry an empty SimplePageable is written in DataTables form.
            writer.write(PageUtils.buildDTData(new SimplePageable<Map<String, Object>>(), request));
            return;
        }

        Map<String, Object> queryMap = new HashMap<String, Object>();
        queryMap.put("deptId", deptId);
        queryMap.put("taskCode", taskCode);
        queryMap.put("tableCode", tempData.tablecode);
        queryMap.put("tableId", tableId);
        queryMap.put("errorDataStatus", errorDataStatus);
        queryMap.put("tableCoulmnName", tableCoulmnName);
        queryMap.put("tableCoulmnNameValue", tableCoulmnNameValue);
        queryMap.put("reportWay", reportWay);
        queryMap.put("errorReason", errorReason);
        queryMap.put("startDate", startDate);
        queryMap.put("endDate", endDate);
        queryMap.put("codeList", tempData.codeList);

        Page page = PageUtils.buildPage(request);
        Pageable<Map<String, Object>> pageable = dataReportService.getErrorData(page, queryMap);
        // Missing column values become "" so every row has every session column, and OPERATE_TIME
        // is copied from UPDATE_TIME for the table to display.
        for (Map<String, Object> map : pageable.getList()) {
            // 设置属性
            for (String code : tempData.codeList) {
                map.put(code, MapUtils.getString(map, code, ""));
            }
            map.put("OPERATE_TIME", MapUtils.getObject(map, "UPDATE_TIME"));
        }

        String json = PageUtils.buildDTData(pageable, request);
        writer.write(json);
    }

    /**
     * dataId has the form "id|stage". Stage "0" reads the parse-stage error from
     * EsDataReportService; any other stage, including a missing one, reads the stored row: "x|0"
     * goes to the ES lookup, "x" and "x|1" go to the table lookup.
     */
    @RequestMapping("/getTaskUploadErrorData")
    @ResponseBody
    @RequiresPermissions(value = "dp.dataReport.dataReportCheck")
    public void getTaskUploadErrorData(HttpServletRequest request, HttpServletResponse response, String taskCode,
                                       String tableId, String dataId, Writer writer) throws Exception {
        String id = "";
        String stage = "";
        if (StringUtils.isNotBlank(dataId)) {
            String[] dataArr = dataId.split("\\|");
            if (dataArr.length > 0) {
                id = dataArr[0];
                stage = dataArr.length > 1 ? dataArr[1] : "";
            }
        }
        if (StringUtils.equals(stage, "0")) {
            getPraseErrorData(taskCode, id, writer);
        } else {
            getPraseErrorEffect(tableId, id, writer);
        }
    }

    /**
     * Loads one stored row by id from the given table and writes it as JSON.
     */
    private void getPraseErrorEffect(String tableId, String dataId, Writer writer) throws IOException {
        Map<String, Object> editData = dataReportService.getDataById(dataId, tableId);
        String json = ResponseUtils.toJSONString(editData);
        writer.write(json);
    }

    /**
     * Only the "content" entry of the ES record is written, cast to a map; the record must contain
     * that entry.
     */
    private void getPraseErrorData(String taskCode, String dataId, Writer writer) throws IOException {
        Map<String, Object> errorDataMap = EsDataReportService.getDpFileParseErrorData(taskCode, dataId);
        Map<String, Object> showErrorDataMap = (Map<String, Object>) errorDataMap.get("content");
        String json = ResponseUtils.toJSONString(showErrorDataMap);
        writer.write(json);
    }

    /**
     * Edits one error row, but only while its batch is still unconfirmed. Date columns accept
     * several formats through strToDate.
     */
    @RequestMapping(value = "/editError")
    @ResponseBody
    @MethodDescription(desc = "修改疑问数据")
    @RequiresPermissions(value = "dp.dataReport.dataReportCheck")
    public void editDataError(HttpServletRequest request, String editId, String dataId, String taskCode,
                              String editDataFrom, Writer writer) throws Exception {
        Map<String, Object> resMap = new HashMap<String, Object>();
        resMap.put("result", false);
        resMap.put("message", "修改数据失败!");

        String sessionId = request.getSession().getId();
        DataReportData tempData = tempDataCache.getData(sessionId);
        if (tempData == null) {
            String json = ResponseUtils.buildResultJson(resMap);
            writer.write(json);
            return;
        }
        // getTaskConfirmStatus returns false once the batch is confirmed, and the edit is then
        // refused with a fixed message.
        boolean isNotStatus = dataReportService.getTaskConfirmStatus(taskCode);
        if (!isNotStatus) {
            JSONObject msg = new JSONObject();
            msg.put("result", false);
            msg.put("message", "该批次已手动确认或自动确认，不能修改");
            writer.write(msg.toJSONString());
            return;
        }

        try {
            Map<String, Object> dataMap = new HashMap<String, Object>();
            // msg is reset for each column, so the first date column that fails to parse ends the
            // request with an error naming only that column, and nothing is saved.
            for (int i = 0; i < tempData.codeList.size(); i++) {
                String columnCode = tempData.codeList.get(i);
                String columnVal = request.getParameter(columnCode);
                String type = tempData.typeList.get(i);
                if (StringUtils.equalsIgnoreCase(type, "DATE")) {
                    if (StringUtils.isBlank(columnVal)) {
                        columnVal = null;
                    } else {
                        String msg = "";
                        // 支持多种format解析传过来的时间String
                        Date colVal = strToDate(columnVal);
                        if (colVal == null) {
                            String codeName = tempData.nameList.get(i);
                            msg += "【" + codeName + "】";
                        }
                        if (StringUtils.isNotBlank(msg)) {
                            msg += "的日期格式不正确。目前支持的日期格式有："
                                    + "yyyy-MM-dd，yyyy-MM-dd hh:mm:ss，yyyy/MM/dd，yyyy/MM/dd "
                                    + "hh:mm:ss，yyyyMMdd，yyyy年MM月dd日。";
                            String json = ResponseUtils.buildResultJson(false, msg);
                            writer.write(json);
                            return;
                        }
                        dataMap.put(columnCode, colVal);
                    }
                } else {
                    dataMap.put(columnCode, columnVal);
                }
            }
            // editId, dataId and editDataFrom come from the request; version, table and typeMap
            // come from the session entry.
            resMap = dataReportService.editData(editId, dataMap, taskCode, tempData.versionId, tempData.tableId,
                    tempData.typeMap, dataId, resMap, editDataFrom);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        String json = ResponseUtils.buildResultJson(resMap);
        writer.write(json);
    }

    /**
     * Canonical forms resolve "." and ".." segments and symbolic links before comparing paths.
     * Path.startsWith compares whole name elements, so base "/data/tpl" accepts "/data/tpl/a.xls",
     * rejects "/data/tpl/../x", and also rejects "/data/tpl2/a". A null base is treated as "",
     * which resolves to the current working directory.
     */
    private static boolean isWithinBase(String basePath, String fullPath) throws IOException {
        File base = new File(basePath == null ? "" : basePath).getCanonicalFile();
        File target = new File(fullPath).getCanonicalFile();
        return target.toPath().startsWith(base.toPath());
    }

    /**
     * Tries each pattern in order and returns the first successful parse, or null if none match.
     * SimpleDateFormat.parse(String) needs only a leading match, so the date-time patterns come
     * before the date-only ones; otherwise a value with a time would match a date-only pattern and
     * lose its time.
     */
    private Date strToDate(String valueStr) {
        Date date = null;
        // 注意：SimpleDateFormat构造函数的样式与strDate的样式必须相符
        String[] dateFormatArr = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss",
                "yyyy/MM/dd", "yyyy-MM-dd", "yyyyMMdd", "yyyy年MM月dd日"};
        for (String dateFormat : dateFormatArr) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
                date = formatter.parse(valueStr);
                break;
            } catch (Exception ex) {
                // 需要尝试多个格式，因此不需要对异常写操作
            }
        }
        return date;
    }

    /**
     * Marks the given error rows of a batch as deleted or ignored, but only while the batch is
     * unconfirmed.
     */
    @RequestMapping("/chgErrorDataStatus")
    @RequiresPermissions(value = "dp.dataReport.dataReportCheck")
    @MethodDescription(desc = "删除（忽略）疑问数据")
    public void chgErrorDataStatus(HttpServletRequest request, Writer writer) throws IOException {
        String sessionId = request.getSession().getId();
        String taskCode = request.getParameter("taskCode");
        DataReportData tempData = tempDataCache.getData(sessionId);
        if (tempData == null) {
            String json = ResponseUtils.buildResultJson(false);
            writer.write(json);
            return;
        }
        boolean isNotStatus = dataReportService.getTaskConfirmStatus(taskCode);
        if (!isNotStatus) {
            JSONObject msg = new JSONObject();
            msg.put("result", false);
            msg.put("message", "该批次已手动确认或自动确认，不能修改");
            writer.write(msg.toJSONString());
            return;
        }
        String delOrIgnoreStr = request.getParameter("delOrIgnore");
        // delOrIgnore为true时删除（状态3），否则忽略（状态2）
        if (StringUtils.isBlank(taskCode) || StringUtils.isBlank(delOrIgnoreStr)) {
            return;
        }
        // BooleanUtils.toBoolean treats "true", "on" and "yes" (any case) as true, which selects
        // status 3; any other text selects status 2.
        boolean delOrIgnore = BooleanUtils.toBoolean(delOrIgnoreStr);
        String dataIdsStr = request.getParameter("dataIds");
        dataIdsStr = HtmlUtils.htmlUnescape(dataIdsStr);
        // dataIds is unescaped and then parsed as a JSON array, like the ids in dataReportDelete,
        // and the array is passed to the service as it is.
        JSONArray dataIdArray = JSON.parseArray(dataIdsStr);
        try {
            dataReportService.chgUploadErrorDataStatus(taskCode, tempData.tableId,
                    delOrIgnore ? 3 : 2,
                    dataIdArray, "no");
            writer.write(ResponseUtils.buildResultJson(true));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            writer.write(ResponseUtils.buildResultJson(false));
        }
    }

    /**
     * Checks a JSON array of task codes. The result is false when any of them is already
     * confirmed, with those codes joined by commas as the message; otherwise it is true with an
     * empty message.
     */
    @RequestMapping(value = "/checkTaskCode")
    @ResponseBody
    @RequiresPermissions(value = {"dp.dataReport.query", "dp.dataReport.dataReport"}, logical = Logical.OR)
    public void checkTaskCode(HttpServletRequest request, HttpServletResponse response, String taskCodes, Writer writer)
            throws Exception {
        taskCodes = HtmlUtils.htmlUnescape(taskCodes);
        JSONArray taskCodesJson = JSON.parseArray(taskCodes);
        List<String> taskCodesList = new ArrayList<String>();
        for (int i = 0; i < taskCodesJson.size(); i++) {
            taskCodesList.add((String) taskCodesJson.get(i));
        }
        List<String> confirmedTaskCodeList = dataReportService.checkTaskCode(taskCodesList);
        Map<String, Object> res = new HashMap<String, Object>();
        if (confirmedTaskCodeList != null && confirmedTaskCodeList.size() > 0) {
            res.put("result", false);
            res.put("message", StringUtils.join(confirmedTaskCodeList, ","));
        } else {
            res.put("result", true);
            res.put("message", "");
        }
        String json = ResponseUtils.buildResultJson(res);
        writer.write(json);
    }

    /**
     * 疑问数据全量导出
     */
    @RequestMapping(value = "/exportData")
    @ResponseBody
    @RequiresPermissions(value = "dp.dataReport.dataReportCheck")
    public void exportData(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Exports all error rows that match the filters to Excel: seven fixed leading columns,
        // then the table's own columns.
        String taskCode = request.getParameter("taskCode");
        String versionId = request.getParameter("version");
        String errorReason = request.getParameter("errorReason");
        String tableId = request.getParameter("tableId");
        // 数据状态
        String errorDataStatus = request.getParameter("errorDataStatus");
        // 字段名
        String tableCoulmnName = request.getParameter("tableCoulmnName");
        String tableCoulmnNameValue = request.getParameter("tableCoulmnNameValue");
        String reportWay = request.getParameter("reportWay");
        String startDate = request.getParameter("startDate");
        String endDate = request.getParameter("endDate");

        String sessionId = request.getSession().getId();
        DataReportData tempData = tempDataCache.getData(sessionId);
        if (tempData == null) {
            // Without a session entry the failure JSON is written through response.getWriter,
            // because this handler has no Writer argument.
            response.getWriter().write(ResponseUtils.buildResultJson(false));
            return;
        }

        Map<String, Object> queryMap = new HashMap<String, Object>();
        // deptId comes from the session entry here, while showUploadError takes it from the
        // request attribute that checkDept sets.
        queryMap.put("deptId", tempData.deptId);
        queryMap.put("taskCode", taskCode);
        queryMap.put("tableCode", tempData.tablecode);
        queryMap.put("tableId", tableId);
        queryMap.put("errorDataStatus", errorDataStatus);
        queryMap.put("tableCoulmnName", tableCoulmnName);
        queryMap.put("tableCoulmnNameValue", tableCoulmnNameValue);
        queryMap.put("reportWay", reportWay);
        queryMap.put("errorReason", errorReason);
        queryMap.put("startDate", startDate);
        queryMap.put("endDate", endDate);
        queryMap.put("codeList", tempData.codeList);

        Map<String, Object> taskMsg = dataReportService.getTaskMsg(tableId, tempData.deptId, versionId);
        // taskMsg must be non-null and must contain TABLE_ID, because its toString result selects
        // the columns; the workbook and sheet name is department name, dash, table name and the
        // 疑问数据 suffix.
        String name = taskMsg.get("DEPARTMENT_NAME") + "-" + taskMsg.get("TABLENAME") + "疑问数据";
        // 获取表中字段
        List<Map<String, Object>> listMap = dataReportService.getTable(taskMsg.get("TABLE_ID").toString(), versionId);
        // Seven fixed columns come before the table columns, so a table with 5 columns gives
        // arrays of length 12 with the table columns at indexes 7 to 11.
        String[] strName = new String[listMap.size() + 7];
        String[] strCode = new String[listMap.size() + 7];

        strName[0] = "DATA_ID";
        strCode[0] = "DATA_ID";

        strName[1] = "ID";
        strCode[1] = "ID";

        strName[2] = "错误原因";
        strCode[2] = "ERROR_REASON";

        strName[3] = "上报批次编号";
        strCode[3] = "TASK_CODE";

        strName[4] = "上报方式";
        strCode[4] = "REPORT_WAY";

        strName[5] = "数据状态";
        strCode[5] = "OPERATE_STATUS";

        strName[6] = "更新时间";
        strCode[6] = "OPERATE_TIME";

        int i = 7;
        for (Map<String, Object> map : listMap) {
            strName[i] = map.get("NAME").toString();

            strCode[i] = map.get("CODE").toString();
            i++;
        }

        // When the result is null or empty, the cleanup below is skipped and the export still has
        // the header rows.
        List<Map<String, Object>> result = dataReportService.getErrorDataAll(queryMap);
        if (result != null && result.size() > 0) {
            for (String coulmns : tempData.codeList) {
                for (Map<String, Object> data : result) {
                    // Null or missing values of the session columns become "" so each export cell
                    // has a value.
                    if (data.get(coulmns) == null) {
                        data.put(coulmns, "");
                    }
                }
            }

            for (Map<String, Object> map : result) {
                // 转换数据状态与上报方式
                if ("0".equals(map.get("OPERATE_STATUS").toString())) {
                    map.put("OPERATE_STATUS", "未处理");
                } else if ("1".equals(map.get("OPERATE_STATUS").toString())) {
                    map.put("OPERATE_STATUS", "已处理");
                } else if ("2".equals(map.get("OPERATE_STATUS").toString())) {
                    map.put("OPERATE_STATUS", "已忽略");
                } else {
                    map.put("OPERATE_STATUS", "已修改");
                }
                // REPORT_WAY must be non-null; each report-way key is replaced by its label, and a
                // value matching no key is kept as it is.
                if (ReportWayEnmu.手动录入.getKey().equals(map.get("REPORT_WAY").toString())) {
                    map.put("REPORT_WAY", "手动录入");
                } else if (ReportWayEnmu.文件上传.getKey().equals(map.get("REPORT_WAY").toString())) {
                    map.put("REPORT_WAY", "文件上传");
                } else if (ReportWayEnmu.数据库上报.getKey().equals(map.get("REPORT_WAY").toString())) {
                    map.put("REPORT_WAY", "数据库上报");
                } else if (ReportWayEnmu.FTP上报.getKey().equals(map.get("REPORT_WAY").toString())) {
                    map.put("REPORT_WAY", "FTP上报");
                } else if (ReportWayEnmu.接口上传.getKey().equals(map.get("REPORT_WAY").toString())) {
                    map.put("REPORT_WAY", "接口上报");
                }
                // 剔除日期中的[.0]
                if (MapUtils.getObject(map, "UPDATE_TIME") != null) {
                    String operateTime = MapUtils.getString(map, "UPDATE_TIME");
                    operateTime = operateTime.substring(0, operateTime.length() - 2);
                    map.put("OPERATE_TIME", operateTime);
                } else {
                    map.put("OPERATE_TIME", MapUtils.getObject(map, "UPDATE_TIME"));
                }
            }
        }

        Map<String, Object> categoryMap = new HashMap<String, Object>();
        // Removes the three-character "JC_" prefix added in toDataReport: "JC_ABC" becomes "ABC".
        categoryMap.put("tableCode", tempData.tablecode.substring(3, tempData.tablecode.length()));
        categoryMap.put("tableName", tempData.taskName);
        categoryMap.put("deptCode", tempData.departmentcode);
        categoryMap.put("deptName", tempData.departmentName);
        // Indexes 0 and 1 are DATA_ID and ID, so the two id columns are in the file but hidden.
        List<Integer> hiddenColumns = new ArrayList<>();
        hiddenColumns.add(0);
        hiddenColumns.add(1);

        try {
            ExcelExportVo2 excelExportVo = new ExcelExportVo2();
            excelExportVo.setExcelName(name);
            excelExportVo.setTitles1(StringUtils.join(strName, ","));
            excelExportVo.setColumns(StringUtils.join(strCode, ","));
            excelExportVo.setSheetName(name);
            excelExportVo.setHiddenColumns(hiddenColumns);
            // Titles and columns are joined with commas, and ExcelUtils2 pairs them by position
            // with the keys of each result map.
            ExcelUtils2.excelExport3(response, excelExportVo, result, categoryMap);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Export failures are logged and rethrown unchecked, unlike the JSON handlers, which
            // write a failure result instead.
            throw new RuntimeException(e);
        }
    }

    @RequestMapping("/uploadErrFile")
    @ResponseBody
    @MethodDescription(desc = "导入疑问数据文件")
    @RequiresPermissions(value = {"dp.dataReport.query", "dp.dataReport.checkFile"}, logical = Logical.OR)
    public void uploadErrFile(HttpServletRequest request, HttpServletResponse response, String filePathStr,
                              String fileNameStr, Writer writer) throws Exception {
        // Registers an uploaded error-data file. Unlike uploadFile, msg starts empty and no task
        // code or version is set, so the outcome is whatever errorDataReportService.uploadDataFile
        // puts into msg.
        response.setContentType("text/html;charset=UTF-8");
        JSONObject msg = new JSONObject();
        String sessionId = request.getSession().getId();
        DataReportData tempData = tempDataCache.getData(sessionId);
        if (tempData == null) {
            msg.put("result", false);
            msg.put("message", "上传失败！");
            writer.write(msg.toJSONString());
            return;
        }

        try {
            // The session's headerMap is rebuilt with only table code, department code, column
            // codes and task name, replacing any keys an earlier uploadFile had stored.
            tempData.headerMap = new HashMap<String, Object>();
            tempData.headerMap.put("tablecode", tempData.tablecode);
            tempData.headerMap.put("departmentcode", tempData.departmentcode);
            tempData.headerMap.put("codeList", tempData.codeList);
            tempData.headerMap.put("taskName", tempData.taskName);
            String codeArrStr = StringUtils.join(tempData.codeList, ",");

            // 记录疑问数据文件上传信息
            QrtzErrorFileParse qrtzErrorFileParse = new QrtzErrorFileParse();
            // The record carries the same table and department fields as in uploadFile but no task
            // code or version.
            qrtzErrorFileParse.setTableCode(tempData.tablecode);
            qrtzErrorFileParse.setDeptCode(tempData.departmentcode);
            qrtzErrorFileParse.setDeptName(tempData.departmentName);
            qrtzErrorFileParse.setTableColumnCode(codeArrStr);
            qrtzErrorFileParse.setTaskName(tempData.taskName);
            qrtzErrorFileParse.setLoginTableId(tempData.tableId);
            errorDataReportService.uploadDataFile(filePathStr, fileNameStr, msg, tempData.headerMap, qrtzErrorFileParse);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            msg.put("result", false);
            msg.put("message", "上传失败！");
        }

        writer.write(msg.toJSONString());
    }
}
