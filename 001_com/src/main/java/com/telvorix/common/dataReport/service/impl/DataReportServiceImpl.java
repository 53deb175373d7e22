/*
 * Handles data reporting for the credit center: entering and editing rows by hand, uploading Excel
 * files with a check of their header rows, parsing stored uploads in the background into a logical
 * table and its error table, and querying error data. Uploads run in two stages. First
 * uploadDataFile and uploadFile check each sheet's first three rows and record a parse job
 * awaiting processing. Later handleUpFile reads the stored file, validates each data row through
 * checkParam, inserts it with a pass or fail status, copies rows that failed validation to the
 * error table and writes an error workbook for rows whose insert failed. Tables are addressed by a
 * code resolved from the logical table id. Trace records go to EsDataReportService and process
 * logs to CreditCommonDao. Every sheet follows one layout: row one holds the template titles, row
 * two their values, row three the column codes, and data starts at row five.
 */
package com.telvorix.common.dataReport.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.center.schema.dao.SchemaDao;
import com.telvorix.center.schema.model.DpLogicColumn;
import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.common.constant.FileConstants;
import com.telvorix.common.dao.CreditCommonDao;
import com.telvorix.common.dataReport.controller.data.DataReportData;
import com.telvorix.common.dataReport.dao.DataReportDao;
import com.telvorix.common.dataReport.enmu.FileParseStatsEnmu;
import com.telvorix.common.dataReport.model.QrtzFileParse;
import com.telvorix.common.dataReport.service.DataReportService;
import com.telvorix.common.dataReport.service.EsDataReportService;
import com.telvorix.common.dataTrace.dao.DataTraceDao;
import com.telvorix.common.enmu.CollectionTaskEnum;
import com.telvorix.common.enmu.DataProcessTypeEnmu;
import com.telvorix.common.enmu.DataTraceItemEnum;
import com.telvorix.common.enmu.DataTraceItemTypeEnum;
import com.telvorix.common.enmu.ReportWayEnmu;
import com.telvorix.common.util.FileUtils;
import com.telvorix.common.util.IDCardUtil;
import com.telvorix.common.util.XLSXCovertCSVReader;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.QueryCondition;
import com.wa.framework.QueryConditions;
import com.wa.framework.SimplePageable;
import com.wa.framework.common.CommonUtil;
import com.wa.framework.common.PropertyConfigurer;
import com.wa.framework.dictionary.dao.SysDictionaryDao;
import com.wa.framework.elastic.ESUtils;
import com.wa.framework.elastic.EsQueryBuilders;
import com.wa.framework.log.ExpLog;
import com.wa.framework.service.BaseService;
import com.wa.framework.user.model.SysDepartment;
import com.wa.framework.util.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

/**
 * 信用中心 - 数据上报
 *
 */
@Service
@ExpLog(type = "数据上报")
public class DataReportServiceImpl extends BaseService implements DataReportService {

    /**
     * Log4j logger for this class. Every swallowed exception in the service is written here,
     * except in the two error-workbook builders, which print the stack trace instead.
     */
    private final Logger logger = Logger.getLogger(DataReportServiceImpl.class);

    /**
     * Injected by field, unlike the DAOs set in the constructor. It is used only to write the
     * data-process procedure log, after a manual save in saveData and after a successful upload in
     * uploadDataFile.
     */
    @Autowired
    private CreditCommonDao creditCommonDao;

    /**
     * 信用中心 - 数据上报 - DAO
     */
    private final DataReportDao dataReportDao;

    /**
     * 数据跟踪 - DAO
     */
    private final DataTraceDao dataTraceDao;

    /**
     * 数据字典 - DAO
     */
    private final SysDictionaryDao dictionaryDao;

    /**
     * 数据结构 - DAO
     */
    private final SchemaDao schemaDao;


    /**
     * 构造函数 - 对DAO的注入
     */
    @Autowired
    public DataReportServiceImpl(DataReportDao dataReportDao, DataTraceDao dataTraceDao, @Qualifier(value = "dictionaryDao") SysDictionaryDao dictionaryDao, SchemaDao schemaDao) {
        // The dictionary DAO is the bean picked by the qualifier on its constructor parameter;
        // checkParam reads its "checkdate" group. The schema DAO supplies column names and notes
        // for the error workbooks.
        this.dataReportDao = dataReportDao;
        this.dataTraceDao = dataTraceDao;
        this.dictionaryDao = dictionaryDao;
        this.schemaDao = schemaDao;
    }

    /**
     * 查询任务信息
     *
     * @param logicTableId 当前逻辑表Id
     * @param deptId       部门id
     * @param versionId    版本号id
     * @return 任务信息
     */
    @Override
    public Map<String, Object> getTaskMsg(String logicTableId, String deptId, String versionId) {
        // Passes the three ids straight to the DAO and returns its map unchanged. This service
        // adds no defaults and no checks.
        return dataReportDao.getTaskMsg(logicTableId, deptId, versionId);
    }

    /**
     * 获取某张表校验截止日期相关信息
     *
     * @param logicTableId 逻辑表ID
     * @param versionId    版本号ID
     * @return 某张表校验截止日期相关信息
     */
    @Override
    public List<Map<String, Object>> getTaskTimeCheck(String logicTableId, String versionId) {
        // The result is the DAO's check-date rows exactly as returned. When a first row is
        // present, it carries the same BEGIN_DATE_CODE, END_DATE_CODE and IS_CHECK_DATE fields
        // that checkDate reads for the same table and version.
        Map<String, Object> checkTimeMap = new HashMap<>();
        List<Map<String, Object>> mapList = dataReportDao.isCheckDate(logicTableId, versionId);
        if (mapList.size() > 0 && mapList != null) {
            checkTimeMap = mapList.get(0);
        }
        return mapList;
    }

    /**
     * 获取表
     *
     * @param tableId   逻辑表Id
     * @param versionId 版本Id
     * @return 返回表结构数据
     */
    @Override
    public List<Map<String, Object>> getTable(String tableId, String versionId) {
        // Returns the column metadata rows for one logical table version. checkParam relies on
        // these same rows, reading CODE, TYPE, LENGTH, NULLABLE, REQUIRED_GROUP and ID from each
        // one.
        return dataReportDao.getTable(tableId, versionId);
    }

    /**
     * 获取表格数据
     *
     * @param page        分页信息
     * @param queryParams 筛选信息
     * @return 返回表格数据
     */
    @Override
    public Pageable<Map<String, Object>> getDataReportList(Page page, Map<String, Object> queryParams) {
        // The DAO pages over the physical table, so the code is resolved from the logical table id
        // and written into the caller's own queryParams map before the query runs. A missing
        // tableId falls back to an empty string.
        String tableId = MapUtils.getString(queryParams, "tableId", "");
        String tableCode = dataReportDao.getTableCodeById(tableId);
        queryParams.put("tableCode", tableCode);

        return dataReportDao.getDataReportList(page, queryParams);
    }

