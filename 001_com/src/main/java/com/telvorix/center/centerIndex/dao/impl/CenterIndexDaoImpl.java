/*
 * Builds Oracle SQL text and runs it through the inherited findBySql, binding named parameters
 * from a map where a filter needs a value. A blank argument drops its filter, so one method serves
 * several dashboard figures depending on which arguments the caller fills in. Table names are
 * concatenated into the SQL, and time units, status and topic type are bound. The four count
 * methods read the CNT column of the first result row and convert it with NumberUtils.toInt, which
 * returns 0 for text it cannot parse as an int. getDataSizeCount returns its rows unchanged.
 */
package com.telvorix.center.centerIndex.dao.impl;

import com.telvorix.center.centerIndex.dao.CenterIndexDao;
import com.wa.framework.dao.BaseDaoImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Repository;

/**
 * 
 * @Description 中心平台首页
 *
 */
@Repository
public class CenterIndexDaoImpl extends BaseDaoImpl implements CenterIndexDao {

    /**
     * 
     * @Description 业务数量
     */
    @Override
    public Integer getTrafficCount(String timeType, String tableName, String joinTableName, String status) {
        // Entries are added only when their filter is appended, so the map holds exactly the
        // placeholders that appear in the SQL.
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        StringBuffer sqlBuffer = new StringBuffer();

        sqlBuffer.append(" SELECT COUNT(*) CNT ");
        // The table name is inserted verbatim, so it has to be a valid table name known to the
        // caller.
        sqlBuffer.append("  FROM " + tableName + " T ");
        // 需要关联两张表的情况
        if (StringUtils.isNotBlank(joinTableName)) {
            sqlBuffer.append("   JOIN " + joinTableName + " Y ");
            // With an inner join, COUNT(*) counts joined rows: a row of T with three matching rows
            // in Y adds 3, and a row with none adds 0.
            sqlBuffer.append("     ON T.ID = Y.BUSINESS_ID ");
        }
        // The always-true condition lets every optional filter below start with AND, whichever of
        // them are added.
        sqlBuffer.append(" WHERE 1 = 1 ");
        // 按时间段统计，为空时不区分时间
        if (StringUtils.isNotBlank(timeType)) {
            // 资信采集的考察模板表按申请日期统计
            if ("DT_CREDIT_EXAMINE".equals(tableName)||"DT_CREDIT_EXAMINE_P".equals(tableName)) {
                // Both sides are truncated with the same unit, so only the current period counts:
                // with timeType 'MM' a row counts when its APPLY_DATE falls in the current month,
                // and with 'YYYY' when it falls in the current year.
                sqlBuffer.append("    AND TRUNC(T.APPLY_DATE, :I_TIMETYPE) ");
                sqlBuffer.append("      = TRUNC(SYSDATE, :I_TIMETYPE) ");
            } else {
                sqlBuffer.append("    AND TRUNC(T.CREATE_DATE, :I_TIMETYPE) ");
                sqlBuffer.append("      = TRUNC(SYSDATE, :I_TIMETYPE) ");
            }
            // One bound value feeds both placeholders, so the column and SYSDATE are always
            // truncated to the same unit.
            parameterMap.put("I_TIMETYPE", timeType);
        }
        // 状态，为空的时候不考虑状态
        if (StringUtils.isNotBlank(status)) {
            if (StringUtils.isNotBlank(joinTableName)) {
                // When a table is joined, the status filter applies to the joined rows in Y, not
                // to T.
                sqlBuffer.append("    AND Y.STATUS in :I_STATUS ");
            } else {
                sqlBuffer.append("    AND T.STATUS in :I_STATUS ");
            }
            parameterMap.put("I_STATUS", status);

        }
        // COUNT(*) without GROUP BY always yields one row, so get(0) always has a row to read.
        Map<String, Object> resMap = this.findBySql(sqlBuffer.toString(), parameterMap)
                .get(0);
        return NumberUtils.toInt(resMap.get("CNT").toString());
    }

