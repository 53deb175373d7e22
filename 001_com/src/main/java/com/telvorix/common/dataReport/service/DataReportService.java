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

    Map<String, Object> getTaskMsg(String taskCode, String reportRangeCode, String orgId);

    List<Map<String, Object>> getTaskTimeCheck(String taskCode, String orgCode);

    List<Map<String, Object>> getTable(String taskCode, String orgId);

    Pageable<Map<String, Object>> getDataReportList(Page page, Map<String, Object> params);

    boolean deleteByRowIds(String userID, List<String> rowIds);

    /**
     * Overload by file id; the File overload below checks file content against the org info
     * instead.
     */
    boolean checkFile(String fileId);

    Map<String, Object> saveData(Map<String, Object> dataMap, DataReportData data, Map<String, Object> params);

    Map<String, Object> editData(String taskCode, Map<String, Object> dataMap, String orgCode, String userID, String rowId, Map<String, Object> orgInfo, String sourceCode, Map<String, Object> model, String orgId4Data);

    /**
     * Takes the uploaded file as JSON and a QrtzFileParse record to go with it; may throw on
     * storage or parse failure.
     */
    Map<String, Object> uploadFile(String userID, String orgId, JSONObject file, Map<String, Object> orgInfo, QrtzFileParse model) throws Exception;

    String checkFile(File file, Map<String, Object> orgInfo);

    /**
     * Returns a String result of the required-group check, by file map; the 4handle variant checks
     * by user and org instead.
     */
    String checkRequiredGroup(String userID, Map<String, Object> fileMap);
    String checkRequiredGroup4handle(String userID, String orgId, Map<String,Object> orgInfo);

    String checkXlsFile(File file, Map<String, Object> orgInfo);

    String checkXlsxFile(File file, Map<String, Object> orgInfo);

    Pageable<Map<String, Object>> getFileList(String taskCode);

    boolean deleteFile(String fileCode);

    /**
     * Dispatches a parsed upload and returns counts keyed by name; the xls and xlsx variants
     * handle each format.
     */
    Map<String, Integer> handleUpFile(HashMap<String, Object> fileMap) throws Exception;

    HashMap<String, Integer> handleXlsFile(HashMap<String, Object> fileMap);

    HashMap<String, Integer> handleXlsxFile(HashMap<String, Object> fileMap);

    String checkParam(HashMap<String, Object> head, HashMap<String, Object> orgInfo);

    /**
     * Builds the column list for SQL from the table code and the header names of a file.
     */
    String getColumnForSql(String tableCode, String[] heads);

    List<Map<String,Object>> getRulesList(String taskCode, String tableCode, String categoryCode);

    List<Map<String,Object>> getRequiredGroupList(String taskCode, String tableCode);

    void uploadDataFile(String userID, String orgId, JSONObject paramObj, Map<String, Object> orgInfo, QrtzFileParse model) throws Exception;

    Map<String, Object> getDataById(String rowId, String tableCode);

    String getTableCodeById(String rowId);

    boolean getTaskConfirmStatus(String taskCode);

    /**
     * opFlag selects the operation applied to the error rows named in keys within the given task
     * and file.
     */
    boolean chgUploadErrorDataStatus(String taskCode, String fileCode, int opFlag, JSONArray keys, String userCode);

    List<Map<String, Object>> getDataByIds(List<String> rowIds, String tableCode);

    Pageable<Map<String, Object>> getEffectDataBaseErrorData(Page page, List<String> ids,Map<String, Object> params);

    List<Map<String, Object>> getErrorDataAll(Map<String, Object> errorParams);

    boolean needRecordTrace(String taskCode);

    String getEtlErrorCode(String etlErrorCode);

    String getReportWayByDictKey(String reportWay);

    List<String> checkTaskCode(List<String> taskCodes);

    Map<String, Object> getErrorUploadFile(String fileCode);

    Pageable<Map<String, Object>> getErrorData(Page page, Map<String, Object> params);

    /**
     * dataSize is passed as a String.
     */
    void saveDataSize(String fileCode, String taskCode, String orgCode, String dataSize);


}