    /**
     * 删除数据
     *
     * @param tableId 当前逻辑表Id
     * @param rowIds  删除的数据
     * @return 删除操作是否成功
     */
    @Override
    public boolean deleteByRowIds(String tableId, List<String> rowIds) {
        // The result is true only when the DAO reports at least one deleted row. An exception from
        // either DAO call is logged and turned into false, so callers cannot tell a failure from
        // an empty match.
        boolean res = false;
        try {
            String tableCode = dataReportDao.getTableCodeById(tableId);
            int cnt = dataReportDao.deleteByRowIds(rowIds, tableCode);
            if (cnt > 0) {
                res = true;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return res;
    }

    /**
     * 校验下载的文件（用于判断下载的文件是否存在）
     *
     * @param filePathNoType 无文件类型的文件路径
     * @return 下载的文件是否存在
     */
    @Override
    public boolean checkFile(String filePathNoType) {
        // A path counts as present only when all four variants (.xls, .xlsx, .txt, .xml) exist.
        // The loop stops at the first missing extension, so a path with only an .xls next to it
        // gives false.
        boolean res = true;

        String[] typeList = {".xls", ".xlsx", ".txt", ".xml"};
        for (String type : typeList) {
            String filePath = filePathNoType + type;
            File file = new File(filePath);
            if (!file.exists()) {
                res = false;
                break;
            }
        }

        return res;
    }

    /**
     * 新增数据
     *
     * @param dataMap 新增的数据
     * @param tempData 当前逻辑表数据
     * @param resMap 返回数据集合
     * @return 处理后的resMap
     */
    @Override
    public Map<String, Object> saveData(Map<String, Object> dataMap, DataReportData tempData, Map<String, Object> resMap) {
        // The table id, version and column type map come from the caller's DataReportData. typeMap
        // is passed on to the DAO save unchanged.
        String tableId = tempData.tableId;//逻辑表Id
        String versionId = tempData.versionId;//版本id
        Map<String, Object> typeMap = tempData.typeMap;//类型集合
        try {
            // The required-group check runs before anything is written. A failing group returns at
            // once with result false and the numbered message that checkRequiredGroup built.
            String errorMsg = checkRequiredGroup(tableId, dataMap);
            if (StringUtils.isNotBlank(errorMsg)) {
                resMap.put("result", false);
                resMap.put("message", errorMsg);
                return resMap;
            }
            //根据逻辑表Id获取逻辑表编号
            String tableCode = dataReportDao.getTableCodeById(tableId);
            // A random UUID with its dashes removed gives a 32-character hex id. It becomes both
            // the row's ID column and the key for the trace record written below.
            String id = UUID.randomUUID().toString().replaceAll("-", "");//id
            //添加id
            dataMap.put("ID", id);
            //保存数据
            int result = dataReportDao.saveData(dataMap, tableCode, typeMap);
            if (result > 0) {
                // TASK_CODE must be in dataMap, because toString is called on it without a null
                // check. The trace marks this as an insert ("i") in zone "s", with no trace item
                // or item type.
                String taskCode = dataMap.get("TASK_CODE").toString();//任务编号
                //数据跟踪
                EsDataReportService.trace(id, tableCode, taskCode, "s", dataMap, "i", null, null);

                // The report log records a manual-entry report way for the current user.
                // tableStatus and deptId are taken from resMap, so the caller has to put them
                // there before calling.
                Map<String, Object> params = new HashMap<>();
                params.put("reportWay", ReportWayEnmu.手动录入.getKey());
                params.put("taskCode", taskCode);
                //获取当前登陆人user_id
                params.put("userId",CommonUtil.getCurrentUserId());
                params.put("confirmStatus","");
                params.put("logicTableId",tableId);
                params.put("tableStatus",resMap.get("tableStatus"));
                params.put("deptId",resMap.get("deptId"));
                params.put("versionId",versionId);
                //添加上报日志
                dataReportDao.addReportDataLog(params);
                //调存储过程
                creditCommonDao.addDpProcessProcedureLog(DataProcessTypeEnmu.数据上报.getKey(),taskCode,new Date(),new Date());



                // Success is reported only when the DAO inserted a row. With zero rows and no
                // exception, resMap comes back as the caller passed it.
                resMap.put("result", true);
                resMap.put("message", "新增数据成功!");
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            // Only an SQLException cause whose text holds the too-large marker or ORA-12899 is
            // turned into a field message. Any other failure is logged and leaves resMap
            // untouched.
            if (e.getCause() instanceof SQLException) {
                String errMsg = e.getCause().getMessage();
                if (errMsg.contains("值太大") || errMsg.contains("ORA-12899")) {
                    // Traced example: for the text `ORA-12899: 列 "S"."T"."NAME" 的值太大 (实际值: 20,
                    // 最大值: 10)`, this cut keeps `"NAME" 的值太大 `. The code between the quotes
                    // becomes NAME, and the tail after the last quote becomes ` 的值太大 `.
                    errMsg = errMsg.substring(errMsg.lastIndexOf(".") + 1, errMsg.indexOf("("));
                    String code = errMsg.substring(errMsg.indexOf("\"") + 1, errMsg.lastIndexOf("\""));
                    errMsg = errMsg.substring(errMsg.lastIndexOf("\"") + 1);
                    // The column code is replaced by its display name from tempData.codeNameMap. A
                    // code with no entry shows as "[null]".
                    errMsg = "[" + tempData.codeNameMap.get(code) + "]" + errMsg;

                    resMap.put("message", errMsg.trim());
                }
            }
        }

        return resMap;
    }

    /**
     * 检查分组填写
     *
     * @param tableId 逻辑表ID
     * @param dataMap 数据
     * @return 检查结果
     */
    @Override
    public String checkRequiredGroup(String tableId, Map<String, Object> dataMap) {
        // versionId is read from dataMap itself rather than from a parameter, so callers must put
        // it into the submitted data.
        String versionId = MapUtils.getString(dataMap, "versionId", "");
        String errorMsg = "";
        List<Map<String, Object>> requiredGroupList = getRequiredGroupList(versionId, tableId);
        int i = 0;
        // A group passes when any one of its listed columns has a non-blank value. The values are
        // joined only to test them for blankness.
        for (Map<String, Object> requiredGroupMap : requiredGroupList) {
            String nameListStr = (String) requiredGroupMap.get("NAMELIST");
            String[] codeList = StringUtils.split((String) requiredGroupMap.get("CODELIST"), ",");
            String codeValue = "";
            for (String code : codeList) {
                String val = (String) dataMap.get(code);
                if (StringUtils.isNotBlank(val)) {
                    codeValue += val;
                }
            }
            if (StringUtils.isBlank(codeValue)) {
                if (StringUtils.isNotBlank(errorMsg)) {
                    errorMsg += "<br>";
                }
                // The counter rises only for failing groups, and "<br>" separates the entries.
                // With two failing groups the message reads
                // "1.【A,B】必须填写其中一项。<br>2.【C,D】必须填写其中一项。".
                i++;

                errorMsg += i + ".【" + nameListStr + "】必须填写其中一项。";
            }
        }
        return errorMsg;
    }


    /**
     * 校验分组填写（后台处理）
     *
     * @param tableId 逻辑表ID
     * @param dataMap 数据
     * @return 检查结果
     */
    @Override
    public String checkRequiredGroup4handle(String versionId, String tableId, Map<String, Object> dataMap) {
        // This is the background variant used by checkParam. It reads the "I_" prefixed keys of
        // the row maps built in the upload handlers and takes versionId as a parameter.
        String errorMsg = "";
        List<Map<String, Object>> requiredGroupList = getRequiredGroupList(versionId, tableId);
        for (Map<String, Object> requiredGroupMap : requiredGroupList) {
            String nameListStr = (String) requiredGroupMap.get("NAMELIST");
            String[] codeList = StringUtils.split((String) requiredGroupMap.get("CODELIST"), ",");
            String codeValue = "";
            for (String code : codeList) {
                String val = (String) dataMap.get("I_" + code);
                if (StringUtils.isNotBlank(val)) {
                    codeValue += val;
                }
            }
            if (StringUtils.isBlank(codeValue)) {
                // The loop stops after the first failing group, so one row reports at most one
                // group error, in brackets with no numbering.
                errorMsg += "[" + nameListStr + "：必须填写其中一项。]";
                break;
            }
        }
        return errorMsg;
    }

    /**
     * 编辑数据
     *
     * @param editId       编辑id
     * @param dataMap      数据集合
     * @param taskCode     任务编号
     * @param versionId    版本id
     * @param tableId      表id
     * @param typeMap      类型
     * @param dataId       数据id
     * @param resMap       返回结果
     * @param editDataFrom 修改来源（1或2）
     * @return 编辑后的集合
     */
    @Override
    public Map<String, Object> editData(String editId, Map<String, Object> dataMap, String taskCode, String versionId, String tableId, Map<String, Object> typeMap, String dataId, Map<String, Object> resMap, String editDataFrom) {
        // Like saveData, this rejects the edit before any write when a required group is entirely
        // blank.
        String errorMsg = checkRequiredGroup(tableId, dataMap);
        if (StringUtils.isNotBlank(errorMsg)) {
            resMap.put("result", false);
            resMap.put("message", errorMsg);
            return resMap;
        }
        // The table code is resolved again from the table id; tableId is used both to find the
        // physical table and to refresh the size log.
        String tableCode = dataReportDao.getTableCodeById(tableId);
        //修改数据
        int res = dataReportDao.editData(dataMap, tableCode, typeMap, dataId);
        // The error table shares the data table's code with an "_E" suffix. The row named by
        // editId gets status 4 there even when the data update changed nothing.
        String tableCodeError = tableCode + "_E";
        Map<String, Object> errorParams = new HashMap<>();
        errorParams.put("status", 4);
        errorParams.put("editId", editId);
        errorParams.put("tableCodeError", tableCodeError);
        //修改错误表
        dataReportDao.updateErrorTableData(errorParams);
        // The report-size log is refreshed after every edit, whether or not the update touched a
        // row.
        dataReportDao.saveDataSize(tableId, tableCode, taskCode, versionId);
        if (res > 0) {
            // editDataFrom picks the trace zone: "1" gives "x2s", "2" gives "W2s", and any other
            // value, null included, keeps "s". The trace then records an edit ("e") for dataId.
            String zone = "s";
            String propStage = "";
            boolean isEditFromX = StringUtils.equals(editDataFrom, "1");//修改来源为1时区域为x2s
            boolean isEditFromW = StringUtils.equals(editDataFrom, "2");//修改来源为2时区域为W2s
            if (isEditFromX) {
                zone = "x2s";
                propStage = "x";
            } else if (isEditFromW) {
                zone = "W2s";
                propStage = "w";
            }
            //跟踪数据
            EsDataReportService.trace(dataId, tableCode, taskCode, zone, dataMap, "e", null, null);

            if (StringUtils.isNoneBlank(propStage)) {

            }
            // The success flag and message are set only when the DAO update returned a positive
            // count.
            resMap.put("result", true);
            resMap.put("message", "修改数据成功!");
        }
        return resMap;
    }

    /**
     * 文件上传
     *
     * @param filePathStr 文件路径
     * @param fileNameStr 文件名称
     * @param msg         返回的结果信息
     * @param headerMap   数据填报头信息
     * @param fileMsg     文件解析信息
     * @return null
     */
    @Override
    public Map<String, Object> uploadFile(String filePathStr, String fileNameStr, JSONObject msg, Map<String, Object> headerMap, QrtzFileParse fileMsg) throws Exception {
        // This method always returns null. Its outcome reaches the caller through msg, which each
        // processed file overwrites, so after several files msg reflects only the last non-blank
        // path.
        Map<String, Object> params = null;

        String taskCode = headerMap.get("taskCode").toString();//获取任务编号

        // 本地文件上传路径
        String tmpRootPath = PropertyConfigurer.getValue("upload.file.path") + taskCode;
        File file = new File(tmpRootPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        // Paths and names are paired by index after splitting on commas. A file name that itself
        // contains a comma shifts every later pair.
        String[] filePathArr = filePathStr.split(",");
        String[] fileNameArr = fileNameStr.split(",");

        for (int i = 0; i < filePathArr.length; i++) {
            String filePath = filePathArr[i];
            String fileName = fileNameArr[i];

            // Blank path entries are skipped without touching msg.
            if (!StringUtils.isBlank(filePath)) {
                File requestFile = new File(filePath);

                //上传文件的校验
                String errorMsg = checkFile(requestFile, headerMap);
                // A failed check records the error in msg and skips only this file. The loop then
                // goes on to the next pair.
                if (StringUtils.isNotBlank(errorMsg)) {
                    msg.put("result", false);
                    msg.put("message", errorMsg);
                } else {
                    // 新文件
                    File serverFile = new File(tmpRootPath + File.separator + System.currentTimeMillis() + "_" + fileName);
                    Date date = new Date();
                    serverFile.setLastModified(date.getTime());
                    // 复制到新文件
                    FileCopyUtils.copy(requestFile, serverFile);

                    //填充实体数据
                    QrtzFileParse fileParse = new QrtzFileParse();
                    // The parse job starts as a copy of the caller's template fileMsg. Path, name,
                    // creator, time and the awaiting-parse status are then set per file, so one
                    // template can serve several files.
                    BeanUtils.copyProperties(fileMsg, fileParse);
                    fileParse.setFilePath(serverFile.getPath());
                    fileParse.setFileName(fileName);
                    fileParse.setCreateUser(CommonUtil.getCurrentUserId());
                    fileParse.setCreateTime(date);
                    fileParse.setStatus(Integer.parseInt(FileParseStatsEnmu.待解析.getKey()));

                    // The storing host's name and address default to "未知". The finally block
                    // writes whichever values are present, so a failed local-host lookup still
                    // saves the job.
                    String hostName = "未知";
                    String hostAddress = "未知";
                    try {
                        InetAddress address = InetAddress.getLocalHost();   //获取的是本地的IP地址
                        hostName = address.getHostName();
                        hostAddress = address.getHostAddress();
                    } catch (UnknownHostException e) {
                        logger.error(e.getMessage(), e);
                    } finally {
                        fileParse.setFileStorageHostName(hostName);
                        fileParse.setFileStorageHostAddress(hostAddress);
                    }

                    // Saving this record is what queues the file. handleUpFile later processes it
                    // through a map carrying filePath, taskCode, tablecode and the other keys it
                    // reads.
                    dataReportDao.save(fileParse);

                    msg.put("result", true);
                    msg.put("message", "文件已上传成功，解析完成后会以系统消息通知，请耐心等待");
                }
            }
        }

        return params;
    }

    /**
     * 上传文件的校验
     *
     * @param requestFile 请求的文件
     * @param headerMap   数据头
     * @return 校验后的结果
     */
    @Override
    public String checkFile(File requestFile, Map<String, Object> headerMap) {
        String errorMsg = "";
        // The extension after the last dot is lower-cased, so "DATA.XLSX" is accepted. A name with
        // no dot yields an empty extension and is rejected as the wrong file type.
        String fileType = StringUtils.substringAfterLast(requestFile.getName(), ".").toLowerCase();//获取文件名后缀
        long fileSize = requestFile.length();//获取文件大小
        if (StringUtils.equals(fileType, "xls")) {
            // 20971520 bytes is 20 × 1024 × 1024, matching the 20M in the message. The same limit
            // applies to both Excel formats, and the size is checked before the file is opened.
            if (fileSize > 20971520) {//大于20M
                errorMsg = "上传的excel文件不能超过20M！";
            } else {
                errorMsg = checkXlsFile(requestFile, headerMap);
            }
        } else if (StringUtils.equals(fileType, "xlsx")) {
            if (fileSize > 20971520) {//大于20M
                errorMsg = "上传的excel文件不能超过20M！";
            } else {
                errorMsg = checkXlsxFile(requestFile, headerMap);
            }
        } else {
            errorMsg = "上传的文件类型不正确！";
        }
        return errorMsg;
    }

    /**
     * xls类型文件检查
     *
     * @param requestFile 请求的文件
     * @param headerMap   数据头
     * @return 校验后的结果
     */
    @Override
    public String checkXlsFile(File requestFile, Map<String, Object> headerMap) {
        // headerMap must carry tablecode, departmentcode and codeList. The first two are unboxed
        // with toString, so a missing key throws before the try block starts.
        String tablecode = headerMap.get("tablecode").toString();//逻辑表编号
        String departmentcode = headerMap.get("departmentcode").toString();//部门编号
        List<String> codeList = (List) headerMap.get("codeList");//字段编号集合
        String errorMsg = "";
        try {
            Workbook wb = new HSSFWorkbook(new FileInputStream(requestFile));
            Sheet sheet = wb.getSheetAt(0);//得到第一个sheet
            //获取行数（获取当前的行编号）
            int rowNum = sheet.getLastRowNum();
            if (rowNum < 3) {//当行数小于3的时候
                errorMsg = "请上传至少要有一条数据的文件！";
            } else if (rowNum < 4) {//当行数小于4的时候
                errorMsg = "请上传至少要有一条数据的文件！";
            } else {
                Row firstRow = sheet.getRow(0);//拿到excel的第一行
                Row secondRow = sheet.getRow(1);//拿到excel的第二行
                Row thirdRow = sheet.getRow(2);//拿到excel的第三行
                List<String> firstRowVal = new ArrayList<>();//第一行集合
                List<String> secondRowVal = new ArrayList<>();//第二行集合
                List<String> thirdRowVal = new ArrayList<>();//第三行集合

                // Titles and their values are read pairwise up to the first row's cell count.
                // Every cell text is upper-cased, so comparisons here ignore case.
                for (int i = 0; i < firstRow.getLastCellNum(); i++) {//firstRow.getLastCellNum()得到当前第一行中的单元格总数
                    firstRowVal.add(FileUtils.getCell(firstRow.getCell(i)).toUpperCase());//getCell(firstRow.getCell(i))是单元格里面的值，然后把这个值转化成Upper
                    secondRowVal.add(FileUtils.getCell(secondRow.getCell(i)).toUpperCase());//将第二行中的单元格中的数据转化成Upper
                }

                //标题行定义
                List<String> firstRowTmp = Arrays.asList(FileConstants.firstLineTmp);//标准模板的标题行
                // The title row must match the standard template in FileConstants. The tablecode
                // and departmentcode columns are then found by title, so their position in the
                // template does not matter.
                if (FileUtils.compare(firstRowTmp, firstRowVal)) {//FileUtils.compare 和 excel来对比 第一行区别
                    for (int i = 0; i < firstRowVal.size(); i++) {
                        if (StringUtils.equalsIgnoreCase("tablecode", firstRowVal.get(i))) {

                            //比较上传的文件的第一行中的tablecode内容是否正确
                            if (!StringUtils.equalsIgnoreCase(tablecode, "JC_" + secondRowVal.get(i))) {

                                //如果不正确，提示错误信息
                                errorMsg = "[tablecode]值应该为：[" + tablecode + "] ";//expectCode：期望的表名
                            }
                        } else if (StringUtils.equalsIgnoreCase("departmentcode", firstRowVal.get(i))) {

                            //比较上传的文件的第一行中的departmentcode内容是否正确
                            if (!StringUtils.equalsIgnoreCase(departmentcode, secondRowVal.get(i))) {

                                //如果不正确，提示错误信息
                                errorMsg = "[departmentcode]值应该为：[" + departmentcode + "] ";
                            }
                        }
                    }
                } else {
                    // With a wrong title row, the field-code row is never compared, because the
                    // check below runs only while errorMsg is still blank.
                    errorMsg = "标题行内容不正确，请使用标准模板！";
                }

                //第3行数据比对
                if (StringUtils.isBlank(errorMsg)) {//如果errorMsg的信息为空，执行下面for循环
                    for (int i = 0; i < thirdRow.getLastCellNum(); i++) {
                        //获取第三行的数据全部都转换成大写
                        thirdRowVal.add(FileUtils.getCell(thirdRow.getCell(i)).toUpperCase());
                    }

                    //比较第三行的表字段内容
                    if (!FileUtils.compare(codeList, thirdRowVal)) {

                        //如果不正确，提示错误信息
                        errorMsg = "表字段与数据库不匹配，请使用标准模板！";
                    }
                }
            }
        } catch (Exception e) {
            // Any read failure replaces whatever message was built so far, and the cause is
            // logged.
            errorMsg = "读取文件失败！";
            logger.error(e.getMessage(), e);
        }

        return errorMsg;
    }

    /**
     * xlsx类型文件检查（用于校验数据是否正确）
     *
     * @param requestFile 请求的文件
     * @param headerMap   数据头
     * @return 校验后的结果
     */
    @Override
    public String checkXlsxFile(File requestFile, Map<String, Object> headerMap) {
        String tablecode = headerMap.get("tablecode").toString();
        String departmentcode = headerMap.get("departmentcode").toString();
        List<String> codeList = (List) headerMap.get("codeList");
        String errorMsg = "";

        try {
            // The reader is asked for at least five columns, or as many as codeList holds when
            // that is more than five. A codeList of 3 reads 5 columns; one of 8 reads 8.
            int columnCnt = 5;
            if (!codeList.isEmpty() && codeList.size() > 5) { //大于5表示当前的字段数大于5
                columnCnt = codeList.size();
            }
            //readerExcelByRownum  根据行数读取数据   （根据文件的实现读取数据）
            List<String[]> recordList = XLSXCovertCSVReader.readerExcelByRownum(new FileInputStream(requestFile), "", columnCnt, 10);

            // At least five records must come back, so a header-only file with no fifth row is
            // rejected.
            if (recordList == null || recordList.isEmpty() || recordList.size() < 5) {
                errorMsg = "请上传至少要有一条数据的文件！";
            } else {
                List<String> firstRowVal = new ArrayList<>(); //excel中的第一行，数据转化成大写
                List<String> secondRowVal = new ArrayList<>();//excel中的第二行，数据转化成大写
                List<String> thirdRowVal = new ArrayList<>(); //excel中的第三行，数据转化成大写

                // Blank cells are dropped rather than kept as empty entries. Titles and values are
                // therefore matched by their position among non-blank cells, unlike the xls check,
                // which keeps every position.
                for (String cell : recordList.get(0)) {//recordList .get(0)解析数据的第一行
                    if (StringUtils.isNotBlank(cell)) {
                        firstRowVal.add(cell.toUpperCase());
                    }
                }

                for (String cell : recordList.get(1)) {//recordList .get(1)解析数据的第二行
                    if (StringUtils.isNotBlank(cell)) {
                        secondRowVal.add(cell.toUpperCase());
                    }
                }

                //标题行定义
                List<String> firstRowTmp = Arrays.asList(FileConstants.firstLineTmp);//一个常量
                if (FileUtils.compare(firstRowTmp, firstRowVal)) {//比较excel文件中的标题行是否匹配
                    for (int i = 0; i < firstRowVal.size(); i++) {
                        if (StringUtils.equalsIgnoreCase("tablecode", firstRowVal.get(i))) {
                            if (!StringUtils.equalsIgnoreCase(tablecode, "JC_" + secondRowVal.get(i))) {
                                // The expected value is shown without its first three characters,
                                // the form the sheet holds. The xls check shows the full prefixed
                                // code instead.
                                errorMsg = "[tablecode]值应该为：[" + StringUtils.substring(tablecode, 3) + "] ";
                            }
                        } else if (StringUtils.equalsIgnoreCase("departmentcode", firstRowVal.get(i))) {
                            if (!StringUtils.equalsIgnoreCase(departmentcode, secondRowVal.get(i))) {//equalsIgnoreCase判断第二行是否和 departmentcode 相同的
                                errorMsg = "[departmentcode]值应该为：[" + departmentcode + "] ";
                            }
                        }
                    }
                } else {
                    errorMsg = "标题行内容不正确，请使用标准模板！";//判断第一行是否和标准模板一致
                }

                //第3行数据比对
                if (StringUtils.isBlank(errorMsg)) {//errorMsg值为空
                    // Blank cells in the code row are dropped before comparing with codeList, so
                    // trailing empty columns do not break the match.
                    for (String cell : recordList.get(2)) {//获取excel的第三行
                        if (StringUtils.isNotBlank(cell)) {
                            cell = cell.toUpperCase();
                            thirdRowVal.add(cell);
                        }
                    }
                    //（判断excel第三行和codelist是否匹配）
                    if (!FileUtils.compare(codeList, thirdRowVal)) {

                        //如果不正确，提示错误信息
                        errorMsg = "表字段与数据库不匹配，请使用标准模板！";
                    }
                }
            }
        } catch (Exception e) {
            errorMsg = "读取文件失败！";
            logger.error(e.getMessage(), e);
        }

        return errorMsg;
    }

    @Override
    public Pageable<Map<String, Object>> getFileList(String fileListPath) {
        // Lists one upload folder as a single page holding every file. The page size and total
        // records both equal the file count.
        List<Map<String, Object>> fileList = new ArrayList<>();
        File allFile = new File(fileListPath);
        String[] fileNameList = allFile.list();
        for (String fileRealName : fileNameList) {
            File file = new File(fileListPath + File.separator + fileRealName);
            // The display name is the part after the first underscore, undoing the timestamp
            // prefix added by uploadFile. "1700000000000_report.xls" shows as "report.xls".
            String fileName = StringUtils.substringAfter(fileRealName, "_");
            String filesize = FileUtils.convertFileSize(file.length());

            Calendar cd = Calendar.getInstance();
            cd.setTimeInMillis(file.lastModified());
            // The upload time is the file's last-modified time, formatted to the second.
            String uploadTime = DateUtils.format(cd.getTime(), "yyyy-MM-dd HH:mm:ss");

            Map<String, Object> fileMap = new HashMap<>();
            fileMap.put("fileRealName", fileRealName);
            fileMap.put("fileName", fileName);
            fileMap.put("fileSize", filesize);
            fileMap.put("uploadTime", uploadTime);
            fileList.add(fileMap);
        }

        Pageable<Map<String, Object>> pageable = new SimplePageable();
        pageable.addData(fileList);
        pageable.setCurrentPage(1);
        pageable.setPageSize(fileList.size());
        pageable.setTotalPages(1);
        pageable.setTotalRecords(fileList.size());

        return pageable;
    }

    /**
     * 删除文件
     *
     * @param filePath 文件路径
     * @return 删除结果
     */
    @Override
    public boolean deleteFile(String filePath) {
        // Returns File.delete's own result: false when nothing was deleted, and also false when an
        // exception was logged.
        try {
            File file = new File(filePath);
            return file.delete();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * 文件处理
     *
     * @param fileMap 文件信息
     * @return 文件处理结果
     */
    @Override
    public Map<String, Integer> handleUpFile(HashMap<String, Object> fileMap) throws Exception {
        // Dispatches on the stored file's extension, ignoring case. Only xls and xlsx are handled;
        // any other extension returns null rather than an empty count map.
        String filePath = fileMap.get("filePath").toString();//filePath为文件路径
        String fileType = StringUtils.substringAfterLast(filePath, ".");//获取文件名后缀
        HashMap<String, Integer> insCnt = null;
        if (StringUtils.equalsIgnoreCase(fileType, "xls")) {
            insCnt = handleXlsFile(fileMap);
        } else if (StringUtils.equalsIgnoreCase(fileType, "xlsx")) {//excel的类型是.xlsx
            insCnt = handleXlsxFile(fileMap);
        }
        return insCnt;
    }

    /**
     * 处理xls文件
     *
     * @param fileMap 文件信息
     * @return 处理结果
     */
    @Override
    public HashMap<String, Integer> handleXlsFile(HashMap<String, Object> fileMap) {//用于计算当excel的类型是.xls的时候的文件处理
        // Three counters are returned. successSize counts rows inserted with no validation error.
        // failSize counts rows that failed validation and were copied to the error table.
        // errorSize ends up as the number of rows whose insert failed.
        HashMap<String, Integer> allCnt = new HashMap<>();
        int successSize = 0;
        int failSize = 0;
        int errorSize = 0;

        try {
            String filePath = fileMap.get("filePath").toString();//filePath文件路径
            String taskCode = fileMap.get("taskCode").toString();//taskCode填报编号
            String tablecode = fileMap.get("tablecode").toString();//tablecode表编号
            String createUser = fileMap.get("createUser").toString();//填报人
            String departmentcode = fileMap.get("departmentcode").toString();//部门编号
            String departmentName = fileMap.get("departmentName").toString();//部门名称
            Date createTime = (Date) fileMap.get("createTime");//创建时间

            File upFile = new File(filePath);
            Workbook wb = null;
            // The workbook class is chosen from the file name through FileUtils.isExcel2007, so an
            // .xls file is read with the HSSF model unless that helper reports otherwise.
            if (FileUtils.isExcel2007(upFile.getName())) {
                wb = new XSSFWorkbook(new FileInputStream(upFile));
            } else {
                wb = new HSSFWorkbook(new FileInputStream(upFile));
            }

            Sheet sheet = wb.getSheetAt(0);//获取第一个sheet
            // getLastRowNum is zero-based, so one is added to get a row count that the loop walks
            // by zero-based index j.
            int rowNum = sheet.getLastRowNum() + 1; //总行数
            String[] buffer = null;
            String[] thirdLineArr = null;
            String columnLine = null;
            String columnLineForSql = null;
            String valuesLineForSql = null;

            // The department is looked up once by its code. Its id is written into every
            // error-table row, so a department code with no match fails only when a row needs that
            // id.
            SysDepartment dept = unique(SysDepartment.class, QueryCondition.eq("code", departmentcode));
            List<Integer> errorLineNums = new ArrayList<>();
            for (int j = 0; j < rowNum; j++) {//rowNum表示总行数
                Row row = sheet.getRow(j);
                // A row is skipped when it is missing, has no cells, or all its cell texts join to
                // a blank string. Empty rows between data rows therefore add nothing.
                if (row != null && row.getLastCellNum() >= 1) {
                    buffer = FileUtils.getRow(row, row.getLastCellNum());//获取每一行excel的值
                    String bufferStr = "";
                    for (String str : buffer) {
                        bufferStr += str;
                    }
                    if (StringUtils.isBlank(bufferStr)) {//如果excel中的值为空
                        continue;
                    }
                    //上传第三行是标题行
                    if (j == 2) {
                        checkColumnCodes(tablecode, buffer);
                        thirdLineArr = buffer;
                        // Three strings are built once from the code row: a pipe-joined list, a
                        // comma-joined column list for the INSERT, and the matching named
                        // placeholders from getColumnForSql.
                        columnLine = StringUtils.join(thirdLineArr, "|").toUpperCase();
                        columnLineForSql = StringUtils.join(thirdLineArr, ",").toUpperCase();
                        valuesLineForSql = getColumnForSql(tablecode, thirdLineArr);
                        //从第5行开始插入数据
                    } else if (j > 3) {
                        // Each data row is re-read to the code row's width, so every column code
                        // gets a value by position even when the row ends early.
                        buffer = FileUtils.getRow(row, thirdLineArr.length);
                        //组装SQL参数 Map
                        HashMap<String, Object> param = new HashMap<>();
                        String[] dataLine = buffer;
                        for (int i = 0; i < thirdLineArr.length; i++) {
                            // Parameter names are the column codes with an "I_" prefix, matching
                            // the ":I_" placeholders from getColumnForSql.
                            param.put("I_" + thirdLineArr[i], dataLine[i]);
                        }
                        param.put("I_TASK_CODE", taskCode);
                        param.put("I_CREATE_USER", createUser);
                        param.put("I_CREATE_TIME", createTime);
                        param.put("I_DEPT_CODE", departmentcode);
                        param.put("I_DEPT_NAME", departmentName);
                        param.put("I_INSERT_TYPE", ReportWayEnmu.文件上传.getKey());
                        param.put("I_TABLE_VERSION_ID", fileMap.get("versionId"));

                        //检查参数
                        String errorMsg = checkParam(param, fileMap);

                        String id = UUID.randomUUID().toString().replaceAll("-", "");
                        // A row is inserted even when it fails validation. The failure is recorded
                        // as status "999" on the row itself, while clean rows get "9".
                        String status = "9";//默认的状态为通过
                        //如果错误信息非空
                        if (StringUtils.isNotBlank(errorMsg)) {
                            status = "999";//状态为不通过
                        }

                        //拼接sql
                        StringBuilder sql = new StringBuilder();
                        sql.append("INSERT INTO ");
                        sql.append(tablecode + " (");
                        sql.append(columnLineForSql);
                        sql.append(", TASK_CODE");
                        sql.append(", CREATE_USER");
                        sql.append(", STATUS");
                        sql.append(", DEPT_CODE");
                        sql.append(", ID");
                        sql.append(", INSERT_TYPE");
                        sql.append(", DEPT_NAME, TABLE_VERSION_ID");
                        sql.append(", CREATE_TIME ) VALUES ( ");
                        sql.append(valuesLineForSql);
                        sql.append(", :I_TASK_CODE");
                        sql.append(", :I_CREATE_USER");
                        // Status and id are placed into the SQL as literals. Both come from this
                        // method, a fixed string and a UUID hex, while every sheet value goes
                        // through a named parameter.
                        sql.append(", '" + status + "'");
                        sql.append(", :I_DEPT_CODE");
                        sql.append(", '" + id + "'");
                        sql.append(", :I_INSERT_TYPE");
                        sql.append(", :I_DEPT_NAME, :I_TABLE_VERSION_ID");
                        sql.append(", :I_CREATE_TIME)");

                        try {
                            //插入数据
                            int insCnt = dataReportDao.insertData(sql.toString(), param);
                            // A negative insert count is treated like an exception: the row index
                            // goes to the error list for the error workbook.
                            if (insCnt < 0) {
                                errorLineNums.add(j);
                                errorSize++;
                            } else {
                                // Rows that failed validation are still inserted and traced, but
                                // do not count as successes. The trace records a
                                // collection-storage event in zone "s" and includes the source
                                // file path.
                                if (StringUtils.isBlank(errorMsg)) {
                                    successSize++;
                                }
                                param.put("FILEPATH", filePath);
                                //数据跟踪
                                EsDataReportService.trace(id, tablecode, String.valueOf(param.get("I_TASK_CODE")), "s", param, "i", DataTraceItemEnum.数据采集入库.getKey(), DataTraceItemTypeEnum.数据采集.getKey());
                            }

                            // Rows that failed validation are also copied to the error table.
                            // Plain column codes are used as keys here, without the "I_" prefix,
                            // together with the error reason and the new row's id as DATA_ID.
                            if (StringUtils.isNotBlank(errorMsg)) {
                                HashMap<String, Object> errorParam = new HashMap<>();
                                String[] columns = columnLineForSql.split(",");
                                for (int i = 0; i < columns.length; i++) {
                                    errorParam.put(columns[i], dataLine[i]);
                                }
                                errorParam.put("I_TASK_CODE", taskCode);
                                errorParam.put("I_ERROR_REASON", errorMsg);
                                errorParam.put("I_CREATE_TIME", createTime);
                                errorParam.put("I_CREATE_USER", createUser);
                                errorParam.put("I_TABLE_VERSION_ID", fileMap.get("versionId"));
                                errorParam.put("DEPT_CODE", departmentcode);
                                errorParam.put("DEPT_NAME", departmentName);
                                errorParam.put("DATA_ID", id);
                                // This is the only use of dept. A department code with no match
                                // throws at this point, and the catch below books the row as an
                                // error.
                                errorParam.put("DEPT_ID", dept.getId());

                                //插入错误数据
                                dataReportDao.insertErrorData(errorParam, tablecode, ReportWayEnmu.文件上传.getKey());
                                failSize++;
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            errorLineNums.add(j);
                            errorSize++;
                        }
                    }
                }
            }

            //生成错误文件
            if (errorLineNums.size() > 0) {
                createErrorXlsExcel(fileMap, errorLineNums);//生成错误文件
                errorSize = errorLineNums.size();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Failures outside the per-row catch, such as an unreadable file or an unknown column
            // code, are rethrown unchecked, so the caller receives no partial counts.
            throw new RuntimeException(e);
        }

        allCnt.put("successSize", successSize);
        allCnt.put("failSize", failSize);
        allCnt.put("errorSize", errorSize);
        return allCnt;
    }

    /**
     * 处理Xlsx文件
     *
     * @param fileMap 文件信息
     * @return 处理结果
     */
    @Override
    public HashMap<String, Integer> handleXlsxFile(HashMap<String, Object> fileMap) {
        HashMap<String, Integer> allCnt = new HashMap<>();
        int successSize = 0;
        int failSize = 0;
        int errorSize = 0;

        try {
            String filePath = fileMap.get("filePath").toString();
            String taskCode = fileMap.get("taskCode").toString();
            String tablecode = fileMap.get("tablecode").toString();
            String createUser = fileMap.get("createUser").toString();
            String departmentcode = fileMap.get("departmentcode").toString();
            String departmentName = fileMap.get("departmentName").toString();
            Date createTime = (Date) fileMap.get("createTime");
            // Unlike handleXlsFile, versionId is read as a string up front. A missing versionId
            // throws here, not later in checkParam.
            String versionId = fileMap.get("versionId").toString();

            List<String> codeList = (List) fileMap.get("codeList");
            int columnCnt = 5;
            // The column count has a floor of 5, as in checkXlsxFile. A codeList of 5 or more uses
            // its own size.
            if (!codeList.isEmpty() && codeList.size() > 4) {
                columnCnt = codeList.size();
            }

            //readerExcel根据文件读取数据
            List<String[]> recordList = XLSXCovertCSVReader.readerExcel(filePath, "", columnCnt);

            int rowNum = 0;
            String columnForSql = "";
            String valuesForSql = "";
            String[] thirdLineArr = null;
            SysDepartment dept = unique(SysDepartment.class, QueryCondition.eq("code", departmentcode));
            List<Integer> errorLineNums = new ArrayList<>();
            for (String[] record : recordList) {
                // rowNum counts records from 1, so 3 is the code row and data starts at 5. These
                // one-based numbers are the ones put into errorLineNums and read by
                // createErrorXlsxExcel.
                rowNum++;
                if (rowNum == 3) {//上传第三行是标题行
                    checkColumnCodes(tablecode, record);
                    thirdLineArr = record;
                    // Blank code cells are dropped from the column list. The trailing comma is cut
                    // off by the substring, so a code row with no non-blank cell would throw here.
                    for (int j = 0; j < record.length; j++) {
                        if (StringUtils.isNotBlank(record[j])) {
                            columnForSql += record[j] + ",";
                        }
                    }
                    columnForSql = columnForSql.substring(0, columnForSql.length() - 1);
                    valuesForSql = getColumnForSql(tablecode, record);
                } else if (rowNum > 4) {//取第5行数据进行插入
                    String[] dataLine = record;

                    //组装SQL参数 Map
                    HashMap<String, Object> param = new HashMap<>();
                    for (int i = 0; i < thirdLineArr.length; i++) {
                        if (StringUtils.isNotBlank(thirdLineArr[i])) {
                            // Values are bound only for non-blank codes, and null cells become
                            // empty strings. Data positions still follow the full code row, so a
                            // blank code column also drops its data.
                            param.put("I_" + thirdLineArr[i], dataLine[i] == null ? "" : dataLine[i]);//put到param中去
                        }
                    }
                    param.put("I_TASK_CODE", taskCode);
                    param.put("I_CREATE_USER", createUser);
                    param.put("I_CREATE_TIME", createTime);
                    param.put("I_DEPT_CODE", departmentcode);
                    param.put("I_DEPT_NAME", departmentName);
                    param.put("I_TABLE_VERSION_ID", versionId);
                    param.put("I_INSERT_TYPE", ReportWayEnmu.文件上传.getKey());

                    //检查参数
                    String errorMsg = checkParam(param, fileMap);//对文件的校验   若出现错误需要将数据迁移到ERROR表中去
                    String id = UUID.randomUUID().toString().replaceAll("-", "");
                    //默认的状态为通过
                    String status = "9";
                    //如果错误信息非空
                    if (StringUtils.isNotBlank(errorMsg)) {
                        status = "999";//状态为不通过
                    }
                    //拼接sql
                    StringBuilder sql = new StringBuilder();
                    sql.append("INSERT INTO ");
                    sql.append(tablecode + " (");
                    sql.append(columnForSql);
                    sql.append(", TASK_CODE");
                    sql.append(", CREATE_USER");
                    sql.append(", STATUS");
                    sql.append(", DEPT_CODE");
                    sql.append(", ID");
                    sql.append(", INSERT_TYPE");
                    sql.append(", DEPT_NAME");
                    sql.append(", TABLE_VERSION_ID");
                    sql.append(", CREATE_TIME ) VALUES ( ");
                    sql.append(valuesForSql);
                    sql.append(", :I_TASK_CODE");
                    sql.append(", :I_CREATE_USER");
                    sql.append(", '" + status + "'");
                    sql.append(", :I_DEPT_CODE");
                    sql.append(", '" + id + "'");
                    sql.append(", :I_INSERT_TYPE");
                    sql.append(", :I_DEPT_NAME");
                    sql.append(", :I_TABLE_VERSION_ID");
                    sql.append(", :I_CREATE_TIME)");
                    try {
                        //插入数据
                        dataReportDao.insertData(sql.toString(), param);
                        // Only clean rows are traced in this variant. Rows with status "999" are
                        // inserted without a trace.
                        if (StringUtils.isBlank(errorMsg)) {
                            successSize++;
                            param.put("FILEPATH", filePath);
                            //数据跟踪
                            EsDataReportService.trace(id, tablecode, String.valueOf(param.get("I_TASK_CODE")), "s", param, "i", DataTraceItemEnum.数据采集入库.getKey(), DataTraceItemTypeEnum.数据采集.getKey());
                        }

                        if (StringUtils.isNotBlank(errorMsg)) {
                            // valuesForErr builds a pipe-joined copy of the row's values under
                            // non-blank codes. Nothing after this reads it.
                            String valuesForErr = "";
                            for (int j = 0; j < thirdLineArr.length; j++) {
                                if (StringUtils.isNotBlank(thirdLineArr[j])) {
                                    valuesForErr += (StringUtils.isBlank(record[j]) ? "" : record[j]) + "|";
                                }
                            }
                            valuesForErr = valuesForErr.substring(0, valuesForErr.length() - 1);

                            HashMap<String, Object> errorParam = new HashMap<>();
                            String[] columns = columnForSql.split(",");
                            for (int i = 0; i < columns.length; i++) {
                                // Error-table values are taken by position from the data row
                                // against the compacted column list. They line up with their codes
                                // only when no blank code cell comes before them.
                                errorParam.put(columns[i], dataLine[i]);
                            }
                            errorParam.put("I_TASK_CODE", taskCode);
                            errorParam.put("I_ERROR_REASON", errorMsg);
                            errorParam.put("I_CREATE_TIME", createTime);
                            errorParam.put("I_CREATE_USER", createUser);
                            errorParam.put("I_TABLE_VERSION_ID", versionId);
                            errorParam.put("DEPT_CODE", departmentcode);
                            errorParam.put("DEPT_NAME", departmentName);
                            errorParam.put("DATA_ID", id);
                            errorParam.put("DEPT_ID", dept.getId());

                            //将错误数据插入到错误表
                            dataReportDao.insertErrorData(errorParam, tablecode, ReportWayEnmu.文件上传.getKey());
                            failSize++;
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        errorLineNums.add(rowNum);
                        errorSize++;
                    }
                }
            }

            //生成错误文件
            if (errorLineNums.size() > 0) {
                // The error workbook is built from the one-based record numbers collected above,
                // and errorSize becomes that list's size.
                createErrorXlsxExcel(fileMap, errorLineNums);
                errorSize = errorLineNums.size();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }

        allCnt.put("successSize", successSize);
        allCnt.put("failSize", failSize);//失败的条数
        allCnt.put("errorSize", errorSize);//错误的条数
        return allCnt;
    }

    /**
     * 检查参数
     *
     * @param param   参数
     * @param fileMap fileMap
     * @return 检查结果
     */
    @Override
    public String checkParam(HashMap<String, Object> param, HashMap<String, Object> fileMap) {
        // The "checkdate" dictionary keys are gathered into a list that nothing later in this
        // method reads.
        List<Map<String, Object>> checkDateList = dictionaryDao.getDicByGroupKey("checkdate");

        List<String> checkDates = new ArrayList<>();
        if (checkDateList != null) {
            for (Map<String, Object> m : checkDateList) {
                checkDates.add((String) m.get("DICT_KEY"));
            }
        }

        // fileMap must carry tableId and versionId. Both are also read again inside checkDate.
        String tableId = fileMap.get("tableId").toString();
        String versionId = fileMap.get("versionId").toString();

        // A row with a completely blank required group returns at once with only that message, so
        // no date, length, type or rule check runs on it.
        String errorMsg = checkRequiredGroup4handle(versionId, tableId, param);
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }

        //根据逻辑表Id获取表格字段信息
        List<Map<String, Object>> tableMsg = dataReportDao.getTable(tableId, versionId);
        // The begin/end date comparison runs before the column loop. Its message starts errorMsg,
        // and column errors are appended after it.
        errorMsg = checkDate(param, fileMap);//errorMsg校验错误信息

        //遍历字段信息
        for (Map<String, Object> columnMap : tableMsg) {
            String columnCode = columnMap.get("CODE").toString();
            //字段值
            Object valueObj = param.get("I_" + columnCode);

            //是否必填(默认否)
            boolean columnRequired = false;

            String requiredGroup = (String) columnMap.get("REQUIRED_GROUP");
            //如果没有必填分组，则按NULLABLE验证
            if (StringUtils.isBlank(requiredGroup)) {
                // The required-group check takes over for columns in a group. Otherwise the column
                // is required when NULLABLE parses as "true", ignoring case. Any other text,
                // "false" included, leaves it optional.
                columnRequired = Boolean.parseBoolean(columnMap.get("NULLABLE").toString());
            }

            //字段类型
            String columnType = columnMap.get("TYPE").toString();

            //字段长度
            int columnLength = Integer.parseInt(MapUtils.getString(columnMap, "LENGTH", "0"));
            String columnId = columnMap.get("ID").toString();

            // 获取该字段的校验规则
            List<Map<String, Object>> ruleList = dataReportDao.getRules(versionId, columnId, CollectionTaskEnum.校验数据.getKey());

            //非空验证
            if (columnRequired && (valueObj == null || StringUtils.isBlank(valueObj.toString()))) {
                errorMsg += "[" + columnCode + ":不能为空]";
            } else if (valueObj != null && StringUtils.isNotBlank(valueObj.toString())) {
                //长度验证（字符和日期类型不再校验规则）
                if (StringUtils.equalsIgnoreCase(columnType, "VARCHAR2")) {
                    // VARCHAR2 values are checked only by character count and then skip the rules.
                    // With LENGTH 10, a 12-character value adds "[CODE:长度超过10]". A missing LENGTH
                    // defaults to 0, so any non-blank value then fails.
                    if (valueObj.toString().length() > columnLength) {
                        errorMsg += "[" + columnCode + ":长度超过" + columnLength + "]";
                    }
                    continue;
                } else if (StringUtils.equalsIgnoreCase(columnType, "DATE")) {//日期格式验证
                    Date valueDate = FileUtils.strToDate(valueObj.toString());
                    if (null == valueDate) {
                        errorMsg += "[" + columnCode + ":不是标准的日期格式]";
                    } else {
                        // A valid DATE value replaces the text in param with a Date object, so the
                        // later insert binds a real date. DATE columns also skip the rules.
                        param.put("I_" + columnCode, valueDate);
                    }
                    continue;
                } else if (StringUtils.equalsIgnoreCase(columnType, "NUMBER")) {//数值格式验证
                    boolean isInt = FileUtils.isNumber(valueObj.toString());
                    if (!isInt) {
                        errorMsg += "[" + columnCode + ":不是数字]";
                        // Only NUMBER values that pass the number check go on to the rules. Every
                        // other type reaches the rules without a type check.
                        continue;
                    }
                }

                if (ruleList != null && ruleList.size() > 0) {
                    for (Map<String, Object> ruleMap : ruleList) {
                        String pattern = MapUtils.getString(ruleMap, "PATTERN", "");
                        String msg = MapUtils.getString(ruleMap, "MSG", "");
                        String ruleType = MapUtils.getString(ruleMap, "RULE_TYPE", "");
                        String defaultValue = MapUtils.getString(ruleMap, "DEFAULT_VALUE", "");
                        // Rules are tried in the DAO's order. Type 0 is a full-string regex match
                        // that stops at the first mismatch. Types 2, 3 and 5 always end the scan
                        // after acting, so later rules never run for that column. Types 1 and 4 do
                        // nothing here.
                        if ("0".equals(ruleType)) {
                            boolean res = Pattern.matches(pattern, valueObj.toString());
                            if (!res) {
                                errorMsg += "[" + columnCode + ":" + msg + "]";
                                break;
                            }
                        } else if ("1".equals(ruleType)) {
                        } else if ("2".equals(ruleType)) {
                            // Rule type 2 overwrites a non-blank value with the rule's
                            // DEFAULT_VALUE in the bound parameters. The value is never checked
                            // further.
                            valueObj = defaultValue;
                            param.put("I_" + columnCode, defaultValue);
                            break;
                        } else if ("3".equals(ruleType)) {
                            // Rule type 3 compares the parsed date with the current time and
                            // allows today and earlier.
                            Date valueDate = FileUtils.strToDate(valueObj.toString());
                            if (valueDate.getTime() > (new Date()).getTime()) {
                                errorMsg += "[" + columnCode + ":不能大于当前日期]";
                            }
                            break;
                        } else if ("4".equals(ruleType)) {

                        } else if ("5".equals(ruleType)) {
                            // Rule type 5 validates the value as an identity card number through
                            // IDCardUtil.
                            boolean checkIdResult = IDCardUtil.isIDCard((String) valueObj);
                            if (!checkIdResult) {
                                errorMsg += "[" + columnCode + ":身份证件校验不通过]";
                            }
                            break;
                        }
                    }
                }
            }
        }

        return errorMsg;
    }

    /**
     * 获取列sql
     *
     * @param tableCode  表编号
     * @param columnArr 数组
     * @return 插入语句中的值部分
     */
    @Override
    public String getColumnForSql(String tableCode, String[] columnArr) {
        // The first three characters of the table code are cut off, so the metadata is looked up
        // by the logical table code; "JC_ABC" is looked up as "ABC".
        tableCode = StringUtils.substring(tableCode, 3);//编号
        String valuesForSql = "";

        List<Map<String, Object>> tableMsgList = dataReportDao.getTableMessage(tableCode);
        Map<String, Object> typeResMap = new HashMap<>();
        for (Map<String, Object> tableMsgMap : tableMsgList) {
            String columnType = (String) tableMsgMap.get("TYPE");
            String columnCode = (String) tableMsgMap.get("CODE");
            // Columns whose metadata type is exactly CLOB are marked so that their placeholder
            // gets wrapped in TO_CLOB.
            if (StringUtils.equals("CLOB", columnType)) {
                typeResMap.put(columnCode, true);
            } else {
                typeResMap.put(columnCode, false);
            }
        }

        // Placeholders follow the order of columnArr and skip nulls and codes unknown to the
        // table. For ["name", "remark"] with REMARK a CLOB, the result is " :I_NAME,
        // TO_CLOB(:I_REMARK)" once the trailing comma is removed.
        for (int i = 0; i < columnArr.length; i++) {
            if (columnArr[i] != null) {
                String column = columnArr[i].toUpperCase();
                if (typeResMap.get(column) != null) {
                    if ((boolean) typeResMap.get(column)) {
                        valuesForSql = valuesForSql + " TO_CLOB(:I_" + column + ")" + ",";
                    } else {
                        valuesForSql = valuesForSql + " :I_" + column + ",";
                    }
                }
            }
        }
        return StringUtils.substringBeforeLast(valuesForSql, ",");
    }

    /**
     * 校验标题行字段编号是否都属于该表
     *
     * @param tableCode 表编号
     * @param columnArr 标题行字段编号
     */
    private void checkColumnCodes(String tableCode, String[] columnArr) {
        // Column codes come from the same prefix-stripped lookup as getColumnForSql. Upper-casing
        // the sheet's codes makes the test ignore case on that side only.
        List<Map<String, Object>> tableMsgList = dataReportDao.getTableMessage(StringUtils.substring(tableCode, 3));
        List<String> columnCodes = new ArrayList<>();
        for (Map<String, Object> tableMsgMap : tableMsgList) {
            columnCodes.add((String) tableMsgMap.get("CODE"));
        }
        for (String column : columnArr) {
            // Blank header cells are allowed; any other unknown code throws and aborts the upload
            // handler that called this.
            if (StringUtils.isNotBlank(column) && !columnCodes.contains(column.toUpperCase())) {
                throw new IllegalArgumentException("表字段与数据库不匹配：" + column);
            }
        }
    }

    /**
     * 获取规则列表
     *
     * @param version    版本
     * @param columnId   字段Id
     * @param userType   用户类型
     * @return 规则列表
     */
    @Override
    public List<Map<String, Object>> getRulesList(String version, String columnId, String userType) {
        // Passes through to the same rules query that checkParam issues per column, with the rule
        // kind as the third argument.
        return dataReportDao.getRules(version, columnId, userType);
    }

    /**
     * 获取校验分组列表
     *
     * @param versionId 版本id
     * @param tableId   表id
     * @return 获取的校验分组列表
     */
    @Override
    public List<Map<String, Object>> getRequiredGroupList(String versionId, String tableId) {
        // Each group row holds NAMELIST for the message and CODELIST, a comma-separated list of
        // column codes. Both required-group checks read these two fields.
        return dataReportDao.getRequiredGroupList(versionId, tableId);
    }

    /**
     * 文件上传
     *
     * @param filePathStr 文件路径
     * @param fileNameStr 文件名称
     * @param msg         返回的结果信息
     * @param headerMap   数据填报头信息
     * @param fileMsg     文件解析信息
     */
    @Override
    public void uploadDataFile(String filePathStr, String fileNameStr, JSONObject msg, Map<String, Object> headerMap, QrtzFileParse fileMsg) throws Exception {
        // Upload and logging are chained: the report log and procedure log are written only when
        // msg ends with result true. After several files, that is the outcome of the last one.
        this.uploadFile(filePathStr, fileNameStr, msg, headerMap, fileMsg);
        if(msg.getBooleanValue("result")){
            //添加上报日志
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("reportWay", ReportWayEnmu.文件上传.getKey());
            dataMap.put("taskCode", fileMsg.getTaskCode());
            //获取当前登陆人user_id
            dataMap.put("userId",CommonUtil.getCurrentUserId());
            dataMap.put("confirmStatus","");
            dataMap.put("logicTableId",fileMsg.getLoginTableId());
            dataMap.put("tableStatus",headerMap.get("tableStatus"));
            dataMap.put("deptId",headerMap.get("deptId"));
            // Report way, task code and logical table id come from fileMsg. tableStatus, deptId
            // and versionId come from headerMap, so the caller must supply them there.
            dataMap.put("versionId",headerMap.get("versionId"));
            dataReportDao.addReportDataLog(dataMap);
            //调存储过程
            creditCommonDao.addDpProcessProcedureLog(DataProcessTypeEnmu.数据上报.getKey(),fileMsg.getTaskCode(),new Date(),null);
        }
    }

    /**
     * 根据错误数据表id和表id取出数据
     *
     * @param editId 错误数据表id
     * @param tableId   表id
     * @return 数据
     */
    @Override
    public Map<String, Object> getDataById(String editId, String tableId) {
        // Passes through to the DAO, which receives the table id itself.
        return dataReportDao.getDataById(editId, tableId);
    }

    /**
     * 根据表ID 获取表编号
     * @param tableId 表ID
     * @return 表编号
     */
    @Override
    public String getTableCodeById(String tableId) {
        return dataReportDao.getTableCodeById(tableId);
    }

    /**
     * 修改 上传错误数据  的数据状态
     * @param taskCode 任务code
     * @param tableId 逻辑表id
     * @param status 状态
     * @param dataIdArray 错误表dataID
     * @param dataStatus 要修改的数据状态
     * @return 是否成功
     */
    @Override
    public boolean chgUploadErrorDataStatus (String taskCode, String tableId, int status, JSONArray dataIdArray, String dataStatus){
        // Any exception in the loop is logged and reported as false, after the entries before the
        // failing one have already been processed.
        try {
            String tableCode = dataReportDao.getTableCodeById(tableId);
            String tableCodeError = tableCode + "_E";

            for (int i = 0; i < dataIdArray.size(); i++) {
                String ids = dataIdArray.getString(i);
                String dataId = "";
                String editId = "";
                String stage = "";
                // Each entry must read "editId|stage|dataId". An entry with fewer than three parts
                // throws and ends the whole call with false.
                String[] editIdArr = ids.split("\\|");
                if (editIdArr.length > 0) {
                    editId = editIdArr[0];
                    stage = editIdArr[1];
                    dataId = editIdArr[2];
                }
                // The stage maps "1" to "x" and "2" to "w"; any other stage keeps "s". The raw
                // stage is passed on to the trace update as well.
                String propStage = "s";
                if ("1".equals(stage)) {
                    propStage = "x";
                } else if (StringUtils.equals(stage, "2")) {
                    propStage = "w";
                }
                Map<String, Object> errorParams = new HashMap<>();
                errorParams.put("status", 2);
                errorParams.put("editId", editId);
                errorParams.put("tableCodeError", tableCodeError);
                // The error-table row gets status 2, then its trace document, under the table code
                // plus "_ERROR", is marked "ignore" with the caller's dataStatus.
                dataReportDao.updateErrorTableData(errorParams);

                EsDataReportService.updateDataStatus(tableCode + "_ERROR", dataId, propStage, "ignore", stage, taskCode, dataStatus);
            }

            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * 根据错误数据表id和表id取出数据
     *
     * @param ids 错误数据表id
     * @param tableId 表id
     * @return 数据列表
     */
    @Override
    public List<Map<String, Object>> getDataByIds(List<String> ids,String tableId) {
        // The table id is passed with the ids to the DAO unchanged.
        return dataReportDao.getDataByIds(ids,tableId);
    }

    /**
     * 错误数据查询
     *
     * @param page  分页
     * @param codeList 字段编号
     * @param queryMap 查询对象集合
     * @return 错误数据分页结果
     */
    @Override
    public Pageable<Map<String, Object>> getEffectDataBaseErrorData(Page page, List<String> codeList, Map<String, Object> queryMap){
        // 表ID
        String tableId = MapUtils.getString(queryMap, "tableId");
        // 上报批次
        String taskCode = MapUtils.getString(queryMap, "taskCode");
        // 错误原因
        String errorReason = MapUtils.getString(queryMap, "errorReason");
        // 错误数据状态
        String errorDataStatus = MapUtils.getString(queryMap, "errorDataStatus");
        // 表字段名
        String tableCoulmnName = MapUtils.getString(queryMap, "tableCoulmnName");
        // 字段值
        String tableCoulmnNameValue = MapUtils.getString(queryMap, "tableCoulmnNameValue");
        // 是否接口调取接口查询（是则按统计） Boolean
        boolean isCategory = MapUtils.getBoolean(queryMap, "isCategory");
        // 上报方式
        String reportWay = MapUtils.getString(queryMap, "reportWay");
        // 上报开始日期
        String startDate = MapUtils.getString(queryMap, "startDate");
        // 上报结束日期
        String endDate = MapUtils.getString(queryMap, "endDate");
        // 上报批次（检验与形式要求唯一标识）
        String reportBatch = MapUtils.getString(queryMap, "reportBatch");

        // 部门ID
        String deptId = MapUtils.getString(queryMap, "deptId");
        // A department id that is set is turned into its code for the trace filter. An id with no
        // matching department throws on getCode.
        String deptCode = "";

        if (!StringUtils.isBlank(deptId)) {
            SysDepartment dept = findById(SysDepartment.class, deptId);
            deptCode = dept.getCode();
        }

        String tableCode = dataReportDao.getTableCodeById(tableId);
        // Error traces are looked up under the table code with an "_ERROR" suffix, the same name
        // chgUploadErrorDataStatus updates.
        tableCode = tableCode + "_ERROR";

        Map<String, String> termFilter = new HashMap<>();
        Map<String, String> wildcardFilter = new HashMap<>();

        // A plain query always filters on taskCode, even when it is null. A category query filters
        // on reportBatch only when one is given.
        if (!isCategory){
            termFilter.put("taskcode", taskCode);
        }else{
            if (StringUtils.isNotBlank(reportBatch)) {
                termFilter.put("taskcode", reportBatch);
            }
        }

        if (StringUtils.isNotBlank(reportWay)) {
            termFilter.put("REPORT_WAY", reportWay);
        }
        // 错误表名
        termFilter.put("tablename", tableCode);
        if (StringUtils.isNoneBlank(errorDataStatus)) {
            // The status code maps 0 to "no", 1 to "do", 2 to "ignore", and anything else to
            // "modify". NumberUtils.toInt turns non-numeric text into 0, so "abc" filters on "no".
            if (NumberUtils.toInt(errorDataStatus)==0){
                termFilter.put("status", "no");
            }else if (NumberUtils.toInt(errorDataStatus)==1){
                termFilter.put("status","do");
            }else if (NumberUtils.toInt(errorDataStatus)==2){
                termFilter.put("status","ignore");
            }else{
                termFilter.put("status","modify");
            }
        }

        // 部门编码
        if (StringUtils.isNoneBlank(deptCode)) {
            termFilter.put("content.DEPT_CODE", deptCode);
        }
        // 多字段筛选
        if (StringUtils.isNoneBlank(tableCoulmnName)) {
            // The column and reason filters are wildcard matches under the content field.
            // Exact-match filters go in termFilter instead.
            wildcardFilter.put("content." + tableCoulmnName, tableCoulmnNameValue);
        }

        // 错误原因
        if (StringUtils.isNotEmpty(errorReason)){
            wildcardFilter.put("content.ERR_CODE",errorReason);
        }

        ESUtils es = new ESUtils();
        Pageable<Map<String, Object>> result = new SimplePageable();

        if (StringUtils.isBlank(startDate) && StringUtils.isBlank(endDate)) {
            result = es.getCreditTraceDataList(termFilter, wildcardFilter, page, null);
        } else {
            // Dates are padded to whole days, from 00:00:00 to 23:59:59, for the range on optime.
            // A single given bound leaves the other one null.
            if (StringUtils.isNotBlank(startDate)) {
                startDate += " 00:00:00";
            }
            if (StringUtils.isNoneBlank(endDate)) {
                endDate += " 23:59:59";
            }
            result = es.getCreditTraceDataList(termFilter, wildcardFilter, page, EsQueryBuilders.rangeQuery("optime", startDate, endDate));
        }
        // An empty result has its paging fields reset to zero, keeping the requested page size so
        // the caller still gets a consistent page.
        if (result.getTotalRecords() <= 0) {
            result.setCurrentPage(0);
            result.setTotalRecords(0);
            result.setTotalPages(0);
            result.setPageSize(page.getPageSize());
        } else {
            // Every requested column missing from a returned record is filled with an empty
            // string, so every row carries every code in codeList.
            for (String column : codeList) {
                for (Map<String, Object> data : result.getList()) {
                    //判断有没有空值
                    if (data.get(column)==null){
                        data.put(column,"");
                    }
                }
            }
        }
        return result;
    }

    /**
     * 判断是否是多次上报的情况，如果是多次上报中，非最新上报的一次，
     * 那么不进行数据跟踪插入
     *
     * @param id 记录id
     * @return 是否需要记录跟踪
     */
    @Override
    public boolean needRecordTrace(String id) {
        // A record that is the first record of any multi-upload relation is never traced, because
        // only the newest upload of such a chain counts.
        List<Map<String, Object>> res = dataTraceDao.getMultiReportRelation(id, "FIRST_RECORD_ID");
        if (res == null || res.size() == 0) {
            List<Map<String, Object>> list = dataTraceDao.getMultiReportRelation(id, "MULTI_RECORD_ID");
            String firstId = "";
            // A record in no relation at all is an ordinary single upload and is always traced.
            if (list == null || list.size() <= 0) {// 不是多次更新的情况
                return true;
            } else {//最后更新次的情况
                Map<String, Object> map = list.get(0);
                firstId = MapUtils.getString(map, "FIRST_RECORD_ID", "");
                // The chain's first record is looked up again, and the first relation row returned
                // is taken as the newest upload. The record is traced only when its id equals that
                // row's MULTI_RECORD_ID.
                List<Map<String, Object>> firstRecordRelations = dataTraceDao.getMultiReportRelation(firstId, "FIRST_RECORD_ID");
                if (firstRecordRelations != null && firstRecordRelations.size() > 0) {
                    Map<String, Object> mapRecord = firstRecordRelations.get(0);
                    String lastedMultiId = MapUtils.getString(mapRecord, "MULTI_RECORD_ID", "");
                    if (StringUtils.equals(lastedMultiId, id)) {// 多次上报中最后上报的一次数据
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取ETL编码信息
     *
     * @param errorCode 错误编码
     * @return 错误描述
     */
    @Override
    public String getEtlErrorCode(String errorCode) {
        String errorDesc = "";
        List<Map<String, Object>> list = dataReportDao.getEtlErrorCode(errorCode);
        // Only the first matching row's ERROR_DESC is used. An unknown code gives an empty string,
        // never null.
        if (list != null && list.size() > 0) {
            errorDesc = MapUtils.getString(list.get(0), "ERROR_DESC", "");
        }
        return errorDesc;
    }

    /**
     * 获取上报名
     *
     * @param val dictKey
     * @return 上报方式名称
     */
    @Override
    public String getReportWayByDictKey(String val) {
        Map<String, Object> map = dataReportDao.getReportWayByDictKey(val);
        // A missing dictionary entry or a missing DICT_VALUE both give an empty name.
        String reportWayName = MapUtils.getString(map, "DICT_VALUE", "");
        return reportWayName;
    }

    /**
     * 判断当前上报任务有没有确认上报
     *
     * @param taskCode 任务编号
     * @return boolean
     */
    @Override
    public boolean getTaskConfirmStatus(String taskCode) {
        String status = dataReportDao.getTaskConfirmStatus(taskCode);
        // True means not yet confirmed: no status stored, or an empty one. Any non-empty status
        // gives false.
        if (StringUtils.isEmpty(status)) {
            return true;
        }
        return false;
    }

    /**
     * 判断当前上报任务是否确认上报
     *
     * @param taskCodesList 任务编号列表
     * @return 已确认的任务编号
     */
    @Override
    public List<String> checkTaskCode(List<String> taskCodesList) {
        // The result holds only the codes the DAO reports as confirmed. An empty or null result
        // gives an empty list, never null.
        List<Map<String, Object>> list = dataReportDao.getConfirmedTaskCodeList(taskCodesList);
        List<String> res = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (Map<String, Object> map: list) {
                res.add(MapUtils.getString(map, "TASK_CODE"));
            }
        }
        return res;
    }

    /**
     * 获取上传文件的所有错误数据
     *
     * @param queryMap 查询条件
     * @return 错误数据
     */
    @Override
    public List<Map<String, Object>> getErrorDataAll(Map<String, Object> queryMap) {
        // Passes the query map straight through to the DAO.
        return dataReportDao.getErrorDataAll(queryMap);
    }

    /**
     * 获取错误文件
     *
     * @param taskCode 任务编号
     * @return 错误文件信息
     */
    @Override
    public Map<String, Object> getErrorUploadFile(String taskCode) {
        // Returns the stored error-file record for a task, the kind of record that
        // createErrorXlsExcel and createErrorXlsxExcel register.
        return dataReportDao.getErrorUploadFile(taskCode);
    }

    /**
     * 生成xls文件（用于存储错误文件 ）
     *
     * @param fileMap  文件信息
     * @param lineNums 错误行数
     */
    private void createErrorXlsExcel(Map<String, Object> fileMap, List<Integer> lineNums) {
        try {
            String filePath = fileMap.get("filePath").toString();
            String tablecode = fileMap.get("tablecode").toString();
            String taskCode = fileMap.get("taskCode").toString();
            String departmentName = fileMap.get("departmentName").toString();

            // The logical table is found by the table code minus its three-character prefix. Its
            // id is added to fileMap for the error-file record written at the end.
            QueryConditions query = new QueryConditions();
            query.addEq("code", tablecode.substring(3, tablecode.length()));
            DpLogicTable table = unique(DpLogicTable.class, query);
            fileMap.put("logicTableId", table.getId());

            File upFile = new File(filePath);
            Workbook wb1 = new HSSFWorkbook(new FileInputStream(upFile));
            Sheet sheet = wb1.getSheetAt(0);
            int rowNum = sheet.getLastRowNum() + 1; //总行数
            List<Row> rows = new ArrayList<>();
            // Indices 0 to 3, the header rows including the skipped fourth row, are always copied.
            // After them come only the zero-based indices that handleXlsFile recorded as failed,
            // in sheet order.
            for (int j = 0; j <= rowNum; j++) {
                if (j > 3) {
                    if (lineNums.contains(j)) {
                        rows.add(sheet.getRow(j));
                    }
                } else {
                    rows.add(sheet.getRow(j));
                }
            }

            HSSFWorkbook wbNew = new HSSFWorkbook();
            HSSFSheet sheetNew = wbNew.createSheet(table.getName());
            Font font = wbNew.createFont();//创建字体（单元格样式）
            font.setColor(IndexedColors.GREEN.getIndex());
            HSSFCellStyle cellStyle = wbNew.createCellStyle();
            cellStyle.setFont(font);//设置样式

            // Column names and notes come from the logical schema and are matched to sheet columns
            // by the exact text of the third-row code cells. A column without a match gets a
            // prompt with null title and text.
            List<DpLogicColumn> columns = schemaDao.getFieldList(table, false);//查询逻辑字段表数据

            Row rowPostil = sheet.getRow(2);
            //根据第三行字段编号获取批注
            Map<Integer, Object> mapPostil = new HashMap<>();
            Map<Integer, Object> mapName = new HashMap<>();
            for (int j = 0; j < rowPostil.getLastCellNum(); j++) {
                for (DpLogicColumn column : columns) {
                    if (column.getCode().equals(rowPostil.getCell(j).getStringCellValue())) {
                        mapPostil.put(j, column.getPostil());
                        mapName.put(j, column.getName());
                        break;
                    }
                }
            }

            for (int i = 0; i < rows.size(); i++) {
                HSSFRow row = sheetNew.createRow(i);
                Row oldRow = rows.get(i);
                // Cell values are copied with their type. Date-formatted numbers become formatted
                // text, numbers and booleans keep their type, and all else is read as a string.
                // Every cell gets the green font.
                for (int j = 0; j < oldRow.getLastCellNum(); j++) {
                    Cell cell = row.createCell(j);
                    Cell oldCell = oldRow.getCell(j);
                    cell.setCellStyle(cellStyle);
                    if (oldCell != null) {
                        if (oldCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                            //Determine if a given cell contains date or time.
                            if (HSSFDateUtil.isCellDateFormatted(oldCell)) {//Get a Date from the numeric value.
                                double d = oldCell.getNumericCellValue();
                                Date date = HSSFDateUtil.getJavaDate(d);
                                cell.setCellValue(DateUtils.format(date));
                            } else {
                                cell.setCellValue(oldCell.getNumericCellValue());
                            }
                        } else if (oldCell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
                            cell.setCellValue(oldCell.getBooleanCellValue());
                        } else {
                            cell.setCellValue(oldCell.getStringCellValue());
                        }
                    }
                    // Width is in 1/256ths of a character, so 5000 gives about 19.5 characters.
                    sheetNew.setColumnWidth(j, 5000);
                    //设置提示框
                    DVConstraint constraint = DVConstraint.createCustomFormulaConstraint("A1");
                    // 四个参数分别是：起始行（第5行开始）、终止行、起始列、终止列
                    CellRangeAddressList regions = new CellRangeAddressList(4, 65535, j, j);
                    // 设置数据有效性
                    HSSFDataValidation validation = new HSSFDataValidation(regions, constraint);
                    //设置提示信息
                    validation.setShowErrorBox(false);
                    // The prompt shows the column's display name as its title and its note as its
                    // text, so users see field guidance when they fix the rows.
                    validation.createPromptBox((String) mapName.get(j), (String) mapPostil.get(j));
                    validation.setSuppressDropDownArrow(true);

                    sheetNew.addValidationData(validation);

                }
            }
            String path = PropertyConfigurer.getValue("error.file.path");//error.file.path错误表的路径
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }

            // The error file is named from task code, department name and table name. A second
            // failure for the same task, department and table writes over the earlier file.
            String fileName = taskCode + "-" + departmentName + "-" + table.getName() + "-错误数据表.xls";
            String filePathError = file.getPath() + File.separator + fileName;
            try (FileOutputStream fos = new FileOutputStream(filePathError)) {
                wbNew.write(fos);
            }

            // fileMap's fileName and filePath are overwritten to point at the error workbook
            // before it is registered, so the caller's map no longer holds the upload's path.
            fileMap.put("fileName", fileName);
            fileMap.put("filePath", filePathError);
            dataReportDao.addErrorUploadFile(fileMap);
        } catch (Exception e) {
            // Failures are printed rather than rethrown, so the upload counts still return even
            // when no error file was written.
            e.printStackTrace();
        }
    }

    /**
     * 生成xlsx文件（用于存储错误文件）
     *
     * @param fileMap  文件信息
     * @param lineNums 错误行数
     */
    private void createErrorXlsxExcel(Map<String, Object> fileMap, List<Integer> lineNums) {
        try {
            String filePath = fileMap.get("filePath").toString();
            String tablecode = fileMap.get("tablecode").toString();
            String taskCode = fileMap.get("taskCode").toString();
            String departmentName = fileMap.get("departmentName").toString();

            QueryConditions query = new QueryConditions();
            query.addEq("code", tablecode.substring(3, tablecode.length()));
            DpLogicTable table = unique(DpLogicTable.class, query);
            fileMap.put("logicTableId", table.getId());

            File upFile = new File(filePath);
            XSSFWorkbook wb1 = new XSSFWorkbook(new FileInputStream(upFile));
            XSSFSheet sheet = wb1.getSheetAt(0);
            int rowNum = sheet.getLastRowNum() + 1; //总行数

            List<XSSFRow> rows = new ArrayList<>();
            // Here j is one-based, matching handleXlsxFile's record numbers. Records 1 to 4 are
            // always copied, and getRow(j - 1) turns each number back into a zero-based sheet
            // index.
            for (int j = 1; j <= rowNum; j++) {
                if (j > 4) {
                    if (lineNums.contains(j)) {
                        rows.add(sheet.getRow(j - 1));
                    }
                } else {
                    rows.add(sheet.getRow(j - 1));
                }
            }

            XSSFWorkbook wbNew = new XSSFWorkbook();
            XSSFSheet sheetNew = wbNew.createSheet(table.getName());
            Font font = wbNew.createFont();//创建字体（单元格样式）
            font.setColor(IndexedColors.GREEN.getIndex());
            XSSFCellStyle cellStyle = wbNew.createCellStyle();
            cellStyle.setFont(font);//设置样式

            List<DpLogicColumn> columns = schemaDao.getFieldList(table, false);//查询逻辑字段表数据
            // The code row is read from the source sheet by zero-based index 2, the same third row
            // that handleXlsxFile used as its column codes.
            XSSFRow row = sheet.getRow(2);
            //根据第三行字段编号获取批注
            Map<Integer, Object> mapPostil = new HashMap<>();
            Map<Integer, Object> mapName = new HashMap<>();
            for (int j = 0; j < row.getLastCellNum(); j++) {
                for (DpLogicColumn column : columns) {
                    if (column.getCode().equals(row.getCell(j).getStringCellValue())) {
                        mapPostil.put(j, column.getPostil());
                        mapName.put(j, column.getName());
                        break;
                    }
                }
            }
            for (int i = 0; i < rows.size(); i++) {
                XSSFRow newRow = sheetNew.createRow(i);
                XSSFRow oldRow = rows.get(i);
                for (int j = 0; j < oldRow.getLastCellNum(); j++) {
                    Cell cell = newRow.createCell(j);
                    Cell oldCell = oldRow.getCell(j);
                    cell.setCellStyle(cellStyle);
                    if (oldCell != null) {
                        if (oldCell != null && oldCell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                            //Determine if a given cell contains date or time.
                            if (HSSFDateUtil.isCellDateFormatted(oldCell)) {//Get a Date from the numeric value.
                                double d = oldCell.getNumericCellValue();
                                Date date = HSSFDateUtil.getJavaDate(d);
                                cell.setCellValue(DateUtils.format(date));
                            } else {
                                cell.setCellValue(oldCell.getNumericCellValue());
                            }
                        } else if (oldCell != null && oldCell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
                            cell.setCellValue(oldCell.getBooleanCellValue());
                        } else {
                            cell.setCellValue(oldCell.getStringCellValue());
                        }
                    }
                    sheetNew.setColumnWidth(j, 5000);
                    //设置提示框

                    XSSFDataValidationHelper helper = new XSSFDataValidationHelper(sheet);
                    XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) helper.createCustomConstraint("A1");
                    // 四个参数分别是：起始行（第5行开始）、终止行、起始列、终止列
                    CellRangeAddressList addressList = new CellRangeAddressList(4, 65536, j, j);
                    // 设置数据有效性
                    XSSFDataValidation validation = (XSSFDataValidation) helper.createValidation(dvConstraint, addressList);
                    //设置提示信息
                    validation.setShowErrorBox(false);
                    validation.createPromptBox((String) mapName.get(j), (String) mapPostil.get(j));
                    // The prompt box is switched on explicitly so that the name and note show when
                    // a cell in the column is selected.
                    validation.setShowPromptBox(true);
                    validation.setSuppressDropDownArrow(true);

                    sheetNew.addValidationData(validation);

                }
            }

            String path = PropertyConfigurer.getValue("error.file.path");
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }

            // Same naming rule as the xls variant with an .xlsx extension, so a repeat failure for
            // the same task, department and table replaces the file.
            String fileName = taskCode + "-" + departmentName + "-" + table.getName() + "-错误数据表.xlsx";
            String filePathError = file.getPath() + File.separator + fileName;
            try (FileOutputStream fos = new FileOutputStream(filePathError)) {
                wbNew.write(fos);
            }

            fileMap.put("fileName", fileName);
            fileMap.put("filePath", filePathError);
            // The error file is registered with the updated fileMap, which also carries
            // logicTableId, and getErrorUploadFile can then look it up by task code.
            dataReportDao.addErrorUploadFile(fileMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据表id和错误原因状态查询出错误数据
     *
     * @param page     page
     * @param queryMap 查询信息
     * @return 错误数据分页结果
     */
    @Override
    public Pageable<Map<String, Object>> getErrorData(Page page, Map<String, Object> queryMap) {
        // Passes page and query map straight through to the DAO.
        return dataReportDao.getErrorData(page, queryMap);
    }

    /**
     * 保存上报量日志
     *
     * @param logicTableId 逻辑表ID
     * @param tableCode    表编号
     * @param taskCode     任务编号
     * @param versionId    版本ID
     */
    @Override
    public void saveDataSize(String logicTableId, String tableCode, String taskCode, String versionId) {
        // Passes through to the DAO; editData makes the same call after each edit.
        dataReportDao.saveDataSize(logicTableId, tableCode, taskCode, versionId);
    }

    /**
     * 对开始时间和截止时间限制的判断
     *
     * @param param   参数
     * @param fileMap 文件
     * @return 校验错误信息
     */
    public String checkDate(HashMap<String, Object> param, HashMap<String, Object> fileMap) {
        String errorMsg = "";
        String tableId = fileMap.get("tableId").toString();
        String versionId = fileMap.get("versionId").toString();
        // The begin and end column codes and the on/off flag come from the first check-date row of
        // this table version.
        List<Map<String, Object>> list = dataReportDao.isCheckDate(tableId, versionId);

        if (list.size() > 0) {
            String beginDateCode = MapUtils.getString(list.get(0), "BEGIN_DATE_CODE", "");
            String endDateCode = MapUtils.getString(list.get(0), "END_DATE_CODE", "");
            String isCheckDate = MapUtils.getString(list.get(0), "IS_CHECK_DATE", "");

            // The codes are turned into display names for the messages.
            String beginCodeName = dataReportDao.getCodeNameList(tableId, versionId, beginDateCode);
            String endCodeName = dataReportDao.getCodeNameList(tableId, versionId, endDateCode);

            // The comparison runs only when IS_CHECK_DATE is "1". It runs once per check-date row,
            // each time with the first row's codes, and both values must be present in param under
            // their "I_" names.
            if ("1".equals(isCheckDate)) {
                for (Map<String, Object> listMap : list) {
                    Object beginObj = param.get("I_" + beginDateCode);
                    Object endObj = param.get("I_" + endDateCode);

                    Date beginDate = FileUtils.strToDate(beginObj.toString());
                    Date endDate = FileUtils.strToDate(endObj.toString());

                    // Text that does not parse as a date counts as missing here. A begin date
                    // later than the end date adds one message per row, and equal dates pass.
                    if (beginDate != null && endDate != null) {
                        if (beginDate.getTime() > endDate.getTime()) {
                            errorMsg += "[" + beginCodeName + "不能大于" + endCodeName + "]";
                        }
                    } else {
                        errorMsg += "[" + beginCodeName + "和" + endCodeName + "都不能为空值]";
                    }
                }
            }
        }
        return errorMsg;
    }
}
