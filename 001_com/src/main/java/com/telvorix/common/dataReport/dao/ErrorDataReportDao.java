/*
 * Declares two writes for error handling: recording a data report log entry and deleting ETL
 * invalid data rows.
 */
package com.telvorix.common.dataReport.dao;

import com.wa.framework.dao.BaseDao;

import java.util.Map;

public interface ErrorDataReportDao extends BaseDao {

    /**
     * 添加上报日志
     * @param logMap
     */
    public void addReportDataLog(Map<String,Object> logMap);

    /**
     * 删除ETL错误数据
     * @param invalidMap
     */
    public void deleteEtlInvalidData(Map<String,Object> invalidMap);
}
