/*
 * Exposes the data-volume statistics queries as a Spring service. Each of the four methods hands
 * its criteria, and its Page where there is one, straight to DataAnalysisDao and returns the DAO's
 * result without change.
 */
package com.telvorix.gov.dataAnalysis.service.impl;

import com.telvorix.gov.dataAnalysis.dao.DataAnalysisDao;
import com.telvorix.gov.dataAnalysis.service.DataAnalysisCommonService;
import com.telvorix.gov.dataAnalysis.service.DataAnalysisService;
import com.telvorix.gov.dataAnalysis.vo.AnalysisCriteria;
import com.wa.framework.Page;
import com.wa.framework.log.ExpLog;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ExpLog(type = "数据量统计")
public class DataAnalysisServiceImpl implements DataAnalysisService {

	@Autowired
	private DataAnalysisDao dataAnalysisDao;
	
	@Autowired
	private DataAnalysisCommonService dataAnalysisCommonService;
	
	/**
	 * This is a pure pass-through with no null check. A null analysisCriteria reaches the DAO
	 * unchanged.
	 */
	@Override
	public Map<String, Object> getTotalByCategory(AnalysisCriteria analysisCriteria) {
		return dataAnalysisDao.getTotalByCategory(analysisCriteria);
	}

	@Override
	public Map<String, Object> queryStorageQuantity(AnalysisCriteria analysisCriteria) {
		return dataAnalysisDao.queryStorageQuantity(analysisCriteria);
	}

	/**
	 * The page object goes to the DAO together with the criteria, so the DAO decides how paging is
	 * applied to the returned rows.
	 */
	@Override
	public List<Map<String, Object>> queryTableDetails(AnalysisCriteria analysisCriteria, Page page) {
		return dataAnalysisDao.queryTableDetails(analysisCriteria, page);
	}

	@Override
	public List<Map<String, Object>> queryDetails(AnalysisCriteria analysisCriteria, Page page) {
		return dataAnalysisDao.queryDetails(analysisCriteria, page);
	}

}
