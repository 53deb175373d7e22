/*
 * Declares three queries, each taking a map of named parameters and returning a list of row maps.
 */
package com.telvorix.common.statisAnalyze.dao;

import java.util.List;
import java.util.Map;

/**
 * @desc 数据及时率分析 Dao接口
 */
public interface DataTimelinessDao {

    List<Map<String, Object>> findPeriods(Map<String, Object> params);

    List<Map<String, Object>> getZqlbs(Map<String, Object> params);

    List<Map<String, Object>> getZqcss(Map<String, Object> params);
}
