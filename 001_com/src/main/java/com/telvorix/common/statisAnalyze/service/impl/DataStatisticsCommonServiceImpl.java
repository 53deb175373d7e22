/*
 * Service that builds statistics criteria from a request through the data-analysis common service.
 */
package com.telvorix.common.statisAnalyze.service.impl;

import com.telvorix.common.statisAnalyze.service.DataStatisticsCommonService;
import com.telvorix.common.statisAnalyze.vo.StatisticsCriteria;
import com.telvorix.gov.dataAnalysis.service.DataAnalysisCommonService;
import com.wa.framework.log.ExpLog;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ExpLog(type = "统计分析公用类")
public class DataStatisticsCommonServiceImpl implements DataStatisticsCommonService {

	/**
	 * Injected by Spring; it is the only collaborator.
	 */
	@Autowired
	private DataAnalysisCommonService dataAnalysisCommonService;

	/**
	 * 与数据分析的查询条件相同，由它封装
	 */
	@Override
	public StatisticsCriteria packageStatisticsCriteria(HttpServletRequest request) {
		// This works only because packageAnalysisCriteria's return type is assignable to
		// StatisticsCriteria; the request is passed through as it is.
		return dataAnalysisCommonService.packageAnalysisCriteria(request);
	}
}
