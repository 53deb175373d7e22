/*
 * Builds an AnalysisCriteria from HTTP request parameters. It copies category, tableName,
 * chartsType, startDate and endDate only when each parameter is present and non-empty, so any
 * other criteria field keeps the default given by AnalysisCriteria's constructor.
 */
package com.telvorix.gov.dataAnalysis.service.impl;

import com.telvorix.gov.dataAnalysis.service.DataAnalysisCommonService;
import com.telvorix.gov.dataAnalysis.vo.AnalysisCriteria;
import com.wa.framework.log.ExpLog;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@ExpLog(type = "统计分析公用类")
public class DataAnalysisCommonServiceImpl implements DataAnalysisCommonService{

	@Override
	public AnalysisCriteria packageAnalysisCriteria(HttpServletRequest request) {
		AnalysisCriteria analysisCriteria = new AnalysisCriteria();
		// StringUtils.isNotEmpty rejects null and "" but accepts whitespace. A parameter of " " is
		// therefore copied as-is, while a missing parameter leaves the field unset.
		if (StringUtils.isNotEmpty(request.getParameter("category"))) {
			analysisCriteria.setCategory(request.getParameter("category"));
		}
		if (StringUtils.isNotEmpty(request.getParameter("tableName"))) {
			analysisCriteria.setTableName(request.getParameter("tableName"));
		}
		if (StringUtils.isNotEmpty(request.getParameter("chartsType"))) {
			analysisCriteria.setChartsType(request.getParameter("chartsType"));
		}
		if (StringUtils.isNotEmpty(request.getParameter("startDate"))) {
			analysisCriteria.setStartDate(request.getParameter("startDate"));
		}
		String endDate = null;
		if (StringUtils.isNotEmpty(request.getParameter("endDate"))) {
			endDate = request.getParameter("endDate");
			analysisCriteria.setEndDate(endDate);
		}
		return analysisCriteria;
	}
}
