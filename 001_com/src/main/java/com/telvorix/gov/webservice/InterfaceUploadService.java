/*
 * Accepts a JSON upload for a catalogue table through a SOAP web service, checks each row and
 * writes it into the table named JC_ plus the catalogue code. execute parses the request, runs the
 * base class checks, resolves the department and catalogue, creates a task code and opens the
 * report and process logs. It then hands the parsed body to insertData, which builds one INSERT
 * statement from the first row's keys with getColumnForSql and getInsertSucessSql. insertData runs
 * checkParam on every row, sends each row down the success or error path, and fills a result map
 * that the caller owns. execute reads that map back into the response after it closes the process
 * log and saves the data size.
 */
package com.telvorix.gov.webservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.center.schema.service.SchemaService;
import com.telvorix.common.constant.Constants;
import com.telvorix.common.dao.CreditCommonDao;
import com.telvorix.common.dataReport.dao.DataReportDao;
import com.telvorix.common.dataReport.service.DataReportService;
import com.telvorix.common.dataReport.service.EsDataReportService;
import com.telvorix.common.enmu.DataProcessTypeEnmu;
import com.telvorix.common.enmu.DataTraceItemEnum;
import com.telvorix.common.enmu.DataTraceItemTypeEnum;
import com.telvorix.common.enmu.ReportWayEnmu;
import com.telvorix.common.service.CreditCommonService;
import com.telvorix.common.statisAnalyze.dao.DataSizeDao;
import com.telvorix.common.taskManage.dao.CollectionTaskDao;
import com.telvorix.common.taskManage.service.CollectionTaskService;
import com.telvorix.gov.webservice.enmu.ErrorCodeEnmu;
import com.telvorix.gov.webservice.exception.JsonParseException;
import com.telvorix.gov.webservice.model.RequestJson;
import com.telvorix.gov.webservice.model.ResponseJson;
import com.wa.framework.QueryCondition;
import com.wa.framework.service.BaseService;
import com.wa.framework.user.model.SysDepartment;
import com.wa.framework.util.DateUtils;
import com.wa.framework.util.easyui.ResponseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jws.WebService;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 描述：接口上传
 *
 */
@WebService
public class InterfaceUploadService extends AbstractWebService implements IWebService {

    private Logger log = Logger.getLogger(getClass());
    /**
     * Service name returned by getServiceName.
     */
    private static String clazz = "InterfaceUploadService";

    @Autowired
    private DataSizeDao dataSizeDao;//数据大小日志

    @Autowired
    private CreditCommonService creditCommonService;

    @Autowired
    private DataReportDao dataReportDao;

    @Autowired
    private DataReportService dataReportService;

    @Autowired
    private SchemaService schemaService;

    @Autowired
    private BaseService baseService;

    @Autowired
    private CollectionTaskService collectionTaskService;

    @Autowired
    private CollectionTaskDao collectionTaskDao;

    @Autowired
    private CreditCommonDao creditCommonDao;


