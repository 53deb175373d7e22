package com.telvorix.common.statisAnalyze.service;

import java.util.List;
import java.util.Map;

/**
 * Timeliness statistics per period: total, missing and overdue counts, keyed by table or
 * department.
 */
public interface DataTimelinessService {

    /**
     * 根据数据库表获取周期总数、周期不存在数、周期超时数
     * @param paramMap
     * @return
     */
    public Map<String, Object> findPeriods(Map<String, Object> paramMap);

    /**
     * 近6月的周期新增，周期超时数统计
     * @param params
     * @return
     */
    public Map<String, Object> getSchemaMonthStatistics(Map<String, Object> params);

    /**
     * 获取每月数据
     * @param params
     * @return
     */
    public List<Map<String, Object>> getSchemaDataByMonth(Map<String, Object> params);
}
