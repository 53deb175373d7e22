/*
 * Serves the pages and JSON endpoints for data-report tasks under /dp/task, each guarded by Shiro
 * permissions. Page handlers return a view name plus model values such as the configured report
 * validity days, the first version id, or a table's column list. List handlers collect request
 * parameters into a map, pass it with a Page built from the request to CollectionTaskService or
 * SchemaCollectionService, and write the DataTables-style JSON from PageUtils. Several handlers
 * call collectionTaskService.checkDept(request) first and only then read the request attributes
 * deptId and isCenterDept. Those attributes decide whether a department-code filter is added.
 * Other handlers cover no-data submission, unlinked-data inspection and Excel export, and
 * error-file checking and download.
 */
package com.telvorix.common.taskManage.controller;

import com.alibaba.fastjson.JSON;
import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.center.schema.model.DpYsywRelation;
import com.telvorix.center.schema.service.SchemaCollectionService;
import com.telvorix.common.controller.SuperController;
import com.telvorix.common.dataReport.service.DataReportService;
import com.telvorix.common.service.CreditCommonService;
import com.telvorix.common.taskManage.service.CollectionTaskService;
import com.telvorix.common.taskManage.vo.DataProcessLogVo;
import com.telvorix.common.util.ExcelUtils;
import com.telvorix.common.util.FileUtils;
import com.telvorix.common.vo.ExcelExportVo;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.QueryCondition;
import com.wa.framework.SimplePageable;
import com.wa.framework.common.DTBean.DTRequestParamsBean;
import com.wa.framework.common.PropertyConfigurer;
import com.wa.framework.log.MethodDescription;
import com.wa.framework.service.BaseService;
import com.wa.framework.user.model.SysDepartment;
import com.wa.framework.util.DateUtils;
import com.wa.framework.util.easyui.ResponseUtils;
import com.wa.framework.utils.PageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 数据上报相关操作
 *
 */
@Controller
@RequestMapping(value = "/dp/task")
public class CollectionTaskController extends SuperController {

    /**
     * Log4j logger used by the handlers that catch exceptions, namely noData and exportData.
     */
    private Logger log = Logger.getLogger(CollectionTaskController.class);

    /**
     * Supplies task lists, status counts, version options, report records, and the checkDept step
     * that the department-scoped handlers run first.
     */
    @Autowired
    private CollectionTaskService collectionTaskService;

    /**
     * Used only by noData, to draw the next value of the SQ_RWBH sequence for a new task code.
     */
    @Autowired
    private CreditCommonService creditCommonService;

    /**
     * Generic entity access: loads DpLogicTable and SysDepartment by id and finds the unique
     * DpYsywRelation whose tableCode equals a logic table's code.
     */
    @Autowired
    private BaseService baseService;

    /**
     * Reads the column metadata of a business table and pages through unlinked rows for it.
     */
    @Autowired
    private SchemaCollectionService schemaCollectionService;

    /**
     * Looks up error upload file records by task code and resolves a report-way dictionary key to
     * its display name.
     */
    @Autowired
    private DataReportService dataReportService;

    /**
     * Compared with the pageType request parameter in exportData. When the two match, the export
     * gets an extra leading batch-number column (RWBH).
     */
    private static final String IS_REPORT_PAGE = "0";

    /**
     * 任务查询
     *
     * @return
     * @throws Exception
     */
    @RequestMapping("/toHisTask")
    @MethodDescription(desc = "查看征集记录")
    @RequiresPermissions("his.task.queryzx")
    public ModelAndView toHisTask(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Returns the task history list view. Department checking runs before the view is
        // returned.
        ModelAndView view = new ModelAndView();
        collectionTaskService.checkDept(request);
        view.setViewName("center/taskManage/center_task_his_list");
        return view;
    }

