/*
 * Builds the statistics queries over report-volume rows. Each public query starts a fresh
 * parameter map, appends the shared filter from conditions (which fills that map), and runs the
 * SQL through the BaseDaoSupport helpers. getTotalByCategory and queryStorageQuantity leave out
 * the date bounds so their storage totals include earlier rows, while queryTableDetails and
 * getReceiptsByCategory apply them.
 */
package com.telvorix.common.statisAnalyze.dao.impl;

import com.telvorix.common.statisAnalyze.dao.DataSizeDao;
import com.telvorix.common.statisAnalyze.model.DataSize;
import com.telvorix.common.statisAnalyze.vo.StatisticsCriteria;
import com.wa.framework.Page;
import com.wa.framework.common.CommonUtil;
import com.wa.framework.common.PropertyConfigurer;
import com.wa.framework.dao.BaseDaoSupport;
import com.wa.framework.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.stereotype.Repository;

/**
 * 数据量统计Dao实现类：DP_DATA_SIZE（每个上报任务一行）关联数据目录 DP_LOGIC_TABLE、部门 SYS_DEPARTMENT。
 * 入库量为成功条数 SUCCESS_SIZE，存储量为入库量的累计。
 */
@Repository
public class DataSizeDaoImpl extends BaseDaoSupport implements DataSizeDao {

	/**
	 * The inner join drops volume rows whose catalog row is missing, and WHERE 1 = 1 lets every
	 * appended condition begin with AND.
	 */
	private static final String FROM = " FROM DP_DATA_SIZE S JOIN DP_LOGIC_TABLE T ON T.ID = S.LOGIC_TABLE_ID WHERE 1 = 1 ";

