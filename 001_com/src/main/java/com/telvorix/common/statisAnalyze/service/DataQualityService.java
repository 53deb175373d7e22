package com.telvorix.common.statisAnalyze.service;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * @description: 数据质量接口
 */
public interface DataQualityService {

    /**
     * 封装请求参数
     * @param request
     * @return
     */
    Map<String, Object> packageCriteria(HttpServletRequest request);

    /**
     * 获取错误数量（跟错误类型、隶属关系有关）
     * @param criteria
     * @return
     */
    Map<String, Object> getErrorCount(Map<String, Object> criteria);

    /**
     * Returns error statistics as a map built from the same criteria map that packageCriteria
     * produces from the request.
     */
    Map<String, Object> getErrorStatistics(Map<String, Object> criteria);

    /**
     * 获取智能校验处理情况
     * @param isCenter true 中心  false 刷用户
     * @return
     */

    Map<String, Object> getErrorHandleSituation(Map<String, Object> criteria, boolean isCenter);

    /**
     * 错误处理数量
     * @param params
     * @return
     */
    Map<String, Object> getErrorHandleMonthStatistics(Map<String, Object> params);

    /**
     * Returns error rows as a list of column-keyed maps for a table view, filtered by the given
     * params.
     */
    List<Map<String, Object>> getErrorDataTable(Map<String, Object> params);

    /**
     * 根据逻辑表id或者部门id查询表详情
     * @param criteria
     * @return
     */
    List<Map<String, Object>> queryDetailsBySchema(Map<String, Object> criteria);
}
