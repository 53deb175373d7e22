/*
 * Builds a map from table code to task code by reading dp_data_size joined to dp_logic_table.
 */
package com.telvorix.common.dataReport.dao.impl;

import com.telvorix.common.dataReport.dao.EsDataMigrationDao;
import com.wa.framework.dao.BaseDaoImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("unchecked")
public class EsDataMigrationDaoImpl extends BaseDaoImpl implements EsDataMigrationDao{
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
	public Map<String, String> getTaskCodeByTableCode() {
		Map<String,String> map = new HashMap<String,String>();
		StringBuffer sb = new StringBuffer();
		sb.append(" SELECT s.TASK_CODE,t.code TABLECODE                  ");
		sb.append(" FROM dp_data_size s                                  ");
		// The LEFT JOIN keeps size rows whose logic table is absent; their TABLECODE is null, and
		// the HashMap stores such rows under a null key.
		sb.append(" LEFT JOIN dp_logic_table t ON s.logic_table_id = t.id");
		String sql = sb.toString();
		List<Map<String, Object>> result = this.findBySql(sql);
        if(result.size() >0) {
        	for (Map<String, Object> row : result) {
        		// Rows are read by the upper-case labels. When two rows share a table code, the
        		// later row's task code overwrites the earlier one. With no ORDER BY, which row
        		// wins is not fixed.
        		map.put(MapUtils.getString(row, "TABLECODE"), MapUtils.getString(row, "TASK_CODE"));
        	}
        }
        return map;
	}

}
