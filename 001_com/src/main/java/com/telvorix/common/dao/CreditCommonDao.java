package com.telvorix.common.dao;

import java.util.Date;

import com.wa.framework.dao.BaseDao;

/**
 * 公共Dao：序列、数据处理过程日志
 */
public interface CreditCommonDao extends BaseDao {

	/**
	 * 取序列的下一个值
	 */
	long getSequenceNextValue(String sequenceName);

	/**
	 * 新增处理过程日志，结束时间为空表示处理中
	 */
	void addDpProcessProcedureLog(String dealType, String taskCode, Date startTime, Date endTime);

	/**
	 * 结束该批次该类型的处理过程日志
	 */
	void updateDpProcessProcedureLog(String dealType, String taskCode, Date endTime);
}