    /**
     * 数据上报任务列表页
     *
     * @return
     * @throws Exception
     */
    @RequestMapping("/toGovTask")
    @MethodDescription(desc = "打开数据上报页面")
    @RequiresPermissions("dataReport.task.list")
    public ModelAndView toGovTask(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Builds the current-task page, preselecting the first version that the service returns.
        ModelAndView view = new ModelAndView();
        view.setViewName("gov/dataReport/gov_task_list");
        collectionTaskService.checkDept(request);
        String dept_id = (String) request.getAttribute("deptId");
        view.addObject("reportValidDays", PropertyConfigurer.getValue("report.valid.days"));
        commonService.findUserById(getUserId());
        // Only the first row's ID is used. If the list is empty, versionId is not added to the
        // model, and a row without ID gives an empty string because of the MapUtils default.
        List<Map<String, Object>> list = collectionTaskService.getVersionSelect();
        if (list.size() > 0) {
            Map<String, Object> versionListMap = list.get(0);
            String versionId = MapUtils.getString(versionListMap, "ID", "");
            view.addObject("versionId", versionId);
        }
        return view;
    }

    /**
     * 任务查询
     *
     * @return
     * @throws Exception
     */
    @RequestMapping("/toGovTaskHis")
    @MethodDescription(desc = "查询上报记录")
    @RequiresPermissions("his.task.query")
    public ModelAndView toGovTaskHis(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Same department check as toGovTask, but the view carries only the report validity days,
        // not a version.
        ModelAndView view = new ModelAndView();
        view.setViewName("gov/dataReport/gov_task_his_list");
        collectionTaskService.checkDept(request);
        view.addObject("reportValidDays", PropertyConfigurer.getValue("report.valid.days"));
        return view;
    }

    /**
     * 查询更多上报记录
     *
     * @return
     * @throws Exception
     */
    @RequestMapping("/toMore")
    @MethodDescription(desc = "查询更多上报记录")
    @RequiresPermissions("his.task.query")
    public ModelAndView toGovTaskHisMore(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Passes the filter values from the request straight into the model so the "more records"
        // page can issue its own list request. No service call is made here.
        ModelAndView view = new ModelAndView();
        view.setViewName("gov/dataReport/gov_task_his_more");
        String logicTableId = request.getParameter("logicTableId"); // 数据表id
        String deptId = request.getParameter("deptId");
        String name = request.getParameter("name");
        String versionId = request.getParameter("versionId");
        view.addObject("logicTableId", logicTableId);
        view.addObject("deptId", deptId);
        view.addObject("name", name);
        view.addObject("versionId", versionId);
        view.addObject("reportValidDays", PropertyConfigurer.getValue("report.valid.days"));
        return view;
    }

    /**
     * 当前任务列表查询
     *
     * @param request
     * @param writer
     * @throws IOException
     */
    @RequestMapping(value = "/list")
    @RequiresPermissions("dataReport.task.list")
    public void list(HttpServletRequest request, Writer writer) throws IOException {
        // The request parameter is named version but is stored under the key versionId, matching
        // the key that hisList uses.
        String tableName = request.getParameter("tableName");
        String status = request.getParameter("status"); // 任务状态
        String deptId = request.getParameter("deptId"); // 任务部门
        String versionId = request.getParameter("version"); // 版本号
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("tableName", tableName);
        params.put("status", status);
        params.put("deptId", deptId);
        params.put("versionId", versionId);

        // Paging and sorting come from the request through PageUtils. The service returns one
        // page, which is serialized into DataTables JSON and written directly to the response
        // writer.
        Page page = PageUtils.buildPage(request);
        Pageable<Map<String, Object>> pageable = collectionTaskService.findCurrentTaskList(page, params);
        String json = PageUtils.buildDTData(pageable, request);
        writer.write(json);
    }

    /**
     * 任务查询列表
     *
     * @param request
     * @param writer
     * @throws IOException
     */
    @RequestMapping(value = "/hisList")
    @RequiresPermissions(value = {"his.task.query", "his.task.queryzx"}, logical = Logical.OR)
    public void hisList(HttpServletRequest request, Writer writer) throws IOException {
        // Each filter is read as a raw string, null when absent, and passed unchanged in the
        // params map. Interpreting empty or missing values is left to findHisTaskList.
        String taskCode = request.getParameter("taskCode");
        String tableName = request.getParameter("tableName");
        String status = request.getParameter("status");
        String reportWay = request.getParameter("reportWay");
        String startDate = request.getParameter("startDate"); // 开始时间
        String endDate = request.getParameter("endDate"); // 结束时间
        String logicTableId = request.getParameter("logicTableId");
        String deptId = request.getParameter("deptId");
        String versionId = request.getParameter("versionId");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("taskCode", taskCode);
        params.put("tableName", tableName);
        params.put("status", status);
        params.put("reportWay", reportWay);
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        params.put("logicTableId", logicTableId);
        params.put("deptId", deptId);
        params.put("versionId", versionId);

        Page page = PageUtils.buildPage(request);
        Pageable<Map<String, Object>> pageable = collectionTaskService.findHisTaskList(page, params);
        String json = PageUtils.buildDTData(pageable, request);
        writer.write(json);
    }

