package com.telvorix.gov.dataAnalysis.dao;

import com.wa.framework.dao.BaseDao;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据量统计公用DAO
 *
 */
public interface DataAnalysisCommonDao extends BaseDao {
	
	/**
	 * 获取日志的类型或描述
	 * @param flag type:获取类型；desc:获取描述
	 * @param taskCode 任务编码
	 * @param paramMap 参数Map
	 * @return String 类型或描述
	 */
	public String getLogStr(String flag,String taskCode,HashMap<String, Object> paramMap);
	
	
	/**
	 * The flag selects which chart's data is returned. The map's keys depend on the
	 * implementation.
	 */
	public Map<String, Object> getAllChartDatas(String flag, HashMap<String,Object> paramMap);

	/**
	 * Returns SQL text rather than rows, so callers embed it in their own query.
	 */
	public String getDaysListSql();
	
}
