package com.telvorix.gov.dataAnalysis.service;

import com.telvorix.gov.dataAnalysis.vo.AnalysisCriteria;

import javax.servlet.http.HttpServletRequest;

/**
 * Turns raw request parameters into the query criteria shared by the statistics services.
 */
public interface DataAnalysisCommonService {

	/**
	 * 封装查询条件
	 * @param request 封装的request
	 * @return analysisCriteria 查询条件VO
	 */
	public AnalysisCriteria packageAnalysisCriteria(HttpServletRequest request);


}