    /**
     * 查询日志数据的任务数量
     *
     * @param request
     * @param writer
     * @throws IOException
     */
    @RequestMapping(value = "/getReportLogDataCount")
    @RequiresPermissions(value = {"his.task.query", "his.task.queryzx"}, logical = Logical.OR)
    public void getReportLogDataCount(HttpServletRequest request, Writer writer) throws IOException {
        // Uses the same filters as hisList except versionId. No Page is built, so the service's
        // whole result list is serialized as a JSON array.
        String taskCode = request.getParameter("taskCode");
        String tableName = request.getParameter("tableName");
        String status = request.getParameter("status");
        String reportWay = request.getParameter("reportWay");
        String startDate = request.getParameter("startDate"); // 开始时间
        String endDate = request.getParameter("endDate"); // 结束时间
        String logicTableId = request.getParameter("logicTableId");
        String deptId = request.getParameter("deptId");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("taskCode", taskCode);
        params.put("tableName", tableName);
        params.put("status", status);
        params.put("reportWay", reportWay);
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        params.put("logicTableId", logicTableId);
        params.put("deptId", deptId);

        List<Map<String, Object>> list = collectionTaskService.getReportLogDataCount(params);
        String json = PageUtils.toJSONString(list);
        writer.write(json);
    }

    /**
     * 获取任务状态的数量
     */
    @RequestMapping(value = "/getTaskStatusCount")
    @RequiresPermissions("dataReport.task.list")
    public void getTaskStatusCount(HttpServletRequest request, Writer writer) throws IOException {
        // Unlike list, the department comes from the deptId request attribute, read after
        // checkDept, rather than from a request parameter.
        collectionTaskService.checkDept(request);
        String tableName = request.getParameter("tableName");
        String status = request.getParameter("status");
        String versionId = request.getParameter("version");
        String dept_id = (String) request.getAttribute("deptId");
        Map<String, Object> res = collectionTaskService.getTaskStatusCount(tableName, status, versionId, dept_id);
        writer.write(PageUtils.toJSONString(res));
    }

    /**
     * 无数据上报
     *
     * @param request
     * @param writer
     * @throws IOException
     */
    @RequestMapping(value = "/noData")
    @MethodDescription(desc = "无数据上报")
    @RequiresPermissions(value = {"dataReport.task.list", "task.confirm.btns"}, logical = Logical.OR)
    public void noData(HttpServletRequest request, Writer writer) throws IOException {
        String logicTableId = request.getParameter("logicTableId");
        String deptId = request.getParameter("deptId");
        String tableStatus = request.getParameter("tableStatus");
        try {
            // The task code is the current date as yyyyMMdd followed by the sequence value
            // zero-padded to at least four digits. For example, a sequence value of 37 becomes
            // 0037 after the eight date digits, while 12345 stays five digits because %04d only
            // sets a minimum width.
            String rwbhSeq = creditCommonService.getSequenceNextValue("SQ_RWBH");
            // A sequence value that is not an integer makes parseInt throw. The catch below then
            // logs the error and answers with a false result instead of propagating it.
            String taskCode = DateUtils.format(new Date(), "yyyyMMdd") + String.format("%04d", Integer.parseInt(rwbhSeq));
            collectionTaskService.collectionTaskNoData(taskCode, logicTableId, deptId, tableStatus);
            writer.write(ResponseUtils.buildResultJson(true));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            writer.write(ResponseUtils.buildResultJson(false));
        }
    }

