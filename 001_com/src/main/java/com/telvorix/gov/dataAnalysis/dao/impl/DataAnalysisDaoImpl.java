/*
 * Answers analysis queries with the same filters as the data size statistics. Three methods hand
 * off to DataSizeDao unchanged, and queryDetails runs its own paged SQL using the condition
 * builder from DataSizeDaoImpl.
 */
package com.telvorix.gov.dataAnalysis.dao.impl;

import com.telvorix.common.statisAnalyze.dao.DataSizeDao;
import com.telvorix.common.statisAnalyze.dao.impl.DataSizeDaoImpl;
import com.telvorix.gov.dataAnalysis.dao.DataAnalysisDao;
import com.telvorix.gov.dataAnalysis.vo.AnalysisCriteria;
import com.wa.framework.Page;
import com.wa.framework.dao.BaseDaoImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 数据量统计DAO实现类：总量、周期统计、数据表统计与数据量统计（DataSizeDao）相同，条件一致
 */
@Repository
public class DataAnalysisDaoImpl extends BaseDaoImpl implements DataAnalysisDao {

	@Autowired
	private DataSizeDao dataSizeDao;

	@Override
	public Map<String, Object> getTotalByCategory(AnalysisCriteria analysisCriteria) {
		return dataSizeDao.getTotalByCategory(analysisCriteria);
	}

	@Override
	public Map<String, Object> queryStorageQuantity(AnalysisCriteria analysisCriteria) {
		return dataSizeDao.queryStorageQuantity(analysisCriteria);
	}

	@Override
	public List<Map<String, Object>> queryTableDetails(AnalysisCriteria analysisCriteria, Page page) {
		return dataSizeDao.queryTableDetails(analysisCriteria, page);
	}

	/**
	 * 每个上报任务一行，按上报时间倒序：TASK_CODE、TABLE_CODE、TABLE_NAME、DEPT_NAME、ALL_SIZE、SUCCESS_SIZE、FAIL_SIZE、CREATE_TIME
	 */
	@Override
	public List<Map<String, Object>> queryDetails(AnalysisCriteria analysisCriteria, Page page) {
		Map<String, Object> params = new HashMap<String, Object>();
		// conditions fills params while the string is built, before findPageBySql receives both,
		// and WHERE 1 = 1 keeps the statement valid whether the appended text is empty or not. The
		// inner join drops size rows with no matching logic table. The left join keeps rows
		// without a department, with DEPT_NAME null. TASK_CODE breaks ties between equal
		// CREATE_TIME values so the order is fixed.
		String sql = "SELECT S.TASK_CODE, T.CODE TABLE_CODE, T.NAME TABLE_NAME, D.DEPARTMENT_NAME DEPT_NAME, S.ALL_SIZE,"
				+ " S.SUCCESS_SIZE, S.FAIL_SIZE, S.CREATE_TIME FROM DP_DATA_SIZE S JOIN DP_LOGIC_TABLE T ON T.ID = S.LOGIC_TABLE_ID"
				+ " LEFT JOIN SYS_DEPARTMENT D ON D.SYS_DEPARTMENT_ID = S.DEPT_ID WHERE 1 = 1"
				+ DataSizeDaoImpl.conditions(analysisCriteria, true, params)
				+ " ORDER BY S.CREATE_TIME DESC, S.TASK_CODE";
		return findPageBySql(sql, params, page);
	}
}
