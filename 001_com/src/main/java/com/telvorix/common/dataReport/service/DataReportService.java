package com.telvorix.common.dataReport.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.common.dataReport.controller.data.DataReportData;
import com.telvorix.common.dataReport.model.QrtzFileParse;
import com.wa.framework.Page;
import com.wa.framework.Pageable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data report service: report tasks, manual entry, file upload and parsing, error data and its
 * re-handling.
 */
public interface DataReportService {

    Map<String, Object> getTaskMsg(String logicTableId, String deptId, String versionId);

    List<Map<String, Object>> getTaskTimeCheck(String logicTableId, String versionId);

    List<Map<String, Object>> getTable(String tableId, String versionId);

    Pageable<Map<String, Object>> getDataReportList(Page page, Map<String, Object> params);

    boolean deleteByRowIds(String tableId, List<String> rowIds);

    /**
     * Overload by file path without extension; the File overload below checks file content
     * against the header map instead.
     */
    boolean checkFile(String filePathNoType);

    Map<String, Object> saveData(Map<String, Object> dataMap, DataReportData tempData, Map<String, Object> resMap);

    Map<String, Object> editData(String editId, Map<String, Object> dataMap, String taskCode, String versionId, String tableId, Map<String, Object> typeMap, String dataId, Map<String, Object> resMap, String editDataFrom);

    /**
     * Takes the uploaded files as comma lists of paths and names, saves a QrtzFileParse record per
     * file and writes the outcome into msg; may throw on storage or parse failure.
     */
    Map<String, Object> uploadFile(String filePathStr, String fileNameStr, JSONObject msg, Map<String, Object> headerMap, QrtzFileParse fileMsg) throws Exception;

    String checkFile(File requestFile, Map<String, Object> headerMap);

    /**
     * Returns a String result of the required-group check, by table and data map; the 4handle
     * variant checks by version and table instead.
     */
    String checkRequiredGroup(String tableId, Map<String, Object> dataMap);
    String checkRequiredGroup4handle(String versionId, String tableId, Map<String,Object> dataMap);

    String checkXlsFile(File requestFile, Map<String, Object> headerMap);

    String checkXlsxFile(File requestFile, Map<String, Object> headerMap);

    Pageable<Map<String, Object>> getFileList(String fileListPath);

    boolean deleteFile(String filePath);

    /**
     * Dispatches a parsed upload and returns counts keyed by name; the xls and xlsx variants
     * handle each format.
     */
    Map<String, Integer> handleUpFile(HashMap<String, Object> fileMap) throws Exception;

    HashMap<String, Integer> handleXlsFile(HashMap<String, Object> fileMap);

    HashMap<String, Integer> handleXlsxFile(HashMap<String, Object> fileMap);

    String checkParam(HashMap<String, Object> param, HashMap<String, Object> fileMap);

    /**
     * Builds the column list for SQL from the table code and the header names of a file.
     */
    String getColumnForSql(String tableCode, String[] heads);

    List<Map<String,Object>> getRulesList(String version, String columnId, String userType);

    List<Map<String,Object>> getRequiredGroupList(String versionId, String tableId);

    void uploadDataFile(String filePathStr, String fileNameStr, JSONObject msg, Map<String, Object> headerMap, QrtzFileParse fileMsg) throws Exception;

    Map<String, Object> getDataById(String rowId, String tableId);

    String getTableCodeById(String tableId);

    boolean getTaskConfirmStatus(String taskCode);

    /**
     * Marks the error rows named in dataIdArray (editId|stage|dataId) within the given task and
     * table; dataStatus is the status those rows hold in the trace index.
     */
    boolean chgUploadErrorDataStatus(String taskCode, String tableId, int status, JSONArray dataIdArray, String dataStatus);

    List<Map<String, Object>> getDataByIds(List<String> rowIds, String tableId);

    Pageable<Map<String, Object>> getEffectDataBaseErrorData(Page page, List<String> codeList,Map<String, Object> params);

    List<Map<String, Object>> getErrorDataAll(Map<String, Object> errorParams);

    boolean needRecordTrace(String id);

    String getEtlErrorCode(String etlErrorCode);

    String getReportWayByDictKey(String reportWay);

    List<String> checkTaskCode(List<String> taskCodes);

    Map<String, Object> getErrorUploadFile(String taskCode);

    Pageable<Map<String, Object>> getErrorData(Page page, Map<String, Object> params);

    /**
     * Saves the reported data size of the given table, task and version.
     */
    void saveDataSize(String logicTableId, String tableCode, String taskCode, String versionId);


}