    /**
     * 查询未关联数据
     *
     * @return
     * @throws Exception
     */
    @RequestMapping("/toNoRelatedDetail")
    @MethodDescription(desc = "查询未关联数据")
    @RequiresPermissions(value = {"dataReport.task.list", "his.task.dataReport"}, logical = Logical.OR)
    public ModelAndView toNoRelatedDetail(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Shows unlinked data for one logic table. The logicTableId parameter must name an
        // existing DpLogicTable, since its code, name and personType are read without a null
        // check.
        ModelAndView view = new ModelAndView();
        view.setViewName("gov/dataReport/task_no_related_list");
        collectionTaskService.checkDept(request);
        String logicTableId = request.getParameter("logicTableId");
        DpLogicTable table = baseService.findById(DpLogicTable.class, logicTableId);
        // The logic table is linked to a business table through the DpYsywRelation whose tableCode
        // equals the table's code. Without such a relation, columnList and codeList stay empty and
        // tableCode is set to null in the model.
        DpYsywRelation relation = baseService.unique(DpYsywRelation.class, QueryCondition.eq("tableCode", table.getCode()));
        List<String> codeList = new ArrayList<String>();
        List<Map<String, Object>> columnList = new ArrayList<>();
        if (relation != null) {
            columnList = schemaCollectionService.getColumnList(relation.getYwTableName());
            for (Map<String, Object> map : columnList) {
                String columnName = (String) map.get("COLUMN_NAME");
                // Column names are upper-cased before being sent to the page as a JSON array. This
                // matches the upper-case column codes that exportData uses.
                codeList.add(columnName.toUpperCase());
            }
        }
        view.addObject("codeList", ResponseUtils.toJSONString(codeList));
        view.addObject("tableColumList", columnList);
        view.addObject("reportName", table.getName());
        view.addObject("tableCode", relation != null ? relation.getYwTableName() : null);
        view.addObject("logicTableId", logicTableId);
        // The department placed in the model is always the current user's department, not a deptId
        // request parameter.
        view.addObject("deptId", getUserDeptId());
        view.addObject("pageType", request.getParameter("pageType"));
        view.addObject("taskCode", request.getParameter("taskCode"));
        view.addObject("personType", table.getPersonType());
        String reportWayName = dataReportService.getReportWayByDictKey(request.getParameter("reportWay"));
        view.addObject("reportWayName", reportWayName);
        view.addObject("reportWay", request.getParameter("reportWay"));
        return view;
    }

    /**
     * 未关联数据列表查询
     *
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/noRelatedList")
    @ResponseBody
    @RequiresPermissions(value = {"dataReport.task.list", "his.task.dataReport"}, logical = Logical.OR)
    public String noRelatedList(HttpServletRequest request, HttpServletResponse response, String tableCode) throws Exception {
        // The DataTables parameters are read before checkDept, but the deptId and isCenterDept
        // attributes are used only after it.
        DTRequestParamsBean dtParams = PageUtils.getDTParams(request);
        collectionTaskService.checkDept(request);

        // 未关联条件
        String tableCoulmn = request.getParameter("tableCoulmn");
        String coulmnValue = request.getParameter("coulmnValue");
        String beginTime = request.getParameter("beginTime");
        String endTime = request.getParameter("endTime");
        // A non-empty deptId parameter takes precedence over the department attribute set on the
        // request.
        String deptId = StringUtils.defaultIfEmpty(request.getParameter("deptId"), (String) request.getAttribute("deptId")); // 未传部门时取用户所在部门
        String taskCode = request.getParameter("taskCode");
        String personType = request.getParameter("personType");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("tableCode", tableCode);
        queryParams.put("taskCode", taskCode);

        queryParams.put("tableCoulmn", tableCoulmn);
        queryParams.put("coulmnValue", coulmnValue);
        queryParams.put("beginTime", beginTime);
        queryParams.put("endTime", endTime);
        queryParams.put("personType", personType);

        // 判断部门是否是中心，不是则根据用户所在部门查询
        SysDepartment dept = null;
        // The deptCode filter is added only when a department is known and the isCenterDept
        // attribute is false. A center department therefore sees rows of every department. When
        // deptId is non-empty, isCenterDept must be present, because it is unboxed to boolean.
        if (StringUtils.isNotEmpty(deptId)) {
            if (!(boolean) request.getAttribute("isCenterDept")) {
                dept = baseService.findById(SysDepartment.class, deptId);
                queryParams.put("deptCode", dept.getCode());
            }
        }
        Pageable<Map<String, Object>> pageList = schemaCollectionService.getNoRelatedList(dtParams.getPage(), queryParams);
        // CREATE_TIME is turned into a yyyy-MM-dd HH:mm:ss string in place, so the column keeps
        // the time of day even though buildDTData below is given only a day pattern.
        if (pageList.getList() != null && pageList.getList().size() > 0) {
            for (Map<String, Object> map : pageList.getList()) {
                String createTime = DateUtils.format((Date) map.get("CREATE_TIME"), "yyyy-MM-dd HH:mm:ss");
                map.put("CREATE_TIME", createTime);
            }
        }
        return PageUtils.buildDTData(pageList, request, "yyyy-MM-dd");
    }

    /**
     * 导出
     * 
     * @param request
     * @param response
     * @throws IOException
     */
    @RequestMapping(value = "/exportData")
    @ResponseBody
    @RequiresPermissions(value = {"dataReport.task.list", "his.task.dataReport"}, logical = Logical.OR)
    public void exportData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // 未关联条件
        String taskCode = request.getParameter("taskCode");
        // The export reads its column filter from parameters named tableCoulmnName and
        // tableCoulmnNameValue, which differ from the names noRelatedList uses for the same
        // criteria.
        String logicTableId = request.getParameter("logicTableId");
        String tableCode = request.getParameter("tableCode");
        String tableCoulmn = request.getParameter("tableCoulmnName");
        String coulmnValue = request.getParameter("tableCoulmnNameValue");
        String startDate = request.getParameter("startDate");
        String endDate = request.getParameter("endDate");
        // Falls back to the user's own department when no deptId parameter is sent.
        String deptId = StringUtils.defaultIfEmpty(request.getParameter("deptId"), getUserDeptId()); // 未传部门时取用户所在部门

