/*
 * Implements the common DAO with SQL passed to the inherited countBySql and executeUpdateSql: a
 * sequence read, plus an insert and an update on DP_PROCESS_PROCEDURE_LOG whose named placeholders
 * are filled from a map keyed by the same names.
 */
package com.telvorix.common.dao.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.telvorix.common.dao.CreditCommonDao;
import com.wa.framework.dao.BaseDaoImpl;

@Repository
public class CreditCommonDaoImpl extends BaseDaoImpl implements CreditCommonDao {

	public long getSequenceNextValue(String sequenceName) {
		// 序列名是标识符，不能作为参数绑定，只接受字母、数字和下划线
		if (!sequenceName.matches("\\w+")) {
			throw new IllegalArgumentException("序列名错误：" + sequenceName);
		}
		return countBySql("SELECT " + sequenceName + ".NEXTVAL FROM DUAL", null);
	}

	public void addDpProcessProcedureLog(String dealType, String taskCode, Date startTime, Date endTime) {
		String sql = "INSERT INTO DP_PROCESS_PROCEDURE_LOG (ID, TASK_CODE, DEAL_TYPE, START_TIME, END_TIME) "
				+ "VALUES (SYS_GUID(), :taskCode, :dealType, :startTime, :endTime)";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("taskCode", taskCode);
		params.put("dealType", dealType);
		params.put("startTime", startTime);
		params.put("endTime", endTime);
		executeUpdateSql(sql, params);
	}

	public void updateDpProcessProcedureLog(String dealType, String taskCode, Date endTime) {
		// Matches on task code and deal type only, so every log row with that pair gets the same
		// END_TIME.
		String sql = "UPDATE DP_PROCESS_PROCEDURE_LOG SET END_TIME = :endTime WHERE TASK_CODE = :taskCode AND DEAL_TYPE = :dealType";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("taskCode", taskCode);
		params.put("dealType", dealType);
		params.put("endTime", endTime);
		executeUpdateSql(sql, params);
	}
}