    /**
     * 
     * @Description 专题数量
     */
    @Override
    public Integer getTopicCount(String timeType, String status, String tableName, String condition) {
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        StringBuffer sqlBuffer = new StringBuffer();

        sqlBuffer.append(" SELECT COUNT(*) CNT ");
        sqlBuffer.append("  FROM " + tableName + " T ");
        sqlBuffer.append(" WHERE 1 = 1 ");
        // The status value itself is never read; any non-blank value just excludes rows whose
        // STATUS is 2 or 3.
        if (StringUtils.isNotBlank(status)) {
            sqlBuffer.append(" AND T.STATUS NOT IN ( 2 , 3 )  ");
        }
        if (StringUtils.isNotBlank(timeType)) {
            // This table is filtered on CREATE_TIME, whereas getTrafficCount uses CREATE_DATE or
            // APPLY_DATE.
            sqlBuffer.append(" AND TRUNC (T.CREATE_TIME ,:I_TIMETYPE) ");
            sqlBuffer.append(" = TRUNC (SYSDATE ,:I_TIMETYPE) ");
            parameterMap.put("I_TIMETYPE", timeType);
        }
        // As with status, only whether condition is blank matters; a non-blank value keeps rows
        // that have YXQ set.
        if (StringUtils.isNotBlank(condition)) {
            sqlBuffer.append(" AND T.YXQ is NOT NULL ");
        }

        Map<String, Object> resMap = this.findBySql(sqlBuffer.toString(), parameterMap).get(0);
        return NumberUtils.toInt(resMap.get("CNT").toString());
    }

    /**
     * 
     * @Description 管理对象
     */
    @Override
    public Integer getUniteCount(String tableName, String status, String joinTableName, String topicType,
            String JGType) {
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        StringBuffer sqlBuffer = new StringBuffer();

        sqlBuffer.append(" SELECT COUNT(*) CNT ");
        sqlBuffer.append("  FROM " + tableName + " T ");
        // 需要关联两张表的情况
        if (StringUtils.isNotBlank(joinTableName)) {
            sqlBuffer.append("   JOIN " + joinTableName + " Y ");
            // Here the join key is Y.JGZT_ID, so each row of T counts once for every matching row
            // in Y.
            sqlBuffer.append("     ON T.ID = Y.JGZT_ID ");
        }
        sqlBuffer.append(" WHERE 1 = 1 ");
        // 状态不为空时只统计状态为2的记录
        if (StringUtils.isNotBlank(status)) {
            sqlBuffer.append(" AND T.STATUS IN 2");
        }
        if (StringUtils.isNotBlank(topicType)) {
            // The bound name is topicType, and it must match the key put into the map on the next
            // line.
            sqlBuffer.append(" AND T.TYPE IN :topicType ");
            parameterMap.put("topicType", topicType);
        }

        if (StringUtils.isNotBlank(JGType)) {
            // JGType is compared with two exact labels; any other non-blank value adds no filter
            // and counts both kinds.
            if ("监管法人".equals(JGType)) {
                sqlBuffer.append(" AND T.JGQY_ID is NOT NULL");
            } else if ("监管自然人".equals(JGType)) {
                sqlBuffer.append(" AND T.JGZRR_ID is NOT NULL");
            }
        }
        Map<String, Object> resMap = this.findBySql(sqlBuffer.toString(), parameterMap).get(0);
        return NumberUtils.toInt(resMap.get("CNT").toString());
    }

    /**
     * 
     * @Description 采集量
     */
    @Override
    public Integer getCollectCount(String sum, String tableName) {
        // No values are bound here, so findBySql is called without a parameter map.
        StringBuffer sqlBuffer = new StringBuffer();
        // 根据数据量的大小统计数据数量
        if (StringUtils.isNotBlank(sum)) {
            // The content of sum is ignored; a non-blank value switches from counting rows to
            // summing PROCESS_SIZE over rows with TYPE 1 and ETL_TYPE 1.
            sqlBuffer.append(" SELECT SUM(T.PROCESS_SIZE) CNT ");
            sqlBuffer.append(" FROM " + tableName + " T ");
            sqlBuffer.append(" WHERE 1 = 1 ");
            sqlBuffer.append(" AND T.TYPE  IN  1  ");
            sqlBuffer.append(" AND T.ETL_TYPE  IN  1  ");
        } else {
            sqlBuffer.append(" SELECT COUNT(*) CNT ");
            sqlBuffer.append(" FROM " + tableName + " T ");
            sqlBuffer.append(" WHERE 1 = 1 ");
        }
        // SUM over no matching rows gives NULL, which is mapped to 0 before conversion. A total
        // beyond the int range, or one rendered with a decimal point, also yields 0 because toInt
        // returns its default when parsing fails.
        Map<String, Object> resMap = this.findBySql(sqlBuffer.toString()).get(0);
        return NumberUtils.toInt(
                (resMap.get("CNT") == null ? 0 : resMap.get("CNT")).toString());
    }