    @Override
    public String execute(String json) {
        // Stored in the inherited field before parsing, so it is set even when parsing fails.
        this.json = json;
        RequestJson request = null;
        try {
            request = this.getRequest(json);
        } catch (JsonParseException e) {
            return this.getResponseJson4Error(ErrorCodeEnmu.JSON解析失败, null);
        }

        // A non-null result from the base class checks is already a finished response, so the call
        // ends before any lookup or logging.
        String ret = this.preProcess(request);
        if (ret != null) {
            return ret;
        }
        String tableCode = request.getTableCode(); //目录编码
        String departmentCode = request.getDepartmentCode();
        String versionId = request.getTableVersionId();
        String body = request.getBody(); //是数据是JSONArray格式 解析时记得转换  数据需要符合模板格式

        // The code is trimmed before lookup; the department's id feeds the table status query and
        // the report log.
        SysDepartment dept = schemaService.getDeptByCode(departmentCode.trim());  // 上报部门id化

        //获取目录实体
        DpLogicTable table = getLogicTable(tableCode);
        if (table == null) {
            return this.getResponseJson4Error(ErrorCodeEnmu.目录编码不存在, null);
        }

        //生成任务编号：日期 + 序列号
        String rwbhSeq = creditCommonService.getSequenceNextValue("SQ_RWBH");
        // The task code is the current date as yyyyMMdd followed by the sequence value padded to
        // four digits, so sequence value 37 gives the suffix 0037. A value above 9999 keeps all
        // its digits and makes the code longer, and a value that is not an integer makes parseInt
        // throw.
        String taskCode = DateUtils.format(new Date(), "yyyyMMdd")
                + String.format("%04d", Integer.parseInt(rwbhSeq));

        //写一条日志
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("reportWay", ReportWayEnmu.接口上传.getKey());
        dataMap.put("taskCode", taskCode);
        dataMap.put("userId", Constants.ADMIN);
        dataMap.put("confirmStatus","");
        dataMap.put("logicTableId",table.getId());
        dataMap.put("tableStatus",collectionTaskDao.getTableStatusByTableIdAndDeptId(dept.getId(),table.getId()));
        dataMap.put("deptId", dept.getId());
        dataMap.put("versionId", versionId );
        // The report log and the process log are written before the body is parsed. A malformed
        // body therefore returns an error after both logs are started; the process log is closed
        // before that error is returned.
        dataReportDao.addReportDataLog(dataMap);
        creditCommonDao.addDpProcessProcedureLog(DataProcessTypeEnmu.数据上报.getKey(), taskCode,  new Date(), null);

        //接口上传
        //先将json字符串转成 jsonArray数组
        JSONArray jsonArray = null;
        try {
            jsonArray = JSONObject.parseArray(body);
        } catch (Exception e) {
            log.error("parse json error!" + e.getMessage(), e);
            creditCommonDao.updateDpProcessProcedureLog(DataProcessTypeEnmu.数据上报.getKey(), taskCode, new Date());
            return this.getResponseJson4Error(ErrorCodeEnmu.目录数据结构体JSON格式不正确, null);
        }
        HashMap<String, Object> allCnt = new HashMap<String, Object>();//存放成功 失败总数

        // A null or empty array skips insertion, so allCnt stays empty and MapUtils returns zero
        // for all three counts below.
        if (jsonArray != null && jsonArray.size() > 0) {
            insertData(tableCode, departmentCode, dept.getDepartmentName(), table, taskCode, jsonArray, allCnt, versionId);
        }

        int successSize = MapUtils.getIntValue(allCnt, "successSize", 0);
        int failSize = MapUtils.getIntValue(allCnt, "failSize", 0);
        int errorSize = MapUtils.getIntValue(allCnt, "errorSize", 0);

        // Closes the process log started above with the same deal type and taskCode.
        creditCommonDao.updateDpProcessProcedureLog(DataProcessTypeEnmu.数据上报.getKey(), taskCode, new Date());
        dataReportService.saveDataSize(table.getId(), "JC_" + tableCode, taskCode, versionId);

        ResponseJson response = new ResponseJson();
        response.setSuccessSize(successSize);
        response.setFailSize(failSize);
        // insertData raises exactly one counter per row, so the total equals the number of rows in
        // the body.
        response.setTotalSize(successSize + failSize + errorSize);
        response.setErrorSize(errorSize);
        // The list is present only when insertData ran; otherwise the response carries no error
        // list.
        if (allCnt.get("errorJsonList") != null) {
            response.setErrorJsonList((List) allCnt.get("errorJsonList"));
        }
        return this.getResponseJson(response, taskCode);
    }

    @Override
    public String repairData(String json) {
        // Returns the request text passed through ResponseUtils.toJSONString and touches no table.
        return ResponseUtils.toJSONString(json);
    }


