/*
 * Builds Oracle SQL text in a StringBuffer for each query and runs it through the inherited
 * findBySql with the caller's parameter map, getting one map per result row. The same map does two
 * jobs. Its entries decide which optional clauses are appended, and it also supplies the values
 * for named binds such as :startDate, :endDate, :deptId, :name and :logicTableId, so a key that
 * switches a clause on must also be present as a bind value. findPeriods totals expected periods,
 * forget records and timed-out log records over a date range. getZqlbs and getZqcss spread those
 * two counts over a list of months.
 */
package com.telvorix.common.statisAnalyze.dao.impl;

import com.telvorix.common.statisAnalyze.dao.DataTimelinessDao;
import com.wa.framework.dao.BaseDaoSupport;
import com.wa.framework.utils.EscapeChar;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * @desc 数据及时率分析Dao实现类
 */
@Repository
public class DataTimelinessDaoImpl extends BaseDaoSupport implements DataTimelinessDao {

	/**
	 * Returns one row per group with zqzs (expected periods), zqlbs (forget records) and zqcss
	 * (timed-out log records), summed over every logic table and department pair in the inner
	 * query m. startDate and endDate go through trunc and are compared with date columns, so they
	 * are expected as date values here, unlike the month strings the other two queries take.
	 */
	@Override
	public List<Map<String, Object>> findPeriods(Map<String, Object> params) {
        // isCenter switches the grouping key: when it is true, rows are grouped by department name
        // and id; otherwise they are grouped by logic table name alone. A missing key counts as
        // false.
        boolean isCenter = MapUtils.getBoolean(params, "isCenter", false);
        // isLinkQuery only matters when a name is given. It picks an exact match on the bound
        // :name value instead of the fuzzy clause.
        boolean isLinkQuery = MapUtils.getBoolean(params, "isLinkQuery", false);
        StringBuffer sb = new StringBuffer();
        if (isCenter) {
            sb.append("	select m.name,m.id,                          ");
        }else {
            sb.append(" select m.name,                           ");
        }
	    // The outer query adds up the three per-pair counts, so a group's total covers all of its
	    // tables or departments.
	    sb.append("	       sum(m.zqzs) zqzs,                    ");
	    sb.append("	       sum(m.zqlbs) zqlbs,					");
	    sb.append("	       sum(m.zqcss) zqcss                   ");
	    sb.append("	  from (                                    ");
	    if (isCenter) {
            sb.append("	select d.department_name name, d.SYS_DEPARTMENT_ID  id,     ");
        }else {
            sb.append(" select a.name,                           ");
        }
	    // zqzs counts how many periods of the table's task_period fall in the range: the number of
	    // period starts after startDate and within endDate, plus one for the period that startDate
	    // lies in. For '0' a period start is a day whose 'd' value is '1' (first day of the week
	    // under the session's territory setting). A range with two such days after startDate gives
	    // 2 + 1 = 3 weeks.
	    sb.append("       case a.task_period                                                                ");
	    sb.append("         when '0' then                                                                   ");
	    sb.append("          (SELECT count(*) + 1 rn                                                        ");
	    sb.append("             FROM (SELECT LEVEL rn                                                       ");
	    sb.append("                     FROM dual                                                           ");
	    // The generated days run from startDate+1 up to endDate. CONNECT BY always yields at least
	    // one row, so each WHERE below also keeps the day within endDate (a one-day range).
	    sb.append("                   CONNECT BY LEVEL <= trunc(:endDate) - trunc(:startDate))              ");
	    sb.append("            WHERE to_char(trunc(:startDate) + rn, 'd') = '1' and trunc(:startDate) + rn <= trunc(:endDate)) ");
	    // Monthly: period starts are days numbered '01'. A range that runs from mid-month across
	    // two month boundaries gives 2 + 1 = 3 months.
	    sb.append("         when '1' then                                                                   ");
	    sb.append("          (SELECT count(*) + 1 rn                                                        ");
	    sb.append("             FROM (SELECT LEVEL rn                                                       ");
	    sb.append("                     FROM dual                                                           ");
	    sb.append("                   CONNECT BY LEVEL <= trunc(:endDate) - trunc(:startDate))              ");
	    sb.append("            WHERE to_char(trunc(:startDate) + rn, 'dd') = '01' and trunc(:startDate) + rn <= trunc(:endDate)) ");
	    sb.append("         when '2' then                                                                   ");
	    // Quarterly: n year starts in the range give (n + 1) * 4 quarters over all the years
	    // touched. The quarters before startDate's quarter and after endDate's quarter are then
	    // subtracted. Starting in Q2 and ending in Q3 of the next year: n = 1, so 8 - ((2 - 1) +
	    // (4 - 3)) = 6 quarters.
	    sb.append("          (select (SELECT (count(*) + 1) * 4 all_q                                       ");
	    sb.append("                     FROM (SELECT LEVEL rn                                               ");
	    sb.append("                             FROM dual                                                   ");
	    sb.append("                           CONNECT BY LEVEL <=                                           ");
	    sb.append("                                      trunc(:endDate) - trunc(:startDate))               ");
	    sb.append("                    WHERE to_char(trunc(:startDate) + rn, 'ddd') =                   ");
	    sb.append("                          '001' and trunc(:startDate) + rn <= trunc(:endDate)) - (SELECT (to_char(trunc(:startDate), 'q') - 1) +	    ");
	    sb.append("                                           (4 - to_char(trunc(:endDate), 'q')) extra_q   ");
	    sb.append("                                      FROM dual)                                         ");
	    sb.append("             from dual)                                                                  ");
	    sb.append("         when '3' then                                                                   ");
	    // Half-yearly: (n + 1) * 2 halves, minus one if endDate is in the first half of its year
	    // and minus one if startDate is in the second half. From a second half into the next
	    // year's first half: n = 1, so 4 - 1 - 1 = 2.
	    sb.append("          (select (SELECT (count(*) + 1) * 2 all_q                                       ");
	    sb.append("                     FROM (SELECT LEVEL rn                                               ");
	    sb.append("                             FROM dual                                                   ");
	    sb.append("                           CONNECT BY LEVEL <=                                           ");
	    sb.append("                                      trunc(:endDate) - trunc(:startDate))               ");
	    sb.append("                    WHERE to_char(trunc(:startDate) + rn, 'ddd') =                   ");
	    sb.append("                          '001' and trunc(:startDate) + rn <= trunc(:endDate)) -         ");
	    sb.append("                  (SELECT (case                                                          ");
	    sb.append("                            when :endDate <                                              ");
	    sb.append("                                 add_months(trunc(:endDate, 'yyyy'), 6) then             ");
	    sb.append("                             1                                                           ");
	    sb.append("                            else                                                         ");
	    sb.append("                             0                                                           ");
	    sb.append("                          end) + (case                                                   ");
	    sb.append("                            when :startDate <                                            ");
	    sb.append("                                 add_months(trunc(:startDate, 'yyyy'), 6) then           ");
	    sb.append("                             0                                                           ");
	    sb.append("                            else                                                         ");
	    sb.append("                             1                                                           ");
	    sb.append("                          end)                                                           ");
	    sb.append("                     FROM dual)                                                          ");
	    sb.append("             from dual)                                                                  ");
	    sb.append("         when '4' then                                                                   ");
	    // Yearly: the year starts found after startDate plus one, so a range that crosses one year
	    // start counts 2 years.
	    sb.append("          (SELECT count(*) + 1 rn                                                        ");
	    sb.append("             FROM (SELECT LEVEL rn                                                       ");
	    sb.append("                     FROM dual                                                           ");
	    sb.append("                   CONNECT BY LEVEL <= trunc(:endDate) - trunc(:startDate))              ");
	    sb.append("            WHERE to_char(trunc(:startDate) + rn, 'ddd') = '001' and trunc(:startDate) + rn <= trunc(:endDate)) ");
	    // Any other task_period value, including null, contributes no expected periods.
	    sb.append("         else                                                                            ");
	    sb.append("          0                                                                              ");
	    sb.append("       end as zqzs,                                                                      ");
	    // zqlbs counts forget records for this table and department whose whole task window lies
	    // inside the range. A record that starts before startDate or ends after endDate is not
	    // counted.
	    sb.append("       (select count(*)                                                                  ");
	    sb.append("          from dp_data_report_forget fgt                                                 ");
	    sb.append("         where fgt.logic_table_id = a.id                                                 ");
	    sb.append("           and fgt.dept_id = c.dept_id                                                   ");
	    sb.append("           and fgt.task_begin_date >= :startDate                                         ");
	    sb.append("           and fgt.task_end_date <= :endDate) as zqlbs,                                  ");
	    // zqcss counts log records with status '超时' created in the range, with both ends inclusive
	    // through BETWEEN.
	    sb.append("       (select count(*)                                                                  ");
	    sb.append("          from dp_data_report_log dplog                                                  ");
	    sb.append("         where dplog.logic_table_id = a.id                                               ");
	    sb.append("           and dplog.table_status = '超时'                                               ");
	    sb.append("           and dplog.dept_id = c.dept_id                                                 ");
	    sb.append("           and dplog.create_date between :startDate and :endDate) as zqcss               ");
	    sb.append("  from dp_logic_table a                                                                  ");
	    sb.append("  join dp_logic_table_dept c                                                             ");
	    sb.append("    on a.id = c.logic_table_id                                                           ");
	    // The optional department filter sits in the ON clause of the inner join, so it removes
	    // pairs for other departments just as a WHERE condition would. A blank or missing deptId
	    // leaves all departments in.
	    if(StringUtils.isNotBlank(MapUtils.getString(params, "deptId"))) {
	        sb.append("   and c.dept_id = :deptId                                                           ");
	    }
	    // The left join keeps pairs whose department has no sys_department row. In isCenter mode
	    // those pairs get a null name and id and are grouped together.
	    sb.append(" left join sys_department d                                                              ");
	    sb.append(" on c.dept_id = d.sys_department_id                                                      ");
	    // Only tables with status '1' that have at least one row in dp_logic_column are counted.
	    sb.append(" where a.status = '1'                                                                    ");
	    sb.append("   and exists                                                                            ");
	    sb.append(" (select * from dp_logic_column dpc where a.id = dpc.logic_table_id)                     ");
	    sb.append(" ) m                                                                                     ");
	    // The name filter applies to m.name, so it matches the department name when isCenter is
	    // true and the table name otherwise. The fuzzy clause is built by EscapeChar.fuzzySearch
	    // from the name value and does not use the :name bind.
	    if (StringUtils.isNotBlank(MapUtils.getString(params, "name"))) {
	        if (isLinkQuery) {
	            sb.append(" where m.name = :name                ");
	        }else {
	            sb.append(" where ").append(EscapeChar.fuzzySearch("m.name", MapUtils.getString(params, "name")));
	        }
	    }
	    // Without isCenter, tables with the same name are merged into one row across all of their
	    // departments.
	    if (isCenter) {
		    sb.append(" group by m.name, m.id                                                                    ");
        }else {
            sb.append(" group by m.name                                                                     ");
        }
	    // Groups with the most expected periods come first.
	    sb.append(" order by zqzs desc                                                                      ");
	    return findBySql(sb.toString(), params);
	}
	
