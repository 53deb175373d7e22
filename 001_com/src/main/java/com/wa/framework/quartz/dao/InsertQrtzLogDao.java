/*
 * Appends one job run record to DP_QRTZ_LOG holding the job name, description and status, with
 * CREATETIME taken from the database's sysdate rather than the application clock.
 */
package com.wa.framework.quartz.dao;

import com.wa.framework.dao.BaseDaoImpl;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class InsertQrtzLogDao extends BaseDaoImpl {
	public void insertLog(String jobName,String jobDesc,String status){
		String sql = "INSERT INTO DP_QRTZ_LOG(JOBNAME, JOBDESC, STATUS, CREATETIME) " +
		"VALUES ( :jobName , :jobDesc , :status , sysdate ) ";
		Map<String,String> parameterMap = new HashMap<String,String>();
		parameterMap.put("jobName", jobName);
		parameterMap.put("jobDesc", jobDesc);
		parameterMap.put("status", status);
		executeUpdateSql(sql, parameterMap);
	}
}
