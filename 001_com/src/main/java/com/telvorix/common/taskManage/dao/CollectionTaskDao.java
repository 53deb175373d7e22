/*
 * Reads and writes the Oracle tables behind data-collection tasks and data-report logs, using
 * sysdate, sys_guid, nvl, trunc and row_number. Most methods build a SQL string, fill a map with
 * its named parameters and pass both to query and update helpers inherited from BaseDaoImpl; the
 * rows come back as maps read by upper-case column labels. The large list queries share one
 * pattern. Nested groupings add report sizes, invalid-data totals and processing results to each
 * row, a status column is derived from those figures or from the current reporting window, and
 * optional filters are appended after 'where 1=1'. Paged queries wrap the filtered query in a
 * count before adding the ordering.
 */
package com.telvorix.common.taskManage.dao;

import com.telvorix.common.enmu.CollectionTaskEnum;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.common.CommonUtil;
import com.wa.framework.dao.BaseDaoImpl;
import com.wa.framework.util.DateUtils;
import com.wa.framework.utils.DataSourceUtil;
import com.wa.framework.utils.EscapeChar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * Holds no fields; every method builds its own statement and parameter map, so calls do not depend
 * on one another's order or leave state behind for the next call.
 */
@Repository
public class CollectionTaskDao extends BaseDaoImpl {

	/**
	 * Returns all columns of the logic tables whose TASK_PERIOD equals the given code and whose
	 * status is '1'. The period is bound as a named parameter rather than concatenated into the
	 * text, so any string is compared literally, and a code that matches no table yields no rows.
	 */
	public List<Map<String,Object>> getLogicTableByPeriod(String period){
		String sql = "SELECT * FROM DP_LOGIC_TABLE A WHERE A.TASK_PERIOD = :period and a.status = '1' ";
		Map<String, String> params = new HashMap<String, String>();
		params.put("period", period);
		return findBySql(sql, params);
	}
	
	/**
	 * 添加定时任务
	 * @param parameterMap
	 */
	public void addCollectionTask(Map<String, Object> parameterMap) {
		// The map must supply a value for taskCode, taskName, status, beginDate, endDate, userId,
		// taskType and logicTableId, one for each placeholder. ID comes from sys_guid() and
		// CREATE_TIME from the database clock, so neither is taken from the caller and two inserts
		// never share an id.
		String sql = " INSERT INTO DP_COLLECTION_TASK(ID,TASK_CODE,TASK_NAME,STATUS,TASKBEGIN_TIME,TASKEND_TIME,CREATE_TIME,CREATE_USER,TASK_TYPE,LOGIC_TABLE_ID) ";
		sql = sql + " VALUES(sys_guid(), :taskCode, :taskName, :status, :beginDate, :endDate, sysdate, :userId, :taskType, :logicTableId) "; 
		executeUpdateSql(sql, parameterMap);
	}
	
	/**
	 * 是否有未结束的任务
	 * @param logicTableId
	 * @return
	 */
	public boolean hasUnfinishedTask(String logicTableId) {
		// A task counts as unfinished when its STATUS differs from the key of
		// CollectionTaskEnum.已完成. Because '<>' against a null STATUS is unknown in SQL, a row with
		// a null status is not counted as unfinished.
		String sql = "select * from DP_COLLECTION_TASK a where a.logic_table_id=:logicTableId and a.status <> :status";
		Map<String, String> params = new HashMap<>();
		params.put("logicTableId", logicTableId);
		params.put("status", CollectionTaskEnum.已完成.getKey());
		List<Map<String, Object>> list = findBySql(sql, params);
		// Every matching row is fetched only to test that at least one exists, so one finished
		// task plus one open task for the same table still gives true; a null or empty result
		// means false.
		if(list!= null && list.size()>0) return true;
		return false;
	}
	