        Map<String, Object> dataReportMap = collectionTaskService.getDataReportMsg(taskCode);
        String deptName = MapUtils.getString(dataReportMap, "DEPARTMENT_NAME", "");
        // The file name uses the department from the task's report record. If that record gives no
        // name, the current user's department name is used instead.
        if (StringUtils.isEmpty(deptName)) {
            deptName = getUserDept().getDepartmentName();
        }
        String tableName = MapUtils.getString(dataReportMap, "TABLE_NAME", "");
        // Without a logicTableId, both the logic table id and the table code are taken from the
        // task's report record. The code is then replaced by the related business table name, or
        // null if no relation exists. When logicTableId is given, the tableCode parameter is used
        // as sent.
        if (StringUtils.isBlank(logicTableId)) {
            logicTableId = MapUtils.getString(dataReportMap, "LOGIC_TABLE_ID", "");
            tableCode = MapUtils.getString(dataReportMap, "TABLE_CODE", "");
            DpYsywRelation relation = baseService.unique(DpYsywRelation.class, QueryCondition.eq("tableCode", tableCode));
            tableCode = relation != null ? relation.getYwTableName() : null;
        }
        String name = deptName + "-" + tableName + "未关联数据";
        DpLogicTable logicTable = baseService.findById(DpLogicTable.class, logicTableId);
        Map<String, Object> criteria = new HashMap<String, Object>();
        criteria.put("tableCode", tableCode);
        criteria.put("taskCode", taskCode);
        criteria.put("tableCoulmn", tableCoulmn);
        criteria.put("coulmnValue", coulmnValue);
        criteria.put("beginTime", startDate);
        criteria.put("endTime", endDate);
        collectionTaskService.checkDept(request);
        // 判断部门是否是中心，不是则根据用户所在部门查询
        SysDepartment dept = null;
        // The department is loaded whenever deptId is non-empty, but its code becomes a filter
        // only for non-center users, as in noRelatedList. No personType criterion is added here.
        if (StringUtils.isNotEmpty(deptId)) {
            dept = baseService.findById(SysDepartment.class, deptId);
            if (!(boolean) request.getAttribute("isCenterDept")) {
                criteria.put("deptCode", dept.getCode());
            }
        }
        // 获取字段与字段名称
        DpYsywRelation relation = baseService.unique(DpYsywRelation.class, QueryCondition.eq("tableCode", logicTable.getCode()));
        List<Map<String, Object>> listMap = relation != null ? schemaCollectionService.getColumnList(relation.getYwTableName()) : new ArrayList<Map<String, Object>>();
        // len counts the fixed columns around the business columns. It is 1 for the trailing
        // update-time column, or 2 when the report-page batch-number column is also placed first,
        // with i starting after it.
        int len = 1;
        int i = 0;
        if (IS_REPORT_PAGE.equals(request.getParameter("pageType"))) {
            len = 2;
        }
        // The title and code arrays stay index-aligned. With five business columns on the report
        // page, both arrays hold 7 entries: RWBH at 0, the columns at 1 to 5, and CREATE_TIME at
        // 6.
        String[] strName = new String[listMap.size() + len];
        String[] str1Code = new String[listMap.size() + len];
        if (IS_REPORT_PAGE.equals(request.getParameter("pageType"))) {
            strName[0] = "上报批次编号";
            str1Code[0] = "RWBH";
            i++;
        }
        for (Map map : listMap) {
            // Each column map must carry non-null COLUMN_ALIAS and COLUMN_NAME values, since both
            // are converted with toString.
            strName[i] = map.get("COLUMN_ALIAS").toString().toUpperCase();
            str1Code[i] = map.get("COLUMN_NAME").toString().toUpperCase();
            i++;
        }
        // After the loop, i points at the last slot, which is always the update-time column.
        strName[i] = "更新时间";
        str1Code[i] = "CREATE_TIME";
        DTRequestParamsBean dtParams = PageUtils.getDTParams(request);
        Page page = dtParams.getPage();
        // The page size is set to -1 before the export query is run.
        page.setPageSize(-1);
        // 目录没有对应的业务表时没有未关联数据，只导出表头
        Pageable<Map<String, Object>> pageList = relation != null ? schemaCollectionService.getNoRelatedList(dtParams.getPage(), criteria) : new SimplePageable<Map<String, Object>>();
        schemaCollectionService.changePageList(pageList);
        try {
            ExcelExportVo excelExportVo = new ExcelExportVo();// 建立sheet文件名和excel文件名
            excelExportVo.setExcelName(name);
            excelExportVo.setTitles(StringUtils.join(strName, ","));// 设置列名
            excelExportVo.setColumns(StringUtils.join(str1Code, ","));// 设置字段列
            excelExportVo.setSheetName(name);
            // The titles and columns are joined with commas in the same order, so the titles line
            // up with the CREATE_TIME and column values that each row map holds.
            ExcelUtils.excelExport(response, excelExportVo, pageList.getList());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Failures in building the workbook are logged and rethrown wrapped in an IOException.
            throw new IOException(e);
        }
    }

    /**
     * 判断任务是否存在未关联数据
     *
     * @throws IOException
     */
    @RequestMapping("/isHasRelation")
    @RequiresPermissions(value = {"dataReport.task.list", "his.task.dataReport"}, logical = Logical.OR)
    public void isHasRelation(HttpServletRequest request, Writer writer) throws IOException {
        // Writes a numeric code: 1 when the related business table is the one special-cased name,
        // 0 when at least one unlinked row is found for the task, and 2 when there is no relation
        // or no unlinked row.
        DTRequestParamsBean dtParams = PageUtils.getDTParams(request);
        String logicTableId = request.getParameter("logicTableId");
        DpLogicTable table = baseService.findById(DpLogicTable.class, logicTableId);
        DpYsywRelation relation = baseService.unique(DpYsywRelation.class, QueryCondition.eq("tableCode", table.getCode()));
        if (relation != null) {
            // The comparison ignores case. The special-cased table skips the unlinked-data query
            // entirely.
            if (relation.getYwTableName().equalsIgnoreCase("YW_L_JGSLBGDJ")) {
                // 跳过已关联
                writer.write(ResponseUtils.toJSONString(1));
            } else {
                Map<String, Object> queryParams = new HashMap<String, Object>();
                queryParams.put("tableCode", relation.getYwTableName());
                queryParams.put("taskCode", request.getParameter("taskCode"));
                // Only the first page is queried, which is enough to tell whether any unlinked row
                // exists. No department filter is applied.
                Pageable<Map<String, Object>> pageList = schemaCollectionService.getNoRelatedList(dtParams.getPage(), queryParams);
                if (pageList.getList().size() > 0) {
                    writer.write(ResponseUtils.toJSONString(0));
                } else {
                    writer.write(ResponseUtils.toJSONString(2));
                }
            }
        } else {
            writer.write(ResponseUtils.toJSONString(2));
        }
    }

    /**
     * 查看数据处理过程
     */
    @RequestMapping(value = "/dataProcessLog")
    @RequiresPermissions(value = {"dataReport.task.list", "his.task.dataReport", "task.confirm.btns"}, logical = Logical.OR)
    @MethodDescription(desc = "查看数据处理日志")
    public ModelAndView dataProcessLog(DataProcessLogVo dataProcessLogVo) {
        // Spring binds the request parameters into the VO. The service is called with that same VO
        // before it is put in the model, so anything the service sets on it reaches the view.
        ModelAndView view = new ModelAndView();
        collectionTaskService.addProcessLogData(dataProcessLogVo);
        view.addObject("dataProcessLogVo", dataProcessLogVo);
        view.setViewName("/common/dataProcessLog/dataProcessLog");
        return view;
    }

    /**
     * 检查错误数据文件是否存在
     *
     * @param request
     * @param response
     * @throws Exception
     */
    @RequestMapping(value = "/checkErrorFile")
    @RequiresPermissions(value = {"dp.dataReport.query", "dp.dataReport.checkFile"}, logical = Logical.OR)
    public void checkErrorFile(HttpServletRequest request, HttpServletResponse response, Writer writer) throws Exception {
        String taskCode = request.getParameter("taskCode");
        // The result is false when no error-file record exists for the task, or when the recorded
        // FILE_PATH does not exist on disk. Otherwise it is true.
        boolean res = true;
        Map<String, Object> fileMap = dataReportService.getErrorUploadFile(taskCode);
        if (fileMap != null && fileMap.size() > 0) {
            String filePath = (String) fileMap.get("FILE_PATH");
            File file = new File(filePath);
            if (!file.exists()) {
                res = false;
            }
        } else {
            res = false;
        }
        String json = ResponseUtils.buildResultJson(res);
        // The JSON is sent with a text/html content type rather than application/json.
        response.setContentType("text/html;charset=UTF-8");
        writer.write(json);
    }

    /**
     * 下载报错文件
     *
     * @param request
     * @param response
     * @throws Exception
     */
    @RequestMapping(value = "/downLoadErrorFile")
    @MethodDescription(desc = "下载错误数据文件")
    @RequiresPermissions(value = {"dp.dataReport.query", "dp.dataReport.checkFile"}, logical = Logical.OR)
    public void downLoadErrorFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The path starts as the configured error.file.path and is replaced by the record's
        // FILE_PATH when a record exists. In that case the download name also comes from
        // FILE_NAME, and otherwise it stays empty.
        String realPath = PropertyConfigurer.getValue("error.file.path");
        String fileName = "";
        String taskCode = request.getParameter("taskCode");
        Map<String, Object> fileMap = dataReportService.getErrorUploadFile(taskCode);
        if (fileMap != null && fileMap.size() > 0) {
            realPath = (String) fileMap.get("FILE_PATH");
            fileName = (String) fileMap.get("FILE_NAME");
        }
        // The stream is opened outside the try, so a missing file throws straight out of the
        // handler. After it opens, copy errors are printed and swallowed, and the finally block
        // closes the stream in both cases.
        InputStream inStream = new FileInputStream(realPath);
        try {
            FileUtils.setDownFileName(response, request, fileName);
            // The file is copied to the response output stream in chunks of up to 100 bytes until
            // read returns a non-positive count.
            byte[] b = new byte[100];
            int len;
            while ((len = inStream.read(b)) > 0) {
                response.getOutputStream().write(b, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            inStream.close();
        }
    }

    /**
     *
     * @desc: 查询版本号（EasyUI）
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getVersionSelect")
    @MethodDescription(desc = "查询版本号用于下拉")
    @ResponseBody
    public String getVersionSelect(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Reshapes each version row into the id and text pairs used by an EasyUI select: ID
        // becomes id and VERSION becomes text, and a missing key gives null.
        List<Map<String, Object>> versionList = new ArrayList<>();
        String dept_id = (String) request.getAttribute("deptId");
        List<Map<String, Object>> versionSelectList = collectionTaskService.getVersionSelect();
        for (Iterator<Map<String, Object>> iterator = versionSelectList.iterator(); iterator.hasNext();) {
            Map<String, Object> versionMap = iterator.next();
            Map<String, Object> item = new HashMap<>();
            item.put("id", MapUtils.getString(versionMap, "ID"));
            item.put("text", MapUtils.getString(versionMap, "VERSION"));
            versionList.add(item);
        }
        return JSON.toJSONString(versionList);
    }

}
