package com.telvorix.common.statisAnalyze.service.impl;

import com.telvorix.common.statisAnalyze.service.DataStatisticsCommonService;
import com.telvorix.common.statisAnalyze.vo.StatisticsCriteria;
import com.wa.framework.log.ExpLog;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@ExpLog(type = "统计分析公用类")
public class DataStatisticsCommonServiceImpl implements DataStatisticsCommonService {

	/**
	 * 空的请求参数不设置，对应字段保持为null；日期原样保存
	 */
	@Override
	public StatisticsCriteria packageStatisticsCriteria(HttpServletRequest request) {
		StatisticsCriteria statisticsCriteria = new StatisticsCriteria();
		if (StringUtils.isNotEmpty(request.getParameter("category"))) {
			statisticsCriteria.setCategory(request.getParameter("category"));
		}
		if (StringUtils.isNotEmpty(request.getParameter("tableName"))) {
			statisticsCriteria.setTableName(request.getParameter("tableName"));
		}
		if (StringUtils.isNotEmpty(request.getParameter("chartsType"))) {
			statisticsCriteria.setChartsType(request.getParameter("chartsType"));
		}
		if (StringUtils.isNotEmpty(request.getParameter("startDate"))) {
			statisticsCriteria.setStartDate(request.getParameter("startDate"));
		}
		if (StringUtils.isNotEmpty(request.getParameter("endDate"))) {
			statisticsCriteria.setEndDate(request.getParameter("endDate"));
		}
		return statisticsCriteria;
	}
}