	/**
	 * Returns one row per month from :startDate to :endDate, both given as 'yyyy-mm' strings. Each
	 * row holds the number of forget records whose task window touches that month, optionally
	 * narrowed to one logic table and one department.
	 */
	@Override
    public List<Map<String, Object>> getZqlbs(Map<String, Object> params) {
	    StringBuffer sb = new StringBuffer();
	    sb.append("	select a.yearMonth,                                                             ");
	    sb.append("	       (select count(*)                                                         ");
	    sb.append("	          from dp_data_report_forget fgt                                        ");
	    // A forget record is counted in every month from its begin month to its end month
	    // inclusive, so one task spanning three months adds one to each of them. Comparing
	    // 'yyyy-MM' strings works because the fixed-width format sorts the same way as the dates.
	    sb.append("	         where a.yearMonth between to_char(fgt.task_begin_date, 'yyyy-MM') and to_char(fgt.task_end_date, 'yyyy-MM') ");
	    // Each filter is added only when its key is non-blank. Without them, the counts cover all
	    // tables and departments.
	    if (StringUtils.isNotBlank(MapUtils.getString(params, "logicTableId"))) {
	        sb.append("	           and fgt.logic_table_id = :logicTableId                           ");
	    }
	    if(StringUtils.isNotBlank(MapUtils.getString(params, "deptId"))) {
            sb.append("	           and fgt.dept_id = :deptId                                        ");
        }
	    sb.append("	               ) as zqlbs                                                       ");
	    // Generates the months: ROWNUM runs from 1 up to months_between(endDate + 1 month,
	    // startDate). A start month M and an end month two months later give 3, so the rows are M,
	    // M+1 and M+2. If endDate is before startDate, the generator still yields the single start
	    // month.
	    sb.append("	  from (SELECT TO_CHAR(add_months(to_date(:startDate, 'yyyy-mm'), ROWNUM - 1),  ");
	    sb.append("	                       'YYYY-MM') AS yearMonth                                  ");
	    sb.append("	          FROM DUAL                                                             ");
	    sb.append("	        CONNECT BY ROWNUM <=                                                    ");
	    sb.append("	                   (SELECT months_between(add_months(to_date(:endDate,          ");
	    sb.append("	                                                             'yyyy-mm'),        ");
	    sb.append("	                                                     1),                        ");
	    sb.append("	                                          to_date(:startDate, 'yyyy-mm'))       ");
	    sb.append("	                      FROM dual)) a                                             ");
	    sb.append("	 order by a.yearMonth                                                           ");
	    return findBySql(sb.toString(), params);
	}

