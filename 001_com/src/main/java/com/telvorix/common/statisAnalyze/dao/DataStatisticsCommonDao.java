/*
 * Extends the framework BaseDao with three helpers returning a string or a map; two take a HashMap
 * of parameters, and getDaysListSql takes none.
 */
package com.telvorix.common.statisAnalyze.dao;

import com.wa.framework.dao.BaseDao;

import java.util.HashMap;
import java.util.Map;

/**
 * @desc 数据统计公共Dao层
 */
public interface DataStatisticsCommonDao extends BaseDao {

    String getLogStr(String logType, String logTableId, HashMap<String, Object> params);

    Map<String, Object> getAllChartDatas(String orgCode, HashMap<String, Object> hashMap);

    String getDaysListSql();
}