    /**
     * 描述：会判断每行数据是否正确(校验规则) 跟数据一样做不符合规则 进错误库
     *
     * @param tableCode     目录编码
     * @param departmentCode 上报部门CODE
     * @param table          目录实体
     * @param taskCode       任务编号
     * @param jsonArray      数据
     * @param allCnt         结果汇总
     */
    private void insertData(String tableCode, String departmentCode,String departmentName, DpLogicTable table,
                            String taskCode, JSONArray jsonArray, HashMap<String, Object> allCnt, String versionId) {
        // Both strings are built from the first row only and reused for every later row, so all
        // rows go through the same column list.
        String columnSqlStr = "";
        StringBuffer columnForSql = new StringBuffer();
        String valueSqlStr = "";
        // Each row raises exactly one counter: successSize after an insert that affects a row,
        // failSize for a row checkParam rejects, errorSize when the insert affects no row or a
        // step throws.
        int successSize = 0;
        int failSize = 0;
        int errorSize = 0;
        List<String> errorJsonStr = new ArrayList<String>();//错误数据json格式
        List<Map<String, Object>> errorList = new ArrayList<Map<String, Object>>(); //错误数据List
        // One timestamp shared by every row of this upload.
        Date createTime = new Date();
        for (int i = 0; i < jsonArray.size(); i++) {
            // Every element of the array must be a JSON object.
            JSONObject object = jsonArray.getJSONObject(i);
            Set<String> keySet = object.keySet();
            Map<String, Object> errorMap = new HashMap<String, Object>();
            HashMap<String, Object> param = new HashMap<String, Object>(); //定义正确参数
            for (String key : keySet) {
                if (StringUtils.isNotBlank(key)) {
                    //字段名称只拼接一次，且只接受合法的列名；目录中没有的字段不生成占位符，也不拼接
                    if (i == 0 && key.matches("[\\w$#]+") && StringUtils.isNotEmpty(getColumnForSql(tableCode, Collections.singleton(key)))) {
                        columnForSql.append(key).append(",");  //拼接 字段名称
                    }
                    // errorMap keeps the raw key for the returned error list. param uses the I_
                    // prefix that matches the named placeholders from getColumnForSql, and a null
                    // value becomes an empty string.
                    String value = object.getString(key);
                    errorMap.put(key, value);
                    param.put("I_"+key, value == null ? "" : value); //参数放进去
                }
            }
            //循环完跳出
            if (i == 0) {
                if (columnForSql.toString().length() > 1) {
                    columnSqlStr = columnForSql.substring(0, columnForSql.length() - 1);
                }
                valueSqlStr = getColumnForSql(tableCode, keySet);
            }

            // checkParam gets the I_ prefixed row values plus the table id and version; a blank
            // result means the row passed.
            HashMap<String, Object> fileMap = new HashMap<String, Object>();
            fileMap.put("tableId", table.getId());
            fileMap.put("versionId", versionId );
            String errorMsg = dataReportService.checkParam(param, fileMap);

            // Status 9 marks a row that passed checkParam. Status 999 marks a row for which
            // checkParam returned a message; such a row is stored with it and also gets an error row.
            String status = "9";
            if (StringUtils.isNotBlank(errorMsg)) {
                status = "999";
            }
            // These bind the fixed placeholders that getInsertSucessSql appends after the row
            // columns.
            param.put("I_TASK_CODE", taskCode);
            param.put("I_CREATE_USER", Constants.ADMIN);
            param.put("I_CREATE_TIME", createTime);
            param.put("I_STATUS", status);
            param.put("I_DEPT_CODE", departmentCode);
            param.put("I_DEPT_NAME", departmentName);
            param.put("I_INSERT_TYPE", ReportWayEnmu.接口上传.getKey());
            param.put("I_TABLE_VERSION_ID", versionId);
            // This 32-character hex id is written into the SQL text, passed to the trace and
            // stored as DATA_ID on an error row, which links those records together.
            String id = UUID.randomUUID().toString().replaceAll("-", "");
            //拼接参数 Id 、Task_code 、 create_user 、create_time
            //拼接sql
            StringBuilder sql = getInsertSucessSql(tableCode, columnSqlStr, valueSqlStr,id);
            try {
                if (StringUtils.isBlank(errorMsg)) {
                    //执行插入 入正确库
                    int insCnt = dataReportDao.insertData(sql.toString(), param);
                    // An insert that reports zero rows counts as an error, not a success, and its
                    // returned entry carries an empty id.
                    if (insCnt < 1) {
                        errorMap.put("id","");
                        errorList.add(errorMap);
                        errorSize++;
                    } else {
                        successSize++;
                        //痕迹
                        try {
                            EsDataReportService.trace(id, tableCode, taskCode, "s", param, "i", DataTraceItemEnum.数据采集入库.getKey(), DataTraceItemTypeEnum.数据采集.getKey());
                        } catch (Exception e) {
                            log.error(e.getMessage(),e);
                        }
                    }
                } else {
                    // The rejected row is still written to the main table with status 999, and its
                    // row count is not checked.
                    dataReportDao.insertData(sql.toString(), param);
                    //入错误库 偷懒写法 param 复用，如有需要请修改
                    String valuesForErr = "";
                    // The raw, unprefixed keys are added to the same param map, and valuesForErr
                    // joins the values with a pipe. For values a, null and c it becomes a||c once
                    // the trailing pipe is removed.
                    for (String key : keySet) {
                        if (StringUtils.isNotBlank(key)) {
                            String value = object.getString(key);
                            param.put(key, value == null ? "" : value);
                            valuesForErr += (value == null ? "" : value) + "|";
                        }
                    }
                    if (StringUtils.isNotEmpty(valuesForErr) && valuesForErr.length() > 1) {
                        valuesForErr = valuesForErr.substring(0, valuesForErr.length() - 1);
                    }
                    param.put("I_TASK_CODE", taskCode);
                    param.put("I_ERROR_REASON", errorMsg);
                    param.put("I_CREATE_TIME", createTime);
                    param.put("I_CREATE_USER", Constants.ADMIN);
                    param.put("I_ERROR_DATA", valuesForErr);
                    param.put("I_TABLE_VERSION_ID", versionId);
                    param.put("DEPT_CODE", departmentCode);
                    param.put("DEPT_NAME", departmentName);
                    // The department is looked up again by code for every rejected row, to fill
                    // DEPT_ID.
                    SysDepartment dept = baseService.unique(SysDepartment.class,
                            QueryCondition.eq("code", departmentCode));
                    param.put("DATA_ID", id);
                    param.put("DEPT_ID", dept.getId());
                    try {
                        dataReportDao.insertErrorData(param, "JC_" + tableCode,ReportWayEnmu.接口上传.getKey());
                        // Only a rejected row whose error row was stored carries its id in the
                        // returned entry.
                        errorMap.put("id", id);
                    } catch (Exception e) {
                        log.error(e.getMessage(),e);
                    }
                    // Counted once all steps before the error-table insert have passed; if one of
                    // them throws, the row is counted only as an error below.
                    errorList.add(errorMap);
                    failSize++;
                }
            } catch (Exception e) {
                log.error(e.getMessage(),e);
                errorList.add(errorMap);
                errorSize++;
            }
        }
        // Results go back through the caller's map rather than a return value.
        allCnt.put("successSize", successSize);
        allCnt.put("failSize", failSize);
        allCnt.put("errorSize", errorSize);
        allCnt.put("errorJsonList", errorList);
    }

