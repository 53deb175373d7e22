package com.telvorix.gov.dataAnalysis.dao;

import com.telvorix.gov.dataAnalysis.vo.AnalysisCriteria;
import com.wa.framework.Page;
import com.wa.framework.dao.BaseDao;

import java.util.List;
import java.util.Map;

/**
 * 数据量统计DAO
 *
 */
public interface DataAnalysisDao extends BaseDao {

	/**
	 * 获取表总量信息
	 * @param analysisCriteria 查询条件VO
	 * @return Map<String, Object> 统计的表的信息
	 */
	public Map<String, Object> getTotalByCategory(AnalysisCriteria analysisCriteria);

	/**
	 * 查询一段时间内周期统计信息
	 * @param analysisCriteria
	 * @return
	 */
	public Map<String, Object> queryStorageQuantity(AnalysisCriteria analysisCriteria);

	/**
	 * 查询数据表统计信息
	 * @param analysisCriteria
	 * @param page
	 * @return
	 */
	public List<Map<String, Object>> queryTableDetails(AnalysisCriteria analysisCriteria, Page page);

	/**
	 * 查询监测任务统计信息列表
	 * @param analysisCriteria
	 * @param page
	 * @return
	 */
	public List<Map<String, Object>> queryDetails(AnalysisCriteria analysisCriteria, Page page);


}
