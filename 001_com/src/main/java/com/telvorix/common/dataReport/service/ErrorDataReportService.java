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
    Map<String, Object> uploadFile(String filePathStr, String fileNameStr, JSONObject msg, Map<String, Object> headerMap, QrtzErrorFileParse errorFileMsg) throws Exception;

    void uploadDataFile(String filePathStr, String fileNameStr, JSONObject msg, Map<String, Object> headerMap, QrtzErrorFileParse qrtzFileParseMsg) throws Exception;

    String checkFile(File requestFile, Map<String, Object> headerMap);

    /**
     * Overload by file path without extension; the File overload checks the file content against
     * the header map.
     */
    boolean checkFile(String filePathNoType);

    String checkXlsxFile(File requestFile, Map<String, Object> headerMap);

    Map<String, Integer> handleUpFile(HashMap<String, Object> fileMap) throws Exception;

    HashMap<String, Integer> handleXlsxFile(HashMap<String, Object> fileMap);

    String checkParam(HashMap<String, Object> param, HashMap<String, Object> fileMap);

    String getColumnForSql(String tableCode, String[] heads);

    /**
     * Checks required field groups of the given version and table for one data row.
     */
    String checkRequiredGroup4handle(String versionId, String tableId, Map<String, Object> dataMap);

    List<Map<String, Object>> getRequiredGroupList(String versionId, String tableId);

}
