/*
 * Reads and writes a schema catalog: classifications arranged as a tree, logical tables filed
 * under them, their columns and the rules attached to those columns, and versions that select
 * tables and columns with per-version settings. Most reads build native SQL and run it through
 * inherited helpers, which return row maps or entities. Duplicate checks and delete guards either
 * return a boolean or throw SchemaException, so a caller can stop before it writes anything.
 * Multi-step deletes run as separate statements in a fixed order, and no method here opens or
 * commits a transaction. Every statement uses the current Hibernate session from getSession(),
 * except countBssj, which goes through the injected JdbcTemplate.
 */
package com.telvorix.center.schema.dao.impl;

import com.telvorix.center.rule.model.Rule;
import com.telvorix.center.schema.dao.SchemaDao;
import com.telvorix.center.schema.exception.SchemaException;
import com.telvorix.center.schema.model.ColumnRuleTemplate;
import com.telvorix.center.schema.model.DpColumnRule;
import com.telvorix.center.schema.model.DpColumnVersionConfig;
import com.telvorix.center.schema.model.DpLogicClassify;
import com.telvorix.center.schema.model.DpLogicColumn;
import com.telvorix.center.schema.model.DpLogicCommonColumn;
import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.center.schema.model.DpLogicTableTemplate;
import com.telvorix.center.schema.model.DpTableVersionConfig;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.QueryCondition;
import com.wa.framework.SimplePageable;
import com.wa.framework.dao.BaseDaoImpl;
import com.wa.framework.user.model.SysDepartment;
import com.wa.framework.utils.EscapeChar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SchemaDaoImpl extends BaseDaoImpl implements SchemaDao {

	/**
	 * Used only by countBssj, whose SQL text includes a table name chosen at run time.
	 */
	@Autowired
	private JdbcTemplate jdbcTemp1;
	
	@Override
	public List<Map<String, Object>> getSchemaList() {
		// Builds one flat node list for a tree by combining classification rows (TYPE 1, parent
		// from PID) with table rows (TYPE 2, parent from LOGIC_CLASSIFY_ID). The ID/PID pairs let
		// the tree be rebuilt from the flat list.
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT * FROM ( ");
		
		// The classification branch supplies constants for columns that exist only on tables (''
		// CODE, 0 DAYS and so on). UNION needs both SELECTs to line up column by column.
		sb.append(" SELECT ID, '' as CODE,CLASSIFY_REMARK REMARK, CLASSIFY_NAME NAME, PID, ");
		sb.append(" 0 as DAYS, '' as TASK_PERIOD,''as TABLE_DESC,");
		sb.append(" 1 TYPE, CLASSIFY_SORT TREE_SORT, 1 STATUS FROM DP_LOGIC_CLASSIFY  ");
		
		sb.append(" UNION ");
		
		sb.append(" SELECT ID, CODE,''as REMARK, NAME, LOGIC_CLASSIFY_ID PID, ");
		sb.append(" DAYS,TASK_PERIOD,TABLE_DESC, ");
		// Only tables with status '1' that have a classification are listed. A table with a null
		// LOGIC_CLASSIFY_ID would have no parent node in the tree.
		sb.append(" 2 TYPE, TABLE_SORT TREE_SORT, STATUS FROM DP_LOGIC_TABLE where status='1' and logic_classify_id is not null ");
		
		// Both kinds of rows are sorted together by TREE_SORT. A classification and a table with
		// equal sort values therefore have no fixed order relative to each other.
		sb.append(" ) ORDER BY TREE_SORT ASC ");
		return this.findBySql(sb.toString());
	}

	/* 排除分类下的分类（包括本级） */
	@Override
	public List<Map<String, Object>> getClassifyList(String excludeId) {
		// The inner hierarchical query starts at excludeId and follows PRIOR ID = PID downward, so
		// it collects that node plus every descendant. The outer NOT IN removes that whole
		// subtree. Example: with A→B→C and a separate D, excludeId B returns A and D. A null or
		// unknown excludeId matches no start row, the subquery is empty, and every classification
		// is returned.
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT ID, CLASSIFY_REMARK REMARK, CLASSIFY_NAME NAME, PID, ");
		sb.append("  CLASSIFY_NAME SHOW_NAME ");
		sb.append(" FROM DP_LOGIC_CLASSIFY ");
		sb.append(" WHERE ID NOT IN ( ");
		sb.append("   SELECT ID FROM DP_LOGIC_CLASSIFY T ");
		sb.append("     START WITH T.ID = :excludeId ");
		sb.append("   CONNECT BY PRIOR T.ID = T.PID ");
		sb.append(" ) ORDER BY CLASSIFY_SORT ASC ");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("excludeId", excludeId);
		
		return this.findBySql(sb.toString(), params);
	}

	@Override
	public void checkSameClassifyName(DpLogicClassify classify) {
		// Counts classifications that already use this name. When the argument has an id, its own
		// row is excluded, so saving an unchanged name on an edit passes. A blank id means a new
		// classification, and any existing row with that name counts. Any match throws
		// SchemaException.
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT COUNT(*) FROM DP_LOGIC_CLASSIFY ");
		sb.append(" WHERE CLASSIFY_NAME = :name ");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", classify.getClassifyName());
		
		if(StringUtils.isNotBlank(classify.getId())){
			sb.append(" AND ID != :id ");
			params.put("id", classify.getId());
		}
		
		long count = this.countBySql(sb.toString(), params);
		
		if(count > 0){
			throw new SchemaException("数据分类名称重复！");
		}
	}

	@Override
	public List<String> getChildren(String id) {
		// Returns the start id plus every descendant id, in hierarchical walk order; an unknown id
		// gives an empty list. This list has the shape that checkHasTable and deleteClassify
		// accept.
		StringBuilder sb = new StringBuilder();	
		sb.append(" SELECT * FROM DP_LOGIC_CLASSIFY T ");
		sb.append(" START WITH T.ID = :id ");
		sb.append(" CONNECT BY PRIOR T.ID = T.PID ");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		
		List<Map<String, Object>> list = this.findBySql(sb.toString(), params);
		
		List<String> ids = new LinkedList<String>();
		
		if(list != null && !list.isEmpty()){
			for(Map<String, Object> map : list){
				ids.add((String)map.get("ID"));
			}
		}
		
		return ids;
	}

	@Override
	public void checkHasTable(List<String> list) {
		// A null or empty list does nothing, so no IN clause is ever built with zero values.
		if(list != null && !list.isEmpty()){
			StringBuilder sb = new StringBuilder();
			sb.append(" SELECT COUNT(*) FROM DP_LOGIC_TABLE ");
			sb.append(" WHERE LOGIC_CLASSIFY_ID IN (:ids) ");
			
			SQLQuery query = this.getSession().createSQLQuery(sb.toString());
			query.setParameterList("ids", list);
			
			// The cast assumes the driver reports COUNT(*) as a BigDecimal. Any table under any of
			// the listed classifications blocks the delete.
			BigDecimal count = (BigDecimal)query.uniqueResult();
			
			if(count.intValue() > 0){
				throw new SchemaException("数据分类下存在数据目录，不能删除！");
			}
		}
	}

	@Override
	public void deleteClassify(List<String> list) {
		// This delete does no checking of its own. Running checkHasTable on the same id list first
		// is what keeps tables from losing their classification. A null or empty list is skipped.
		if(list != null && !list.isEmpty()){
			StringBuilder sb = new StringBuilder();
			sb.append(" DELETE FROM DP_LOGIC_CLASSIFY ");
			sb.append(" WHERE ID IN (:ids) ");
			
			SQLQuery query = this.getSession().createSQLQuery(sb.toString());
			query.setParameterList("ids", list);
			
			query.executeUpdate();
		}		
	}

	@Override
	public void checkTableHasDept(String id) {
		// Both counts are taken before either one is tested. When the table is linked to both
		// departments and versions, the department message is the one thrown. A blank id checks
		// nothing and returns normally.
		if(StringUtils.isNotBlank(id)){
			StringBuilder sb = new StringBuilder();
			sb.append(" SELECT COUNT(*) FROM DP_LOGIC_TABLE_DEPT ");
			sb.append(" WHERE LOGIC_TABLE_ID = :id ");
			
			SQLQuery query = this.getSession().createSQLQuery(sb.toString());
			query.setString("id", id);
			
			BigDecimal count = (BigDecimal)query.uniqueResult();
			
			//在DP_TABLE_VERSION_CONFIG表中，如果数据目录已经授权给版本，不允许删除
			StringBuilder versionSB = new StringBuilder();
			versionSB.append(" SELECT COUNT(*) FROM DP_TABLE_VERSION_CONFIG ");
			versionSB.append(" WHERE LOGIC_TABLE_ID = :id ");
			
			SQLQuery versionquery = this.getSession().createSQLQuery(versionSB.toString());
			versionquery.setString("id", id);
			BigDecimal versioncount = (BigDecimal)versionquery.uniqueResult();
			
			if(count.intValue() > 0){
				throw new SchemaException("数据目录已授权给部门，不能删除！");
			}
			
			if(versioncount.intValue() > 0){
				throw new SchemaException("数据目录已授权给版本，不能删除！");
			}
		}		
	}

	@Override
	public void deleteTable(String id) {
		// Loads the table first, and deletes only when it exists and has a non-blank code;
		// otherwise nothing happens and no error is raised. The table row and its DP_LOGIC_COLUMN
		// rows are removed by two statements that share one parameter map.
		if(StringUtils.isNotBlank(id)){
			DpLogicTable table = this.get(DpLogicTable.class, id);
			
			if(table != null){
				String code = table.getCode();
				if(StringUtils.isNotBlank(code)){
					
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("id", id);
					
					//删除逻辑表
					String sql = " DELETE FROM DP_LOGIC_TABLE WHERE ID = :id ";
					this.executeUpdateSql(sql, params);
					
					//删除对应的逻辑字段
					sql = "DELETE FROM DP_LOGIC_COLUMN WHERE LOGIC_TABLE_ID = :id";
					this.executeUpdateSql(sql, params);
				}
			}			
		}
	}

	@Override
	public List<SysDepartment> getSchemaDeptList(String tableId,String versionId) {
		StringBuilder sb = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();
		sb.append(" SELECT * FROM Sys_Department WHERE SYS_DEPARTMENT_ID IN ( ");
		sb.append("     SELECT DEPT_ID FROM DP_LOGIC_TABLE_DEPT  ");
		sb.append("     WHERE LOGIC_TABLE_ID = :tableId ");
		if(StringUtils.isNotBlank(versionId)){
			sb.append("    AND  TABLE_VERSION_ID =:versionId ");
			params.put("versionId", versionId);
		}
		sb.append(" ) ");
		params.put("tableId", tableId);
		return this.findBySql(sb.toString(),params, SysDepartment.class);
	}
	
	@Override
	public boolean checkSameTableCode(DpLogicTable table) {
		Session session = this.getSession();
		Criteria criteria = session.createCriteria(DpLogicTable.class);
		criteria.add(Restrictions.eq("code", table.getCode()));
		
		if(StringUtils.isNotBlank(table.getId())){
			criteria.add(Restrictions.not(Restrictions.eq("id", table.getId())));
		}
		List<DpLogicTable> list = criteria.list();
		if(list != null && !list.isEmpty()){
			return true;
		}
		return false;
	}
	@Override
	public void checkSameTableName(DpLogicTable table) {
		Session session = this.getSession();
		Criteria criteria = session.createCriteria(DpLogicTable.class);
		criteria.add(Restrictions.eq("name", table.getName()));
		
		if(StringUtils.isNotBlank(table.getId())){
			criteria.add(Restrictions.not(Restrictions.eq("id", table.getId())));
		}
		List<DpLogicTable> list = criteria.list();
		if(list != null && !list.isEmpty()){
			throw new SchemaException("目录名称重复，请重新输入！");
		}
	}
	
	@Override
	public boolean checkTableInfoExist(DpLogicTable table) {
		Session session = this.getSession();
		Criteria criteria = session.createCriteria(DpLogicTable.class);
		criteria.add(Restrictions.eq("id", table.getId()));
		List<DpLogicTable> list = criteria.list();
		if(list != null && !list.isEmpty()){
			return true;
		}
		return false;
	}
	
	@Override
	public void changeStatus(DpLogicTable table) {
		Session session = this.getSession();
		Criteria criteria = session.createCriteria(DpLogicTable.class);
		criteria.add(Restrictions.eq("id", table.getId()));
		List<DpLogicTable> list = criteria.list();
		if(list != null && !list.isEmpty()){
			DpLogicTable old = list.get(0);
			old.setUpdateId(table.getUpdateId());
			old.setUpdateTime(new Date());
			old.setStatus(table.getStatus());
			this.save(old);
		}
	}

	@Override
	public DpLogicTable getTableInfoById(String id) {
		Session session = this.getSession();
		Criteria criteria = session.createCriteria(DpLogicTable.class);
		criteria.add(Restrictions.eq("id", id));
		return (DpLogicTable)criteria.uniqueResult();
	}

	@Override
	public List<DpLogicCommonColumn> getCommonFieldList() {
		Criteria criteria = this.getSession().createCriteria(DpLogicCommonColumn.class);
		criteria.addOrder(Order.asc("fieldSort"));
		return criteria.list();
	}

	@Override
	public List<DpLogicColumn> getFieldList(DpLogicTable table, boolean needRules) {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT * FROM DP_LOGIC_COLUMN ");
		sb.append("  WHERE LOGIC_TABLE_ID=:logictableid ");
		sb.append("  ORDER BY FIELD_SORT ASC ");
		sb.append("  ");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("logictableid", table.getId());
		List<DpLogicColumn> list = this.findBySql(sb.toString(), params, DpLogicColumn.class);
		if(needRules){
			if(list != null && !list.isEmpty()){
				for(DpLogicColumn column : list){
					column.setRuleIdList(getFieldRuleList(column));
				}
			}
		}
		
		return list;
	}
	
	/**
	 * The join to DP_RULE keeps only rule ids that still exist in DP_RULE. Rows are keyed by
	 * column id, and each value is turned into a String with toString.
	 */
	private List<String> getFieldRuleList(DpLogicColumn column){
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT a.id FROM DP_RULE a ");
		sb.append(" JOIN DP_COLUMN_RULE b ON a.id = b.rule_id ");
		sb.append(" WHERE b.column_id = :columnId ");
		
		SQLQuery query = this.getSession().createSQLQuery(sb.toString());
		query.setString("columnId", column.getId());
		
		List<String> ruleList = new LinkedList<String>();
		
		List<Object> list = query.list();
		
		if(list != null && !list.isEmpty()){
			for(Object obj : list){
				ruleList.add(obj.toString());
			}
		}
		
		return ruleList;
	}

	@Override
	public SysDepartment getDeptByCode(String deptCode) {
		Session session = this.getSession();
		Criteria criteria = session.createCriteria(SysDepartment.class);
		criteria.add(Restrictions.eq("code", deptCode));
		List<SysDepartment> list = criteria.list();
		if(list != null && !list.isEmpty()){
			return list.get(0);
		}
		return null;
	}

	@Override
	public void updateColumnRule(DpLogicColumn column) {
		//首先删除
		this.deleteColumnRule(column.getId());
		List<String> ruleIdList = column.getRuleIdList();
		if(ruleIdList != null && !ruleIdList.isEmpty()){
			for(String ruleId : ruleIdList){
				
				String sql = "INSERT INTO DP_COLUMN_RULE (ID, COLUMN_ID, RULE_ID) VALUES (:id, :columnId, :ruleId)";
				SQLQuery query = this.getSession().createSQLQuery(sql);
				query.setString("id", UUID.randomUUID().toString());
				query.setString("columnId", column.getId());
				query.setString("ruleId", ruleId);
				
				query.executeUpdate();
				
			}
		}
		
	}

	@Override
	public void deleteColumnRule(String columnId) {
		Session session = this.getSession();
		String sql = "DELETE FROM DP_COLUMN_RULE WHERE COLUMN_ID = :columnId";
		SQLQuery query = session.createSQLQuery(sql);
		query.setString("columnId", columnId);
		query.executeUpdate();
		
	}

	@Override
	public List<Rule> getAllRuleList() {
		String sql = "  SELECT * FROM DP_RULE WHERE RULE_TYPE = '0'  ";
		return this.findBySql(sql,Rule.class);
	}
	
	@Override
	public List<String> getRuleIdListByColumnId(String columnId) {
		Session session = this.getSession();
		String sql = "SELECT rule_id FROM DP_COLUMN_RULE WHERE COLUMN_ID = :columnId";
		SQLQuery query = session.createSQLQuery(sql);
		query.setString("columnId", columnId);
		List<String> list = query.list();
		session.close();
		
		return list;
	}

	@Override
	public void deleteCommonFieldId(String commonFieldId) {
		Criteria criteria = this.getSession().createCriteria(DpLogicColumn.class);
		criteria.add(Restrictions.eq("commonFieldId", commonFieldId));
		List<DpLogicColumn> list = criteria.list();
		if(list != null && !list.isEmpty()){
			for(DpLogicColumn column : list){
				column.setCommonFieldId(null);
				this.save(column);
			}
		}
	}
	
	
	@Override
	public Pageable<DpLogicTableTemplate> findWithValue(String selectLogicName,String selectLogicCode,
			Page page) {
		// Builds the row HQL and the count HQL side by side so both apply the same filters. Each
		// non-blank filter adds one clause to both queries and one positional value to lst, in
		// clause order. Example: name " ab " is trimmed, escaped, and becomes "%ab%". With both
		// filters blank, every template is paged.
		List<String> lst = new ArrayList<String>();
		StringBuffer createSqlQuery = new StringBuffer("from DpLogicTableTemplate where 1=1 ");
		StringBuffer countSqlQuery = new StringBuffer(
				"select count(*) from DpLogicTableTemplate where 1=1 ");
		Pageable<DpLogicTableTemplate> pageable = new SimplePageable<DpLogicTableTemplate>();
		
		if (StringUtils.isNotBlank(selectLogicName)) {
			String name = EscapeChar.escape(selectLogicName.trim());
			// 逃逸字符'_'和'%'
			createSqlQuery.append(" and name like ? escape '\\' ");
			countSqlQuery.append(" and name like ? escape '\\' ");
			lst.add("%" + name + "%");
		}
		
		if (StringUtils.isNotBlank(selectLogicCode)) {
			String code = EscapeChar.escape(selectLogicCode.trim());
			// 逃逸字符'_'和'%'
			createSqlQuery.append(" and code like ? escape '\\' ");
			countSqlQuery.append(" and code like ? escape '\\' ");
			lst.add("%" + code + "%");
		}
		// Ordering is appended only to the row query; a count query needs no ORDER BY.
		createSqlQuery.append(" order by name asc ");
		
		// The SimplePageable created earlier is replaced by whatever findByHqlWithPage returns.
		pageable = findByHqlWithPage(createSqlQuery.toString(),
				countSqlQuery.toString(), page, lst);
		
		return pageable;
	}

	@Override
	public void copyRuleFromTemplate(String templateColumnId, String newColumnId) {
				
		List<ColumnRuleTemplate> ruleList = this.find(ColumnRuleTemplate.class, QueryCondition.eq("columnId", templateColumnId));
		if(ruleList != null && !ruleList.isEmpty()){
			for(ColumnRuleTemplate rule : ruleList){
				
				String sql = "INSERT INTO DP_COLUMN_RULE (ID, COLUMN_ID, RULE_ID) VALUES (:id, :columnId, :ruleId)";
				SQLQuery query = this.getSession().createSQLQuery(sql);
				query.setString("id", UUID.randomUUID().toString());
				query.setString("columnId", newColumnId);
				query.setString("ruleId", rule.getRuleId());
				
				query.executeUpdate();
				
			}
		}
		
		
	}

	@Override
	public boolean checkSameCode(String code,String id) {
		Criteria criteria = this.getSession().createCriteria(DpLogicCommonColumn.class);
		criteria.add(Restrictions.eq("code", code));		
		if(StringUtils.isNotBlank(id)){
			criteria.add(Restrictions.not(Restrictions.eq("id", id)));
		}					
		criteria.setProjection(Projections.rowCount());
		int totalRecords = ((Long)criteria.uniqueResult()).intValue();		
		return totalRecords > 0;
	}

	@Override
	public boolean checkSameName(String name,String id) {
		Criteria criteria = this.getSession().createCriteria(DpLogicCommonColumn.class);
		criteria.add(Restrictions.eq("name", name));		
		if(StringUtils.isNotBlank(id)){
			criteria.add(Restrictions.not(Restrictions.eq("id", id)));
		}					
		criteria.setProjection(Projections.rowCount());
		int totalRecords = ((Long)criteria.uniqueResult()).intValue();		
		return totalRecords > 0;
	}

	/* 获取所有分配后的数据目录树 */
	@Override
	public List<Map<String, Object>> getAllocationList() {
		// Uses the same two branches as getSchemaList, plus two fixed root rows from dual with ids
		// '1' and '2', PID '0' and TYPE 0. Every classification is given PID '1' whatever its
		// stored PID is. As a result, all classifications sit flat under root '1', and root '2'
		// gets no classification children from this query.
		StringBuilder sb = new StringBuilder(
				"SELECT *\n" + 
				"  FROM (SELECT '1' ID,\n" + 
				"               '' as CODE,\n" + 
				"               '2017年上报配置' REMARK,\n" + 
				"               '2017年上报配置' NAME,\n" + 
				"               '0' PID,\n" + 
				"               0 as DAYS,\n" + 
				"               '' as TASK_PERIOD,\n" + 
				"               '' as TABLE_DESC,\n" + 
				"               0 TYPE,\n" + 
				"               0 TREE_SORT,\n" + 
				"               1 STATUS\n" + 
				"          FROM dual\n" + 
				"        union\n" + 
				"        SELECT '2' ID,\n" + 
				"               '' as CODE,\n" + 
				"               '2018年上报配置' REMARK,\n" + 
				"               '2018年上报配置' NAME,\n" + 
				"               '0' PID,\n" + 
				"               0 as DAYS,\n" + 
				"               '' as TASK_PERIOD,\n" + 
				"               '' as TABLE_DESC,\n" + 
				"               0 TYPE,\n" + 
				"               1 TREE_SORT,\n" + 
				"               1 STATUS\n" + 
				"          FROM dual\n" + 
				"        union\n" + 
				"        SELECT ID,\n" + 
				"               '' as CODE,\n" + 
				"               CLASSIFY_REMARK REMARK,\n" + 
				"               CLASSIFY_NAME NAME,\n" + 
				"               '1' PID,\n" + 
				"               0 as DAYS,\n" + 
				"               '' as TASK_PERIOD,\n" + 
				"               '' as TABLE_DESC,\n" + 
				"               1 TYPE,\n" + 
				"               CLASSIFY_SORT TREE_SORT,\n" + 
				"               1 STATUS\n" + 
				"          FROM DP_LOGIC_CLASSIFY\n" + 
				"        UNION\n" + 
				"        SELECT ID,\n" + 
				"               CODE,\n" + 
				"               '' as REMARK,\n" + 
				"               NAME,\n" + 
				"               LOGIC_CLASSIFY_ID PID,\n" + 
				"               DAYS,\n" + 
				"               TASK_PERIOD,\n" + 
				"               TABLE_DESC,\n" + 
				"               2 TYPE,\n" + 
				"               TABLE_SORT TREE_SORT,\n" + 
				"               STATUS\n" + 
				"          FROM DP_LOGIC_TABLE\n" + 
				"         where status = '1'\n" + 
				"           and logic_classify_id is not null)\n" + 
				" ORDER BY TREE_SORT ASC");
		return this.findBySql(sb.toString());
	}

	/* 查询某个版本分类下的所有分类目录 */
	@Override
	public List<Map<String, Object>> getAlClassifyList(String excludeId) {
		// Two fixed root rows with PID '0', plus the classifications outside excludeId's subtree,
		// using the same CONNECT BY exclusion as getClassifyList. Here classifications keep their
		// stored PID. There is no ORDER BY, so row order is not defined.
		StringBuilder sb = new StringBuilder(
				"SELECT '1' ID,\n" + 
				"       '2017年上报配置' REMARK,\n" + 
				"       '2017年上报配置' NAME,\n" + 
				"       '0' PID,\n" + 
				"       '2017年上报配置' SHOW_NAME\n" + 
				"  FROM dual\n" + 
				"union\n" + 
				"SELECT '2' ID,\n" + 
				"       '2018年上报配置' REMARK,\n" + 
				"       '2018年上报配置' NAME,\n" + 
				"       '0' PID,\n" + 
				"       '2018年上报配置' SHOW_NAME\n" + 
				"  FROM dual\n" + 
				"union\n" + 
				"SELECT ID,\n" + 
				"       CLASSIFY_REMARK REMARK,\n" + 
				"       CLASSIFY_NAME   NAME,\n" + 
				"       PID,\n" + 
				"       CLASSIFY_NAME   SHOW_NAME\n" + 
				"  FROM DP_LOGIC_CLASSIFY\n" + 
				" WHERE ID NOT IN (SELECT ID\n" + 
				"                    FROM DP_LOGIC_CLASSIFY T\n" + 
				"                   START WITH T.ID = :excludeId\n" + 
				"                  CONNECT BY PRIOR T.ID = T.PID)");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("excludeId", excludeId);
		return this.findBySql(sb.toString(), params);
	}

	/* 获取某一版本下数据目录的数据项 */
	@Override
	public List<DpLogicColumn> getSchemaColumnList(String tableId,String dp_table_version_config_id,String date) {
		// Returns code and name for the table's columns that have a column config under the given
		// table version config. date must not be null, since equals is called on it; the value "1"
		// restricts the result to columns of type 'DATE'. Rows sort by column FIELD_SORT, then by
		// the config's field_sort.
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT t.code CODE, t.name NAME              ");
		sb.append(" FROM DP_LOGIC_COLUMN          t,            ");
		sb.append("       DP_COLUMN_VERSION_CONFIG n,           ");
		sb.append("        DP_TABLE_VERSION_CONFIG  m           ");
		sb.append(" where t.id = n.logic_column_id              ");
		sb.append(" and m.id = n.table_version_config_id        ");		
		if(date.equals("1")) {
			sb.append(" and t.type = 'DATE'                     ");
		}
		sb.append(" and  t.logic_table_id = :logictableid       ");
		sb.append(" and  n.table_version_config_id = :dp_table_version_config_id       ");	
		sb.append(" ORDER BY t.FIELD_SORT ASC, n.field_sort     ");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("logictableid", tableId);
		params.put("dp_table_version_config_id", dp_table_version_config_id);
		List<Map<String,Object>> mapList=this.findBySql(sb.toString(), params);
		List<DpLogicColumn> list=new ArrayList<DpLogicColumn>();
		// Only code and name are filled on each DpLogicColumn. A null CODE or NAME would throw
		// from toString.
		for(Map<String,Object> map : mapList) {
			DpLogicColumn dpLogicColumn = new DpLogicColumn();
			dpLogicColumn.setCode(map.get("CODE").toString());
			dpLogicColumn.setName(map.get("NAME").toString());
			list.add(dpLogicColumn);
		}
		return list;
	}

	/* 获取数据字典所有版本 */
	@Override
	public List<Map<String, Object>> getVersionList(String status) {
		// The status filter is applied only when status is exactly "1". Any other value, including
		// "0" or null, returns every version. Rows sort by status descending, then by version.
		StringBuilder sb = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();
		sb.append(" select a.id,a.version name, a.version, a.description,a.status from DP_TABLE_VERSION a ");		
		if(StringUtils.isNotBlank(status) && StringUtils.equals(status,"1")) {
			sb.append("  where a.status = :status  ");
			params.put("status", status);
		}		
		sb.append(" order by a.status desc,a.version  ");
		return this.findBySql(sb.toString(), params);
	}

	/* 获取某一数据版本下的数据目录 */
	@Override
	public List<Map<String, Object>> getVersionSchemaList(String status,String versionId) {
		// Combines the classifications configured for one version (through
		// DP_CLASSIFY_VERSION_CONFIG) with the active tables configured for it (through
		// DP_TABLE_VERSION_CONFIG). Both branches restrict to c.id = versionId. Status "1" adds
		// the same c.status filter to both branches; putting it into params twice stores the same
		// value.
		StringBuilder sb = new StringBuilder();	
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("versionId", versionId);
		sb.append(" SELECT *\t\t\t\t\t\t\t\t\t\t\t\t");        
		sb.append("   FROM (SELECT a.ID,                                    ");
		sb.append("                b.ID VERSION_ID,                         ");
		sb.append("                c.ID TABLE_VERSION_ID,                   ");
		sb.append("                '' as CODE,                              ");
		sb.append("                a.CLASSIFY_REMARK REMARK,                ");
		sb.append("                a.CLASSIFY_NAME NAME,                    ");
		sb.append("                a.PID,                                   ");
		sb.append("                0 as DAYS,                               ");
		sb.append("                '' as TASK_PERIOD,                       ");
		sb.append("                '' as TABLE_DESC,                        ");
		sb.append("                1 TYPE,                                  ");
		sb.append("                a.CLASSIFY_SORT TREE_SORT,               ");
		sb.append("                1 STATUS,                                ");
		// In this branch, VERSION_ID and TABLE_VERSION_CONFIG_ID both carry the classification
		// config row id, while TABLE_VERSION_ID carries the version id.
		sb.append("                b.id TABLE_VERSION_CONFIG_ID,            ");
		sb.append("                c.version version                        ");
		sb.append("           FROM DP_LOGIC_CLASSIFY a                      ");
		sb.append("           join DP_CLASSIFY_VERSION_CONFIG b             ");
		sb.append("             on a.id = b.logic_classify_id               ");
		sb.append("           join DP_TABLE_VERSION c                       ");
		sb.append("             on b.table_version_id = c.id                ");
		if(StringUtils.isNotBlank(status) && StringUtils.equals(status,"1")) {
			sb.append("            and c.status = :status                       ");
			params.put("status", status);
		}
		sb.append("            and c.id = :versionId                       ");
		sb.append("         UNION                                           ");
		sb.append("         SELECT a.ID,                                    ");
		sb.append("                b.ID VERSION_ID,                         ");
		sb.append("                c.ID TABLE_VERSION_ID,                   ");
		sb.append("                a.CODE,                                  ");
		sb.append("                '' as REMARK,                            ");
		sb.append("                a.NAME,                                  ");
		sb.append("                a.LOGIC_CLASSIFY_ID PID,                 ");
		sb.append("                a.DAYS,                                  ");
		sb.append("                a.TASK_PERIOD,                           ");
		sb.append("                a.TABLE_DESC,                            ");
		sb.append("                2 TYPE,                                  ");
		sb.append("                a.TABLE_SORT TREE_SORT,                  ");
		sb.append("                a.STATUS,                                ");
		// A UNION takes its column names from the first branch, so this alias does not appear in
		// the result; the table config id shows up under TABLE_VERSION_CONFIG_ID.
		sb.append("                b.id getSchemaDeptList,                   ");
		sb.append("                c.version                                ");
		sb.append("           FROM DP_LOGIC_TABLE a                         ");
		sb.append("           join DP_TABLE_VERSION_CONFIG b                ");
		sb.append("             on a.id = b.logic_table_id                  ");
		sb.append("           join DP_TABLE_VERSION c                       ");
		sb.append("             on b.TABLE_VERSION_ID = c.id                ");
		sb.append("          where a.status = '1'                           ");
		if(StringUtils.isNotBlank(status) && StringUtils.equals(status,"1")) {
			sb.append("            and c.status = :status                       ");
			params.put("status", status);
		}
		sb.append("            and c.id = :versionId                       ");
		sb.append("            and a.logic_classify_id is not null)         ");
		sb.append("  ORDER BY TREE_SORT ASC                                 ");
		return this.findBySql(sb.toString(), params);
	}

	/* 检查版本名称是否重复 */
	@Override
	public Boolean checkBbmc(String bbmc) {
		// Returns true when no version has this name and false when the name is taken. That is the
		// reverse of checkSameCode and the other checks, which return true on a duplicate.
		StringBuilder sb = new StringBuilder("select t.* from Dp_Table_Version t where t.version=:version");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("version", bbmc);
		List<Map<String,Object>> list=this.findBySql(sb.toString(), params);
		if(list.size()>0) {
			return false;
		}
		return true;	
	}
	/* 改变版本启用状态 */
	@Override
	public void changeBbqy(String id, String status) {
		// Sets the status of one version by id; the statement affects at most the rows with that
		// id.
		StringBuilder sb = new StringBuilder("update Dp_Table_Version set status=:status where id=:id");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", status);
		params.put("id", id);
		this.executeUpdateSql(sb.toString(), params);
		
	}
	/* 删除版本 */
	@Override
	public void deleteBb(String id) {
		// Deletes from the bottom up. For each table config, its column config ids are gathered
		// and their rule links deleted. Then the column configs of all table configs are deleted.
		// Finally the version row, its classification configs, table configs and department links
		// go, keyed by version id. Example: two table configs with 3 and 0 column configs run one
		// rules delete with 3 ids, one column config delete with 2 ids, then the four final
		// deletes.
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("tableVersionId", id);
		List<DpTableVersionConfig> dpTableVersionConfigs=find(DpTableVersionConfig.class,QueryCondition.eq("tableVersionId", id));
		List<String> tableConfigIds=new ArrayList<String>();
		if(!dpTableVersionConfigs.isEmpty()) {
			for (DpTableVersionConfig dp : dpTableVersionConfigs) {
				tableConfigIds.add(dp.getId());
				// One query per table config. A table config with no columns skips the rules
				// delete, so no empty IN list is built.
				List<DpColumnVersionConfig> configList=find(DpColumnVersionConfig.class,QueryCondition.eq("tableVersionConfigId", dp.getId()));
				if(!configList.isEmpty()) {
					List<String> columnConfigIds=new ArrayList<String>();
					for(DpColumnVersionConfig dpCol : configList) {
						columnConfigIds.add(dpCol.getId());
					}
					StringBuilder sb4 = new StringBuilder("delete from DP_COLUMN_RULE  where column_version_config_id in (:ids) ");
					Map<String, Object> params2 = new HashMap<String, Object>();
					params2.put("ids", columnConfigIds);
					this.executeUpdateSql(sb4.toString(), params2);
				}
			}
			// This runs only when the version has at least one table config, so tableConfigIds is
			// never empty at this point.
			StringBuilder sb4 = new StringBuilder("delete from DP_COLUMN_VERSION_CONFIG  where table_version_config_id in (:ids) ");
			Map<String, Object> params1 = new HashMap<String, Object>();
			params1.put("ids", tableConfigIds);
			this.executeUpdateSql(sb4.toString(), params1);
			
		}
		
		// These four statements run even when the version has no table configs, and all of them
		// share the params map holding tableVersionId.
		StringBuilder sb = new StringBuilder("delete from dp_table_version  where id=:tableVersionId");
		StringBuilder sb1 = new StringBuilder("delete from dp_classify_version_config  where table_version_id=:tableVersionId");
		StringBuilder sb2 = new StringBuilder("delete from dp_table_version_config  where table_version_id=:tableVersionId");
		StringBuilder sb3 = new StringBuilder("delete from dp_logic_table_dept  where table_version_id=:tableVersionId");
		this.executeUpdateSql(sb.toString(), params);
		this.executeUpdateSql(sb1.toString(), params);
		this.executeUpdateSql(sb2.toString(), params);
		this.executeUpdateSql(sb3.toString(), params);
	}

	/* 删除已存在版本的数据分类目录 */
	@Override
	public void deleteExistDpClassify(String bbid) {
		// Removes every classification config of the version. Table and column configs are left in
		// place.
		StringBuilder sb = new StringBuilder("delete from DP_CLASSIFY_VERSION_CONFIG  where table_version_id=:tableVersionId");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("tableVersionId", bbid);
		this.executeUpdateSql(sb.toString(), params);
		
	}
	/* 删除已存在版本的目录 */
	@Override
	public void deleteExistDpTable(List<String> ids) {
		// There is no empty-list guard here, so callers are expected to pass at least one id. Only
		// table config rows are deleted; their column configs are not touched by this statement.
		StringBuilder sb = new StringBuilder("delete from dp_table_version_config  where id in (:ids) ");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ids", ids);
		this.executeUpdateSql(sb.toString(), params);
	}

	/* 修改已新增版本 */
	@Override
	public void updateExistVersion(String bbid,String bbmc, String bbms,String isqy) {
		// Overwrites version name, description and status together, so callers must pass the
		// current value for any field they do not mean to change.
		StringBuilder sb = new StringBuilder("update  dp_table_version  set version=:version,description=:description,status=:status where id=:id");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", bbid);
		params.put("version", bbmc);
		params.put("description", bbms);
		params.put("status", isqy);
		this.executeUpdateSql(sb.toString(), params);
	}

	@Override
	public List<DpLogicColumn> getBbFieldList(DpLogicTable table,String dp_table_version_config_id) {
		StringBuilder sb = new StringBuilder();
		sb.append("select *");
		sb.append("  from (select t.ID              ID,");
		sb.append("               t.LOGIC_TABLE_ID  LOGIC_TABLE_ID,");
		sb.append("               t.CODE            CODE,");
		sb.append("               t.NAME            NAME,");
		sb.append("               t.LENGTH          LENGTH,");
		sb.append("               t.TYPE TYPE,");
		sb.append("               n.ID              DP_COLUMN_VERSION_CONFIG_ID,");
		sb.append("               n.IS_NULLABLE     IS_NULLABLE,");
		sb.append("               n.REQUIRED_GROUP  REQUIRED_GROUP,");
		sb.append("               n.POSTIL          POSTIL,");
		// MAPPED_CODE carries the logic column id of the config row, not a code.
		sb.append("               n.LOGIC_COLUMN_ID MAPPED_CODE,");
		sb.append("               n.FIELD_SORT      FIELD_SORT");
		sb.append("          from dp_logic_column t");
		sb.append("          left join dp_column_version_config n");
		sb.append("            on t.id = n.logic_column_id");
		sb.append("          left join dp_table_version_config m");
		sb.append("            on m.id = n.table_version_config_id");
		sb.append("         where n.table_version_config_id =");
		sb.append("               :table_version_config_id");
		sb.append("        union all");
		sb.append("        select t.ID ID,");
		sb.append("               t.LOGIC_TABLE_ID LOGIC_TABLE_ID,");
		sb.append("               t.CODE CODE,");
		sb.append("               t.NAME NAME,");	
		sb.append("               t.LENGTH LENGTH,");	
		sb.append("               t.TYPE TYPE,");
		sb.append("               '' DP_COLUMN_VERSION_CONFIG_ID,");
		sb.append("               '' IS_NULLABLE,");
		sb.append("               '' REQUIRED_GROUP,");
		sb.append("               '' POSTIL,");
		sb.append("               '' MAPPED_CODE,");
		sb.append("               999 FIELD_SORT");
		sb.append("          from dp_logic_column t");
		sb.append("         where t.logic_table_id = :logic_table_id");
		sb.append("           and t.id not in");
		sb.append("               (select t.ID");
		sb.append("                  from dp_logic_column t");
		sb.append("                  left join dp_column_version_config n");
		sb.append("                    on t.id = n.logic_column_id");
		sb.append("                  left join dp_table_version_config m");
		sb.append("                    on m.id = n.table_version_config_id");
		sb.append("                 where n.table_version_config_id =");
		sb.append("                       :table_version_config_id)) q");
		sb.append(" where 1 = 1");
		sb.append(" order by q.FIELD_SORT");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("table_version_config_id", dp_table_version_config_id);
		params.put("logic_table_id", table.getId());
		List<Map<String,Object>> mapList=this.findBySql(sb.toString(), params);
		List<DpLogicColumn> list=new ArrayList<DpLogicColumn>();
		for(Map<String,Object> map : mapList) {
			DpLogicColumn dpLogicColumn = new DpLogicColumn();
			// ID, LOGIC_TABLE_ID, CODE and NAME must be non-null, and LENGTH must be integer text,
			// or toString and parseInt throw.
			dpLogicColumn.setId(map.get("ID").toString());
			dpLogicColumn.setLogicTableId(map.get("LOGIC_TABLE_ID").toString());
			dpLogicColumn.setCode(map.get("CODE").toString());
			dpLogicColumn.setName(map.get("NAME").toString());
			dpLogicColumn.setLen(Integer.parseInt(map.get("LENGTH").toString()));
			// Rules are looked up by column version config id, one query per configured column.
			// Rows with a null config id leave ruleIdList unset.
			if(map.get("DP_COLUMN_VERSION_CONFIG_ID")!=null) {
				List<String> ruleList=new ArrayList<String>();
				List<DpColumnRule> dpColumnRules=find(DpColumnRule.class, QueryCondition.eq("columnVersionConfigId", map.get("DP_COLUMN_VERSION_CONFIG_ID").toString()));
				for(DpColumnRule dpColumnRule : dpColumnRules) {
					ruleList.add(dpColumnRule.getRuleId());
				}
				dpLogicColumn.setRuleIdList(ruleList);
			}			
			// A null IS_NULLABLE defaults to 1 and a null REQUIRED_GROUP to "". POSTIL,
			// MAPPED_CODE, FIELD_SORT and TYPE are set only when non-null.
			if(map.get("IS_NULLABLE")!= null) {
				dpLogicColumn.setIsNullable(Integer.parseInt(map.get("IS_NULLABLE").toString()));
			}else {
				dpLogicColumn.setIsNullable(1);
			}	
			if(map.get("REQUIRED_GROUP")!= null) {
				dpLogicColumn.setRequiredGroup(map.get("REQUIRED_GROUP").toString());
			}else {
				dpLogicColumn.setRequiredGroup("");
			}			
			if(map.get("POSTIL")!= null) {
				dpLogicColumn.setPostil(map.get("POSTIL").toString());
			}
			if(map.get("MAPPED_CODE")!= null) {
				dpLogicColumn.setMappedCode(map.get("MAPPED_CODE").toString());
			}
			if(map.get("FIELD_SORT")!= null) {
				dpLogicColumn.setFieldSort(Integer.parseInt(map.get("FIELD_SORT").toString()));
			}
			if(map.get("TYPE")!= null) {
				dpLogicColumn.setType(map.get("TYPE").toString());
			}
			list.add(dpLogicColumn);
		}
		return list;
	}

	@Override
	public int delectExistRules(String columnVersionId) {
		StringBuilder sb = new StringBuilder("delete from dp_column_rule where column_version_config_id=:column_version_config_id");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("column_version_config_id", columnVersionId);
		return this.executeUpdateSql(sb.toString(), params);
	}

	@Override
	public int delectExistColumns(String dp_table_version_config_id) {
		StringBuilder sb = new StringBuilder("delete from DP_COLUMN_VERSION_CONFIG where table_version_config_id=:table_version_config_id");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("table_version_config_id", dp_table_version_config_id);
		return this.executeUpdateSql(sb.toString(), params);
	}

	@Override
	public int delectExistDepts(String dp_table_version_config_id) {
		StringBuilder sb = new StringBuilder("delete from DP_LOGIC_TABLE_DEPT where table_version_config_id=:table_version_config_id");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("table_version_config_id", dp_table_version_config_id);
		return this.executeUpdateSql(sb.toString(), params);
	}

	@Override
	public List<String> checkIsBssj(String bbId) {
		StringBuilder sb = new StringBuilder();		
		sb.append("select t.code");
		sb.append("  from DP_LOGIC_TABLE t");
		sb.append(" where t.id in");
		sb.append("       (select m.logic_table_id");
		sb.append("          from dp_table_version_config m");
		sb.append("         where m.table_version_id = :bbId)");		
		
		SQLQuery query = this.getSession().createSQLQuery(sb.toString());	
		query.setString("bbId", bbId);
		List<String> codelist = new LinkedList<String>();
		
		List<Object> list = query.list();
		
		if(list != null && !list.isEmpty()){
			for(Object obj : list){
				codelist.add(obj.toString());
			}
		}
		
		return codelist;
	}

	@Override
	public BigDecimal countBssj(String tableName, String bbId) {
		BigDecimal count = null;
		String sql =  "SELECT COUNT(*) DATA_COUNT FROM "+tableName+" where table_version_id=?";
		Map<String, Object> map = this.jdbcTemp1.queryForMap(sql, bbId);
		if( map != null){
			count =(BigDecimal)map.get("DATA_COUNT");
		}
	
		return count;
	}

	@Override
	public List<SysDepartment> getBbDeptList(String table_version_config_id) {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT * FROM Sys_Department WHERE SYS_DEPARTMENT_ID IN ( ");
		sb.append("     SELECT DEPT_ID FROM DP_LOGIC_TABLE_DEPT  ");
		sb.append("     WHERE TABLE_VERSION_CONFIG_ID = :table_version_config_id ");	
		sb.append(" ) ");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("table_version_config_id", table_version_config_id);
		return this.findBySql(sb.toString(),params, SysDepartment.class);
	}

	@Override
	public List<DpLogicColumn> findSelectColumns(List<String> columnIds) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT t.id,");
		sb.append("       t.logic_table_id,");
		sb.append("       t.code,");
		sb.append("       t.name,");
		sb.append("       t.type,");
		sb.append("       t.length,");
		sb.append("       '1' status,");
		sb.append("       t.mapped_code,");
		sb.append("       t.is_core,");
		sb.append("       t.is_nullable,");
		sb.append("       t.is_repeat,");
		sb.append("       t.is_update,");
		sb.append("       t.is_search,");
		sb.append("       t.required_group,");
		sb.append("       t.postil,");
		sb.append("       t.field_sort,");
		sb.append("       t.common_field_id");
		sb.append("  FROM dp_logic_column t\t\t");
		sb.append("  WHERE t.id IN (:ids) ");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ids", columnIds);
		return this.findBySql(sb.toString(), params,DpLogicColumn.class);
	}

	/**
	 * Runs the same query as getFieldRuleList: links are keyed by column id, not by column version
	 * config id as in getBbFieldList.
	 */
	private List<String> getFieldBbRuleList(DpLogicColumn column){
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT a.id FROM DP_RULE a ");
		sb.append(" JOIN DP_COLUMN_RULE b ON a.id = b.rule_id ");
		sb.append(" WHERE b.column_id = :columnId ");
		
		SQLQuery query = this.getSession().createSQLQuery(sb.toString());
		query.setString("columnId", column.getId());
		
		List<String> ruleList = new LinkedList<String>();
		
		List<Object> list = query.list();
		
		if(list != null && !list.isEmpty()){
			for(Object obj : list){
				ruleList.add(obj.toString());
			}
		}
		
		return ruleList;
	}

	@Override
	public List<DpLogicColumn> getBbFieldYdList(DpLogicTable table, String dp_table_version_config_id, List<String> ids) {

		StringBuilder sb = new StringBuilder();
		sb.append("select *");
		sb.append("  from (select t.ID              ID,");
		sb.append("               t.LOGIC_TABLE_ID  LOGIC_TABLE_ID,");
		sb.append("               t.CODE            CODE,");
		sb.append("               t.NAME            NAME,");
		sb.append("               t.LENGTH          LENGTH,");
		sb.append("               t.TYPE TYPE,");
		sb.append("               n.ID              DP_COLUMN_VERSION_CONFIG_ID,");
		sb.append("               n.IS_NULLABLE     IS_NULLABLE,");
		sb.append("               n.REQUIRED_GROUP  REQUIRED_GROUP,");
		sb.append("               n.POSTIL          POSTIL,");
		sb.append("               '' MAPPED_CODE,");
		sb.append("               n.FIELD_SORT      FIELD_SORT");
		sb.append("          from dp_logic_column t");
		sb.append("          left join dp_column_version_config n");
		sb.append("            on t.id = n.logic_column_id");
		sb.append("          left join dp_table_version_config m");
		sb.append("            on m.id = n.table_version_config_id");
		sb.append("         where n.table_version_config_id =");
		sb.append("               :table_version_config_id");
		sb.append("        union all");
		sb.append("        select t.ID ID,");
		sb.append("               t.LOGIC_TABLE_ID LOGIC_TABLE_ID,");
		sb.append("               t.CODE CODE,");
		sb.append("               t.NAME NAME,");	
		sb.append("               t.LENGTH LENGTH,");	
		sb.append("               t.TYPE TYPE,");
		sb.append("               '' DP_COLUMN_VERSION_CONFIG_ID,");
		sb.append("               '' IS_NULLABLE,");
		sb.append("               '' REQUIRED_GROUP,");
		sb.append("               '' POSTIL,");
		sb.append("               '' MAPPED_CODE,");
		sb.append("               999 FIELD_SORT");
		sb.append("          from dp_logic_column t");
		sb.append("         where t.logic_table_id = :logic_table_id");
		sb.append("           and t.id not in");
		sb.append("               (select t.ID");
		sb.append("                  from dp_logic_column t");
		sb.append("                  left join dp_column_version_config n");
		sb.append("                    on t.id = n.logic_column_id");
		sb.append("                  left join dp_table_version_config m");
		sb.append("                    on m.id = n.table_version_config_id");
		sb.append("                 where n.table_version_config_id =");
		sb.append("                       :table_version_config_id)) q");
		sb.append(" where 1 = 1");
		// Applied to the combined result q, so excluded ids are dropped from configured and
		// unconfigured columns alike.
		sb.append(" and q.id not in (:ids)");                            
		sb.append(" order by q.FIELD_SORT");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("table_version_config_id", dp_table_version_config_id);
		params.put("logic_table_id", table.getId());
		params.put("ids", ids);
		List<Map<String,Object>> mapList=this.findBySql(sb.toString(), params);
		List<DpLogicColumn> list=new ArrayList<DpLogicColumn>();
		for(Map<String,Object> map : mapList) {
			DpLogicColumn dpLogicColumn = new DpLogicColumn();
			dpLogicColumn.setId(map.get("ID").toString());
			dpLogicColumn.setLogicTableId(map.get("LOGIC_TABLE_ID").toString());
			dpLogicColumn.setCode(map.get("CODE").toString());
			dpLogicColumn.setName(map.get("NAME").toString());
			dpLogicColumn.setLen(Integer.parseInt(map.get("LENGTH").toString()));
			if(map.get("DP_COLUMN_VERSION_CONFIG_ID")!=null) {
				List<String> ruleList=new ArrayList<String>();
				List<DpColumnRule> dpColumnRules=find(DpColumnRule.class, QueryCondition.eq("columnVersionConfigId", map.get("DP_COLUMN_VERSION_CONFIG_ID").toString()));
				for(DpColumnRule dpColumnRule : dpColumnRules) {
					ruleList.add(dpColumnRule.getRuleId());
				}
				dpLogicColumn.setRuleIdList(ruleList);
			}			
			if(map.get("IS_NULLABLE")!= null) {
				dpLogicColumn.setIsNullable(Integer.parseInt(map.get("IS_NULLABLE").toString()));
			}else {
				dpLogicColumn.setIsNullable(1);
			}	
			if(map.get("REQUIRED_GROUP")!= null) {
				dpLogicColumn.setRequiredGroup(map.get("REQUIRED_GROUP").toString());
			}else {
				dpLogicColumn.setRequiredGroup("");
			}			
			if(map.get("POSTIL")!= null) {
				dpLogicColumn.setPostil(map.get("POSTIL").toString());
			}
			if(map.get("MAPPED_CODE")!= null) {
				dpLogicColumn.setMappedCode(map.get("MAPPED_CODE").toString());
			}
			if(map.get("FIELD_SORT")!= null) {
				dpLogicColumn.setFieldSort(Integer.parseInt(map.get("FIELD_SORT").toString()));
			}
			if(map.get("TYPE")!= null) {
				dpLogicColumn.setType(map.get("TYPE").toString());
			}
			list.add(dpLogicColumn);
		}
		return list;
	}

	@Override
	public List<DpColumnVersionConfig> getColumnVersionConfig(String logicColumnId, String logicTableId,
			String tableVersionId) {
		StringBuilder sb = new StringBuilder();
		// Any blank argument returns null, not an empty list, so callers must check for null.
		if(StringUtils.isBlank(logicColumnId)||StringUtils.isBlank(logicTableId)||StringUtils.isBlank(tableVersionId)) {
			return null;
		}
		Map<String,Object> params=new HashMap<String,Object>();
		sb.append(" \t\tselect *                                    ");
		sb.append("   from dp_column_version_config a                   ");
		sb.append("  where a.logic_column_id =:logicColumnId            ");
		sb.append("    and a.table_version_config_id =                  ");
		// The = comparison needs at most one table config per table and version. More than one
		// matching row makes the database raise an error, and none gives an empty result.
		sb.append("        (select t.id                                 ");
		sb.append("           from dp_table_version_config t            ");
		sb.append("          where t.logic_table_id =:logicTableId       ");
		sb.append("            and t.table_version_id =:tableVersionId)  ");
		params.put("logicColumnId", logicColumnId);
		params.put("logicTableId", logicTableId);
		params.put("tableVersionId", tableVersionId);
		return this.findBySql(sb.toString(),params,DpColumnVersionConfig.class);
	}

}