	/**
	 * 根据查询条件查询当前数据上报任务
	 * @param page
	 * @param queryParams
	 * @return
	 */
	public Pageable<Map<String, Object>> findCurrentTaskList(Page page,Map<String, Object> queryParams) {
		// Builds one row per logic table, table version and department taken from
		// view_version_table_dept, for the reporting window that contains today, and returns it a
		// page at a time. The layers run from the innermost o outward through p, q, r and m to k,
		// and each adds figures to the row set of the layer inside it. Recognised query keys are
		// tableName, status, deptId and versionId.
		String tableName = MapUtils.getString(queryParams, "tableName");
		// MapUtils.getString gives null for a missing key or null value and the string form of any
		// other value; isNotBlank later treats null, empty and whitespace-only text alike, so any
		// of these leaves its filter out.
		String status = MapUtils.getString(queryParams, "status");
		String deptId = MapUtils.getString(queryParams, "deptId");
		String versionId = MapUtils.getString(queryParams,"versionId");
		// The fixed-width padding in each fragment only keeps tokens apart, so every appended
		// piece, including the optional deptId pieces, has to begin or end with whitespace or two
		// SQL words would fuse.
		StringBuffer sb = new StringBuffer();
		sb.append("select k.*                                                                   ");
		sb.append("  from (select m.*,                                                          ");
		sb.append("               nvl(sum(n.all_size), 0) last_size,                            ");
		sb.append("               nvl(m.yiwen_size2, 0) yiwen_size,      ");
		// nvl on both operands keeps one missing figure from making the whole sum null: a
		// fail_size of 5 with no type-2 processing result gives all_yiwen_size 5 rather than null.
		sb.append("               nvl(m.fail_size,0) + nvl(m.etl_fail_size, 0) all_yiwen_size,  ");
		// The exists test matches report logs on table and department only, not on table version,
		// so a report made under any version of the table since begintime marks every version row
		// of that department as '已上报'. A null begintime makes the test false.
		sb.append("			   			case                                                            ");//状态，第一个判断是否有结束时间大于begintime的，有则上报完成
		sb.append("         			   when exists (select o.id                                    ");
		sb.append("                       from dp_data_report_log o                             ");
		sb.append("                      where o.logic_table_id = m.id                          ");
		sb.append("                        and o.dept_id = m.dept_id                            ");
		sb.append("                        and o.create_date >= m.begintime) then               ");
		sb.append("                  '已上报'                                                   ");
		// endtime is a midnight value, so adding one day keeps the whole last day inside the
		// window: with endtime at midnight starting the 10th, the row stays '待上报' until midnight
		// starting the 11th, then turns '超时'. A null endtime makes this comparison unknown, so a
		// row with an unrecognised period code ends in the '超时' branch.
		sb.append("                 when sysdate < m.endtime + 1 then			                    ");
		sb.append("                  '待上报'                                                   ");//当前时间早于结束时间+1天，则待上报
		sb.append("                 else                                                        ");
		sb.append("                  '超时'                                                     ");//否则超时
		sb.append("               end as status                                                 ");
		sb.append("          from (select r.id,                                                 ");//加上各个上报方式的量
		sb.append("                       r.table_version_id,                                   ");//表版本
		sb.append("                       r.code,                                               ");
		sb.append("                       r.name,                                               ");
		sb.append("                       r.task_period,                                        ");//周期
		sb.append("                       r.days,                                               ");//天
		sb.append("                       r.begintime,                                          ");//上报开始时间
		sb.append("                       r.endtime,                                            ");//上报结束时间
		sb.append("                       r.all_size,                                           ");
		sb.append("                       r.fail_size,                                          ");
		sb.append("                       r.dept_id,                                            ");
		sb.append("                       r.task_code,                                          ");
		sb.append("                       r.last_time,                                          ");
		sb.append("                       r.yiwen_size2,                                        ");
		// Layer r adds processing totals from dp_process_result: each sum takes PROCESS_SIZE rows
		// of one TYPE, with type 1 further limited to ETL_TYPE '1'. The results come through ddd,
		// the report logs of the whole table version, so they cover all of the table's tasks. A
		// sum over no rows stays null; only yiwen_size, all_yiwen_size and last_size get nvl
		// outside, so the other sums can reach the caller as null.
		sb.append("                       sum (case when f.type= 1 and f.etl_type = '1' then process_size end) as youxiao_size,     ");
		sb.append("                       sum (case when f.type= 2 then process_size end) as etl_fail_size,                         ");
		sb.append("                       sum (case when f.type= 3 then process_size end) as gengxin_size,                          ");
		sb.append("                       sum (case when f.type= 4 then process_size end) as wgl_size                               ");
		sb.append("                  from (select q.id,                                         ");
		sb.append("                               q.table_version_id,                           ");//表版本
		sb.append("                               q.code,                                       ");
		sb.append("                               q.name,                                       ");
		sb.append("                               q.task_period,                                ");
		sb.append("                               q.days,                                       ");
		sb.append("                               q.begintime,                                  ");
		sb.append("                               q.endtime,                                    ");
		sb.append("                               q.all_size,                                   ");
		sb.append("                               q.fail_size,                                  ");
		sb.append("                               q.dept_id,                                    ");
		sb.append("                               q.task_code,                                  ");
		sb.append("                               q.last_time,                                  ");
		// yiwen_size2 totals INVALID_SIZE of dp_summary_invalid_data rows in status '0' whose task
		// code and version match any report log of the table version (alias dd), across all of its
		// tasks; with no such rows it stays null and becomes 0 only as yiwen_size in the outermost
		// select.
		sb.append("                               sum(g.co) yiwen_size2                         ");//进行表反查
		sb.append("                          from (select p.id,                                 ");
		sb.append("                                       p.table_version_id,                   ");//表版本
		sb.append("                                       p.code,                               ");
		sb.append("                                       p.name,                               ");
		sb.append("                                       p.task_period,                        ");
		sb.append("                                       p.days,                               ");
		sb.append("                                       p.begintime,                          ");
		sb.append("                                       p.endtime,                            ");
		sb.append("                                       p.all_size,                           ");
		sb.append("                                       p.fail_size,                          ");
		sb.append("                                       p.dept_id,                            ");
		sb.append("                                       p.task_code,                          ");
		sb.append("                                       p.last_time                          ");
		sb.append("                                  from (select o.id,                         ");
		sb.append("                                               o.table_version_id,           ");//表版本
		sb.append("                                               o.code,                       ");
		sb.append("                                               o.name,                       ");
		sb.append("                                               o.task_period,                ");
		sb.append("                                               o.days,                       ");
		sb.append("                                               o.begintime,                  ");//上报开始时间
		sb.append("                                               o.endtime,                    "); //上报结束时间
		sb.append("                                               o.all_size,                   ");
		sb.append("                                               o.fail_size,                  ");
		sb.append("                                               o.dept_id,                    ");
		// task_code and last_time come from the single newest report log chosen in c. A table and
		// department with no report log get nulls here, and every later join on task_code then
		// finds nothing for that row.
		sb.append("                                               c.task_code task_code,        ");
		sb.append("                                               c.create_date last_time       ");
		// Layer o is the base row set: each active row of view_version_table_dept that has at
		// least one dp_logic_column row, with the current window's begintime and endtime and with
		// sizes summed from dp_data_size for the same table and version.
		sb.append("                                          from (select a.id,                 ");
		sb.append("                                                       a.table_version_id,   ");//表版本
		sb.append("                                                       a.code,               ");
		sb.append("                                                       a.name,               ");
		sb.append("                                                       a.task_period,        ");
		sb.append("                                                       a.days,               ");
		sb.append("                                                       a.dept_id,            ");
		// Each period code maps to the start of the calendar unit that contains sysdate: '1' to
		// the first of the month, '2' to the first day of the quarter, '3' to the first of January
		// or of July, '4' to the first of January, and '5' and '6' to today's midnight. Any other
		// code gives null.
		sb.append("                                                       case a.task_period    ");//上报开始时间
		sb.append("                                                         when '5' then                      ");//实时	
		sb.append("                                                          trunc(sysdate, 'dd')              ");//实时当天0点	
		sb.append("                                                         when '0' then                      ");
		// trunc(sysdate, 'd') returns the first day of the current week as set by the session's
		// NLS territory, so the start for '0' is the day after it and the weekday it lands on
		// depends on database settings.
		sb.append("                                                          trunc(sysdate, 'd') + 1           ");
		sb.append("                                                         when '1' then                      ");
		sb.append("                                                          trunc(sysdate, 'mm')              ");
		sb.append("                                                         when '2' then                      ");
		sb.append("                                                          Trunc(SYSDATE, 'Q')               ");
		sb.append("                                                         when '3' then                      ");
		// add_months(trunc(sysdate, 'yyyy'), 6) is the first of July of the current year; before
		// that date the window starts on the first of January, from it onward on the first of
		// July.
		sb.append("                                                          (case when sysdate < add_months(trunc(sysdate, 'yyyy'), 6) then ");
		sb.append("                                                             trunc(sysdate, 'yyyy') else add_months(trunc(sysdate, 'yyyy'), 6) end) ");
		sb.append("                                                         when '4' then                     ");
		sb.append("                                                          trunc(sysdate, 'yyyy')           ");
		sb.append("                                                         when '6' then                      ");//6临时
		sb.append("                                                          trunc(sysdate, 'dd')           ");
		sb.append("                                                         else                              ");
		sb.append("                                                          null                             ");
		sb.append("                                                       end as begintime,                   ");
		// For periods '1' to '4' the deadline is begintime plus days minus one, so days counts the
		// start day itself: period '1' with days 10 gives endtime at midnight starting the 10th.
		// For '0' the start already sits one day past the week start, so week start plus days is
		// again start plus days minus one.
		sb.append("                                                       case a.task_period                  ");//上报结束时间
		sb.append("                                                         when '5' then                      ");
		sb.append("                                                          trunc(sysdate, 'dd') + a.days     ");//实时当天0点加days
		sb.append("                                                         when '0' then                     ");
		sb.append("                                                          trunc(sysdate, 'd') + a.days     ");
		sb.append("                                                         when '1' then                     ");
		sb.append("                                                          trunc(sysdate, 'mm') + a.days - 1");
		sb.append("                                                         when '2' then                     ");
		sb.append("                                                          Trunc(SYSDATE, 'Q') + a.days - 1 ");
		sb.append("                                                         when '3' then                     ");
		sb.append("                                                          (case when sysdate < add_months(trunc(sysdate, 'yyyy'), 6) then ");
		sb.append("                                                             trunc(sysdate, 'yyyy') + a.days - 1 else add_months(trunc(sysdate, 'yyyy'), 6) + a.days - 1 end) ");// 如果当期时间在六个月内则算上前两个季度，否则算后两个季度 最后一个天数避免重复+-1
		sb.append("                                                         when '4' then                        ");
		sb.append("                                                          trunc(sysdate, 'yyyy') + a.days - 1 ");
		sb.append("                                                         when '6' then                      ");//6 下一天
		// For '6' with days 0, endtime is tomorrow's midnight and, with the extra day in the
		// status test, the row stays '待上报' through tomorrow; '5' with days 0 gives endtime at
		// today's midnight and stays pending only through today.
		sb.append("                                                          trunc(sysdate+1, 'dd')  + a.days     ");//临时的下一天0点加days
		sb.append("                                                         else                                 ");
		sb.append("                                                          null                               ");
		sb.append("                                                       end as endtime,                       ");
		// These sums take every dp_data_size row of the table and version, across all task codes,
		// and across all departments unless the deptId condition below is appended. The left join
		// keeps tables with no size rows, whose sums are null.
		sb.append("                                                       sum(b.all_size) all_size,             ");
		sb.append("                                                       sum(b.fail_size) fail_size            ");
		sb.append("                                                    from view_version_table_dept  a          ");
		sb.append("                                                  left join dp_data_size b                   ");
		sb.append("                                                    on b.logic_table_id = a.id   and a.TABLE_VERSION_ID = b.TABLE_VERSION_ID             ");
		// deptId goes into the ON clause, not WHERE, so a table without size rows for that
		// department keeps its row with null sums; the outer dept_id filter then picks the
		// department's rows.
		if (StringUtils.isNotBlank(deptId)) {
			sb.append("                                                   and b.dept_id = :deptId               ");
		}
		sb.append("                                                 where a.status = '1'                        ");
		// A table with no dp_logic_column row is left out completely, so it is not listed whatever
		// its status, period or reports.
		sb.append("                                                   and exists (select * from dp_logic_column dpc where a.id=dpc.logic_table_id) ");
		sb.append("                                                 group by a.id,                              ");
		sb.append("                                                          a.table_version_id,                ");//表版本
		sb.append("                                                          a.code,                            ");
		sb.append("                                                          a.name,                            ");
		sb.append("                                                          a.task_period,                     ");
		sb.append("                                                          a.days,                            ");
		sb.append("                                                          a.dept_id) o                       ");
		sb.append("                                          left join (select *                                ");
		sb.append("                                                        from (select t.*,                    ");
		// Only the newest report log per table, department and version is kept, ordered by create_date
		// descending. It supplies task_code and last_time, so the later size joins use only the
		// latest task.
		sb.append("                                                                     row_number() over(partition by t.logic_table_id,t.dept_id,t.table_version_id order by create_date desc) rn");
		// If two logs of the same table, department and version share the newest create_date, the
		// ordering does not decide which one gets rn 1, so either task code may be carried
		// forward.
		sb.append("                                                                from dp_data_report_log t)   ");
		sb.append("                                                       where rn = 1) c                       ");
		sb.append("                                            on o.id = c.logic_table_id and c.dept_id = o.dept_id and o.TABLE_VERSION_ID = c.TABLE_VERSION_ID) p                    ");
		// Layer p only re-selects the columns of o; grouping by all of them after the join to d
		// collapses the copies each matching report log adds, so p keeps one row per o row and d
		// itself contributes no column.
		sb.append("                                  left join view_data_report_log d                            ");
		sb.append("                                    on p.id = d.logic_table_id  and p.TABLE_VERSION_ID = d.TABLE_VERSION_ID                             ");
		// Each optional deptId fragment reuses the name :deptId, so the single entry put into
		// parameterMap further down binds all of them; the fragments and that entry sit under the
		// same isNotBlank test, which keeps every placeholder bound.
		if (StringUtils.isNotBlank(deptId)) {
			sb.append("                               and d.dept_id = :deptId               ");
		}
		sb.append("                                 group by p.id,                                              ");
		sb.append("                                          p.table_version_id,                                ");//表版本
		sb.append("                                          p.code,                                            ");
		sb.append("                                          p.name,                                            ");
		sb.append("                                          p.task_period,                                     ");
		sb.append("                                          p.days,                                            ");
		sb.append("                                          p.begintime,                                       ");
		sb.append("                                          p.endtime,                                         ");
		sb.append("                                          p.all_size,                                        ");
		sb.append("                                          p.fail_size,                                       ");
		sb.append("                                          p.dept_id,                                         ");
		sb.append("                                          p.task_code,                                       ");
		sb.append("                                          p.last_time) q                                     ");
		// dd brings in every report log of the table version, limited to the department when
		// deptId is set, so the invalid-data totals below cover all tasks of the table, not only
		// the latest one held in task_code.
		sb.append("                          left join view_data_report_log dd                                  ");
		sb.append("                            on q.id = dd.logic_table_id  and    dd.TABLE_VERSION_ID = q.TABLE_VERSION_ID                                ");
		if (StringUtils.isNotBlank(deptId)) {
			sb.append("                       and dd.dept_id = :deptId               ");
		}
		// Only summary rows in status '0' count, each matched on task code and version, so one log
		// with two such rows adds both sizes: 30 and 20 give yiwen_size2 50.
		sb.append("                          left join (select task_code,TABLE_VERSION_ID,INVALID_SIZE as co from dp_summary_invalid_data  ");
		sb.append("                           where status = '0') g                         ");
		sb.append("                            on dd.task_code = g.task_code and   dd.TABLE_VERSION_ID = g.TABLE_VERSION_ID                                 ");
		// Grouping by every column of q returns to one row per o row after the dd and g joins
		// multiplied it, leaving yiwen_size2 as the only aggregated value.
		sb.append("                         group by q.id,                                                      ");
		sb.append("                                  q.table_version_id,                                        ");//表版本
		sb.append("                                  q.code,                                                    ");
		sb.append("                                  q.name,                                                    ");
		sb.append("                                  q.task_period,                                             ");
		sb.append("                                  q.days,                                                    ");
		sb.append("                                  q.begintime,                                               ");
		sb.append("                                  q.endtime,                                                 ");
		sb.append("                                  q.all_size,                                                ");
		sb.append("                                  q.fail_size,                                               ");
		sb.append("                                  q.dept_id,                                                 ");
		sb.append("                                  q.task_code,                                               ");
		sb.append("                                  q.last_time                                               ");
		sb.append("                                  ) r                                           ");
		// ddd is a separate pass over the same report logs, so the processing sums in r are not
		// multiplied by the extra rows that dd and g added in the layer before. dp_process_result
		// is then matched on task code alone, with no version condition.
		sb.append("                  left join view_data_report_log ddd                                         ");
		sb.append("                    on r.id = ddd.logic_table_id  and ddd.TABLE_VERSION_ID = r.TABLE_VERSION_ID                                            ");
		if (StringUtils.isNotBlank(deptId)) {
			sb.append("               and ddd.dept_id = :deptId               ");
		}
		sb.append("                  left join dp_process_result f                                              ");
		sb.append("                    on ddd.task_code = f.task_code                                           ");
		sb.append("                 group by r.id,                                                              ");
		sb.append("                          r.table_version_id,                                                ");//表版本
		sb.append("                          r.code,                                                            ");
		sb.append("                          r.name,                                                            ");
		sb.append("                          r.task_period,                                                     ");
		sb.append("                          r.days,                                                            ");
		sb.append("                          r.begintime,                                                       ");
		sb.append("                          r.endtime,                                                         ");
		sb.append("                          r.all_size,                                                        ");
		sb.append("                          r.fail_size,                                                        ");
		sb.append("                          r.dept_id,                                                         ");
		sb.append("                          r.task_code,                                                       ");
		sb.append("                          r.last_time,                                                       ");
		sb.append("                          r.yiwen_size2                                                      ");
		sb.append("                ) m                                                                          ");
		// n is matched on the latest task code plus table and version, so last_size is the size
		// recorded for the most recent report; a row whose task_code is null matches nothing and
		// gets last_size 0.
		sb.append("          left join dp_data_size n                                                           ");
		sb.append("            on m.task_code = n.task_code                                                     ");
		sb.append("           and m.id = n.logic_table_id and m.TABLE_VERSION_ID = n.TABLE_VERSION_ID                                                        ");
		if (StringUtils.isNotBlank(deptId)) {
			sb.append("       and n.dept_id = :deptId               ");
		}
		sb.append("         group by m.id,                                                                      ");
		sb.append("                  m.table_version_id,                                                        ");//表版本
		sb.append("                  m.code,                                                                    ");
		sb.append("                  m.name,                                                                    ");
		sb.append("                  m.task_period,                                                             ");
		sb.append("                  m.days,                                                                    ");
		sb.append("                  m.begintime,                                                               ");
		sb.append("                  m.endtime,                                                                 ");
		sb.append("                  m.all_size,                                                                ");
		sb.append("                  m.fail_size,                                                               ");
		sb.append("                  m.dept_id,                                                                 ");
		sb.append("                  m.task_code,                                                               ");
		sb.append("                  m.last_time,                                                               ");
		sb.append("                  m.yiwen_size2,                                                             ");
		sb.append("                  m.youxiao_size,                                                            ");
		sb.append("                  m.etl_fail_size,                                                           ");
		sb.append("                  m.gengxin_size,                                                            ");
		sb.append("                  m.wgl_size) k                                                              ");
		// 'where 1=1' lets every optional condition be appended the same way, as ' and ...',
		// whether or not an earlier condition was added. The filters act on k's derived columns,
		// including the computed status.
		sb.append(" where 1=1");
		// where_sql and parameterMap grow together: every fragment that adds a placeholder also
		// puts its value, which keeps the statement and its bindings in step.
		String where_sql = "";
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		parameterMap.put("operate_status", 0);
		if (StringUtils.isNotBlank(deptId)) {
			// dept_id here is k's column, the department of the view row, so with deptId set only
			// that department's rows remain, while the ON-clause copies above limit which sizes
			// and logs were counted for them.
			where_sql = where_sql + " and dept_id = :deptId ";
			parameterMap.put("deptId", deptId);
		}
		if (StringUtils.isNotBlank(tableName)) {
			// The text is passed through EscapeChar.escape and then wrapped in '%' on both sides,
			// so it matches as a substring anywhere in name; the wildcards are added here, not by
			// the caller.
			where_sql = where_sql + " and name like :tableName ";
			parameterMap.put("tableName", "%" + EscapeChar.escape(tableName) + "%");
		}
		if (StringUtils.isNotBlank(status)) {
			// status is compared with the status text computed in k, so only the exact strings
			// '已上报', '待上报' or '超时' can match; any other value yields an empty page.
			where_sql = where_sql + " and status = :status ";
			parameterMap.put("status", EscapeChar.escape(status));
		}
		if (StringUtils.isNotBlank(versionId)) {
			// Limits the rows to one table version; without it a table that appears under several
			// versions yields one row per version and department.
			where_sql = where_sql + " and table_version_id = :versionId ";
			parameterMap.put("versionId", EscapeChar.escape(versionId));
		}
		String sql = sb.toString();
		String querySql = sql + where_sql;
		// The count wraps the filtered query before ORDER BY is appended, so the database counts
		// the same rows the pages come from without sorting them first.
		String countSql = "select count(*) from (" + querySql + ")";// 外套count(*)
		// Sorting by name, then id, gives a repeatable order across pages; rows that share a table
		// id, such as several versions or departments of one table, have no fixed order among
		// themselves.
		querySql = querySql + " order by name asc, id asc ";// 按名字排序
		return findBySqlWithPage(querySql, countSql, page, parameterMap);
	}
	
