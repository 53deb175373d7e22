/*
 * Declares one operation that turns an HTTP request's parameters into a StatisticsCriteria for the
 * statistics queries.
 */
package com.telvorix.common.statisAnalyze.service;

import com.telvorix.common.statisAnalyze.vo.StatisticsCriteria;

import javax.servlet.http.HttpServletRequest;

public interface DataStatisticsCommonService {

    /**
     * 封装请求参数
     * @param request
     * @return
     */
    StatisticsCriteria packageStatisticsCriteria(HttpServletRequest request);
}