    /**
     * Reads the table's column metadata on every call and returns a comma-joined list of named
     * placeholders for the given keys, in the set's iteration order. Keys the table does not
     * define are dropped, and CLOB columns are wrapped in TO_CLOB. For keys NAME (a VARCHAR
     * column) and MEMO (a CLOB column) it returns " :I_NAME, TO_CLOB(:I_MEMO)". When no key
     * matches, it returns an empty string.
     */
    public String getColumnForSql(String tableCode, Set<String> columnArr) {
        String valuesForSql = "";
        List<Map<String, Object>> tableMsgList = dataReportDao.getTableMessage(tableCode);
        Map<String, Object> typeResMap = new HashMap<String, Object>();
        for (Map<String, Object> tableMsgMap : tableMsgList) {
            String columnType = (String) tableMsgMap.get("TYPE");
            String columnCode = (String) tableMsgMap.get("CODE");
            if (StringUtils.equals("CLOB", columnType)) {
                typeResMap.put(columnCode, true);
            } else {
                typeResMap.put(columnCode, false);
            }
        }

        for (String column : columnArr) {
            if (typeResMap.get(column) != null) {
                if ((Boolean) typeResMap.get(column)) {
                    valuesForSql = valuesForSql + " TO_CLOB(:I_" + column + ")" + "," ;
                } else {
                    valuesForSql = valuesForSql + " :I_" + column + "," ;
                }
            }
        }
        // substringBeforeLast drops only the final separator.
        return StringUtils.substringBeforeLast(valuesForSql, ",");
    }