	/**
	 * 根据部门编码查部门ID，没有则返回null
	 */
	@Override
	public String getDeptIdByCode(String areaCode) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", areaCode);
		List<Map<String, Object>> list = findBySql("SELECT SYS_DEPARTMENT_ID FROM SYS_DEPARTMENT WHERE CODE = :code", params);
		return list.isEmpty() ? null : MapUtils.getString(list.get(0), "SYS_DEPARTMENT_ID");
	}

	/**
	 * 当前年的上报量 ALL_SIZE、入库量 SUCCESS_SIZE、失败量 FAIL_SIZE，以及存储量 STORAGE_SIZE（历年入库量合计）；
	 * 起止日期不用
	 */
	@Override
	public Map<String, Object> getTotalByCategory(StatisticsCriteria param) {
		Map<String, Object> params = new HashMap<String, Object>();
		Calendar year = Calendar.getInstance();
		year.set(year.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
		// Calendar.getInstance keeps the current milliseconds after the six-field set, so they are
		// cleared to get exactly January 1 00:00:00.000 in the default time zone.
		year.set(Calendar.MILLISECOND, 0);
		params.put("yearStart", year.getTime());
		// Each CASE has no ELSE, so rows before the year start add nothing, and NVL turns an empty
		// sum into 0.
		String sql = "SELECT NVL(SUM(CASE WHEN S.CREATE_TIME >= :yearStart THEN S.ALL_SIZE END), 0) ALL_SIZE,"
				+ " NVL(SUM(CASE WHEN S.CREATE_TIME >= :yearStart THEN S.SUCCESS_SIZE END), 0) SUCCESS_SIZE,"
				+ " NVL(SUM(CASE WHEN S.CREATE_TIME >= :yearStart THEN S.FAIL_SIZE END), 0) FAIL_SIZE,"
				+ " NVL(SUM(S.SUCCESS_SIZE), 0) STORAGE_SIZE" + FROM + conditions(param, false, params);
		// An aggregate with no GROUP BY yields exactly one row even when nothing matches, so index
		// 0 is always there.
		return findBySql(sql, params).get(0);
	}

	/**
	 * 按月统计（月份不早于起始日期所在月、不晚于结束日期所在月）：MONTHS 月份（yyyy-mm），
	 * SUCCESS_SIZE 当月入库量，STORAGE_SIZE 截至当月的存储量（含起始月之前的入库量）
	 */
	@Override
	public Map<String, Object> queryStorageQuantity(StatisticsCriteria param) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Dates are left out of the SQL so every month is read and the running storage total can
		// include months before the start.
		String sql = "SELECT TO_CHAR(S.CREATE_TIME, 'yyyy-mm') REPORT_MONTH, NVL(SUM(S.SUCCESS_SIZE), 0) SUCCESS_SIZE" + FROM
				+ conditions(param, false, params) + " GROUP BY TO_CHAR(S.CREATE_TIME, 'yyyy-mm') ORDER BY REPORT_MONTH";
		// The first 7 characters of yyyy-MM-dd give yyyy-MM, the same shape as REPORT_MONTH, so
		// plain string comparison orders months correctly.
		String start = StringUtils.isEmpty(param.getStartDate()) ? null : StringUtils.left(param.getStartDate(), 7);
		String end = StringUtils.isEmpty(param.getEndDate()) ? null : StringUtils.left(param.getEndDate(), 7);
		List<String> months = new ArrayList<String>();
		List<Long> successSizes = new ArrayList<Long>();
		List<Long> storageSizes = new ArrayList<Long>();
		long storage = 0;
		for (Map<String, Object> row : findBySql(sql, params)) {
			String month = MapUtils.getString(row, "REPORT_MONTH");
			long success = MapUtils.getLongValue(row, "SUCCESS_SIZE");
			// Storage grows before the range check, so skipped early months still count. For
			// example, rows 2023-11 = 5, 2023-12 = 3 and 2024-01 = 4 with start 2023-12-15 give
			// MONTHS [2023-12, 2024-01], SUCCESS_SIZE [3, 4] and STORAGE_SIZE [8, 12]. Months with
			// no rows are absent, not zero.
			storage += success;
			if ((start == null || month.compareTo(start) >= 0) && (end == null || month.compareTo(end) <= 0)) {
				months.add(month);
				successSizes.add(success);
				storageSizes.add(storage);
			}
		}
		// LinkedHashMap keeps the three keys in insertion order; the three lists are parallel,
		// with one entry per month.
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("MONTHS", months);
		result.put("SUCCESS_SIZE", successSizes);
		result.put("STORAGE_SIZE", storageSizes);
		return result;
	}

	/**
	 * 每个数据目录一行：ID、CODE、NAME，起止日期内的上报量 ALL_SIZE、入库量 SUCCESS_SIZE、失败量 FAIL_SIZE、上报次数 REPORT_COUNT
	 */
	@Override
	public List<Map<String, Object>> queryTableDetails(StatisticsCriteria param, Page page) {
		Map<String, Object> params = new HashMap<String, Object>();
		// COUNT(1) counts volume rows per catalog, which is one per report task; catalogs with no
		// rows in range do not appear, and TABLE_SORT is grouped so it can be used for ordering.
		String sql = "SELECT T.ID, T.CODE, T.NAME, NVL(SUM(S.ALL_SIZE), 0) ALL_SIZE, NVL(SUM(S.SUCCESS_SIZE), 0) SUCCESS_SIZE,"
				+ " NVL(SUM(S.FAIL_SIZE), 0) FAIL_SIZE, COUNT(1) REPORT_COUNT" + FROM + conditions(param, true, params)
				+ " GROUP BY T.ID, T.CODE, T.NAME, T.TABLE_SORT ORDER BY T.TABLE_SORT, T.CODE";
		return findPageBySql(sql, params, page);
	}

	/**
	 * 按数据目录合计起止日期内的条数，每个目录一个 DataSize（logicTableId、successSize、failSize、allSize）
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<DataSize> getReceiptsByCategory(StatisticsCriteria param) {
		Map<String, Object> params = new HashMap<String, Object>();
		String sql = "SELECT S.LOGIC_TABLE_ID logicTableId, NVL(SUM(S.SUCCESS_SIZE), 0) successSize,"
				+ " NVL(SUM(S.FAIL_SIZE), 0) failSize, NVL(SUM(S.ALL_SIZE), 0) allSize" + FROM + conditions(param, true, params)
				+ " GROUP BY S.LOGIC_TABLE_ID ORDER BY S.LOGIC_TABLE_ID";
		// The camel-case aliases must match DataSize property names for aliasToBean, and addScalar
		// fixes their types to String and Integer to fit the setters; the other DataSize fields
		// stay null.
		return createSqlQuery(sql, params).addScalar("logicTableId", StandardBasicTypes.STRING)
				.addScalar("successSize", StandardBasicTypes.INTEGER).addScalar("failSize", StandardBasicTypes.INTEGER)
				.addScalar("allSize", StandardBasicTypes.INTEGER).setResultTransformer(Transformers.aliasToBean(DataSize.class))
				.list();
	}

	/**
	 * 公共查询条件（S 为 DP_DATA_SIZE，T 为 DP_LOGIC_TABLE），参数放入 params：分类 T.DATA_CATEGORY，表名包含 tableName，
	 * withDates 时上报时间在起止日期（yyyy-MM-dd，含两端）内；只统计登录用户所在部门，数据中心（center.dept.code）用户统计全部
	 */
	public static String conditions(StatisticsCriteria param, boolean withDates, Map<String, Object> params) {
		StringBuilder sql = new StringBuilder();
		if (StringUtils.isNotEmpty(param.getCategory())) {
			sql.append(" AND T.DATA_CATEGORY = :category");
			params.put("category", param.getCategory());
		}
		if (StringUtils.isNotEmpty(param.getTableName())) {
			// INSTR matches a plain substring, so % and _ in the input are not wildcards.
			sql.append(" AND INSTR(T.NAME, :tableName) > 0");
			params.put("tableName", param.getTableName());
		}
		if (withDates && StringUtils.isNotEmpty(param.getStartDate())) {
			sql.append(" AND S.CREATE_TIME >= :startDate");
			// Only the date part is used, so "2024-03-05 08:30" starts at 2024-03-05 00:00.
			params.put("startDate", DateUtils.parseDate(StringUtils.left(param.getStartDate(), 10), "yyyy-MM-dd"));
		}
		if (withDates && StringUtils.isNotEmpty(param.getEndDate())) {
			sql.append(" AND S.CREATE_TIME < :endDate");
			// Adding 24 * 60 minutes makes the end day inclusive: end date 2024-03-31 keeps rows
			// before 2024-04-01 00:00.
			params.put("endDate", DateUtils.addMinutes(DateUtils.parseDate(StringUtils.left(param.getEndDate(), 10), "yyyy-MM-dd"), 24 * 60));
		}
		sql.append(" AND EXISTS (SELECT 1 FROM SYS_USER U JOIN SYS_DEPARTMENT UD ON UD.SYS_DEPARTMENT_ID = U.DEPARTMENT_ID");
		// A center-department user matches every row; any other user matches only rows of their
		// own department. If the current user ID is null, U.ID = NULL is never true and nothing is
		// counted.
		sql.append(" WHERE U.ID = :userId AND (UD.CODE = :centerCode OR UD.SYS_DEPARTMENT_ID = S.DEPT_ID))");
		params.put("userId", CommonUtil.getCurrentUserId());
		params.put("centerCode", PropertyConfigurer.getValue("center.dept.code"));
		return sql.toString();
	}
}
