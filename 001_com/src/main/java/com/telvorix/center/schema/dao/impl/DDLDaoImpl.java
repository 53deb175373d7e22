/*
 * Generates and runs Oracle DDL that keeps a pair of physical tables in step with a DpLogicTable
 * definition. "JC_" plus the table code is handled through jdbcTemp1 (the DB_TYPE_0 side) and
 * "YX_" plus the code through jdbcTemp2 (the DB_TYPE_1 side), and a "JC_<code>_E" error table
 * exists on the first side only. Most public operations build the table name for each side, ask
 * checkTableExist whether that table is present in the configured schema, and only then run the
 * statement on that side's template, so a side whose table is absent is skipped without error.
 * Columns beyond the fixed system columns, and their comments, come from DpLogicColumnTemplate
 * rows looked up through baseDao by the table's template id. Names written into comments have
 * their single quotes doubled so they stay valid SQL literals.
 */
package com.telvorix.center.schema.dao.impl;

import com.telvorix.center.schema.dao.DDLDao;
import com.telvorix.center.schema.model.DpLogicColumn;
import com.telvorix.center.schema.model.DpLogicColumnTemplate;
import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.center.schema.util.PropertiesFactory;
import com.telvorix.center.schema.util.PropertiesHelper;
import com.wa.framework.QueryCondition;
import com.wa.framework.dao.BaseDao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DDLDaoImpl implements DDLDao {
	
	private Logger logger = Logger.getLogger(DDLDaoImpl.class);
	
	/**
	 * Runs every statement against the JC_ tables and the error table, and supplies the connection
	 * whose metadata answers existence checks for DB_TYPE_0.
	 */
	@Autowired
	private JdbcTemplate jdbcTemp1;
	
	/**
	 * Has the same role for the YX_ tables and for DB_TYPE_1.
	 */
	@Autowired
	private JdbcTemplate jdbcTemp2;
	
	/**
	 * Used only to load the DpLogicColumnTemplate rows that extend CREATE TABLE statements and
	 * supply their column comments.
	 */
	@Autowired
	private BaseDao baseDao;

	/**
	 * 检查表是否存在，dbType 0为原始库，1为有效库
	 */
	@Override
	public boolean checkTableExist(int dbType, String tableName){
		// Returns true only when a table of type TABLE with the upper-cased name is listed under
		// the configured user's schema; a SQLException is logged and treated as the table not
		// existing. Each call opens its own connection from the chosen template's DataSource, and
		// release closes it in finally, including on the early return of true.
		logger.info("enter checkTableExist!");
		logger.info("dbType=" + dbType + ", tableName=" + tableName);
		
		Connection conn = null;
		ResultSet rs = null;
		
		try {
			// Upper-casing matters because Oracle stores unquoted identifiers in upper case and
			// the metadata lookup compares names as stored, so "jc_abc" would not be found as
			// written.
			tableName = tableName.toUpperCase();
			String username = getUserName(dbType);
			
			if(dbType == DB_TYPE_0){
				conn = jdbcTemp1.getDataSource().getConnection();
			} else if(dbType == DB_TYPE_1){
				conn = jdbcTemp2.getDataSource().getConnection();
			}
			
			// When getUserName returns null, JDBC does not use the schema to narrow the search, so
			// a table of the same name in any visible schema would count.
			rs = conn.getMetaData().getTables(null, username, tableName, new String[]{ "TABLE" });
			
			if(rs.next()){
				logger.info("table [" + tableName + "] exist!");
				return true;
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			logger.info("exception: " + e.getMessage());
		} finally {
			release(conn, rs);
		}
		
		logger.info("table [" + tableName + "] not exist!");
		return false;
	}

	@Override
	public boolean checkTableHasData(DpLogicTable table){
		// Only the JC_ table is inspected; if it does not exist the answer is false without
		// running the count.
		String tableName = "JC_" + table.getCode();
		boolean exist = checkTableExist(DB_TYPE_0, tableName);
		
		if(exist){
			String sql = "SELECT COUNT(*) DATA_COUNT FROM " + tableName;
			
			Map<String, Object> map = jdbcTemp1.queryForMap(sql);
			
			if(map != null){
				// The cast relies on the driver returning COUNT(*) in the map as a BigDecimal
				// under the DATA_COUNT alias set in the query.
				BigDecimal count = (BigDecimal)map.get("DATA_COUNT");
				
				if(count.intValue() > 0){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 创建原始库和有效库的表
	 */
	@Override
	public void createTable(DpLogicTable table){
		// 先删除表
		dropTable(table);
		
		// dropTable has just removed both the JC_ and YX_ tables if present, so each CREATE below
		// starts from nothing and any existing rows are gone.
		String name = table.getCode();
		String tableName = "JC_" + name;
		
		// 生成并执行原始库的建表语句
		String ddl = getCreateDDL(DB_TYPE_0, tableName, table);
		
		// Template column comments can only be written once the table exists, hence the execute
		// comes before alterCommentFromTemplate.
		jdbcTemp1.execute(ddl);
		
		alterCommentFromTemplate(table.getTemplateId(), tableName, jdbcTemp1);
		
		// 生成并执行有效库的建表语句
		tableName = "YX_" + name;
		ddl = getCreateDDL(DB_TYPE_1, tableName, table);
		
		jdbcTemp2.execute(ddl);
		// Replaces the table's logic columns with the eleven fixed system columns, so
		// alterColumnsComment at the end comments those columns on both JC_ and YX_, not the
		// columns the caller passed in.
		initDefaultColumnComment(table);
		alterCommentFromTemplate(table.getTemplateId(), tableName, jdbcTemp2);
		
		// 修改表字段注释
		alterColumnsComment(table);
	}
	
	/**
	 * 创建原始库的疑问表
	 */
	@Override
	public void createErrorTable(DpLogicTable table){
		String name = table.getCode();
	    
		// Operation type "0" forces a rebuild; for any other value an existing error table is kept
		// as is and the block below is skipped, so neither its structure nor its comments are
		// refreshed.
		if("0".equals(table.getOperationType())) {
			// 先删除疑问表
			dropErrorTable(table);
		}
		
		String tableName = "JC_" + name + "_E";
		boolean exist = checkTableExist(DB_TYPE_0, tableName);
		
		if(exist == false) {
			// 生成并执行原始库的建表语句
			String ddl = getCreateErrorTableDDL(DB_TYPE_0, tableName, table);
			jdbcTemp1.execute(ddl);
			
			// Column comments are written only when the table has just been created here.
			alterErrorColumnsComment(table, jdbcTemp1);
			
		}
	}

	/**
	 * 初始化默认的字段注释
	 * @param table
	 */
	private void initDefaultColumnComment(DpLogicTable table){
	    // Side effect: the caller's DpLogicTable loses whatever logic columns it held, which
	    // createTable relies on. Each code here must match a column emitted by getCreateDDL, or
	    // the later COMMENT ON COLUMN statement fails.
	    List<DpLogicColumn> columns = new LinkedList<DpLogicColumn>();
		
		if(columns != null){
			DpLogicColumn id = new DpLogicColumn();
			id.setCode("ID");
			id.setName("主键");
			
			DpLogicColumn fkLogId = new DpLogicColumn();
			fkLogId.setCode("FK_LOG_ID");
			fkLogId.setName("dp_file_header_log表的外键");
			
			DpLogicColumn inserttype = new DpLogicColumn();
			inserttype.setCode("INSERT_TYPE");
			inserttype.setName("上报方式（0手动录入，1文件上传，2数据库上报，3FTP上报）");
			
			DpLogicColumn status = new DpLogicColumn();
			status.setCode("STATUS");
			status.setName("-3疑问数据已修改，-2已删除，-1重复数据，1不重复数据，0是没去重的数据,2是处理过的数据");
			
			DpLogicColumn infoType = new DpLogicColumn();
			infoType.setCode("INFO_TYPE");
			infoType.setName("00是省里数据，01是区县数据");
			
			DpLogicColumn taskCode = new DpLogicColumn();
			taskCode.setCode("TASK_CODE");
			taskCode.setName("任务编号");
			
			DpLogicColumn createTime = new DpLogicColumn();
			createTime.setCode("CREATE_TIME");
			createTime.setName("创建时间");
			
			DpLogicColumn userId = new DpLogicColumn();
			userId.setCode("CREATE_USER");
			userId.setName("创建者");
			
			DpLogicColumn deptCode = new DpLogicColumn();
			deptCode.setCode("DEPT_CODE");
			deptCode.setName("部门编码");
			
			DpLogicColumn deptName = new DpLogicColumn();
			deptName.setCode("DEPT_NAME");
			deptName.setName("部门名称");
		
			DpLogicColumn tableVersionId = new DpLogicColumn();
			tableVersionId.setCode("TABLE_VERSION_ID");
			tableVersionId.setName("DP_TABLE_VERSION表主键ID");
			
			columns.add(id);
			columns.add(fkLogId);
			columns.add(inserttype);
			columns.add(status);
			columns.add(createTime);
			columns.add(userId);
			columns.add(infoType);
			columns.add(taskCode);
			columns.add(deptCode);
			columns.add(deptName); 
			columns.add(tableVersionId);
		}
		
		table.setLogicColumns(columns);
	}
	
	/**
	 * 获取建表的DDL
	 * @param dbType
	 * @param name
	 * @param table
	 * @return
	 */
	private String getCreateDDL(int dbType, String name, DpLogicTable table){
		// The fixed columns end without a trailing comma, and getColumnDdlOfTemplate prefixes each
		// extra column with ", ", so with no template columns the list still closes correctly. For
		// example, a template column NAME of type VARCHAR2 and length 100 adds ", NAME
		// VARCHAR2(100) " before the closing parenthesis, and a CLOB column DOC adds ", DOC  CLOB
		// ".
		logger.info("enter getCreateDDL");
		
		StringBuilder sb = new StringBuilder();
		sb.append(" CREATE TABLE ");
		sb.append(name);
		sb.append(" ( ");
		// sys_guid() fills ID when an insert omits it, so rows need no key generated by the
		// application.
		sb.append(" ID VARCHAR(50) default sys_guid() not null  PRIMARY KEY, ");
		sb.append(" FK_LOG_ID VARCHAR2(50), ");
		sb.append(" INSERT_TYPE VARCHAR2(20), ");   // 上报方式（0手动录入，1文件上传，2数据库上报，3FTP上报）
		sb.append(" STATUS NUMBER(4) default 0, ");  // -3疑问数据已修改，-2已删除，-1重复数据，1不重复数据，0是没去重的数据,2是处理过的数据
		sb.append(" CREATE_USER VARCHAR(50), ");
		sb.append(" CREATE_TIME DATE default sysdate, ");
		sb.append(" INFO_TYPE VARCHAR(10), ");  // 00是省里数据，01是区县数据
		sb.append(" TASK_CODE VARCHAR(50), ");
		sb.append(" DEPT_CODE VARCHAR(20), ");
		sb.append(" DEPT_NAME VARCHAR(100), ");
		sb.append(" TABLE_VERSION_ID VARCHAR(50) ");
		
		// 获取当前表的模板
		getColumnDdlOfTemplate(table.getTemplateId(), sb);
		
		sb.append(" ) ");
		
		logger.info("create ddl : " + sb.toString());
		return sb.toString();
	}
	
	/**
	 * 获取疑问表建表的DDL
	 * @param dbType
	 * @param name
	 * @param table
	 * @return
	 */
	private String getCreateErrorTableDDL(int dbType, String name, DpLogicTable table){
		// Unlike getCreateDDL, no template columns are appended, so every error table gets the
		// same thirteen columns. DATA_SOURSE is spelled here exactly as alterErrorColumnsComment
		// refers to it.
		logger.info("enter getCreateErrorTableDDL");
		
		StringBuilder sb = new StringBuilder();
		sb.append(" CREATE TABLE ");
		sb.append(name);
		sb.append(" ( ");
		sb.append(" ID VARCHAR(50) default sys_guid() not null  PRIMARY KEY, ");
		sb.append(" DATA_SOURSE VARCHAR2(50), ");  // 数据源  0为文件解析  1为原始库 2为有效库
		sb.append(" DATA_ID VARCHAR2(50), ");
		sb.append(" CREATE_USER VARCHAR2(50) default 'admin', ");
		sb.append(" CREATE_TIME DATE default sysdate, ");
		sb.append(" UPDATE_USER VARCHAR2(50) default 'admin', ");
		sb.append(" UPDATE_TIME DATE default sysdate, ");  
		sb.append(" TASK_CODE VARCHAR(50), ");
		sb.append(" DEPT_ID VARCHAR(50), ");
		sb.append(" ERROR_REASON VARCHAR(2000), ");
		sb.append(" ERROR_CODE VARCHAR(50), ");
		sb.append(" OPERATE_STATUS VARCHAR(2), ");  // 操作状态，0:未处理 1:已处理 2:已忽略 4:已修改
		sb.append(" TABLE_VERSION_ID VARCHAR(50) ");
	
		sb.append(" ) ");
		
		logger.info("create ddl : " + sb.toString());
		return sb.toString();
	}
	
	/**
	 * 获取用户名
	 * @param dbType
	 * @return
	 */
	private String getUserName(int dbType){
		// Picks the schema owner for the metadata lookup: username1 for DB_TYPE_0, username2 for
		// DB_TYPE_1, and username1 for any other value because of the initial default. The result
		// is upper-cased for the same reason as the table name in checkTableExist; a missing
		// property stays null.
		String key = "jdbc.system.username1";
		
		if(dbType == DB_TYPE_0){
			key = "jdbc.system.username1";
		} else if(dbType == DB_TYPE_1){
			key = "jdbc.system.username2";
		}
		
		PropertiesHelper helper = PropertiesFactory.getPropertiesHelper("jdbc");
		String username = helper.getValue(key);
		
		if(username != null){
			username = username.toUpperCase();
		}
		
		logger.info("username=" + username);
		return username;
	}

	/**
	 * Each side is checked and dropped on its own, so a missing JC_ table does not stop the YX_
	 * drop.
	 */
	@Override
	public void dropTable(DpLogicTable table){
		String name = table.getCode();
		String tableName = "JC_" + name;
		
		// 检查表是否存在
		boolean exist = checkTableExist(DB_TYPE_0, tableName);
		if(exist){
			// 存在，就删除表
			String ddl = getDropDDL(tableName);
			jdbcTemp1.execute(ddl);
		}
		
		tableName = "YX_" + name;
		exist = checkTableExist(DB_TYPE_1, tableName);
		if(exist){
			String ddl = getDropDDL(tableName);
			jdbcTemp2.execute(ddl);
		}
	}
	
	/**
	 * Only the first side holds an error table, so only jdbcTemp1 is used.
	 */
	@Override
	public void dropErrorTable(DpLogicTable table){
		String name = table.getCode();
		String tableName = "JC_" + name + "_E";
		
		// 检查表是否存在
		boolean exist = checkTableExist(DB_TYPE_0, tableName);
		if(exist){
			// 存在，就删除表
			String ddl = getDropDDL(tableName);
			jdbcTemp1.execute(ddl);
		}
	}
	
	
	/**
	 * 获取删除表的DDL
	 * @param name
	 * @return
	 */
	private String getDropDDL(String name){
		// Callers check existence first because Oracle raises an error when asked to drop a table
		// that is not there.
		String ddl = " DROP TABLE " + name;
		logger.info("drop ddl : " + ddl);
		return ddl;
	}

	/**
	 * Both tables receive the same comment text, the logical table name.
	 */
	@Override
	public void alterTableComment(DpLogicTable table){
		String name = table.getCode();
		String tableName = "JC_" + name;
		
		// 检查表是否存在
		boolean exist = checkTableExist(DB_TYPE_0, tableName);
		if(exist){
			// 存在，就修改表的注释
			String ddl = getTableCommentDDL(tableName, table.getName());
			jdbcTemp1.execute(ddl);
		}
		
		tableName = "YX_" + name;
		exist = checkTableExist(DB_TYPE_1, tableName);
		if(exist){
			String ddl = getTableCommentDDL(tableName, table.getName());
			jdbcTemp2.execute(ddl);
		}
	}
	
	/**
	 * The comment is the logical table name followed by a fixed suffix marking this as the error
	 * table; quotes in the name are doubled first.
	 */
	@Override
	public void alterErrorTableComment(DpLogicTable table){
		String name = table.getCode();
		String tableName = "JC_" + name + "_E";
		
		// 检查表是否存在
		boolean exist = checkTableExist(DB_TYPE_0, tableName);
		if(exist){
			// 存在，就修改表的注释
			StringBuilder sb = new StringBuilder();
			sb.append(" comment on table  " + tableName + " IS '" + StringUtils.replace(table.getName(), "'", "''") + "疑问数据表'");
			logger.info("alter table comment ddl : " + sb.toString());
	    	jdbcTemp1.execute(sb.toString());
		}
	}
	
	/**
	 * 获取修改表注释的DDL
	 * @param name
	 * @param comment
	 * @return
	 */
	private String getTableCommentDDL(String name, String comment){
		// Doubling single quotes keeps the literal intact; for example, a name a'b is written as
		// 'a''b'.
		String ddl = "COMMENT ON TABLE " + name + " IS '" + StringUtils.replace(comment, "'", "''") + "'";
		logger.info("alter table comment ddl : " + ddl);
		return ddl;
	}

	/**
	 * Uses whatever logic columns the table holds at call time; after createTable these are the
	 * system columns set by initDefaultColumnComment.
	 */
	@Override
	public void alterColumnsComment(DpLogicTable table){
		String name = table.getCode();
		String tableName = "JC_" + name;
		
		boolean exist = checkTableExist(DB_TYPE_0, tableName);
		if(exist){
			executeColumnCommentDDL(tableName, table, jdbcTemp1);
		}
		
		tableName = "YX_" + name;
		exist = checkTableExist(DB_TYPE_1, tableName);
		if(exist){
			executeColumnCommentDDL(tableName, table, jdbcTemp2);
		}
	}
	
	/**
	 * 修改疑问表的字段注释
	 */
	public void alterErrorColumnsComment(DpLogicTable table, JdbcTemplate temp){
		// The table name is always built as JC_<code>_E whichever template is passed, so the
		// template must point at the database holding that error table. Each COMMENT runs as its
		// own statement, so an exception stops the remaining ones while earlier comments stay
		// applied.
		logger.info("enter alterErrorColumnsComment");
		String name = table.getCode();
		String tableName = "JC_" + name + "_E";  // 疑问表名称
		
		StringBuilder sb  = new StringBuilder();
		sb.append(" comment on column  " + tableName + ".ID IS '主键ID'");
		logger.info("alter table comment ddl : " + sb.toString());
    	temp.execute(sb.toString());
		
    	sb  = new StringBuilder();
		sb.append(" comment on column  " + tableName + ".DATA_SOURSE IS '数据源,0:文件解析 1:原始库 2:有效库'");
		logger.info("alter column comment ddl : " + sb.toString());
    	temp.execute(sb.toString());
		
    	sb  = new StringBuilder();
		// DATA_ID's comment embeds the logical table name, escaped the same way as the table
		// comment.
		sb.append(" comment on column  " + tableName + ".DATA_ID IS '" + StringUtils.replace(table.getName(), "'", "''") + "表的主键ID'");
		logger.info("alter column comment ddl : " + sb.toString());
    	temp.execute(sb.toString());
		
    	sb  = new StringBuilder();
		sb.append(" comment on column  " + tableName + ".TASK_CODE IS '批次编号'");
		logger.info("alter column comment ddl : " + sb.toString());
    	temp.execute(sb.toString());
		
		sb  = new StringBuilder();
		sb.append(" comment on column  " + tableName + ".CREATE_TIME IS '创建时间'");
		logger.info("alter column comment ddl : " + sb.toString());
    	temp.execute(sb.toString());
    	
		sb  = new StringBuilder();
		sb.append(" comment on column  " + tableName + ".CREATE_USER IS '创建用户'");
		logger.info("alter column comment ddl : " + sb.toString());
    	temp.execute(sb.toString());
    	
		sb  = new StringBuilder();
		sb.append(" comment on column  " + tableName + ".UPDATE_TIME IS '更新时间'");
		logger.info("alter column comment ddl : " + sb.toString());
    	temp.execute(sb.toString());
    	
		sb  = new StringBuilder();
		sb.append(" comment on column  " + tableName + ".UPDATE_USER IS '更新用户'");
		logger.info("alter column comment ddl : " + sb.toString());
    	temp.execute(sb.toString());
    	
		sb  = new StringBuilder();
		sb.append(" comment on column  " + tableName + ".DEPT_ID IS '部门ID'");
		logger.info("alter column comment ddl : " + sb.toString());
    	temp.execute(sb.toString());
    	
		sb  = new StringBuilder();
		sb.append(" comment on column  " + tableName + ".ERROR_CODE IS '错误编码'");
		logger.info("alter column comment ddl : " + sb.toString());
    	temp.execute(sb.toString());
    	
		sb  = new StringBuilder();
		sb.append(" comment on column  " + tableName + ".ERROR_REASON IS '错误原因'");
		logger.info("alter column comment ddl : " + sb.toString());
    	temp.execute(sb.toString());
		
    	sb  = new StringBuilder();
		sb.append(" comment on column  " + tableName + ".OPERATE_STATUS IS '操作状态，0:未处理 1:已处理 2:已忽略 4:已修改'");
		logger.info("alter column comment ddl : " + sb.toString());
    	temp.execute(sb.toString());
		
	}
	
	/**
	 * 修改表字段注释
	 * @param tableName
	 * @param table
	 * @param temp
	 */
	private void executeColumnCommentDDL(String tableName, DpLogicTable table, JdbcTemplate temp){
		// A null list writes nothing. Every column code must already exist in tableName, or the
		// database rejects that statement and the loop stops there.
		logger.info("enter executeColumnCommentDDL");
		List<DpLogicColumn> columns = table.getLogicColumns();
		
		if(columns != null){
			logger.info("comment columns.size = " + columns.size());
			
			// 给所有字段添加注释
			for(int i=0; i<columns.size(); i++){
				DpLogicColumn column = columns.get(i);
				
				StringBuilder sb = new StringBuilder();
				sb.append(" COMMENT ON COLUMN ");
				sb.append(tableName).append(".").append(column.getCode());
				sb.append(" IS ").append("'");
				sb.append(StringUtils.replace(column.getName(), "'", "''")).append("'");
				
				String ddl = sb.toString();
				logger.info("alter column comment ddl : " + ddl);
				temp.execute(ddl);
			}
		}
	}

	/**
	 * Existence is checked on the old name only; if a table with the new name already exists, the
	 * database rejects the rename.
	 */
	@Override
	public void alterTableName(DpLogicTable table){
		logger.info("enter alterTableName");
		
		String oldCode = table.getOldCode();
		String newCode = table.getCode();
		
		String oldTableName = "JC_" + oldCode;
		String tableName = "JC_" + newCode;
		
		// 检查原始库中要修改的表是否存在
		boolean exist = checkTableExist(DB_TYPE_0, oldTableName);
		
		if(exist){
			// 存在，修改表名
			String ddl = getAlterTableNameDDL(oldTableName, tableName);
			jdbcTemp1.execute(ddl);
		}
		
		oldTableName = "YX_" + oldCode;
		tableName = "YX_" + newCode;
		
		// 检查有效库中要修改的表是否存在
		exist = checkTableExist(DB_TYPE_1, oldTableName);
		
		if(exist){
			// 存在，修改表名
			String ddl = getAlterTableNameDDL(oldTableName, tableName);
			jdbcTemp2.execute(ddl);
		}
	}
	
	/**
	 * 获取修改表名字的DDL
	 * @param oldName
	 * @param newName
	 * @return
	 */
	private String getAlterTableNameDDL(String oldName, String newName){
		// For example, JC_A and JC_B give " ALTER TABLE JC_A RENAME TO JC_B".
		StringBuilder sb = new StringBuilder();
		sb.append(" ALTER TABLE ");
		sb.append(oldName);
		sb.append(" RENAME TO ");
		sb.append(newName);
		
		String ddl = sb.toString();
		logger.info("alter table name ddl : " + ddl);
		return ddl;
	}
	  
	/**
	 * 添加字段，如果添加的字段已经存在，就先删除，然后再添加
	 * @param table
	 */
	@Override
	public void addColumns(DpLogicTable table){
		// The same column list is applied to both sides, each only if its table exists.
		String name = table.getCode();
		List<DpLogicColumn> columns = table.getLogicColumns();
		String tableName = "JC_" + name;
		boolean exist = checkTableExist(DB_TYPE_0, tableName);
		
		if(exist){
			executeAddColumnsDDL(tableName, columns, jdbcTemp1);
		}
		
		tableName = "YX_" + name;
		exist = checkTableExist(DB_TYPE_1, tableName);
		
		if(exist){
			executeAddColumnsDDL(tableName, columns, jdbcTemp2);
		}
	}
	
	/**
	 * 添加字段
	 * @param tableName
	 * @param columns
	 * @param temp
	 */
	private void executeAddColumnsDDL(String tableName, List<DpLogicColumn> columns, JdbcTemplate temp){
		// Builds one ALTER TABLE ... ADD ( ... ) statement for all columns, but first drops any
		// listed column that already exists, so re-adding a column replaces it and loses its data.
		// Only VARCHAR2 gets a length; for example, A VARCHAR2 of length 20 and B DATE give "
		// ALTER TABLE JC_X ADD ( A VARCHAR2(20), B DATE ) ".
		if(columns != null){
			logger.info("add column size = " + columns.size());
			
			if(columns.isEmpty() == false){
				List<DpLogicColumn> existColumns = new LinkedList<DpLogicColumn>();
				StringBuilder sb = new StringBuilder();
				sb.append(" ALTER TABLE " + tableName + " ADD ( ");
				
				for(int i=0; i<columns.size(); i++){
					DpLogicColumn column = columns.get(i);
					
					// Existence is sampled while the statement is built; the drop then runs before
					// the single ADD executes, so the ADD does not collide with a column already
					// present.
					if(checkColumnExist(tableName, column.getCode(), temp) == true){
						existColumns.add(column);
					}
					
					sb.append(column.getCode()).append(" ");
					sb.append(column.getType());
					
					if("VARCHAR2".equals(column.getType())){
						sb.append("(").append(column.getLen()).append(")");
					}
					
					// The separator is left out after the last column so the list closes cleanly.
					if(i < columns.size() - 1){
						sb.append(", ");		
					}
				}
				
				sb.append(" ) ");
				
				String ddl = sb.toString();
				logger.info("existColumns size : " + existColumns.size());
				
				executeDeleteColumnsDDL(tableName, existColumns, temp);
				
				logger.info("add columns ddl : " + ddl);
				temp.execute(ddl);
			}
		}
	}

	/**
	 * 删除字段
	 * @param table
	 */
	@Override
	public void dropColumns(DpLogicTable table){
		// Mirrors addColumns: the same list of columns is dropped from each side whose table
		// exists.
		String name = table.getCode();
		List<DpLogicColumn> columns = table.getLogicColumns();
		String tableName = "JC_" + name;
		boolean exist = checkTableExist(DB_TYPE_0, tableName);
		
		if(exist){
			executeDeleteColumnsDDL(tableName, columns, jdbcTemp1);
		}
		
		tableName = "YX_" + name;
		exist = checkTableExist(DB_TYPE_1, tableName);
		
		if(exist){
			executeDeleteColumnsDDL(tableName, columns, jdbcTemp2);
		}
	}
	
	/**
	 * Issues one ALTER TABLE ... DROP COLUMN per column and skips codes not present in the table,
	 * so repeating a drop or listing an unknown column is passed over. A null or empty list does
	 * nothing.
	 */
	private void executeDeleteColumnsDDL(String tableName, List<DpLogicColumn> columns, JdbcTemplate temp){
		if(columns != null) {
			logger.info("delete column size = " + columns.size());
			
			if(columns.isEmpty() == false) {
				for(int i=0; i<columns.size(); i++){
					StringBuilder sb = new StringBuilder();
					
					DpLogicColumn column = columns.get(i);
					
					if(checkColumnExist(tableName, column.getCode(), temp)){
						sb.append(" ALTER TABLE ").append(tableName);
						sb.append(" DROP COLUMN ").append(column.getCode());
						
						String ddl = sb.toString();
						logger.info("delete columns ddl : " + ddl);
						temp.execute(ddl);
					}
				}
			}
		}
	}
	
	/**
	 * Looks in user_tab_columns, which lists only columns of tables owned by the user the template
	 * connects as. Both names are upper-cased to match Oracle's stored form; a null name stays
	 * null, matches no row and gives false.
	 */
	private boolean checkColumnExist(String tableName, String columnName, JdbcTemplate temp){
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT COUNT(*) COUNT FROM user_tab_columns ");
		sb.append(" WHERE table_name = ?");
		sb.append(" AND column_name = ?");

		String sql = sb.toString();
		logger.info(" check column exist sql : " + sql);
		
		Integer count = temp.queryForObject(sql, new Object[]{ StringUtils.upperCase(tableName), StringUtils.upperCase(columnName) }, Integer.class);
		logger.info(tableName + "-" + columnName + " count = " + count);
		
		// COUNT(*) yields exactly one row, so the query always returns a value to compare.
		return count > 0;
	}
	
	/**
	 * 修改字段名称
	 * @param table
	 */
	@Override
	public void alterColumns(DpLogicTable table){
		// Renames each column from its old code to its new code on both sides.
		String name = table.getCode();
		List<DpLogicColumn> columns = table.getLogicColumns();
		
		String tableName =  "JC_" + name;   // 原始库
		boolean exist = checkTableExist(DB_TYPE_0, tableName);
		
		if(exist){
			executeAlterColumnsDDL(tableName, columns, jdbcTemp1);
		}
		
		tableName = "YX_" + name;   // 有效库
		exist = checkTableExist(DB_TYPE_1, tableName);
		
		if(exist){
			executeAlterColumnsDDL(tableName, columns, jdbcTemp2);
		}
	}
	
	/**
	 * A column whose old code is not found is skipped, so a rename already applied, or a column
	 * that never existed, is passed over without error.
	 */
	private void executeAlterColumnsDDL(String tableName, List<DpLogicColumn> columns, JdbcTemplate temp){
		if(columns != null) {
			logger.info("alter column size = " + columns.size());
			
			if(columns.isEmpty() == false) {
				for(int i=0; i<columns.size(); i++){
					StringBuilder sb = new StringBuilder();
					
					DpLogicColumn column = columns.get(i);
					
					if(checkColumnExist(tableName, column.getOldCode(), temp)){
						sb.append(" ALTER TABLE ").append(tableName);
						sb.append(" RENAME COLUMN ").append(column.getOldCode());
						sb.append(" TO ").append(column.getCode());
						
						String ddl = sb.toString();
						logger.info("alter columns ddl : " + ddl);
						temp.execute(ddl);
					}
				}
			}
		}
	}
	
	/**
	 * 关闭连接和结果集
	 */
	public void release(Connection conn, ResultSet rs){
		// Each close swallows its SQLException after printing it, and the finally still attempts
		// the result set close when closing the connection fails. Either argument may be null.
		try {
            if(conn != null){
                conn.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
	}

	/**
	 * 统计原始库和有效库中的数据量，出错时返回0
	 */
	@Override
	public int getDataCount(String tableCode, String deptCode, String versionId){
		// Sums the row counts of the JC_ and YX_ tables. The WHERE filter applies only when both
		// deptCode and versionId are non-blank; if either is blank, args stays null and the whole
		// tables are counted. Any exception, such as a missing YX_ table, resets the result to 0
		// even if the JC_ count succeeded: JC_ with 5 rows and YX_ with 3 gives 8, but a missing
		// YX_ gives 0. A blank tableCode also returns 0.
		int count = 0;
		
		try {
			if(StringUtils.isNotBlank(tableCode)){
				String whereSql = "";
				String[] args=null;
				if( StringUtils.isNotBlank(deptCode) &&  StringUtils.isNotBlank(versionId)){
			           whereSql+=  " where DEPT_CODE=? and TABLE_VERSION_ID=? ";
			            args= new String[]{deptCode ,versionId}; 
				} 
				
				String sql = " SELECT COUNT(*) FROM JC_" + tableCode + whereSql;
				Integer jc = jdbcTemp1.queryForObject(sql, args, Integer.class);
				sql = " SELECT COUNT(*) FROM YX_" + tableCode + whereSql;
				Integer yx =jdbcTemp2.queryForObject(sql, args, Integer.class);
				
				if(jc != null){
					count += jc;
				}
				
				if(yx != null){
					count += yx;
				}
			}
		} catch(Exception e){
			count = 0;
		}
		
		return count;
	}
	
	/**
	 *  获取指定模板的DDL
	 */
	private void getColumnDdlOfTemplate(String templateId, StringBuilder ddlStr) {
		// Template rows are those whose logicTableId equals templateId; a null list adds nothing.
		// Every type except CLOB gets its length in parentheses, unlike executeAddColumnsDDL,
		// which adds a length only for VARCHAR2.
		List<DpLogicColumnTemplate> list = baseDao.find(DpLogicColumnTemplate.class, QueryCondition.eq(
				"logicTableId", templateId));

		if(list != null) {
			for(DpLogicColumnTemplate column : list){
				String lenStr = column.getType() + " ";
				
				if(!"CLOB".equals(column.getType())) {
					lenStr = column.getType() + "(" + column.getLen() + ") ";
				}
					
				ddlStr.append(", " + column.getCode() + "  " + lenStr);
			}
		}
	}
	
	/**
	 *  根据指定模板修改字段注释
	 */
	private void alterCommentFromTemplate(String templateId, String tableName, JdbcTemplate temp) {
		// Uses the same lookup as getColumnDdlOfTemplate, so each column a template added to the
		// CREATE statement gets its template name as its comment.
		List<DpLogicColumnTemplate> list = baseDao.find(DpLogicColumnTemplate.class, QueryCondition.eq(
				"logicTableId", templateId));

		if(list != null) {
			// 给所有字段添加注释
			for(DpLogicColumnTemplate column : list){
				StringBuilder sb = new StringBuilder();
				sb.append(" COMMENT ON COLUMN ");
				sb.append(tableName).append(".").append(column.getCode());
				sb.append(" IS ").append("'");
				sb.append(StringUtils.replace(column.getName(), "'", "''")).append("'");
				
				String ddl = sb.toString();
				logger.info("alter column comment ddl : " + ddl);
				temp.execute(ddl);
			}
		}
	}
}
