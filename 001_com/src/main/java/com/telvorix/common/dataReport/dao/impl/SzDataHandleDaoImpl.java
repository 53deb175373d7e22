/*
 * Reads codes from dp_logic_table_suzhou, records per-table error sizes in TEMP_TABLE_SIZE, and
 * bulk inserts ETL error records into etl_invalid_data_bak. The first two go through the inherited
 * findBySql and executeUpdateSql. The bulk insert opens its own Hibernate session, turns off
 * auto-commit on its connection and commits in batches. On failure it rolls back and rethrows.
 */
package com.telvorix.common.dataReport.dao.impl;

import com.telvorix.common.dataReport.dao.SzDataHandleDao;
import com.wa.framework.dao.BaseDaoImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.stereotype.Repository;

@Repository
public class SzDataHandleDaoImpl extends BaseDaoImpl implements SzDataHandleDao {

	/**
	 * 打印的logger
	 */
	Logger logger = Logger.getLogger(this.getClass());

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
	public List<Map<String, Object>> getTaskCodeByTableCode() {
		StringBuffer sb = new StringBuffer();
		// Each returned map holds only the CODE column.
		sb.append(" SELECT CODE FROM dp_logic_table_suzhou  ");
		String sql = sb.toString();
		return this.findBySql(sql);
	}    

	@Override
	public void addTempTableSize(String code, int size) {
		// The code argument is bound as :taskName and stored in TABLE_NAME; size goes to
		// ERROR_SIZE.
		String sql = " INSERT INTO TEMP_TABLE_SIZE(ID,TABLE_NAME,ERROR_SIZE) ";
		sql = sql + " VALUES(sys_guid(), :taskName, :errorSize) ";
		Map<String,Object> parameterMap = new HashMap<String,Object>();
		parameterMap.put("taskName", code);
		parameterMap.put("errorSize", size);
		executeUpdateSql(sql, parameterMap);
	}

	@Override
	public void addEtlErrorCode(List<Map<String, String>> datas) {
		Session session = this.getSessionFactory().openSession();
		Connection connection = session.connection();
		PreparedStatement stmt = null;
		try {
			String sql = " INSERT INTO etl_invalid_data_bak(ID,DATA_SOURCE,DATA_TABLE,DATA_ID,STATUS,CREATE_TIME,ERROR_CODE,TASK_CODE) ";
	        // DATA_SOURCE is fixed at 1; createTime must match the 'yyyy-MM-dd hh24:mi:ss' mask or
	        // to_date fails the statement.
	        sql = sql + " VALUES(sys_guid(), 1, ?, ?, ?,to_date(?, 'yyyy-MM-dd hh24:mi:ss'),?,?) ";
	        stmt = connection.prepareStatement(sql);
	        // With auto-commit off, only the explicit commits below persist rows, which lets
	        // rollback undo the uncommitted part.
	        connection.setAutoCommit(false);
	        for (int i = 0; i < datas.size(); i++) {
				Map<String,String> params = datas.get(i);
				// A missing key binds an empty string rather than failing.
				stmt.setString(1, MapUtils.getString(params, "code",""));
				stmt.setString(2, MapUtils.getString(params, "dataId",""));
				stmt.setString(3, MapUtils.getString(params, "status",""));
				stmt.setString(4, MapUtils.getString(params, "createTime",""));
				stmt.setString(5, MapUtils.getString(params, "errCode",""));
				stmt.setString(6, MapUtils.getString(params, "taskCode",""));
				stmt.addBatch();
				// i % 5000 == 0 is true at i = 0, so the first row is flushed and committed alone,
				// then rows 1 to 5000 at i = 5000, and so on.
				if(i%5000==0) {
					//执行操作  
		            stmt.executeBatch();  
		            //提交事务  
		            connection.commit();  
				}
			}
	        // Flushes and commits the remainder; for an empty list this runs an empty batch.
	        stmt.executeBatch();  
	        //提交事务  
	        connection.commit();
		} catch (SQLException e) {
			// The SQLException is logged, the rows since the last commit are rolled back, and the
			// failure is rethrown so the caller does not take the rows as saved.
			logger.error("addEtlErrorCode============"+e.getMessage());
			try {
				connection.rollback();
			} catch (SQLException e1) {
				e.addSuppressed(e1);
			}
			throw new RuntimeException("addEtlErrorCode failed", e);
		}finally {
			// The statement and session are closed whether or not the insert succeeded.
			JdbcUtils.closeStatement(stmt);
			if(session != null) {
				session.close();
			}
		}
		
	}
}
