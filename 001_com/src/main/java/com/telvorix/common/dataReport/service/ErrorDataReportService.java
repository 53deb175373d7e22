package com.telvorix.common.dataReport.service;

import com.alibaba.fastjson.JSONObject;
import com.telvorix.common.dataReport.model.QrtzErrorFileParse;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 错误数据批量导入 service
 */
public interface ErrorDataReportService {

    /**
     * Batch import of error data; mirrors DataReportService but keyed to QrtzErrorFileParse and
     * only xlsx parsing.
     */
    Map<String, Object> uploadFile(String userID, String orgId, JSONObject file, Map<String, Object> orgInfo, QrtzErrorFileParse model) throws Exception;

    void uploadDataFile(String userID, String orgId, JSONObject paramObj, Map<String, Object> orgInfo, QrtzErrorFileParse model) throws Exception;

    String checkFile(File file, Map<String, Object> orgInfo);

    /**
     * Overload by file code; the File overload checks the file content against org info.
     */
    boolean checkFile(String fileCode);

    String checkXlsxFile(File file, Map<String, Object> orgInfo);

    Map<String, Integer> handleUpFile(HashMap<String, Object> fileMap) throws Exception;

    HashMap<String, Integer> handleXlsxFile(HashMap<String, Object> fileMap);

    String checkParam(HashMap<String, Object> head, HashMap<String, Object> orgInfo);

    String getColumnForSql(String tableCode, String[] heads);

    /**
     * Checks required field groups for hand-entered data of the given user and org.
     */
    String checkRequiredGroup4handle(String userID, String orgId, Map<String, Object> orgInfo);

    List<Map<String, Object>> getRequiredGroupList(String taskCode, String tableCode);

}
