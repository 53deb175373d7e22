/*
 * Writes report log rows and deletes ETL invalid data through named-parameter SQL run by the
 * inherited executeUpdateSql.
 */
package com.telvorix.common.dataReport.dao.impl;

import com.telvorix.common.dataReport.dao.ErrorDataReportDao;
import com.wa.framework.dao.BaseDaoImpl;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ErrorDataReportDaoImpl extends BaseDaoImpl implements ErrorDataReportDao {

    /**
     * 通用操作Dao
     */
    @Autowired
    private JdbcTemplate jdbcTemp1;


    /**
     * 导入用
     **/
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate1;


    /**
     * 规则处理用
     **/
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public void addReportDataLog(Map<String,Object> dataMap) {
        // The map must supply userId, taskCode, reportWay, confirmStatus and logicTableId; ID and
        // CREATE_DATE come from the Oracle functions sys_guid() and sysdate.
        String sql = " INSERT INTO DP_DATA_REPORT_LOG(ID,CREATE_DATE,CREATE_USER,TASK_CODE,REPORT_WAY,CONFIRM_STATUS,LOGIC_TABLE_ID)  " +
                " values(sys_guid(),sysdate,:userId,:taskCode,:reportWay,:confirmStatus,:logicTableId) ";
        executeUpdateSql(sql,dataMap);
    }

    @Override
    public void deleteEtlInvalidData(Map<String, Object> dataMap) {
        // The parameter key is dataID with this exact casing; every ETL_INVALID_DATA row with that
        // DATA_ID is deleted.
        String sql = "DELETE FROM ETL_INVALID_DATA WHERE DATA_ID = :dataID";
        executeUpdateSql(sql,dataMap);
    }
}