    /**
     * 
     * @Description 月数据量统计
     */
    @Override
    public List<Map<String, Object>> getDataSizeCount(int month) {
        // month is an offset from the current month: 0 selects this month and -1 the month before.
        // The inner set s totals dp_data_size per task, table, department and day. The set r
        // totals dp_process_result per task by result type. The outer query adds up both.
        StringBuffer sb = new StringBuffer();
        // The outer SELECT has only aggregates and no GROUP BY, so it returns exactly one row;
        // when nothing matches the month, every column in that row is NULL.
        sb.append("select sum(allSize) allSize,                                                         ");
        sb.append("        sum(failSize) failSize,                                                         ");
        sb.append("        sum(rukuSize) rukuSize,                                                         ");
        sb.append("        sum(updateProcess) updateProcess,                                               ");
        sb.append("        sum(notRelatedSize) notRelatedSize                                              ");
        sb.append("from (select s.create_time,                                                          ");
        sb.append("        s.all_size as allSize,                                                          ");
        sb.append("        s.dept_id,                                                                      ");
        sb.append("        s.logic_table_id,                                                               ");
        sb.append("        r.rukuSize as rukuSize,                                                         ");
        // Failures come from two places: fail sizes recorded in dp_data_size plus type-2
        // processing results, with nvl turning a missing side into 0.
        sb.append("    nvl(s.fail_size, 0) + nvl(r.failSizeProcess, 0) as failSize,                       ");
        sb.append("        r.updateProcess as updateProcess,                                               ");
        sb.append("        r.notRelatedSize as notRelatedSize,                                             ");
        sb.append("        s.task_code                                                                     ");
        sb.append("        from (select task_code,                                                         ");
        sb.append("                logic_table_id,                                                         ");
        sb.append("                to_char(create_time, 'yyyy-mm-dd') create_time,                         ");
        sb.append("                dept_id,                                                                ");
        sb.append("                sum(nvl(fail_size, 0)) fail_size,                                       ");
        sb.append("                sum(nvl(all_Size, 0)) all_Size,                                         ");
        // 同一批次可有多行（多天、多部门或多目录），只在第一行上接处理结果，免得重复累加
        sb.append("                row_number() over(partition by task_code order by to_char(create_time, 'yyyy-mm-dd'), logic_table_id, dept_id) rn ");
        sb.append("                from dp_data_size                                                       ");
        sb.append("                where TRUNC(create_time, 'MM') =                                        ");
        // The int is concatenated as a numeric literal; add_months shifts today by that many
        // months and TRUNC 'MM' takes the first day of that month.
        sb.append("                        TRUNC(add_months(TRUNC(SYSDATE), " + month + "), 'MM')            ");
        sb.append("                group by task_code,                                                     ");
        sb.append("                logic_table_id,                                                         ");
        sb.append("                dept_id,                                                                ");
        sb.append("                to_char(create_time, 'yyyy-mm-dd')) s                                   ");
        // A left join keeps data-size rows that have no processing results; their r columns are
        // NULL and are skipped by the outer sums. A task's other rows (rn > 1) get NULL there too.
        sb.append("        left join (select task_code,                                                    ");
        // Each CASE routes process_size into one column: type 1 with etl_type 1 goes to rukuSize,
        // type 2 to failSizeProcess, type 3 to updateProcess, and type 4 to notRelatedSize. Other
        // types and combinations land in none of them.
        sb.append("                        sum(case                                                        ");
        sb.append("                                when (type = 1 and etl_type = 1) then                   ");
        sb.append("                                process_size                                            ");
        sb.append("                                                 else                                   ");
        sb.append("                        0                                                               ");
        sb.append("                        end) as rukuSize,                                               ");
        sb.append("                        sum(case                                                        ");
        sb.append("                                when type = 2 then                                      ");
        sb.append("                                process_size                                            ");
        sb.append("                                                 else                                   ");
        sb.append("                        0                                                               ");
        sb.append("                        end) as failSizeProcess,                                        ");
        sb.append("                        sum(case                                                        ");
        sb.append("                                when type = 3 then                                      ");
        sb.append("                                process_size                                            ");
        sb.append("                                                 else                                   ");
        sb.append("                        0                                                               ");
        sb.append("                        end) as updateProcess,                                          ");
        sb.append("                        sum(case                                                        ");
        sb.append("                                when type = 4 then                                      ");
        sb.append("                                process_size                                            ");
        sb.append("                                                 else                                   ");
        sb.append("                        0                                                               ");
        sb.append("                        end) as notRelatedSize                                          ");
        sb.append("                        from dp_process_result                                          ");
        sb.append("                        where task_code is not null                                     ");
        // Both subqueries select the same month, but by different columns, create_time and
        // process_time, so results processed in another month are not attached to this month's
        // tasks.
        sb.append("                          and  TRUNC(process_time, 'MM') =                              ");
        sb.append("                        TRUNC(add_months(TRUNC(SYSDATE), " + month + "), 'MM')            ");
        sb.append("                        group by task_code) r                                           ");
        sb.append("                        on s.task_code = r.task_code and s.rn = 1) aa                   ");
        // The rows come back as findBySql returns them; the caller reads the single row of five
        // sums.
        return this.findBySql(sb.toString());
    }

}