    /**
     * Row columns come first, followed by the fixed columns in the same order as their
     * placeholders. columnSqlStr and valueSqlStr must therefore list the same columns in the same
     * order. The id is inlined as a quoted literal and is not bound.
     */
    private StringBuilder getInsertSucessSql(String tableCode, String columnSqlStr, String valueSqlStr,String id) {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append("JC_").append(tableCode).append(" (");
        sql.append(columnSqlStr);
        sql.append(", TASK_CODE");
        sql.append(", CREATE_USER");
        sql.append(", STATUS");
        sql.append(", DEPT_CODE");
        sql.append(", ID");
        sql.append(", INSERT_TYPE");
        sql.append(", DEPT_NAME, TABLE_VERSION_ID");
        sql.append(", CREATE_TIME ) VALUES ( " );
        sql.append(valueSqlStr);
        sql.append(", :I_TASK_CODE");
        sql.append(", :I_CREATE_USER");
        sql.append(", :I_STATUS");
        sql.append(", :I_DEPT_CODE");
        sql.append(", '"+id+"'");
        sql.append(", :I_INSERT_TYPE");
        sql.append(", :I_DEPT_NAME, :I_TABLE_VERSION_ID");
        sql.append(", :I_CREATE_TIME)");
        return sql;
    }

    /**
     * 根据目录编码获取目录实体
     *
     * @param tableCode 目录编码
     * @return 目录实体，不存在时返回null
     */
    private DpLogicTable getLogicTable(String tableCode) {
        DpLogicTable table = null;
        // When several catalogues share a code, the first one returned is used.
        List<DpLogicTable> logictable = baseService.find(DpLogicTable.class,QueryCondition.eq("code", tableCode));
        if (logictable != null && logictable.size() > 0) {
            table = logictable.get(0);
        }
        return table;
    }


    /**
     * 描述：获取服务名字
     *
     * @return
     */
    @Override
    protected String getServiceName() {
        return clazz;
    }

    /**
     * Reshapes error rows into ordered maps that hold only the named columns, in the order given
     * by columnSqlStr, and a column missing from a row maps to null. Returns an empty list when
     * the column string is blank or there are no rows.
     */
    private List<Map<String, Object>> getErrorData(String columnSqlStr, List<Map<String, Object>> errorValueList) {
        List<Map<String, Object>> jsonList = new ArrayList<Map<String, Object>>();

        if (StringUtils.isNoneBlank(columnSqlStr) && errorValueList.size() > 0) {
            String[] columns = columnSqlStr.split(",");
            for (int index = 0; index < errorValueList.size(); index++) {
                Map<String, Object> errorMap = errorValueList.get(index);

                Map<String, Object> map = new LinkedHashMap<String, Object>();
                for (int i = 0; i < columns.length; i++) {
                    map.put(columns[i], errorMap.get(columns[i]));
                }
                jsonList.add(map);
            }
        }
        return jsonList;
    }
}