    /**
     * Same month list and filters as getZqlbs, but each row counts log records with status '超时'
     * created within that month. Unlike forget records, each log record falls in exactly one
     * month.
     */
    @Override
    public List<Map<String, Object>> getZqcss(Map<String, Object> params) {
        StringBuffer sb = new StringBuffer();
        sb.append("	select a.yearMonth,                                                             ");
        sb.append("	       (select count(*)                                                         ");
        sb.append("	          from dp_data_report_log dplog                                         ");
        // The month runs from its first day's midnight up to, not including, the next month's, so
        // a record at exactly midnight on the first of a month is counted in that month only.
        sb.append("	         where dplog.create_date >= trunc(to_date(a.yearMonth, 'yyyy-mm')) and dplog.create_date < add_months(trunc(to_date(a.yearMonth, 'yyyy-mm')), 1) ");
        // Only records with this status are counted, matching zqcss in findPeriods.
        sb.append("	           and dplog.table_status = '超时'                                      ");
        if (StringUtils.isNotBlank(MapUtils.getString(params, "logicTableId"))) {
            sb.append("	           and dplog.logic_table_id = :logicTableId                         ");
        }
        if(StringUtils.isNotBlank(MapUtils.getString(params, "deptId"))) {
            sb.append("	           and dplog.dept_id = :deptId                                      ");
        } 
        sb.append("	               ) as zqcss	");
        // Month generator shared with getZqlbs. :startDate and :endDate must be 'yyyy-mm' strings
        // for to_date to parse them.
        sb.append("	  from (SELECT TO_CHAR(add_months(to_date(:startDate, 'yyyy-mm'), ROWNUM - 1),  ");
        sb.append("	                       'YYYY-MM') AS yearMonth                                  ");
        sb.append("	          FROM DUAL                                                             ");
        sb.append("	        CONNECT BY ROWNUM <=                                                    ");
        sb.append("	                   (SELECT months_between(add_months(to_date(:endDate,          ");
        sb.append("	                                                             'yyyy-mm'),        ");
        sb.append("	                                                     1),                        ");
        sb.append("	                                          to_date(:startDate, 'yyyy-mm'))       ");
        sb.append("	                      FROM dual)) a                                             ");
        sb.append("	 order by a.yearMonth                                                           ");
        return findBySql(sb.toString(), params);
    }
}