	/**
	 * 获取 已上报 和带上报 或者 超时和待上报的数量
	 * @param tableName 表名
	 * @param status 状态
	 * @param versionId 版本id
	 * @param deptId 部门id
	 * @return Map<String, Object>
	 */
	public Map<String, Object> getTaskStatusCount(String tableName, String status, String versionId, String deptId) {
		// Runs the same statement as findCurrentTaskList, built from four arguments instead of a
		// map, and turns the rows into totals instead of a page. The statement runs twice: once
		// for all rows and once limited to rows that are '超时' or '待上报'.
		StringBuffer sb = new StringBuffer();
		// The window arithmetic, the nested layers and the status case repeat findCurrentTaskList
		// text for text; a change to one copy has to be made in the other, or these totals will
		// disagree with the list they summarise.
		sb.append("select k.*                                                                   ");
		sb.append("  from (select m.*,                                                          ");
		sb.append("               nvl(sum(n.all_size), 0) last_size,                            ");
		sb.append("               nvl(m.yiwen_size2, 0) yiwen_size,      ");
		sb.append("               nvl(m.fail_size,0) + nvl(m.etl_fail_size, 0) all_yiwen_size,  ");
		sb.append("			   			case                                                            ");//状态，第一个判断是否有结束时间大于begintime的，有则上报完成
		sb.append("         			   when exists (select o.id                                    ");
		sb.append("                       from dp_data_report_log o                             ");
		sb.append("                      where o.logic_table_id = m.id                          ");
		sb.append("                        and o.dept_id = m.dept_id                            ");
		sb.append("                        and o.create_date >= m.begintime) then               ");
		sb.append("                  '已上报'                                                   ");
		sb.append("                 when sysdate < m.endtime + 1 then			                    ");
		sb.append("                  '待上报'                                                   ");//当前时间早于结束时间+1天，则待上报
		sb.append("                 else                                                        ");
		sb.append("                  '超时'                                                     ");//否则超时
		sb.append("               end as status                                                 ");
		sb.append("          from (select r.id,                                                 ");//加上各个上报方式的量
		sb.append("                       r.table_version_id,                                   ");//表版本
		sb.append("                       r.code,                                               ");
		sb.append("                       r.name,                                               ");
		sb.append("                       r.task_period,                                        ");//周期
		sb.append("                       r.days,                                               ");//天
		sb.append("                       r.begintime,                                          ");//上报开始时间
		sb.append("                       r.endtime,                                            ");//上报结束时间
		sb.append("                       r.all_size,                                           ");
		sb.append("                       r.fail_size,                                          ");
		sb.append("                       r.dept_id,                                            ");
		sb.append("                       r.task_code,                                          ");
		sb.append("                       r.last_time,                                          ");
		sb.append("                       r.yiwen_size2,                                        ");
		sb.append("                       sum (case when f.type= 1 and f.etl_type = '1' then process_size end) as youxiao_size,     ");
		sb.append("                       sum (case when f.type= 2 then process_size end) as etl_fail_size,                         ");
		sb.append("                       sum (case when f.type= 3 then process_size end) as gengxin_size,                          ");
		sb.append("                       sum (case when f.type= 4 then process_size end) as wgl_size                               ");
		sb.append("                  from (select q.id,                                         ");
		sb.append("                               q.table_version_id,                           ");//表版本
		sb.append("                               q.code,                                       ");
		sb.append("                               q.name,                                       ");
		sb.append("                               q.task_period,                                ");
		sb.append("                               q.days,                                       ");
		sb.append("                               q.begintime,                                  ");
		sb.append("                               q.endtime,                                    ");
		sb.append("                               q.all_size,                                   ");
		sb.append("                               q.fail_size,                                  ");
		sb.append("                               q.dept_id,                                    ");
		sb.append("                               q.task_code,                                  ");
		sb.append("                               q.last_time,                                  ");
		sb.append("                               sum(g.co) yiwen_size2                         ");//进行表反查
		sb.append("                          from (select p.id,                                 ");
		sb.append("                                       p.table_version_id,                   ");//表版本
		sb.append("                                       p.code,                               ");
		sb.append("                                       p.name,                               ");
		sb.append("                                       p.task_period,                        ");
		sb.append("                                       p.days,                               ");
		sb.append("                                       p.begintime,                          ");
		sb.append("                                       p.endtime,                            ");
		sb.append("                                       p.all_size,                           ");
		sb.append("                                       p.fail_size,                          ");
		sb.append("                                       p.dept_id,                            ");
		sb.append("                                       p.task_code,                          ");
		sb.append("                                       p.last_time                          ");
		sb.append("                                  from (select o.id,                         ");
		sb.append("                                               o.table_version_id,           ");//表版本
		sb.append("                                               o.code,                       ");
		sb.append("                                               o.name,                       ");
		sb.append("                                               o.task_period,                ");
		sb.append("                                               o.days,                       ");
		sb.append("                                               o.begintime,                  ");//上报开始时间
		sb.append("                                               o.endtime,                    "); //上报结束时间
		sb.append("                                               o.all_size,                   ");
		sb.append("                                               o.fail_size,                  ");
		sb.append("                                               o.dept_id,                    ");
		sb.append("                                               c.task_code task_code,        ");
		sb.append("                                               c.create_date last_time       ");
		sb.append("                                          from (select a.id,                 ");
		sb.append("                                                       a.table_version_id,   ");//表版本
		sb.append("                                                       a.code,               ");
		sb.append("                                                       a.name,               ");
		sb.append("                                                       a.task_period,        ");
		sb.append("                                                       a.days,               ");
		sb.append("                                                       a.dept_id,            ");
		sb.append("                                                       case a.task_period    ");//上报开始时间
		sb.append("                                                         when '5' then                      ");//实时	
		sb.append("                                                          trunc(sysdate, 'dd')              ");//实时当天0点	
		sb.append("                                                         when '0' then                      ");
		sb.append("                                                          trunc(sysdate, 'd') + 1           ");
		sb.append("                                                         when '1' then                      ");
		sb.append("                                                          trunc(sysdate, 'mm')              ");
		sb.append("                                                         when '2' then                      ");
		sb.append("                                                          Trunc(SYSDATE, 'Q')               ");
		sb.append("                                                         when '3' then                      ");
		sb.append("                                                          (case when sysdate < add_months(trunc(sysdate, 'yyyy'), 6) then ");
		sb.append("                                                             trunc(sysdate, 'yyyy') else add_months(trunc(sysdate, 'yyyy'), 6) end) ");
		sb.append("                                                         when '4' then                     ");
		sb.append("                                                          trunc(sysdate, 'yyyy')           ");
		sb.append("                                                         when '6' then                      ");//6临时
		sb.append("                                                          trunc(sysdate, 'dd')           ");
		sb.append("                                                         else                              ");
		sb.append("                                                          null                             ");
		sb.append("                                                       end as begintime,                   ");
		sb.append("                                                       case a.task_period                  ");//上报结束时间
		sb.append("                                                         when '5' then                      ");
		sb.append("                                                          trunc(sysdate, 'dd') + a.days     ");//实时当天0点加days
		sb.append("                                                         when '0' then                     ");
		sb.append("                                                          trunc(sysdate, 'd') + a.days     ");
		sb.append("                                                         when '1' then                     ");
		sb.append("                                                          trunc(sysdate, 'mm') + a.days - 1");
		sb.append("                                                         when '2' then                     ");
		sb.append("                                                          Trunc(SYSDATE, 'Q') + a.days - 1 ");
		sb.append("                                                         when '3' then                     ");
		sb.append("                                                          (case when sysdate < add_months(trunc(sysdate, 'yyyy'), 6) then ");
		sb.append("                                                             trunc(sysdate, 'yyyy') + a.days - 1 else add_months(trunc(sysdate, 'yyyy'), 6) + a.days - 1 end) ");// 如果当期时间在六个月内则算上前两个季度，否则算后两个季度 最后一个天数避免重复+-1
		sb.append("                                                         when '4' then                        ");
		sb.append("                                                          trunc(sysdate, 'yyyy') + a.days - 1 ");
		sb.append("                                                         when '6' then                      ");//6 下一天
		sb.append("                                                          trunc(sysdate+1, 'dd')  + a.days     ");//临时的下一天0点加days
		sb.append("                                                         else                                 ");
		sb.append("                                                          null                               ");
		sb.append("                                                       end as endtime,                       ");
		sb.append("                                                       sum(b.all_size) all_size,             ");
		sb.append("                                                       sum(b.fail_size) fail_size            ");
		sb.append("                                                    from view_version_table_dept  a          ");
		sb.append("                                                  left join dp_data_size b                   ");
		sb.append("                                                    on b.logic_table_id = a.id   and a.TABLE_VERSION_ID = b.TABLE_VERSION_ID             ");
		if (StringUtils.isNotBlank(deptId)) {
			sb.append("                                                   and b.dept_id = :deptId               ");
		}
		sb.append("                                                 where a.status = '1'                        ");
		sb.append("                                                   and exists (select * from dp_logic_column dpc where a.id=dpc.logic_table_id) ");
		sb.append("                                                 group by a.id,                              ");
		sb.append("                                                          a.table_version_id,                ");//表版本
		sb.append("                                                          a.code,                            ");
		sb.append("                                                          a.name,                            ");
		sb.append("                                                          a.task_period,                     ");
		sb.append("                                                          a.days,                            ");
		sb.append("                                                          a.dept_id) o                       ");
		sb.append("                                          left join (select *                                ");
		sb.append("                                                        from (select t.*,                    ");
		sb.append("                                                                     row_number() over(partition by t.logic_table_id,t.dept_id,t.table_version_id order by create_date desc) rn");
		sb.append("                                                                from dp_data_report_log t)   ");
		sb.append("                                                       where rn = 1) c                       ");
		sb.append("                                            on o.id = c.logic_table_id and c.dept_id = o.dept_id and o.TABLE_VERSION_ID = c.TABLE_VERSION_ID) p                    ");
		sb.append("                                  left join view_data_report_log d                            ");
		sb.append("                                    on p.id = d.logic_table_id  and p.TABLE_VERSION_ID = d.TABLE_VERSION_ID                             ");
		if (StringUtils.isNotBlank(deptId)) {
			sb.append("                               and d.dept_id = :deptId               ");
		}
		sb.append("                                 group by p.id,                                              ");
		sb.append("                                          p.table_version_id,                                ");//表版本
		sb.append("                                          p.code,                                            ");
		sb.append("                                          p.name,                                            ");
		sb.append("                                          p.task_period,                                     ");
		sb.append("                                          p.days,                                            ");
		sb.append("                                          p.begintime,                                       ");
		sb.append("                                          p.endtime,                                         ");
		sb.append("                                          p.all_size,                                        ");
		sb.append("                                          p.fail_size,                                       ");
		sb.append("                                          p.dept_id,                                         ");
		sb.append("                                          p.task_code,                                       ");
		sb.append("                                          p.last_time) q                                     ");
		sb.append("                          left join view_data_report_log dd                                  ");
		sb.append("                            on q.id = dd.logic_table_id  and    dd.TABLE_VERSION_ID = q.TABLE_VERSION_ID                                ");
		if (StringUtils.isNotBlank(deptId)) {
			sb.append("                       and dd.dept_id = :deptId               ");
		}
		sb.append("                          left join (select task_code,TABLE_VERSION_ID,INVALID_SIZE as co from dp_summary_invalid_data  ");
		sb.append("                           where status = '0') g                         ");
		sb.append("                            on dd.task_code = g.task_code and   dd.TABLE_VERSION_ID = g.TABLE_VERSION_ID                                 ");
		sb.append("                         group by q.id,                                                      ");
		sb.append("                                  q.table_version_id,                                        ");//表版本
		sb.append("                                  q.code,                                                    ");
		sb.append("                                  q.name,                                                    ");
		sb.append("                                  q.task_period,                                             ");
		sb.append("                                  q.days,                                                    ");
		sb.append("                                  q.begintime,                                               ");
		sb.append("                                  q.endtime,                                                 ");
		sb.append("                                  q.all_size,                                                ");
		sb.append("                                  q.fail_size,                                               ");
		sb.append("                                  q.dept_id,                                                 ");
		sb.append("                                  q.task_code,                                               ");
		sb.append("                                  q.last_time                                               ");
		sb.append("                                  ) r                                           ");
		sb.append("                  left join view_data_report_log ddd                                         ");
		sb.append("                    on r.id = ddd.logic_table_id  and ddd.TABLE_VERSION_ID = r.TABLE_VERSION_ID                                            ");
		if (StringUtils.isNotBlank(deptId)) {
			sb.append("               and ddd.dept_id = :deptId               ");
		}
		sb.append("                  left join dp_process_result f                                              ");
		sb.append("                    on ddd.task_code = f.task_code                                           ");
		sb.append("                 group by r.id,                                                              ");
		sb.append("                          r.table_version_id,                                                ");//表版本
		sb.append("                          r.code,                                                            ");
		sb.append("                          r.name,                                                            ");
		sb.append("                          r.task_period,                                                     ");
		sb.append("                          r.days,                                                            ");
		sb.append("                          r.begintime,                                                       ");
		sb.append("                          r.endtime,                                                         ");
		sb.append("                          r.all_size,                                                        ");
		sb.append("                          r.fail_size,                                                        ");
		sb.append("                          r.dept_id,                                                         ");
		sb.append("                          r.task_code,                                                       ");
		sb.append("                          r.last_time,                                                       ");
		sb.append("                          r.yiwen_size2                                                      ");
		sb.append("                ) m                                                                          ");
		sb.append("          left join dp_data_size n                                                           ");
		sb.append("            on m.task_code = n.task_code                                                     ");
		sb.append("           and m.id = n.logic_table_id and m.TABLE_VERSION_ID = n.TABLE_VERSION_ID                                                        ");
		if (StringUtils.isNotBlank(deptId)) {
			sb.append("       and n.dept_id = :deptId               ");
		}
		sb.append("         group by m.id,                                                                      ");
		sb.append("                  m.table_version_id,                                                        ");//表版本
		sb.append("                  m.code,                                                                    ");
		sb.append("                  m.name,                                                                    ");
		sb.append("                  m.task_period,                                                             ");
		sb.append("                  m.days,                                                                    ");
		sb.append("                  m.begintime,                                                               ");
		sb.append("                  m.endtime,                                                                 ");
		sb.append("                  m.all_size,                                                                ");
		sb.append("                  m.fail_size,                                                               ");
		sb.append("                  m.dept_id,                                                                 ");
		sb.append("                  m.task_code,                                                               ");
		sb.append("                  m.last_time,                                                               ");
		sb.append("                  m.yiwen_size2,                                                             ");
		sb.append("                  m.youxiao_size,                                                            ");
		sb.append("                  m.etl_fail_size,                                                           ");
		sb.append("                  m.gengxin_size,                                                            ");
		sb.append("                  m.wgl_size) k                                                              ");
		sb.append(" where 1=1");
		String where_sql = "";
		// The LIKE patterns accept any status containing '超时' or '待上', that is the '超时' and '待上报'
		// rows, and exclude '已上报'. With a status argument both conditions apply, so status '已上报'
		// makes this second list empty.
		String wsb_sql = " and (k.status like '%超时%' or k.status like '%待上%') ";
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		parameterMap.put("operate_status", 0);
		if (StringUtils.isNotBlank(deptId)) {
			where_sql = where_sql + " and dept_id = :deptId ";
			parameterMap.put("deptId", deptId);
		}
		if (StringUtils.isNotBlank(tableName)) {
			where_sql = where_sql + " and name like :tableName ";
			parameterMap.put("tableName", "%" + EscapeChar.escape(tableName) + "%");
		}
		if (StringUtils.isNotBlank(status)) {
			where_sql = where_sql + " and status = :status ";
			parameterMap.put("status", EscapeChar.escape(status));
		}
		if (StringUtils.isNotBlank(versionId)) {
			where_sql = where_sql + " and table_version_id = :versionId ";
			parameterMap.put("versionId", EscapeChar.escape(versionId));
		}
		String sql = sb.toString();
		String querySql = sql + where_sql;
		// wsbSql shares where_sql and parameterMap with querySql, so both lists see the same
		// filters and every row of the second list is also in the first.
		String wsbSql = sql + where_sql + wsb_sql;
		querySql = querySql + " order by name asc, id asc ";// 按名字排序
		wsbSql = wsbSql + " order by name asc, id asc ";// 按名字排序
		// Both statements load all matching rows without paging; only the sizes of the full list
		// are read, and only the row count of the second.
		List<Map<String, Object>> wsblist = findBySql(wsbSql,parameterMap);
		List<Map<String, Object>> sbzslist = findBySql(querySql,parameterMap);
		int sbzs ;
		int sbsls = 0;
		int sbgxs = 0 ;
		int sbyws = 0;
		int sbrks = 0;
		int sbywzs = 0;
		// With no rows every total stays 0. Each size is read as a string with default "0", so a
		// null column, such as a youxiao_size with no processing result behind it, adds nothing.
		if(sbzslist.size()>0) {
			sbzs = sbzslist.size();
			for(Map<String,Object> sbrksMap:sbzslist) {
				String sbsl = MapUtils.getString(sbrksMap, "ALL_SIZE","0");
				String sbyw = MapUtils.getString(sbrksMap, "YIWEN_SIZE","0");
				String sbgx = MapUtils.getString(sbrksMap, "GENGXIN_SIZE","0");
				String sbs = MapUtils.getString(sbrksMap, "YOUXIAO_SIZE","0");
				String sbywz = MapUtils.getString(sbrksMap, "ALL_YIWEN_SIZE","0");
				// Integer.parseInt needs each value to be a plain integer string within int range;
				// a value such as "12.5" throws NumberFormatException, and the int totals wrap
				// around if their sum passes 2,147,483,647.
				sbsls+=Integer.parseInt(sbsl);
				sbyws+=Integer.parseInt(sbyw);
				sbywzs+=Integer.parseInt(sbywz);
				sbgxs+=Integer.parseInt(sbgx);
				sbrks+=Integer.parseInt(sbs);
			}
		}else {
			sbzs = 0;
		}
		int wsbs;
		if(wsblist.size()>0) {
			wsbs = wsblist.size();
		}else {
			wsbs = 0;
		}
		Map<String,Object> res = new HashMap<String,Object>();
		// sbsjl is the number of rows and wsbsjl the number still '超时' or '待上报'; sbzs, sbgxs,
		// sbyws, sbrks and sbywzs are the sums of ALL_SIZE, GENGXIN_SIZE, YIWEN_SIZE, YOUXIAO_SIZE
		// and ALL_YIWEN_SIZE. Rows with ALL_SIZE 100 and null give sbsjl 2 and sbzs 100.
		res.put("sbsjl", sbzs);
		res.put("wsbsjl", wsbs);
		res.put("sbzs", sbsls);
		res.put("sbgxs", sbgxs);
		res.put("sbyws", sbyws);
		res.put("sbrks", sbrks);
		res.put("sbywzs", sbywzs);
		return res;
	}
	
