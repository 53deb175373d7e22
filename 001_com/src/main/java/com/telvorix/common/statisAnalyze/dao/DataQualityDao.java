/*
 * Declares eight queries that each take a map of named parameters and return either a single
 * string, one row as a map, or a list of row maps; getErrorHandleSituation alone also takes a
 * boolean isTree flag.
 */
package com.telvorix.common.statisAnalyze.dao;

import java.util.List;
import java.util.Map;

public interface DataQualityDao {

    String getMinDate(Map<String, Object> params);

    Map<String, Object> getErrorCount(Map<String, Object> params);

    List<Map<String, Object>> getErrorStatusStatistics(Map<String, Object> params);

    List<Map<String, Object>> getErrorDateStatistics(Map<String, Object> params);

    List<Map<String, Object>> getErrorHandleSituation(Map<String, Object> params, boolean isTree);

    List<Map<String, Object>> getErrorHandleMonthStatistics(Map<String, Object> params);

    List<Map<String, Object>> getErrorDataTable(Map<String, Object> params);
    List<Map<String,Object>> queryDetailsBySchema(Map<String,Object> params);
}
