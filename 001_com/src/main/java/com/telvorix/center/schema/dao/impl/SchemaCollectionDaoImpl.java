/*
 * Builds native SQL for the data-collection pages: per-department reporting of authorized
 * catalogs, business-table rows whose JGDJ_ID is null, and a business table's columns.
 * getTaskStatusCount and findSchemaSizeList share the inner query from schemaSizeSql, one summing
 * it into a single row and the other paging it. The caller creates the parameter map, and
 * schemaSizeSql fills it as it appends each condition.
 */
package com.telvorix.center.schema.dao.impl;

import com.telvorix.center.schema.dao.SchemaCollectionDao;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.dao.BaseDaoImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * 数据征集：各部门目录的上报情况、业务表（YW_*）中未关联主体的数据、业务表字段
 */
@Repository
public class SchemaCollectionDaoImpl extends BaseDaoImpl implements SchemaCollectionDao {

	/**
	 * 授权目录数、已上报数、未上报数及数据量合计
	 */
	@Override
	public Map<String, Object> getTaskStatusCount(String tableName, String deptId, String versionId) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Each SUM is wrapped in NVL so an empty inner result gives 0 instead of NULL, and an
		// aggregate without GROUP BY still returns one row. Example: REPORT_COUNT values 3, 0 and
		// 1 give TOTAL 3, REPORTED 2, UNREPORTED 1.
		String sql = "SELECT COUNT(*) TOTAL, NVL(SUM(CASE WHEN REPORT_COUNT > 0 THEN 1 ELSE 0 END), 0) REPORTED, "
				+ "NVL(SUM(CASE WHEN REPORT_COUNT > 0 THEN 0 ELSE 1 END), 0) UNREPORTED, "
				+ "NVL(SUM(ALL_SIZE), 0) ALL_SIZE, NVL(SUM(SUCCESS_SIZE), 0) SUCCESS_SIZE, NVL(SUM(FAIL_SIZE), 0) FAIL_SIZE "
				+ "FROM (" + schemaSizeSql(tableName, deptId, versionId, params) + ") T";
		return findBySql(sql, params).get(0);
	}

	/**
	 * 每行为一个部门的一个授权目录（本版本内）：上报次数、最近上报时间、数据量
	 */
	@Override
	public Pageable<Map<String, Object>> findSchemaSizeList(Page page, Map<String, Object> filter) {
		Map<String, Object> params = new HashMap<String, Object>();
		String sql = schemaSizeSql(MapUtils.getString(filter, "tableName"), MapUtils.getString(filter, "deptId"),
				MapUtils.getString(filter, "versionId"), params);
		String countSql = "SELECT COUNT(*) FROM (" + sql + ") T";
		// V.ID and V.DEPT_ID end the sort so rows with equal names keep one order across pages.
		return findBySqlWithPage(sql + " ORDER BY V.NAME, D.DEPARTMENT_NAME, V.ID, V.DEPT_ID", countSql, page, params);
	}

	private String schemaSizeSql(String tableName, String deptId, String versionId, Map<String, Object> params) {
		// Closing clause shared by the five scalar subqueries: it ties log and size rows to the
		// outer row's table, department and version, and its ") " ends the subquery before the
		// column alias.
		String same = " WHERE X.LOGIC_TABLE_ID = V.ID AND X.DEPT_ID = V.DEPT_ID AND X.TABLE_VERSION_ID = V.TABLE_VERSION_ID) ";
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT V.ID LOGIC_TABLE_ID, V.CODE, V.NAME, V.TASK_PERIOD, V.TABLE_VERSION_ID, V.DEPT_ID, D.DEPARTMENT_NAME, ");
		// Sizes use NVL so an unreported table shows 0, while LAST_TIME stays NULL.
		sb.append("(SELECT COUNT(*) FROM DP_DATA_REPORT_LOG X").append(same).append("REPORT_COUNT, ");
		sb.append("(SELECT MAX(X.CREATE_DATE) FROM DP_DATA_REPORT_LOG X").append(same).append("LAST_TIME, ");
		sb.append("(SELECT NVL(SUM(X.ALL_SIZE), 0) FROM DP_DATA_SIZE X").append(same).append("ALL_SIZE, ");
		sb.append("(SELECT NVL(SUM(X.SUCCESS_SIZE), 0) FROM DP_DATA_SIZE X").append(same).append("SUCCESS_SIZE, ");
		sb.append("(SELECT NVL(SUM(X.FAIL_SIZE), 0) FROM DP_DATA_SIZE X").append(same).append("FAIL_SIZE ");
		sb.append("FROM VIEW_VERSION_TABLE_DEPT V LEFT JOIN SYS_DEPARTMENT D ON D.SYS_DEPARTMENT_ID = V.DEPT_ID ");
		// 停用的目录不再征集
		sb.append("WHERE V.STATUS = 1");
		// Each non-blank argument adds one condition and its parameter; null or blank arguments
		// add nothing, so with all three blank every row with STATUS 1 is listed.
		if (StringUtils.isNotBlank(versionId)) {
			sb.append(" AND V.TABLE_VERSION_ID = :versionId");
			params.put("versionId", versionId);
		}
		if (StringUtils.isNotBlank(deptId)) {
			sb.append(" AND V.DEPT_ID = :deptId");
			params.put("deptId", deptId);
		}
		if (StringUtils.isNotBlank(tableName)) {
			sb.append(" AND V.NAME LIKE :tableName ESCAPE '\\'");
			params.put("tableName", contains(tableName));
		}
		return sb.toString();
	}

	/**
	 * LIKE 的包含匹配，通配符按字面（配合 ESCAPE '\'）
	 */
	private static String contains(String text) {
		// Backslashes are doubled first so the ones added for % and _ are not doubled again.
		// Example: a_b% becomes %a\_b\%%.
		return "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
	}

	/**
	 * 业务表中 JGDJ_ID 为空（未关联到登记主体）的数据；批次号 RWBH 对应上报日志的 TASK_CODE，
	 * 部门、版本、上报方式经上报日志筛选
	 */
	@Override
	public Pageable<Map<String, Object>> getNoRelatedList(Page page, Map<String, Object> filter) {
		// A null table code, or one with any character outside ASCII letters, digits and
		// underscore (Java's \w default), throws before any SQL is built.
		String tableCode = MapUtils.getString(filter, "tableCode");
		// 表名、列名拼进SQL，只允许字母、数字和下划线
		if (tableCode == null || !tableCode.matches("\\w+")) {
			throw new IllegalArgumentException("业务表名不合法：" + tableCode);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuilder sb = new StringBuilder("SELECT T.* FROM " + tableCode + " T WHERE T.JGDJ_ID IS NULL");
		String taskCode = MapUtils.getString(filter, "taskCode");
		if (StringUtils.isNotBlank(taskCode)) {
			sb.append(" AND T.RWBH = :taskCode");
			params.put("taskCode", taskCode);
		}
		String column = MapUtils.getString(filter, "tableCoulmn");
		String value = MapUtils.getString(filter, "coulmnValue");
		// Column and value must both be non-blank; only the column is checked against \w+ because
		// the value is bound as a parameter.
		if (StringUtils.isNotBlank(column) && StringUtils.isNotBlank(value)) {
			if (!column.matches("\\w+")) {
				throw new IllegalArgumentException("列名不合法：" + column);
			}
			sb.append(" AND T." + column + " LIKE :coulmnValue ESCAPE '\\'");
			params.put("coulmnValue", contains(value));
		}
		String beginTime = MapUtils.getString(filter, "beginTime");
		if (StringUtils.isNotBlank(beginTime)) {
			// CREATE_TIME is compared as yyyy-MM-dd text, which sorts like the date; both bounds
			// are inclusive, and StringUtils.left keeps ten characters so a posted time part is
			// dropped.
			sb.append(" AND TO_CHAR(T.CREATE_TIME, 'yyyy-MM-dd') >= :beginTime");
			params.put("beginTime", StringUtils.left(beginTime, 10));
		}
		String endTime = MapUtils.getString(filter, "endTime");
		if (StringUtils.isNotBlank(endTime)) {
			sb.append(" AND TO_CHAR(T.CREATE_TIME, 'yyyy-MM-dd') <= :endTime");
			params.put("endTime", StringUtils.left(endTime, 10));
		}
		// Department, version and report-way conditions collect here so the log subquery is added
		// only when at least one is given; with none, rows are not limited by the report log.
		StringBuilder log = new StringBuilder();
		String deptCode = MapUtils.getString(filter, "deptCode");
		if (StringUtils.isNotBlank(deptCode)) {
			log.append(" AND D.CODE = :deptCode");
			params.put("deptCode", deptCode);
		}
		String versionId = MapUtils.getString(filter, "versionId");
		if (StringUtils.isNotBlank(versionId)) {
			log.append(" AND L.TABLE_VERSION_ID = :versionId");
			params.put("versionId", versionId);
		}
		String reportWay = MapUtils.getString(filter, "reprotDataType");
		if (StringUtils.isNotBlank(reportWay)) {
			log.append(" AND L.REPORT_WAY = :reportWay");
			params.put("reportWay", reportWay);
		}
		if (log.length() > 0) {
			sb.append(" AND T.RWBH IN (SELECT L.TASK_CODE FROM DP_DATA_REPORT_LOG L");
			sb.append(" LEFT JOIN SYS_DEPARTMENT D ON D.SYS_DEPARTMENT_ID = L.DEPT_ID WHERE 1 = 1").append(log).append(")");
		}
		String countSql = "SELECT COUNT(*) FROM (" + sb + ") C";
		return findBySqlWithPage(sb + " ORDER BY T.CREATE_TIME DESC, T.ID", countSql, page, params);
	}

	/**
	 * 业务表的字段（COLUMN_NAME、COLUMN_ALIAS），按 COLUMN_SORT 排序
	 */
	@Override
	public List<Map<String, Object>> getColumnList(String ywTableName) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ywTableName", ywTableName);
		// UPPER on both sides makes the table-name match case-insensitive; COLUMN_NAME orders
		// columns sharing a COLUMN_SORT.
		return findBySql("SELECT COLUMN_NAME, COLUMN_ALIAS FROM DP_YW_COLUMN WHERE UPPER(YW_TABLE_NAME) = UPPER(:ywTableName) ORDER BY COLUMN_SORT, COLUMN_NAME", params);
	}
}