	/**
	 * Sets STATUS on every DP_COLLECTION_TASK row with the task code and stamps the updating user
	 * and the database time on each of them; a task code with no row changes nothing.
	 */
	public void updateTaskStatus(String taskCode, String status) {
		String sql = "UPDATE DP_COLLECTION_TASK SET STATUS = :status,UPDATE_USER = :userId, UPDATA_TIME=sysdate where TASK_CODE = :taskCode ";
		Map<String, String> params = new HashMap<String, String>();
		params.put("status", status);
		params.put("taskCode", taskCode);
		// The user id is read from CommonUtil.getCurrentUserId at call time; a blank result is
		// stored as 'system', the same fallback that insertStatusChangeLog uses.
		String userId = CommonUtil.getCurrentUserId();
		if (StringUtils.isNotBlank(userId)) {
			params.put("userId", userId);
		} else {
			params.put("userId", "system");
		}
		executeUpdateSql(sql, params);
	}
	
	/**
	 * 查询实时上报任务列表
	 * @param page
	 * @param queryParams
	 * @return
	 */
	public Pageable<Map<String,Object>> findRealTimeTaskList(Page page,Map<String,Object> queryParams) {
		// Lists active logic tables (status '1') with their department name that have at least one
		// dp_logic_column row and no DP_COLLECTION_TASK row with a status other than '5'; a table
		// whose tasks are all in status '5', or that has no task, qualifies.
		String sql = "select a.id,a.code,a.name,a.task_period,c.department_name from dp_logic_table a left join sys_department c on a.dept_id = c.sys_department_id ";
		// In the count subquery the alias c names dp_logic_column and hides the outer
		// sys_department alias c, so c.logic_table_id there refers to the column table. The left
		// join keeps tables whose dept_id matches no department, with a null department_name.
		sql = sql + " where a.id not in (select b.logic_table_id from dp_collection_task b where b.status <> '5') and (select count(1) from dp_logic_column c where c.logic_table_id = a.id) > 0 and a.status = '1' ";
		String where_sql = "";
		String name = MapUtils.getString(queryParams, "name");
		String deptId = MapUtils.getString(queryParams, "deptId");
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		if (StringUtils.isNotBlank(name)) {
			where_sql = where_sql + " and a.name like :name ";
			parameterMap.put("name", "%" + EscapeChar.escape(name) + "%");
		}
		if (StringUtils.isNotBlank(deptId)) {
			where_sql = where_sql + " and a.dept_id = :deptId ";
			parameterMap.put("deptId", deptId);
		}
		String querySql = sql + where_sql;
		// count(1) over the filtered query sizes the pages; no ORDER BY is added, so rows come in
		// the order the database returns them.
		String countSql = "select count(1) from (" + querySql + ")";// 外套count(*)
		return findBySqlWithPage(querySql, countSql, page, parameterMap);
	}
	
	/**
	 * 记录任务状态变化日志
	 * @param taskCode
	 * @param status
	 */
	public void insertStatusChangeLog(String taskCode,String status) {
		// Each call adds a new row with a sys_guid id and the database time, even when the same
		// task code and status were logged before. Once a row with status '4' exists for a task
		// code, findDelayTask no longer returns that task.
		String sql = "INSERT INTO DP_TASK_STATUS_CHANGE_LOG(ID,TASKCODE,STATUS,CREATE_TIME,CREATE_USER) VALUES(sys_guid(), :taskCode, :status, sysdate, :userId)";
		Map<String, String> params = new HashMap<String, String>();
		params.put("status", status);
		params.put("taskCode", taskCode);
		String userId = CommonUtil.getCurrentUserId();
		if (StringUtils.isNotBlank(userId)) {
			params.put("userId", userId);
		} else {
			params.put("userId", "system");
		}
		executeUpdateSql(sql, params);
	}
	
	/**
	 * 查询已过结束时间的延期任务
	 * @return
	 */
	public List<Map<String,Object>> findDelayTask() {
		// Returns tasks whose TASKEND_TIME lies before the current database time, whose STATUS is
		// neither '4' nor '5', and whose task code has no change-log row in status '4'. A null
		// TASKEND_TIME or STATUS makes its test unknown, so such rows are not returned.
		String sql = "SELECT * FROM DP_COLLECTION_TASK A WHERE SYSDATE > A.TASKEND_TIME AND A.STATUS NOT IN ('4','5') AND A.TASK_CODE NOT IN (SELECT B.TASKCODE FROM DP_TASK_STATUS_CHANGE_LOG B WHERE B.STATUS='4') ";
		return findBySql(sql);	
	}
	
	/**
	 * 查询历史上报任务列表
	 * @param page
	 * @param queryParams
	 * @return
	 */
	public Pageable<Map<String,Object>> findHisTaskList(Page page,Map<String,Object> queryParams) {
		// Pages the logs of view_data_report_log, one row per log, with table name, code and
		// version, department, summed sizes, invalid and processing totals, a processing stage
		// (point_status) and a derived status. The keys taskCode, tableName, status, reportWay,
		// startDate, endDate, logicTableId, deptId and versionId each add one filter when not
		// blank.
		String taskCode = MapUtils.getString(queryParams, "taskCode");
		String tableName = MapUtils.getString(queryParams, "tableName");
		String status = MapUtils.getString(queryParams, "status");
		String reportWay = MapUtils.getString(queryParams, "reportWay");
		String startDateStr = MapUtils.getString(queryParams, "startDate");
		String endDateStr = MapUtils.getString(queryParams, "endDate");
		String logicTableId = MapUtils.getString(queryParams, "logicTableId");
		String deptId = MapUtils.getString(queryParams, "deptId");
		// versionId defaults to "" so a missing key behaves like a blank one; the other keys come
		// back null when missing, which isNotBlank treats the same way.
		String versionId = MapUtils.getString(queryParams, "versionId","");
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ( ");
		sb.append("select q.*,                                                                   ");
		sb.append("       case                                                                 ");
		// point_status is '0' while the task has no procedure log with deal_type '1', or has one
		// that still lacks end_time; otherwise it is the DEAL_TYPE of the task's procedure log
		// with the latest start_time, which may be a later stage than '1'.
		sb.append("         when not exists (select 1 from DP_PROCESS_PROCEDURE_LOG plog where q.task_code = plog.task_code and plog.deal_type='1') or  ");
		sb.append("              exists (select 1 from DP_PROCESS_PROCEDURE_LOG plog where q.task_code = plog.task_code and plog.deal_type='1' and plog.end_time is null) then ");
		sb.append("             '0'/*数据上报完，但尚未解析入原始库*/                                                               ");
		sb.append("         else                                                               ");
		// The inner query numbers all procedure logs per task code by start_time, newest first,
		// and keeps rn 1, so the scalar subquery yields at most one value per task code.
		sb.append("             (select DEAL_TYPE from (select t.*, row_number() over(partition by t.task_code order by t.start_time desc) rn ");
		sb.append("                  from DP_PROCESS_PROCEDURE_LOG t ) where rn = 1 and task_code = q.task_code)                    ");
		sb.append("          end point_status,                                                                                      ");
		sb.append("       case                                                                   ");
		// The branches are tried in order: any invalid data in status 0 (yiwen_size above zero)
		// makes the row '上报异常' before completeness is checked. Otherwise the row is '已完成' when
		// nothing was reported and no dp_qrtz_file_parse row exists, or when the processed total
		// reaches all_size minus invalid sizes in status '2' or '0'; anything else is '进行中'.
		sb.append("         when yiwen_size > 0 then                                             ");
		sb.append("          '上报异常'                                                          ");
		sb.append("         when (yiwen_size = 0 and                                             ");
		sb.append("              ((q.all_size = 0 and (select count(*) from dp_qrtz_file_parse dp where q.task_code= dp.task_code) <= 0) or ");
		sb.append("              ((select nvl(sum(a.process_size), 0)                             ");
		sb.append("                   from dp_process_result a                                   ");
		// Example: all_size 1000, invalid rows in status '2' summing 50, none in status '0', and
		// processed 950 give 950 >= 950, so '已完成'; with processed 900 the row stays '进行中'. The
		// all_size != 0 guard leaves the file-parse test as the only route to '已完成' for an empty
		// report.
		sb.append("                  where a.task_code = q.task_code) >= (q.all_size -(select NVL(SUM(INVALID_SIZE),0) from DP_SUMMARY_INVALID_DATA b where b.task_code=q.task_code and (b.STATUS='2' or b.STATUS='0'))) and q.all_size !=0) )) then        ");
		sb.append("          '已完成'                                                            ");
		sb.append("         else                                                                 ");
		sb.append("          '进行中'                                                            ");
		sb.append("       end status                                                             ");
		sb.append("  from (select p.id,                                                          ");//加上各个上报方式的量,去掉null
		sb.append("               p.task_code,                                                   ");
		sb.append("               p.create_date,                                                 ");
		sb.append("               p.confirm_status,                                              ");
		sb.append("               p.table_status,                                                ");
		sb.append("               p.logic_table_id,                                              ");
		sb.append("               p.report_way,                                                  ");
		sb.append("               p.department_name,                                             ");
		sb.append("               p.sys_department_id,                                           ");
		sb.append("               p.name,                                                        ");
		sb.append("               p.code,                                                        ");
		sb.append("               p.TABLE_VERSION_ID,                                                        ");//表版本
		// Because q applies nvl to each figure, the all_size and yiwen_size compared in the status
		// case are never null, so an absent total counts as 0 there.
		sb.append("               nvl(p.all_size, 0) all_size,                                   ");
		sb.append("               nvl(p.fail_size, 0) fail_size,                                 ");
		sb.append("               nvl(p.yiwen_size2, 0) yiwen_size,                              ");
		sb.append("               nvl(p.fail_size,0) + nvl(p.etl_fail_size, 0) all_yiwen_size,   ");//异问的量等于步骤一未解析的量加步骤二入库时未通过错误库解析的量
		sb.append("               nvl(p.youxiao_size, 0) youxiao_size,                           ");
		sb.append("               nvl(p.gengxin_size, 0) gengxin_size,                           ");
		sb.append("               nvl(p.wgl_size, 0) wgl_size                            		 ");
		sb.append("          from (select o.id,                                                  ");//每个任务号对应的上报方式量
		sb.append("                       o.task_code,                                           ");
		sb.append("                       o.create_date,                                         ");
		sb.append("                       o.confirm_status,                                      ");
		sb.append("                       o.table_status,                                        ");
		sb.append("                       o.logic_table_id,                                      ");
		sb.append("                       o.report_way,                                          ");//上报类型
		sb.append("                       o.department_name,                                     ");//部门名称
		sb.append("               		  o.sys_department_id,                                   ");//部门id
		sb.append("                       o.all_size,                                            ");
		sb.append("                       o.fail_size,                                           ");
		sb.append("                       o.yiwen_size2,                                         ");
		sb.append("                       o.name,                                                ");
		sb.append("                       o.code,o.TABLE_VERSION_ID,                                                ");
		// The processing sums join dp_process_result on task code alone and split it by TYPE the
		// same way as in findCurrentTaskList, with type 1 limited to etl_type '1'; a sum over no
		// rows stays null until the nvl in q.
		sb.append("                       sum (case when f.type= 1 and f.etl_type = '1' then process_size end) as youxiao_size,   ");
		sb.append("                       sum (case when f.type= 2 then process_size end) as etl_fail_size,                       ");
		sb.append("                       sum (case when f.type= 3 then process_size end) as gengxin_size,                        ");
		sb.append("                       sum (case when f.type= 4 then process_size end) as wgl_size                             ");
		sb.append("                  from (select n.id,                                          ");//加上异问表
		sb.append("                               n.task_code,                                   ");
		sb.append("                               n.create_date,                                 ");
		sb.append("                               n.report_way,                                  ");
		sb.append("                       		  n.department_name,                             ");
		sb.append("               		          n.sys_department_id,                           ");
		sb.append("                               n.confirm_status,                              ");
		sb.append("                               n.table_status,                                ");
		sb.append("                               n.logic_table_id,                              ");
		sb.append("                               n.all_size,                                    ");
		sb.append("                               n.fail_size,                                   ");
		sb.append("                               n.name,                                        ");
		sb.append("                               n.code,n.TABLE_VERSION_ID,                                        ");
		// yiwen_size2 sums INVALID_SIZE of summary rows whose status equals :operate_status, bound
		// to 0 below, and whose task code and version match the log; the completeness test in the
		// status case reads the same table again for status '2' or '0'.
		sb.append("                               sum(g.co) yiwen_size2                          ");//进行表反查
		sb.append("                          from (select m.id,                                  ");
		sb.append("                                       m.task_code,                           ");
		sb.append("                                       m.create_date,                         ");
		sb.append("                                       m.report_way,                          ");
		sb.append("                       		          m.department_name,                     ");
		sb.append("               		                  m.sys_department_id,                   ");
		sb.append("                                       m.confirm_status,                      ");
		sb.append("                                       m.table_status,                        ");
		sb.append("                                       m.logic_table_id,                      ");
		sb.append("                                       m.all_size,                            ");
		sb.append("                                       m.fail_size,                           ");
		sb.append("                                       m.name,                                ");
		sb.append("                                       m.code,m.TABLE_VERSION_ID                                ");
		// Layer m is one row per report log: the left join to view_version_table_dept adds name,
		// code and TABLE_VERSION_ID, and the dp_data_size rows of the same task and version are
		// summed into all_size and fail_size.
		sb.append("                                  from (select a.id,                          ");//key是dp_data_report_log.id
		sb.append("                                               a.task_code,                   ");
		sb.append("                                               a.create_date,                 ");
		sb.append("                                               a.report_way,                  ");
		sb.append("                       		          		  dpt.department_name,           ");//部门名称
		sb.append("               		                          dpt.sys_department_id,         ");//部门id
		sb.append("                                               a.confirm_status,              ");
		sb.append("                                               a.table_status,                ");
		sb.append("                                               a.logic_table_id,              ");
		sb.append("                                               b.name,                        ");
		sb.append("                                               b.code,b.TABLE_VERSION_ID,                        ");
		sb.append("                                               sum(d.all_size) all_size,      ");
		sb.append("                                               sum(d.fail_size) fail_size     ");
		sb.append("                                          from view_data_report_log a         ");
		sb.append("                                          left join view_version_table_dept b  ");
		sb.append("                                            on a.logic_table_id = b.id  and a.TABLE_VERSION_ID = b.TABLE_VERSION_ID       ");
		// With deptId set, the b join also requires b.dept_id to match, so a log whose table row
		// belongs to another department gets null name, code and TABLE_VERSION_ID; the d join
		// still uses the log's own version, but the later invalid-data join, which uses b's
		// version, then finds nothing.
		if (StringUtils.isNotBlank(deptId)) {
			sb.append("                                       and b.dept_id = :deptId                ");
		}
		sb.append("                                          left join dp_data_size d                ");
		sb.append("                                            on a.task_code = d.task_code  and a.TABLE_VERSION_ID = d.TABLE_VERSION_ID         ");
		if (StringUtils.isNotBlank(deptId)) {
			sb.append("                                       and d.dept_id = :deptId                ");
		}
		sb.append("                                          left join sys_department dpt            ");
		sb.append("                                            on dpt.sys_department_id = a.dept_id  ");
		// This WHERE restricts the logs themselves to the department, while the ON-clause copies
		// above only limit what is joined to each log.
		if (StringUtils.isNotBlank(deptId)) {
			sb.append("                                     where a.dept_id = :deptId                ");
		}
		sb.append("                                         group by a.id,                           ");
		sb.append("                                                  a.task_code,                    ");
		sb.append("                                                  a.create_date,                  ");
		sb.append("                                                  a.confirm_status,               ");
		sb.append("                                                  a.table_status,                 ");
		sb.append("                                                  a.logic_table_id,               ");
		sb.append("                                                  a.report_way,                   ");
		sb.append("                                                  dpt.department_name,            ");
		sb.append("                                                  dpt.sys_department_id,          ");
		sb.append("                                                  b.name,b.code,b.TABLE_VERSION_ID) m                ");
		// m already holds one row per log, so grouping it again by all its columns keeps the row
		// count and values unchanged and only hands the same set on to layer n.
		sb.append("                                 group by m.id,                                   ");
		sb.append("                                          m.task_code,                            ");
		sb.append("                                          m.create_date,                          ");
		sb.append("                                          m.confirm_status,                       ");
		sb.append("                                          m.table_status,                         ");
		sb.append("                                          m.logic_table_id,                       ");
		sb.append("                                          m.report_way,                           ");
		sb.append("                                          m.department_name,            			 ");
		sb.append("                                          m.sys_department_id,                    ");
		sb.append("                                          m.all_size,                             ");
		sb.append("                                          m.fail_size,                            ");
		sb.append("                                          m.name,m.code,m.TABLE_VERSION_ID) n                        ");
		sb.append("                          left join (select task_code,TABLE_VERSION_ID,INVALID_SIZE as co from dp_summary_invalid_data  ");
		sb.append("                            where status =:operate_status ) g ");
		sb.append("                            on n.task_code = g.task_code and n.TABLE_VERSION_ID = g.TABLE_VERSION_ID                         ");
		sb.append("                         group by n.id,                                           ");
		sb.append("                                  n.task_code,                                    ");
		sb.append("                                  n.create_date,                                  ");
		sb.append("                                  n.confirm_status,                               ");
		sb.append("                                  n.table_status,                                 ");
		sb.append("                                  n.logic_table_id,                               ");
		sb.append("                                  n.report_way,                                   ");
		sb.append("                                  n.department_name,            			         ");
		sb.append("                                  n.sys_department_id,                       	 ");
		sb.append("                                  n.all_size,                                     ");
		sb.append("                                  n.fail_size,                                    ");
		sb.append("                                  n.name,n.code,n.TABLE_VERSION_ID) o                                ");
		sb.append("                  left join dp_process_result f                                   ");
		sb.append("                    on o.task_code = f.task_code                                  ");
		sb.append("                 group by o.id,                                                   ");
		sb.append("                          o.task_code,                                            ");
		sb.append("                          o.create_date,                                          ");
		sb.append("                          o.confirm_status,                                       ");
		sb.append("                          o.table_status,                                         ");
		sb.append("                          o.logic_table_id,                                       ");
		sb.append("                          o.report_way,                                           ");
		sb.append("                          o.department_name,            			 ");
		sb.append("                          o.sys_department_id,                       			 ");
		sb.append("                          o.all_size,                                             ");
		sb.append("                          o.fail_size,                                            ");
		sb.append("                          o.yiwen_size2,                                          ");
		sb.append("                          o.name,o.code,o.TABLE_VERSION_ID) p) q)                                    ");
		// Wrapping q in 'select * from (...)' lets the filters below refer to its derived columns,
		// such as task_code, name and sys_department_id, by plain name.
		sb.append(" where 1=1 ");
		String sql = sb.toString();
		String where_sql = "";
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		// operate_status is bound to the integer 0 for the :operate_status placeholder in the
		// invalid-data subquery, so it has to stay in the map even when no filter is set.
		parameterMap.put("operate_status", 0);
		if (StringUtils.isNotBlank(taskCode)) {
			where_sql = where_sql + " and task_code = :taskCode ";
			parameterMap.put("taskCode", EscapeChar.escape(taskCode));
		}
		if (StringUtils.isNotBlank(tableName)) {
			where_sql = where_sql + " and name like :tableName ";
			parameterMap.put("tableName", "%" + EscapeChar.escape(tableName) + "%");
		}
		if (StringUtils.isNotBlank(status)) {
			// The status filter works on table_status as stored with the log, not on the computed
			// status column: '正常' keeps '待上报' and '已上报' logs, and any other non-blank value keeps
			// only '超时' logs.
			if (status.equals("正常")) {
				where_sql = where_sql + " and (table_status = '待上报' or table_status = '已上报') ";
			} else {// 超时
				where_sql = where_sql + " and table_status = '超时' ";
			}
		}
		if (StringUtils.isNotBlank(reportWay)) {
			where_sql = where_sql + " and report_way = :reportWay ";
			parameterMap.put("reportWay", reportWay);
		}
		if (StringUtils.isNotBlank(logicTableId)) {
			where_sql = where_sql + " and logic_table_id = :logicTableId ";
			parameterMap.put("logicTableId", logicTableId);
		}
		if (StringUtils.isNotBlank(startDateStr)) {
			// Dates arrive as yyyy-MM-dd; the start gets 00:00:00 and the end 23:59:59, so both
			// boundary days are included in full, and giving the same day for both keeps the logs
			// created on that day.
			startDateStr = startDateStr + " 00:00:00";
			Date startDate = DateUtils.parseDate(startDateStr, "yyyy-MM-dd HH:mm:ss");
			where_sql = where_sql + " and create_date >= :startDate ";
			parameterMap.put("startDate", startDate);
		}
		if (StringUtils.isNotBlank(endDateStr)) {
			endDateStr = endDateStr + " 23:59:59";
			Date endDate = DateUtils.parseDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
			where_sql = where_sql + " and create_date <= :endDate ";
			parameterMap.put("endDate", endDate);
		}
		if (StringUtils.isNotBlank(deptId)) {
			// sys_department_id comes from the department join, so with deptId set a log whose
			// department row is missing is also dropped here.
			where_sql = where_sql + " and sys_department_id = :deptId ";
			parameterMap.put("deptId", deptId);
		}
		if (StringUtils.isNotBlank(versionId)) {
			// versionId is compared with the version taken from view_version_table_dept, so once
			// it is set a log with no matching table-version row is excluded.
			where_sql = where_sql + " and TABLE_VERSION_ID = :versionId ";
			parameterMap.put("versionId", versionId);
		}
		String querySql = sql + where_sql;
		String countSql = "select count(*) from (" + querySql + ")";// 外套count(*)
		// As in the other paged queries the count is taken before ordering; newest logs come first
		// and id breaks ties between logs created at the same moment.
		querySql = querySql + " order by create_date desc, id asc ";// 按日期排序
		return findBySqlWithPage(querySql, countSql, page, parameterMap);
	}

	/**
	 * Returns the first non-null STATUS among the task's rows, or "" when there is no row or every
	 * STATUS is null; with several rows and no ORDER BY, which one comes first is up to the
	 * database.
	 */
	public String getCollectionTaskStatus(String taskCode) {
		String sql = "SELECT STATUS FROM DP_COLLECTION_TASK WHERE TASK_CODE = :taskCode";
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		parameterMap.put("taskCode", taskCode);
		List<Map<String, Object>> list = findBySql(sql,parameterMap);
		if(list != null && list.size() > 0){
			for (Map<String, Object> map : list) {
				// The value is cast to String, so STATUS has to come back as character data for
				// the cast to succeed.
				String status = (String)map.get("STATUS");
				if(status != null) return status;
			}
		
		}
		return "";
	}
	
	/**
	 * Lists the names in Oracle's USER_TABLES, the tables owned by the connected schema, using the
	 * template from DataSourceUtil.getYSK() rather than the inherited helpers.
	 */
	public List<String> getPhysicsTables() {
		String sql = " SELECT B.TABLE_NAME FROM USER_TABLES B ";
		// The cast gives the null argument a Map type, so the call binds to the queryForList
		// overload that takes a parameter map; the statement has no placeholders to fill.
		List<Map<String, Object>> queryForList = DataSourceUtil.getYSK().queryForList(sql, (Map<String,?>)null);
		List<String> list = new ArrayList<String>();
		for (Map<String, Object> map : queryForList) {
			// Rows without a TABLE_NAME are skipped; the list keeps the order the query returns,
			// and the query has no ORDER BY.
			String tableName = MapUtils.getString(map, "TABLE_NAME", null);
			if(tableName != null) list.add(tableName);
		}
		return list;
	}

	/**
	 * 更新上报核实状态
	 * @param taskCode
	 * @param confirmStatus
	 */
	public void updateConfirmStatus(String taskCode,String confirmStatus) {
		// Sets CONFIRM_STATUS on every DP_DATA_REPORT_LOG row of the task code, so a task with
		// several logs gets the same value on each. Any non-null value removes the task from
		// getNullStatusCollections.
		String sql = "UPDATE DP_DATA_REPORT_LOG SET CONFIRM_STATUS = :status where TASK_CODE = :taskCode ";
		Map<String, String> params = new HashMap<String, String>();
		params.put("status", confirmStatus);
		params.put("taskCode", taskCode);
		executeUpdateSql(sql, params);
	}

	/**
	 * 查询超过指定天数仍未核实的上报任务
	 * @param days
	 * @return
	 */
	public List<Map<String, Object>> getNullStatusCollections(String days) {
		// Returns each task code once if at least one of its logs has a null CONFIRM_STATUS and
		// was created more than days ago, measured to the second. days is a string used in date
		// arithmetic, so it must hold a number of days: "3" selects logs older than 72 hours.
		String sql = "SELECT DISTINCT(TASK_CODE) FROM DP_DATA_REPORT_LOG WHERE CONFIRM_STATUS IS NULL AND CREATE_DATE < (SYSDATE - :DAY)";
		Map<String,String> param = new HashMap<String,String>();
		param.put("DAY", days);
		return findBySql(sql,param);
	}
	
	/**
	 * Returns ALL_SIZE of the first DP_DATA_SIZE row of the task, or 0 when there is no row or the
	 * value is null; later rows are ignored, and with no ORDER BY which row is first is up to the
	 * database.
	 */
	public long getDpDataSizeByTaskCode(String taskCode) {
		String sql = "SELECT ALL_SIZE FROM DP_DATA_SIZE WHERE TASK_CODE =:taskCode";
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("taskCode", taskCode);
		List<Map<String, Object>> list = findBySql(sql, paramMap);
		String dpCount = "";
		if(list!=null && list.size()>0)
			dpCount = MapUtils.getString(list.get(0), "ALL_SIZE", "");
		// Long.valueOf needs an integer string, so a stored value with a fractional part throws
		// NumberFormatException instead of returning a number.
		if(StringUtils.isNotEmpty(dpCount)) return Long.valueOf(dpCount);
		return 0;
	}
	
	/**
	 * Counts the task's ETL_INVALID_DATA rows with STATUS 0; the 0 is written into the SQL rather
	 * than bound, so only the task code varies between calls.
	 */
	public long getTaskCodeUploadErrorDataNotDoNum(String taskCode) {
		String sql = "SELECT COUNT(1) FROM ETL_INVALID_DATA WHERE TASK_CODE =:taskCode AND STATUS =0";
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("taskCode", taskCode);
		return countBySql(sql, paramMap);
	}
	
	/**
	 * SUM over no rows still returns one row with a null PRCOUNT, which the "" default turns into
	 * 0; otherwise the result is the total of the task's PROCESS_SIZE over every TYPE and
	 * ETL_TYPE, so results 400 and 100 give 500.
	 */
	public long getDpPRCountByTaskCode(String taskCode) {
		String sql = "SELECT SUM(PROCESS_SIZE) PRCOUNT FROM DP_PROCESS_RESULT WHERE TASK_CODE =:taskCode ";
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("taskCode", taskCode);
		List<Map<String, Object>> list = findBySql(sql, paramMap);
		String prCount = "";
		if(list!=null && list.size()>0)
			prCount = MapUtils.getString(list.get(0), "PRCOUNT", "");
		if(StringUtils.isNotEmpty(prCount)) return Long.valueOf(prCount);
		return 0;
	}

	/**
	 * 根据查询条件查询上报任务count
	 * @param queryParams
	 * @return
	 */
	public List<Map<String, Object>> getReportLogDataCount(Map<String, Object> queryParams) {
		// Computes per-log rows close to those of findHisTaskList, but joins dp_logic_table by id
		// with no version conditions, and returns a single-row list of totals over all logs that
		// pass the filters. versionId is not read, so the totals span all versions, and with no
		// matching log the single row holds nulls rather than zeros.
		String taskCode = MapUtils.getString(queryParams, "taskCode");
		String tableName = MapUtils.getString(queryParams, "tableName");
		String status = MapUtils.getString(queryParams, "status");
		String reportWay = MapUtils.getString(queryParams, "reportWay");
		String startDateStr = MapUtils.getString(queryParams, "startDate");
		String endDateStr = MapUtils.getString(queryParams, "endDate");
		String logicTableId = MapUtils.getString(queryParams, "logicTableId");
		String deptId = MapUtils.getString(queryParams, "deptId");
		StringBuffer sb = new StringBuffer();
		// Each SUM runs over the filtered per-log rows; the status and point_status columns are
		// computed for each row but take no part in the totals.
		sb.append("select sum(all_size) all_size,sum(yiwen_size) yiwen_size,sum(ALL_YIWEN_SIZE) ALL_YIWEN_SIZE,sum(youxiao_size) youxiao_size,sum(gengxin_size) gengxin_size,sum(wgl_size) wgl_size from (");//加总所有上报方式的量
		sb.append("select q.*,                                                                   ");//新增一个字段，上报状态，是否上报完，是否解析完
		sb.append("       case                                                                 ");
		// Here point_status is '0' only when the task has no procedure log at all; an unfinished
		// deal_type '1' log does not give '0' as it does in findHisTaskList.
		sb.append("         when not exists (select 1 from DP_PROCESS_PROCEDURE_LOG plog where q.task_code = plog.task_code) then ");
		sb.append("             '0'/*数据上报完，但尚未解析入原始库*/                                                               ");
		sb.append("         else                                                               ");
		sb.append("             (select DEAL_TYPE from (select t.*, row_number() over(partition by t.task_code order by t.start_time desc) rn ");
		sb.append("                  from DP_PROCESS_PROCEDURE_LOG t ) where rn = 1 and task_code = q.task_code)                    ");//解析日志行，用rn取start_time最新的一行
		sb.append("          end point_status,                                                                                      ");
		sb.append("       case                                                                   ");
		sb.append("         when yiwen_size > 0 then                                             ");
		sb.append("          '上报异常'                                                          ");
		sb.append("         when (yiwen_size = 0 and                                             ");
		sb.append("              ((q.all_size = 0 and (select count(*) from dp_qrtz_file_parse dp where q.task_code= dp.task_code) <= 0) or ");
		sb.append("              ((select nvl(sum(a.process_size), 0)                             ");
		sb.append("                   from dp_process_result a                                   ");
		sb.append("                  where a.task_code = q.task_code) >= (q.all_size -(select NVL(SUM(INVALID_SIZE),0) from DP_SUMMARY_INVALID_DATA b where b.task_code=q.task_code and (b.status='2' or b.status='0'))) and q.all_size !=0) )) then        ");
		sb.append("          '已完成'                                                            ");
		sb.append("         else                                                                 ");
		sb.append("          '进行中'                                                            ");
		sb.append("       end status                                                             ");
		sb.append("  from (select p.id,                                                          ");//加上各个上报方式的量,去掉null
		sb.append("               p.task_code,                                                   ");
		sb.append("               p.create_date,                                                 ");
		sb.append("               p.confirm_status,                                              ");
		sb.append("               p.table_status,                                                ");
		sb.append("               p.logic_table_id,                                              ");
		sb.append("               p.report_way,                                                  ");
		sb.append("               p.department_name,                                             ");
		sb.append("               p.sys_department_id,                                           ");
		sb.append("               p.name,                                                        ");
		sb.append("               p.code,                                                        ");
		sb.append("               nvl(p.all_size, 0) all_size,                                   ");
		sb.append("               nvl(p.fail_size, 0) fail_size,                                 ");
		sb.append("               nvl(p.yiwen_size2, 0) yiwen_size,                              ");
		sb.append("               nvl(p.fail_size,0) + nvl(p.etl_fail_size, 0) all_yiwen_size,   ");//异问的量等于步骤一未解析的量加步骤二入库时未通过错误库解析的量
		sb.append("               nvl(p.youxiao_size, 0) youxiao_size,                           ");
		sb.append("               nvl(p.gengxin_size, 0) gengxin_size,                           ");
		sb.append("               nvl(p.wgl_size, 0) wgl_size                            		 ");
		sb.append("          from (select o.id,                                                  ");//每个任务号对应的上报方式量
		sb.append("                       o.task_code,                                           ");
		sb.append("                       o.create_date,                                         ");
		sb.append("                       o.confirm_status,                                      ");
		sb.append("                       o.table_status,                                        ");
		sb.append("                       o.logic_table_id,                                      ");
		sb.append("                       o.report_way,                                          ");//上报类型
		sb.append("                       o.department_name,                                     ");//部门名称
		sb.append("               		  o.sys_department_id,                                   ");//部门id
		sb.append("                       o.all_size,                                            ");
		sb.append("                       o.fail_size,                                           ");
		sb.append("                       o.yiwen_size2,                                         ");
		sb.append("                       o.name,                                                ");
		sb.append("                       o.code,                                                ");
		sb.append("                       sum (case when f.type= 1 and f.etl_type = '1' then process_size end) as youxiao_size,   ");
		sb.append("                       sum (case when f.type= 2 then process_size end) as etl_fail_size,                       ");
		sb.append("                       sum (case when f.type= 3 then process_size end) as gengxin_size,                        ");
		sb.append("                       sum (case when f.type= 4 then process_size end) as wgl_size                             ");
		sb.append("                  from (select n.id,                                          ");//加上异问表
		sb.append("                               n.task_code,                                   ");
		sb.append("                               n.create_date,                                 ");
		sb.append("                               n.report_way,                                  ");
		sb.append("                       		  n.department_name,                             ");
		sb.append("               		          n.sys_department_id,                           ");
		sb.append("                               n.confirm_status,                              ");
		sb.append("                               n.table_status,                                ");
		sb.append("                               n.logic_table_id,                              ");
		sb.append("                               n.all_size,                                    ");
		sb.append("                               n.fail_size,                                   ");
		sb.append("                               n.name,                                        ");
		sb.append("                               n.code,                                        ");
		sb.append("                               sum(g.co) yiwen_size2                          ");//进行表反查
		sb.append("                          from (select m.id,                                  ");
		sb.append("                                       m.task_code,                           ");
		sb.append("                                       m.create_date,                         ");
		sb.append("                                       m.report_way,                          ");
		sb.append("                       		          m.department_name,                     ");
		sb.append("               		                  m.sys_department_id,                   ");
		sb.append("                                       m.confirm_status,                      ");
		sb.append("                                       m.table_status,                        ");
		sb.append("                                       m.logic_table_id,                      ");
		sb.append("                                       m.all_size,                            ");
		sb.append("                                       m.fail_size,                           ");
		sb.append("                                       m.name,                                ");
		sb.append("                                       m.code                                ");
		sb.append("                                  from (select a.id,                          ");//key是dp_data_report_log.id
		sb.append("                                               a.task_code,                   ");
		sb.append("                                               a.create_date,                 ");
		sb.append("                                               a.report_way,                  ");
		sb.append("                       		          		  dpt.department_name,           ");//部门名称
		sb.append("               		                          dpt.sys_department_id,         ");//部门id
		sb.append("                                               a.confirm_status,              ");
		sb.append("                                               a.table_status,                ");
		sb.append("                                               a.logic_table_id,              ");
		sb.append("                                               b.name,                        ");
		sb.append("                                               b.code,                        ");
		sb.append("                                               sum(d.all_size) all_size,      ");
		sb.append("                                               sum(d.fail_size) fail_size     ");
		sb.append("                                          from view_data_report_log a         ");
		// dp_logic_table is matched on id alone and dp_data_size on task code alone, so sizes are
		// summed over all of the task's size rows whatever their version, limited to the
		// department only when deptId is set.
		sb.append("                                          left join dp_logic_table b          ");
		sb.append("                                            on a.logic_table_id = b.id        ");
		sb.append("                                          left join dp_data_size d                ");
		sb.append("                                            on a.task_code = d.task_code          ");
		if (StringUtils.isNotBlank(deptId)) {
			sb.append("                                       and d.dept_id = :deptId                ");
		}
		sb.append("                                          left join sys_department dpt            ");
		sb.append("                                            on dpt.sys_department_id = a.dept_id  ");
		if (StringUtils.isNotBlank(deptId)) {
			// With deptId set, this WHERE limits the logs to the department while the ON condition
			// on d limits their size rows to the same department.
			sb.append("                                     where a.dept_id = :deptId                ");
		}
		sb.append("                                         group by a.id,                           ");
		sb.append("                                                  a.task_code,                    ");
		sb.append("                                                  a.create_date,                  ");
		sb.append("                                                  a.confirm_status,               ");
		sb.append("                                                  a.table_status,                 ");
		sb.append("                                                  a.logic_table_id,               ");
		sb.append("                                                  a.report_way,                   ");
		sb.append("                                                  dpt.department_name,            ");
		sb.append("                                                  dpt.sys_department_id,          ");
		sb.append("                                                  b.name,b.code) m                ");//分组去重
		sb.append("                                 group by m.id,                                   ");
		sb.append("                                          m.task_code,                            ");
		sb.append("                                          m.create_date,                          ");
		sb.append("                                          m.confirm_status,                       ");
		sb.append("                                          m.table_status,                         ");
		sb.append("                                          m.logic_table_id,                       ");
		sb.append("                                          m.report_way,                           ");
		sb.append("                                          m.department_name,            			 ");
		sb.append("                                          m.sys_department_id,                    ");
		sb.append("                                          m.all_size,                             ");
		sb.append("                                          m.fail_size,                            ");
		sb.append("                                          m.name,m.code) n                        ");
		// Summary rows are matched on task code only and kept when their status equals
		// :operate_status, which is bound to 0 below.
		sb.append("                          left join (select task_code,INVALID_SIZE as co from dp_summary_invalid_data  ");
		sb.append("                            where status =:operate_status) g ");
		sb.append("                            on n.task_code = g.task_code                          ");
		sb.append("                         group by n.id,                                           ");
		sb.append("                                  n.task_code,                                    ");
		sb.append("                                  n.create_date,                                  ");
		sb.append("                                  n.confirm_status,                               ");
		sb.append("                                  n.table_status,                                 ");
		sb.append("                                  n.logic_table_id,                               ");
		sb.append("                                  n.report_way,                                   ");
		sb.append("                                  n.department_name,            			         ");
		sb.append("                                  n.sys_department_id,                       	 ");
		sb.append("                                  n.all_size,                                     ");
		sb.append("                                  n.fail_size,                                    ");
		sb.append("                                  n.name,n.code) o                                ");
		sb.append("                  left join dp_process_result f                                   ");
		sb.append("                    on o.task_code = f.task_code                                  ");
		sb.append("                 group by o.id,                                                   ");
		sb.append("                          o.task_code,                                            ");
		sb.append("                          o.create_date,                                          ");
		sb.append("                          o.confirm_status,                                       ");
		sb.append("                          o.table_status,                                         ");
		sb.append("                          o.logic_table_id,                                       ");
		sb.append("                          o.report_way,                                           ");
		sb.append("                          o.department_name,            			 ");
		sb.append("                          o.sys_department_id,                       			 ");
		sb.append("                          o.all_size,                                             ");
		sb.append("                          o.fail_size,                                            ");
		sb.append("                          o.yiwen_size2,                                          ");
		sb.append("                          o.name,o.code) p) q)                                    ");
		// The WHERE follows the closing parenthesis of the per-log query, so the filters narrow
		// the rows before the outer SUMs run; with taskCode set, the totals are those of that one
		// task.
		sb.append(" where 1=1 ");
		String sql = sb.toString();
		String where_sql = "";
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		parameterMap.put("operate_status", 0);
		if (StringUtils.isNotBlank(taskCode)) {
			where_sql = where_sql + " and task_code = :taskCode ";
			parameterMap.put("taskCode", EscapeChar.escape(taskCode));
		}
		if (StringUtils.isNotBlank(tableName)) {
			where_sql = where_sql + " and name like :tableName ";
			parameterMap.put("tableName", "%" + EscapeChar.escape(tableName) + "%");
		}
		if (StringUtils.isNotBlank(status)) {
			if (status.equals("正常")) {
				// As in findHisTaskList, this filter tests the stored table_status, not the
				// computed status column.
				where_sql = where_sql + " and (table_status = '待上报' or table_status = '已上报') ";
			} else {// 超时
				where_sql = where_sql + " and table_status = '超时' ";
			}
		}
		if (StringUtils.isNotBlank(reportWay)) {
			where_sql = where_sql + " and report_way = :reportWay ";
			parameterMap.put("reportWay", reportWay);
		}
		if (StringUtils.isNotBlank(logicTableId)) {
			where_sql = where_sql + " and logic_table_id = :logicTableId ";
			parameterMap.put("logicTableId", logicTableId);
		}
		if (StringUtils.isNotBlank(startDateStr)) {
			startDateStr = startDateStr + " 00:00:00";
			Date startDate = DateUtils.parseDate(startDateStr, "yyyy-MM-dd HH:mm:ss");
			where_sql = where_sql + " and create_date >= :startDate ";
			parameterMap.put("startDate", startDate);
		}
		if (StringUtils.isNotBlank(endDateStr)) {
			endDateStr = endDateStr + " 23:59:59";
			Date endDate = DateUtils.parseDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
			where_sql = where_sql + " and create_date <= :endDate ";
			parameterMap.put("endDate", endDate);
		}
		if (StringUtils.isNotBlank(deptId)) {
			where_sql = where_sql + " and sys_department_id = :deptId ";
			parameterMap.put("deptId", deptId);
		}
		// No paging, count or ordering is applied, since the aggregate without GROUP BY returns
		// exactly one row.
		String querySql = sql + where_sql;
		return findBySql(querySql, parameterMap);
	}

	/**
	 * 查询数据上报信息
	 * @param taskCode
	 * @return
	 */
	public Map<String, Object> getDataReportMsg(String taskCode){
		// Returns the first view_data_report_log row of the task with table name and code and
		// department name and code, or an empty map. The department join is inner, so a log whose
		// dept_id has no sys_department row yields the empty map, while a missing logic table only
		// leaves TABLE_NAME and TABLE_CODE null.
		StringBuilder sql = new StringBuilder();
		sql.append("    SELECT A.*,                                          ");
		sql.append("         B.NAME AS TABLE_NAME,                           ");
		sql.append("         B.CODE AS TABLE_CODE,                           ");
		sql.append("         D.DEPARTMENT_NAME,                               ");
		sql.append("         D.CODE AS DEPT_CODE                               ");
		sql.append("    FROM VIEW_DATA_REPORT_LOG A                          ");
		sql.append("    LEFT JOIN DP_LOGIC_TABLE B                           ");
		sql.append("      ON A.LOGIC_TABLE_ID = B.ID                         ");
		sql.append("    JOIN SYS_DEPARTMENT D                                ");
		sql.append("      ON D.SYS_DEPARTMENT_ID = A.DEPT_ID                 ");
		sql.append("    WHERE A.TASK_CODE = :I_TASK_CODE                     ");

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("I_TASK_CODE", taskCode);
		List<Map<String, Object>> dataReportMsgList = findBySql(sql.toString(), param);
		if(dataReportMsgList != null && dataReportMsgList.size() > 0) {
			return dataReportMsgList.get(0);
		}
		return new HashMap<String, Object>();
	}
	
	/**
	 * 根据taskcode 查询数据上报日志
	 * @param taskCode
	 * @return
	 */
	public Map<String, Object> getTaskMsg(String taskCode) {
		// Unlike the neighbouring lookups this one has no empty-map fallback: the caller must pass
		// a task code that has a DP_DATA_REPORT_LOG row or get(0) throws, and with several rows
		// only the first is returned.
		String sql = "SELECT * FROM DP_DATA_REPORT_LOG WHERE TASK_CODE = :I_TASK_CODE ";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("I_TASK_CODE", taskCode);
		return findBySql(sql, params).get(0);
	}
	
	/**
	 * 查询taskCode 对应解析日志
	 * @param taskCode
	 * @return
	 */
	public List<Map<String, Object>> getProcessLog(String taskCode){
		// Returns every procedure-log row of the task in no set order; findHisTaskList is where
		// the latest row by start_time is picked out.
		String sql = "SELECT * FROM DP_PROCESS_PROCEDURE_LOG WHERE TASK_CODE = :I_TASK_CODE ";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("I_TASK_CODE", taskCode);
		return findBySql(sql, params);
	}
	
	/**
	 * 查询文件解析信息
	 * @param taskCode
	 * @return
	 */
	public Map<String, Object> getFileParseMsg(String taskCode){
		
		// Returns the first DP_QRTZ_FILE_PARSE row of the task or an empty map; having no such row
		// is what lets a report with all_size 0 count as '已完成' in the history status.
		String sql = "SELECT * FROM DP_QRTZ_FILE_PARSE WHERE TASK_CODE = :I_TASK_CODE ";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("I_TASK_CODE", taskCode);
		List<Map<String, Object>> resList = findBySql(sql, params);
		if(resList != null && resList.size() > 0) {
			return resList.get(0);
		}
		return new HashMap<String, Object>();
	}
	
	/**
	 * 查询任务上报数据量
	 * @param taskCode
	 * @return
	 */
	public Map<String, Object> getReportMsg(String taskCode){
		// Returns the first dp_data_size row of the task or an empty map; when the task has rows
		// for several departments or versions, only one is returned and no ordering chooses it.
		String sql = "SELECT * FROM dp_data_size WHERE TASK_CODE = :I_TASK_CODE ";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("I_TASK_CODE", taskCode);
		List<Map<String, Object>> resList = findBySql(sql, params);
		if(resList != null && resList.size() > 0) {
			return resList.get(0);
		}
		return new HashMap<String, Object>();
	}
	
	/**
	 * Sums PROCESS_SIZE of the task's results with the given ETL_TYPE and TYPE. The aggregate
	 * always yields one row, so get(0) is reached even for an unknown task code, and a null sum
	 * comes back as "0". With etlType "1" and type "1" this is the youxiao_size the history list
	 * shows for that task.
	 */
	public String getProcessRes(String taskCode,String etlType,String type) {
		StringBuilder sql = new StringBuilder();
		sql.append("    SELECT SUM(PROCESS_SIZE) AS CNT            ");
		sql.append("     FROM DP_PROCESS_RESULT                    ");
		sql.append("    WHERE TASK_CODE = :I_TASK_CODE             ");
		sql.append("      AND ETL_TYPE = :I_ETL_TYPE               ");
		sql.append("      AND TYPE = :I_TYPE                       ");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("I_TASK_CODE", taskCode);
		params.put("I_ETL_TYPE", etlType);
		params.put("I_TYPE", type);
		return MapUtils.getString(findBySql(sql.toString(), params).get(0),"CNT", "0");
	}

	/**
	 * Computes the reporting status of one logic table for one department from dp_logic_table and
	 * dp_logic_table_dept, using the same window rules as findCurrentTaskList for periods '0' to
	 * '4'. Returns the STATUS of the first row, or "" when the table is not active or not assigned
	 * to that department.
	 */
	public String getTableStatusByTableIdAndDeptId(String deptId, String logicTableId) {
		StringBuffer sb = new StringBuffer();
		sb.append(" select m.*,                                                                         ");
		sb.append("        case                                                                         ");
		sb.append("          when exists (select o.id                                                   ");
		sb.append("                  from dp_data_report_log o                                          ");
		sb.append("                 where o.logic_table_id = m.id                                       ");
		sb.append("                   and o.dept_id = m.dept_id                                         ");
		sb.append("                   and o.create_date >= m.begintime) then                            ");
		sb.append("           '已上报'                                                                  ");
		// A report log of the table and department created on or after begintime gives '已上报';
		// otherwise the table is '待上报' until one day after endtime. Period '1' with days 5 has
		// endtime at midnight starting the 5th and stays pending through the 5th.
		sb.append("          when sysdate < m.endtime + 1 then                                          ");
		sb.append("           '待上报'                                                                  ");
		sb.append("          else                                                                       ");
		sb.append("           '超时'                                                                    ");
		sb.append("        end as status                                                                ");
		sb.append("   from (select a.id,                                                                ");
		sb.append("                a.code,                                                              ");
		sb.append("                a.name,                                                              ");
		sb.append("                a.task_period,                                                       ");
		sb.append("                a.days,                                                              ");
		sb.append("                c.dept_id,                                                           ");
		// Any period code other than '0' to '4' gets a null begintime and endtime here, so both
		// tests in the status case are unknown and the status is '超时'.
		sb.append("                case a.task_period                                                   ");
		sb.append("                  when '0' then                                                      ");
		sb.append("                   trunc(sysdate, 'd') + 1                                           ");
		sb.append("                  when '1' then                                                      ");
		sb.append("                   trunc(sysdate, 'mm')                                              ");
		sb.append("                  when '2' then                                                      ");
		sb.append("                   Trunc(SYSDATE, 'Q')                                               ");
		sb.append("                  when '3' then                                                      ");
		sb.append("                   (case                                                             ");
		sb.append("                     when sysdate < add_months(trunc(sysdate, 'yyyy'), 6) then       ");
		sb.append("                      trunc(sysdate, 'yyyy')                                         ");
		sb.append("                     else                                                            ");
		sb.append("                      add_months(trunc(sysdate, 'yyyy'), 6)                          ");
		sb.append("                   end)                                                              ");
		sb.append("                  when '4' then                                                      ");
		sb.append("                   trunc(sysdate, 'yyyy')                                            ");
		sb.append("                  else                                                               ");
		sb.append("                   null                                                              ");
		sb.append("                end as begintime,                                                    ");
		sb.append("                case a.task_period                                                   ");
		sb.append("                  when '0' then                                                      ");
		sb.append("                   trunc(sysdate, 'd') + a.days                                      ");
		sb.append("                  when '1' then                                                      ");
		sb.append("                   trunc(sysdate, 'mm') + a.days - 1                                 ");
		sb.append("                  when '2' then                                                      ");
		sb.append("                   Trunc(SYSDATE, 'Q') + a.days - 1                                  ");
		sb.append("                  when '3' then                                                      ");
		sb.append("                   (case                                                             ");
		sb.append("                     when sysdate < add_months(trunc(sysdate, 'yyyy'), 6) then		");
		sb.append("                      trunc(sysdate, 'yyyy') + a.days - 1                            ");
		sb.append("                     else                                                            ");
		sb.append("                      add_months(trunc(sysdate, 'yyyy'), 6) + a.days - 1             ");
		sb.append("                   end)                                                              ");
		sb.append("                  when '4' then                                                      ");
		sb.append("                   trunc(sysdate, 'yyyy') + a.days - 1                               ");
		sb.append("                  else                                                               ");
		sb.append("                   null                                                              ");
		sb.append("                end as endtime                                                       ");
		sb.append("           from dp_logic_table a                                                     ");
		sb.append("           join dp_logic_table_dept c                                                ");
		sb.append("             on a.id = c.logic_table_id                                              ");
		sb.append("          where a.status = '1'                                                       ");
		sb.append("            and c.dept_id = :deptId                                                  ");
		sb.append("            and c.logic_table_id = :logicTableId) m                                  ");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deptId", deptId);
		params.put("logicTableId", logicTableId);
		List<Map<String,Object>> list = findBySql(sb.toString(), params);
		if(list!=null && list.size()>0) {
			return MapUtils.getString(list.get(0), "STATUS");
		}
		return "";
	}

	/**
	 * Lists id and version of the active table versions (status '1'), newest create_time first,
	 * with id breaking ties so the order repeats; the empty map only fills findBySql's parameter
	 * argument.
	 */
	public List<Map<String, Object>> getVersionSelect() {
		StringBuffer sb = new StringBuffer();
		Map<String, Object> params = new HashMap<String, Object>();
		sb.append("  select a.id,a.version from dp_table_version a  where a.status = '1'   ");
		sb.append(" order by a.create_time desc ,a.id");
		return findBySql(sb.toString(), params);
		
	}
	
	
}
