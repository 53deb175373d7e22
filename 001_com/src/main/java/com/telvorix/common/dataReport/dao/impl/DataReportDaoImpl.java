/*
 * Provides data access for reported data. It reads table, version, column, rule and dictionary
 * metadata from the DP_* configuration tables, and reads, inserts, updates and soft-deletes rows
 * in per-table data tables and their companion "_E" error tables. Each method builds its SQL as a
 * string and appends optional WHERE clauses only when the matching argument is non-blank. Values
 * are bound by name through the inherited findBySql/executeUpdateSql or the named-parameter
 * templates, or by position through the plain JdbcTemplate. The two list queries count matches
 * first and then cut a page with an Oracle ROWNUM window. saveDataSize condenses one task's rows
 * into a single DP_DATA_SIZE summary by deleting the old summary and inserting a new one.
 */
package com.telvorix.common.dataReport.dao.impl;

import com.telvorix.common.dataReport.dao.DataReportDao;
import com.telvorix.common.dataReport.service.EsDataReportService;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.QueryCondition;
import com.wa.framework.SimplePageable;
import com.wa.framework.dao.BaseDaoImpl;
import com.wa.framework.user.model.SysDepartment;
import com.wa.framework.utils.EscapeChar;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository implementing DataReportDao on top of BaseDaoImpl. Its only fields are the
 * three injected templates; each method builds its SQL and parameter map locally, though several
 * write extra keys into maps the caller passes in.
 */
@Repository
public class DataReportDaoImpl extends BaseDaoImpl implements DataReportDao {
    
    /**
     * Positional-parameter template, used only by getDataReportList, whose count and page queries
     * bind '?' placeholders from an ordered argument list.
     */
    @Autowired
    private JdbcTemplate jdbcTemp1;
    /**
     * Named-parameter template behind most reads and writes on the data tables and error tables.
     */
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate1;
    /**
     * Second named-parameter template, used only by getDpFileParseErrorData and
     * getTableNameByTaskCode.
     */
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;
    
    /**
     * Returns the first row that joins the logic table, its department link, its table version and
     * the department for one table and department. Returns null when nothing matches.
     */
    @Override
    public Map<String, Object> getTaskMsg(String logicTableId, String deptId, String versionId) {
        StringBuffer sb = new StringBuffer();
        Map<String, Object> param = new HashMap<String, Object>();
        sb.append("SELECT D.DEPARTMENT_NAME,                ");
        sb.append("       D.CODE,                           ");
        sb.append("       L.ID                 AS TABLE_ID, ");
        sb.append("       L.NAME               AS TABLENAME,  ");
        sb.append("       L.CODE               AS TABLECODE,  ");
        sb.append("       t.TABLE_VERSION_ID   AS VERSIONID,  ");
        sb.append("       c.VERSION   AS VERSION              ");
        sb.append("  FROM DP_LOGIC_TABLE L                  ");// 逻辑表
        sb.append("  JOIN DP_LOGIC_TABLE_DEPT t             ");// 逻辑表中间表
        sb.append("    ON t.LOGIC_TABLE_ID = L.ID           ");
        sb.append("  JOIN DP_TABLE_VERSION c                ");// 表版本表
        sb.append("    on c.id = t.TABLE_VERSION_ID         ");
        sb.append("  JOIN SYS_DEPARTMENT D                  ");// 部门表
        sb.append("    ON t.DEPT_ID = D.SYS_DEPARTMENT_ID   ");
        sb.append(" WHERE L.ID = :logicTableId              ");// 逻辑表ID
        sb.append("   AND t.DEPT_ID = :deptId               "); // 任务 部门ID
        
        // Without a version filter the query can match several version links for the same table
        // and department, and only the first row returned is kept.
        if (StringUtils.isNoneBlank(versionId)) {
            sb.append("   AND t.TABLE_VERSION_ID = :versionId   "); // 任务 表版本ID
        }
        
        String sql = sb.toString();
        param.put("logicTableId", logicTableId);
        param.put("deptId", deptId);
        param.put("versionId", versionId);
        List<Map<String, Object>> result = this.findBySql(sql, param);
        
        // The query runs a second time here to fetch the row. The first result is used only to
        // test for emptiness.
        if (result.size() > 0) {
            return this.findBySql(sql, param).get(0);
        }
        
        return null;
    }
    
    /**
     * 查询方法 通过版本ID，逻辑表ID 查询字段描述
     *
     * @param tableId,  versionId
     * @return
     */
    @Override
    public List<Map<String, Object>> getTable(String tableId, String versionId) {
        StringBuffer sb = new StringBuffer();
        Map<String, Object> param = new HashMap<String, Object>();
        sb.append(" select b.ID,                              ");
        sb.append(" 	   b.LOGIC_TABLE_ID,                  ");
        sb.append(" 	   b.code,                            ");
        sb.append(" 	   b.NAME,                            ");
        sb.append(" 	   b.TYPE,                            ");
        sb.append(" 	   b.LENGTH,                          ");
        sb.append(" 	   b.STATUS,                          ");
        sb.append(" 	   b.MAPPED_CODE,                     ");
        sb.append(" 	   b.IS_CORE,                         ");
        sb.append(" 	   c.is_check_date,                   ");
        sb.append(" 	   a.required_group,                  ");
        // IS_NULLABLE = 0 becomes the string 'true' in NULLABLE. Any other value, including null,
        // falls to the else branch and gives 'false'.
        sb.append(" 	   CASE WHEN a.IS_NULLABLE = 0        ");
        sb.append(" 		THEN 'true'                       ");
        sb.append(" 		else  'false'                     ");
        sb.append(" 		END AS NULLABLE,                  ");
        sb.append(" 	   a.postil                           ");
        sb.append("   from dp_column_version_config a         ");
        sb.append("   join dp_logic_column b                  ");
        sb.append(" 	on b.id = a.logic_column_id           ");
        sb.append("   join dp_table_version_config c          ");
        sb.append(" 	on a.table_version_config_id = c.id   ");
        // The constant 1 = 1 lets each optional filter start with AND. With both arguments blank,
        // every configured column of every version is returned.
        sb.append("   where 1 = 1                             ");
        if (StringUtils.isNoneBlank(versionId)) {
            sb.append("   and c.table_version_id = :versionId                           ");
            param.put("versionId", versionId);
        }
        if (StringUtils.isNoneBlank(tableId)) {
            sb.append("   and c.logic_table_id = :tableId                           ");
            param.put("tableId", tableId);
        }
        return this.findBySql(sb.toString(), param);
    }
    
    /**
     * Returns the date-check flag and the codes of the begin and end date columns from the table
     * version config. Each filter is applied only when its argument is non-blank.
     */
    @Override
    public List<Map<String, Object>> isCheckDate(String tableId, String versionId) {
        StringBuffer sb = new StringBuffer();
        Map<String, Object> param = new HashMap<String, Object>();
        sb.append(" select a.is_check_date,a.begin_date_code,a.end_date_code from dp_table_version_config a where 1=1  ");
        if (StringUtils.isNoneBlank(versionId)) {
            sb.append("   and a.table_version_id = :versionId                           ");
            param.put("versionId", versionId);
        }
        if (StringUtils.isNoneBlank(tableId)) {
            sb.append("   and a.logic_table_id = :tableId                           ");
            param.put("tableId", tableId);
        }
        return this.findBySql(sb.toString(), param);
    }
    
    /**
     * Finds the display name of one column code within a table and version. Returns NAME from the
     * first match, or an empty string when nothing matches or NAME is null.
     */
    @Override
    public String getCodeNameList(String tableId, String versionId, String code) {
        StringBuffer sb = new StringBuffer();
        Map<String, Object> param = new HashMap<String, Object>();
        String name = "";
        sb.append(" select c.code, c.name                     ");
        sb.append("   from dp_column_version_config a         ");
        sb.append("   join dp_table_version_config b          ");
        sb.append(" 	on a.table_version_config_id = b.id   ");
        sb.append("   join dp_logic_column c                  ");
        sb.append(" 	on a.logic_column_id = c.id  where 1=1   ");
        if (StringUtils.isNoneBlank(versionId)) {
            sb.append("   and b.table_version_id = :versionId                           ");
            param.put("versionId", versionId);
        }
        if (StringUtils.isNoneBlank(tableId)) {
            sb.append("   and b.logic_table_id = :tableId                           ");
            param.put("tableId", tableId);
        }
        if (StringUtils.isNoneBlank(code)) {
            sb.append("   and c.code = :code                           ");
            param.put("code", code);
        }
        List<Map<String, Object>> list = this.findBySql(sb.toString(), param);
        if (list.size() > 0) {
            name = MapUtils.getString(list.get(0), "NAME", "");
        }
        return name;
        
    }
    
    /**
     * 查询列表
     *
     * @param page
     * @param queryParams
     * @return
     */
    @Override
    public Pageable<Map<String, Object>> getDataReportList(Page page, Map<String, Object> queryParams) {
        
        // A number from 0 to 4999 is written on both sides of an always-true predicate, for
        // example WHERE 1234=1234, so every later filter can begin with AND.
        int randomNum = new Random().nextInt(5000);
        
        // 查询参数
        String tableCode = MapUtils.getString(queryParams, "tableCode", "");
        // Keys are read as they stand, including reprotDataStatus, tableCoulmn, coulmnValue and
        // reprotDataType. A missing key becomes an empty string, which skips its filter.
        String reprotDataStatus = MapUtils.getString(queryParams, "reprotDataStatus", "");
        String tableCoulmn = MapUtils.getString(queryParams, "tableCoulmn", "");
        String coulmnValue = MapUtils.getString(queryParams, "coulmnValue", "");
        String insertType = MapUtils.getString(queryParams, "reprotDataType", "");
        String taskCode = MapUtils.getString(queryParams, "taskCode", "");
        String beginTime = MapUtils.getString(queryParams, "beginTime", "");
        String endTime = MapUtils.getString(queryParams, "endTime", "");
        String deptCode = MapUtils.getString(queryParams, "deptCode", "");
        String versionId = MapUtils.getString(queryParams, "versionId", "");
        // 绑定参数
        List<Object> args = new ArrayList<Object>();
        
        // 页面查询主表SQL
        String querySql = "SELECT * FROM " + checkIdentifier(tableCode) + " WHERE " + randomNum + "=" + randomNum;
        
        // 状态值为999的 页面不显示
        querySql += " AND STATUS <> '999'";
        // Status filter 3 is the one case that asks for rows in -2 or 99, so only then are those
        // two exclusions left out. STATUS 999 is excluded in every case.
        if (!StringUtils.equals(reprotDataStatus, "3")) {
            // 不查询主表中为-2的数据
            querySql += " AND STATUS <> '-2'";
            // 不查询主表中为99的数据
            querySql += " AND STATUS <> '99'";
        }
        // 数据状态查询
        if (StringUtils.isNotBlank(reprotDataStatus)) {
            // Filter codes 1 to 4 map to fixed IN lists. Any other non-blank value is bound as a
            // literal status: for example '5' becomes STATUS = ? with '5' as the first positional
            // argument, since args is still empty at this point.
            if (reprotDataStatus.equals("1")) {
                reprotDataStatus = "in ('0','9')";
            } else if (reprotDataStatus.equals("2")) {
                reprotDataStatus = "in ('-3')";
            } else if (reprotDataStatus.equals("3")) {
                // 查询主表 中为-2和99的数据
                reprotDataStatus = "in ('-2','99')";
            } else if (reprotDataStatus.equals("4")) {
                reprotDataStatus = "in ('1')";
            } else {
                args.add(reprotDataStatus);
                reprotDataStatus = "= ?";
            }
            querySql += " AND STATUS " + reprotDataStatus;
        }
        // 通用项查询（列名只允许字母、数字和下划线）
        if (StringUtils.isNoneBlank(tableCoulmn) && tableCoulmn.matches("\\w+")) {
            // A column name is spliced in only if it consists of word characters; otherwise the
            // filter is dropped without error. The value goes through EscapeChar.escape and is
            // matched as a substring, with backslash declared as the LIKE escape character.
            querySql += " AND " + tableCoulmn + " like '%" + EscapeChar.escape(coulmnValue) + "%' escape '\\'";
        }
        // 录入方式查询
        if (StringUtils.isNoneBlank(insertType)) {
            querySql += " AND INSERT_TYPE=?";
            args.add(insertType);
        }
        // 任务编号查询
        if (StringUtils.isNoneBlank(taskCode)) {
            // The task code is embedded as a quoted literal after escaping instead of being bound,
            // so it adds nothing to args.
            querySql += " AND TASK_CODE='" + EscapeChar.escape(taskCode) + "'";
        }
        // 录入时间查询(开始)
        if (StringUtils.isNoneBlank(beginTime)) {
            // Only the first 10 characters are kept, so a value in the form yyyy-MM-dd HH:mm:ss is
            // compared by day against the day-formatted CREATE_TIME. A non-blank value shorter
            // than 10 characters throws StringIndexOutOfBoundsException.
            beginTime = beginTime.substring(0, 10);
            querySql += " AND to_char(CREATE_TIME,'yyyy-MM-dd') >= ?";
            args.add(beginTime);
        }
        // 录入时间查询(结束)
        if (StringUtils.isNoneBlank(endTime)) {
            // Same cut for the end bound, which makes it inclusive of the whole end day.
            endTime = endTime.substring(0, 10);
            querySql += " AND to_char(CREATE_TIME,'yyyy-MM-dd') <= ?";
            args.add(endTime);
        }
        
        // 部门编号
        if (StringUtils.isNoneBlank(deptCode)) {
            querySql += " AND DEPT_CODE=?";
            args.add(deptCode);
        }
        
        // 表版本ID
        if (StringUtils.isNoneBlank(versionId)) {
            querySql += " AND TABLE_VERSION_ID=?";
            args.add(versionId);
        }
        // The count wraps the filtered query before ORDER BY is added and reuses the same
        // positional args. It must therefore run before max and min are appended to args.
        String countSql = "SELECT COUNT(*) CNT FROM (" + querySql + ") ";
        querySql += " ORDER BY CREATE_TIME DESC, TASK_CODE DESC, STATUS DESC, ID ";
        // Oracle returns COUNT(*) as a NUMBER, which arrives through JDBC as BigDecimal, hence the
        // cast.
        int totalRecords = ((BigDecimal) jdbcTemp1.queryForList(countSql, args.toArray()).get(0).get("CNT")).intValue(); // 总数
        int currentPage = page.getCurrentPage();// 当前页
        int pageSize = page.getPageSize();// 每页几条数据
        // For example, 23 records with a pageSize of 10 give ceil(2.3) = 3 pages.
        int totalPages = (int) Math.ceil(((double) totalRecords) / pageSize);// 总共页码
        // For page 3 with size 10, max = 30 and min = 20, so the window below returns ROWNUM_ 21
        // to 30.
        int max = currentPage * pageSize;// 每页最大
        int min = (currentPage - 1) * pageSize;// 每页最小
        
        // ROWNUM paging: the inner ROWNUM <= max cut is applied to the already ordered query, and
        // the outer ROWNUM_ > min then skips the earlier rows, so the lower bound is exclusive.
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        sql.append("    *  ");
        sql.append("FROM ");
        sql.append("    ( SELECT ");
        sql.append("        ROW_.*, ");
        sql.append("        ROWNUM ROWNUM_  ");
        sql.append("    FROM (");
        sql.append(querySql);
        sql.append("    ) ROW_ ");
        sql.append("    WHERE ");
        sql.append("        ROWNUM <= ? ");
        sql.append("    )  ");
        sql.append("WHERE ");
        sql.append("    ROWNUM_ > ? ");
        
        // The two window bounds are appended after the filter arguments, matching the order of the
        // last two ? placeholders in the paging SQL.
        args.add(max);
        args.add(min);
        List<Map<String, Object>> list = jdbcTemp1.queryForList(sql.toString(), args.toArray());
        // 将结果存入Pageable中
        Pageable<Map<String, Object>> pageable = new SimplePageable();
        pageable.addData(list);
        pageable.setCurrentPage(currentPage);
        pageable.setPageSize(pageSize);
        pageable.setTotalPages(totalPages);
        pageable.setTotalRecords(totalRecords);
        
        return pageable;
    }
    
    /**
     * 根据id获取table的code
     *
     * @param tableId
     * @return
     */
    @Override
    public String getTableCodeById(String tableId) {
        // Takes the first row for the table id and prefixes its CODE with JC_: CODE ABC gives
        // JC_ABC. get(0) fails when no row matches, and a null CODE throws NullPointerException.
        String sql = "SELECT T.CODE FROM DP_LOGIC_TABLE T WHERE T.ID = :I_TABLEID";
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("I_TABLEID", tableId);
        
        Map<String, Object> tableCodeMap = this.findBySql(sql, parameterMap).get(0);
        return "JC_" + tableCodeMap.get("CODE").toString();
    }
    
    /**
     * 根据ID删除表数据
     *
     * @param id
     * @param tableCode
     * @return
     */
    @Override
    public int deleteByRowId(String id, String tableCode) {
        // Deletes one row by ID from the table named by tableCode, which is placed into the SQL as
        // given. Returns the affected row count, 0 when the ID is absent. deleteByRowIds, by
        // contrast, only sets STATUS to -2.
        String sql = "DELETE FROM " + tableCode + " WHERE ID = :I_ID";
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("I_ID", id);
        
        return jdbcTemplate1.update(sql, parameterMap);
    }
    
    /**
     * 保存数据
     *
     * @param dataMap
     * @param tableCode
     * @param typeMap
     * @return
     */
    @Override
    public int saveData(Map<String, Object> dataMap, String tableCode, Map<String, Object> typeMap) {
        // Builds an INSERT whose column list and named placeholders follow the iteration order of
        // dataMap's keys. Each key must be a column of the table and also serves as its parameter
        // name.
        String column = "";
        String values = "";
        for (String tableColumn : dataMap.keySet()) {
            column += tableColumn + ",";
            String columType = (String) typeMap.get(tableColumn);
            // A column typed CLOB in typeMap has its value wrapped in TO_CLOB. A key with no entry
            // in typeMap is bound as a plain value.
            if (StringUtils.equals(columType, "CLOB")) {
                values += " TO_CLOB( :" + tableColumn + "),";
            } else {
                values += ":" + tableColumn + ",";
            }
            
        }
        // Trims the trailing commas. An empty dataMap leaves both strings empty, and substring(0,
        // -1) then throws StringIndexOutOfBoundsException.
        column = column.substring(0, column.length() - 1);
        values = values.substring(0, values.length() - 1);
        
        // For example, keys A and B with B typed CLOB give INSERT INTO T(A,B) VALUES (:A, TO_CLOB(
        // :B)).
        String sql = "INSERT INTO " + tableCode + "(" + column + ") VALUES (" + values + ")";
        
        return jdbcTemplate1.update(sql, dataMap);
    }
    
    /**
     * 编辑数据 保存
     *
     * @param dataMap
     * @param tableCode
     * @param typeMap
     * @param editId
     * @return
     */
    @Override
    public int editData(Map<String, Object> dataMap, String tableCode, Map<String, Object> typeMap,
                        String editId) {
        // Sets every dataMap key from the parameter of the same name, always sets STATUS to -3 and
        // CREATE_TIME to the current time, and limits the update to the row whose ID is editId.
        // dataMap must not itself hold STATUS or CREATE_TIME, or those columns would appear twice
        // in SET.
        String sql = "UPDATE " + tableCode + " SET " + "";
        
        for (String tableColumn : dataMap.keySet()) {
            String columType = (String) typeMap.get(tableColumn);
            if (StringUtils.equals(columType, "CLOB")) {
                sql += tableColumn + " = TO_CLOB( :" + tableColumn + "),";
            } else {
                sql += tableColumn + " = :" + tableColumn + ",";
            }
        }
        // 更新编辑后的状态
        sql += "STATUS = -3" + ",";
        // 编辑时间
        sql += "CREATE_TIME = :I_CREATE_TIME" + ",";
        // STATUS and CREATE_TIME are always appended, so the SET list is never empty here, even
        // when dataMap is.
        sql = sql.substring(0, sql.length() - 1);
        sql += " WHERE ID = :ID";
        // ID and I_CREATE_TIME are put into dataMap only after the SET clause is built, so they
        // are bound as parameters but never set as columns. The caller's map keeps both keys
        // afterwards.
        dataMap.put("ID", editId);
        dataMap.put("I_CREATE_TIME", new Date());
        return jdbcTemplate1.update(sql, dataMap);
    }
    
    /**
     * 保存错误数据非失败状态
     *
     * @param sql
     * @param parameters
     */
    @Override
    public int insertData(String sql, Map<String, Object> parameters) {
        // Runs the caller's SQL as given, with named parameters from the map, and returns the
        // affected row count.
        return jdbcTemplate1.update(sql, parameters);
    }
    
    /**
     * Writes one error record into the companion table tablecode + "_E". DATA_SOURSE and
     * OPERATE_STATUS are fixed at 0 and ERROR_CODE at 40001. The caller's map must supply DATA_ID,
     * I_CREATE_USER, I_CREATE_TIME, I_TASK_CODE, DEPT_ID, I_ERROR_REASON and I_TABLE_VERSION_ID.
     */
    @Override
    public int insertErrorData(Map<String, Object> parameters, String tablecode, String reportWay) {
        
        StringBuilder sql = new StringBuilder();
        
        // A random UUID with its hyphens removed gives a 32-character hex id, which is embedded in
        // the SQL as a quoted literal rather than bound.
        String id = UUID.randomUUID().toString().replaceAll("-", "");
        // 插入相关数据
        sql.append("INSERT INTO " + tablecode + "_E ( ");
        sql.append("	ID, ");
        sql.append("	DATA_SOURSE, ");
        sql.append("	DATA_ID, ");
        sql.append("	CREATE_USER, ");
        sql.append("	CREATE_TIME, ");
        sql.append("	UPDATE_USER, ");
        sql.append("	UPDATE_TIME, ");
        sql.append("    TASK_CODE, ");
        sql.append("	DEPT_ID,  ");
        sql.append("	ERROR_REASON,  ");
        sql.append("	ERROR_CODE,  ");
        sql.append("	OPERATE_STATUS, ");
        sql.append("	TABLE_VERSION_ID ");
        sql.append(") VALUES ( ");
        sql.append("'" + id + "' , ");
        sql.append("	0 ,");
        sql.append("	:DATA_ID, ");
        // The same user and time parameters fill both the create and the update columns.
        sql.append("	:I_CREATE_USER, ");
        sql.append("	:I_CREATE_TIME, ");
        sql.append("	:I_CREATE_USER, ");
        sql.append("	:I_CREATE_TIME, ");
        sql.append("	:I_TASK_CODE, ");
        sql.append("	:DEPT_ID, ");
        sql.append("	:I_ERROR_REASON, ");
        sql.append("	:ERR_CODE, ");
        sql.append("	0, ");
        sql.append("	:I_TABLE_VERSION_ID ");
        sql.append(") ");
        // ID, TASK_CODE and REPORT_WAY are added to the caller's map for the trace call. Of the
        // keys added here, the INSERT binds only ERR_CODE.
        parameters.put("ID", id);
        // String.valueOf turns a missing I_TASK_CODE into the text "null" rather than null.
        parameters.put("TASK_CODE", String.valueOf(parameters.get("I_TASK_CODE")));
        parameters.put("REPORT_WAY", reportWay);
        parameters.put("ERR_CODE", "40001");
        // The trace call is made before the INSERT executes, under the table name with an "_ERROR"
        // suffix.
        EsDataReportService.trace(id, tablecode + "_ERROR", String.valueOf(parameters.get("I_TASK_CODE")),
                "s", parameters, "i", null, null);
        return jdbcTemplate1.update(sql.toString(), parameters);
    }
    
    @Override
    public List<Map<String, Object>> getRules(String versionId, String columnId, String userType) {
        StringBuffer sb = new StringBuffer();
        Map<String, Object> param = new HashMap<String, Object>();
        sb.append(" select a.pattern, a.msg, a.rule_type,a.default_value ");
        sb.append(" 	  from dp_rule a                            ");
        sb.append(" 	  join dp_column_rule b                     ");
        sb.append(" 		on a.id = b.rule_id                     ");
        sb.append(" 	  join dp_column_version_config c           ");
        sb.append(" 		on b.column_version_config_id = c.id    ");
        sb.append(" 	  join dp_table_version_config d            ");
        sb.append(" 		on c.table_version_config_id = d.id     ");
        sb.append(" 		where 1 = 1                             ");
        if (StringUtils.isNotBlank(columnId)) {
            sb.append(" and b.column_id = :columnId    ");
            param.put("columnId", columnId);
        }
        if (StringUtils.isNotBlank(versionId)) {
            sb.append(" and d.table_version_id = :versionId    ");
            param.put("versionId", versionId);
        }
        return this.findBySql(sb.toString(), param);
    }
    
    /**
     * 获取分组数据
     *
     * @param versionId
     * @param tableId
     * @return
     */
    @Override
    public List<Map<String, Object>> getRequiredGroupList(String versionId, String tableId) {
        // Groups configured columns by REQUIRED_GROUP and, per group, joins their codes with ','
        // and their names with '、'. Columns with a null REQUIRED_GROUP are excluded. For example,
        // columns A and B in group 1 give one row with CODELIST 'A,B' or 'B,A', because the
        // ordering key is the group value itself and does not fix member order.
        StringBuffer sb = new StringBuffer();
        Map<String, Object> param = new HashMap<String, Object>();
        sb.append(" select LISTAGG(b.CODE, ',') WITHIN GROUP(ORDER BY a.REQUIRED_GROUP) AS CODELIST,    ");
        sb.append(" 		LISTAGG(b.NAME, '、') WITHIN GROUP(ORDER BY a.REQUIRED_GROUP) AS NAMELIST,  ");
        sb.append(" 		a.REQUIRED_GROUP                                                            ");
        sb.append("   from dp_column_version_config a                                                   ");
        sb.append("   join dp_logic_column b                                                            ");
        sb.append(" 	 on a.logic_column_id = b.id                                                    ");
        sb.append("   join dp_table_version_config c                                                    ");
        sb.append(" 	 on c.id = a.table_version_config_id                                            ");
        sb.append("  WHERE a.REQUIRED_GROUP IS NOT NULL                                                 ");
        if (StringUtils.isNotBlank(versionId)) {
            sb.append(" and c.table_version_id = :versionId    ");
            param.put("versionId", versionId);
        }
        if (StringUtils.isNotBlank(tableId)) {
            sb.append(" and c.logic_table_id = :tableId    ");
            param.put("tableId", tableId);
        }
        sb.append("  GROUP BY a.REQUIRED_GROUP                                                          ");
        return this.findBySql(sb.toString(), param);
        
    }
    
    /**
     * 单条数据查询
     *
     * @param editId
     * @param tableId
     * @return
     */
    @Override
    public Map<String, Object> getDataById(String editId, String tableId) {
        // Resolves the JC_ table name from tableId and returns the row with that ID, or an empty
        // map when there is none. getTableCodeById fails first if the table id is unknown.
        String tableName = getTableCodeById(tableId);
        String sql = "SELECT * FROM " + tableName + " WHERE ID = :I_ID";
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("I_ID", editId);
        Map<String, Object> map = new HashMap<String, Object>();
        
        List<Map<String, Object>> list = jdbcTemplate1.queryForList(sql, parameterMap);
        if (list != null && list.size() > 0) {
            map = list.get(0);
        }
        return map;
    }
    
    /**
     * 获取错误信息映射文本
     *
     * @param taskCode 任务编码
     * @param id       错误数据表主键
     */
    @Override
    public Map<String, Object> getDpFileParseErrorData(String taskCode, String id) {
        // Returns the parse-error row that matches both id and task code, or an empty map.
        String sql = "SELECT * FROM DP_FILE_PARSE_ERROR_DATA WHERE ID = :id AND TASK_CODE =:taskCode";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("id", id);
        paramMap.put("taskCode", taskCode);
        List<Map<String, Object>> dataList = jdbcTemplate.queryForList(sql, paramMap);
        if (dataList != null && dataList.size() > 0) {
            return dataList.get(0);
        } else {
            return new HashMap<>();
        }
    }
    
    /**
     * 根据任务号获取表名
     *
     * @param taskcode
     * @return
     */
    @SuppressWarnings({"unchecked", "unused"})
    @Override
    public String getTableNameByTaskCode(String taskcode) {
        // The WHERE on b.task_code keeps only tables that have a report-log row for this task, so
        // the left join behaves as an inner join. The first match gives JC_ plus its code, and no
        // match gives an empty string.
        String sql = "select a.code from dp_logic_table a left join dp_data_report_log b on a.id=b.logic_table_id where b.task_code= :taskcode ";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("taskcode", taskcode);
        List<Map<String, Object>> res = jdbcTemplate.queryForList(sql, param);
        if (res != null && res.size() > 0) {
            return "JC_" + res.get(0).get("CODE");
        }
        return "";
    }
    
    /**
     * 多条数据查询
     *
     * @param tableId
     * @param ids
     * @return
     */
    @Override
    public List<Map<String, Object>> getDataByIds(List<String> ids, String tableId) {
        // NamedParameterJdbcTemplate expands the ids list into one placeholder per element, so
        // callers pass at least one id.
        String tableName = getTableCodeById(tableId);
        String sql = "SELECT * FROM " + tableName + " WHERE ID in ( :ids)";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("ids", ids);
        return jdbcTemplate1.queryForList(sql, paramMap);
    }
    
    /**
     * 根据ID批量删除表数据（状态置为-2）
     *
     * @param ids
     * @param tableCode
     * @return
     */
    @Override
    public int deleteByRowIds(List<String> ids, String tableCode) {
        // Soft delete: the rows keep their data but STATUS becomes -2, which getDataReportList
        // hides unless the status filter is 3.
        String sql = "UPDATE " + tableCode + " SET STATUS = :status WHERE ID in ( :ids)";
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("status", -2);
        parameterMap.put("ids", ids);
        
        return jdbcTemplate1.update(sql, parameterMap);
    }
    
    /**
     * 获取映射文本
     *
     * @param errorCode
     * @return
     */
    @Override
    public List<Map<String, Object>> getEtlErrorCode(String errorCode) {
        // Looks up ERROR_DESC for an exact error code. An unknown code gives an empty list.
        String sql = "SELECT ERROR_CODE, ERROR_DESC FROM ETL_ERROR_CODE WHERE ERROR_CODE = :ERROR_CODE";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("ERROR_CODE", errorCode);
        return this.findBySql(sql, param);
    }
    
    @SuppressWarnings("unused")
    @Override
    public Map<String, Object> getReportWayByDictKey(String val) {
        // Reads DICT_VALUE from the dictionary group with key reportWay. With an empty val no key
        // filter is added and the first entry of the group is returned. A whitespace-only val is
        // still applied as a filter, since only emptiness is tested. Returns null when nothing
        // matches, and like getTaskMsg runs the query a second time to take the row.
        String sql = "SELECT DICT_VALUE FROM SYS_DICTIONARY D LEFT JOIN SYS_DICTIONARY_GROUP G ON D.GROUP_ID = G.ID WHERE G.GROUP_KEY = 'reportWay'";
        Map<String, Object> param = new HashMap<String, Object>();
        if (StringUtils.isNotEmpty(val)) {
            sql += " AND D.DICT_KEY = :key";
            param.put("key", val);
        }
        List<Map<String, Object>> result = this.findBySql(sql, param);
        if (result.size() > 0) {
            return this.findBySql(sql, param).get(0);
        }
        return null;
    }
    
    @Override
    public void addReportDataLog(Map<String, Object> dataMap) {
        // The database generates ID and CREATE_DATE (sys_guid, sysdate). dataMap must carry
        // userId, taskCode, reportWay, confirmStatus, logicTableId, tableStatus, deptId and
        // versionId.
        String sql = " INSERT INTO DP_DATA_REPORT_LOG(ID,CREATE_DATE,CREATE_USER,TASK_CODE,REPORT_WAY,CONFIRM_STATUS,LOGIC_TABLE_ID,TABLE_STATUS,DEPT_ID,TABLE_VERSION_ID) "
                + " values(sys_guid(),sysdate,:userId,:taskCode,:reportWay,:confirmStatus,:logicTableId,:tableStatus,:deptId,:versionId) ";
        
        this.executeUpdateSql(sql, dataMap);
    }
    
    @Override
    public String getTaskConfirmStatus(String taskCode) {
        // ROWNUM = 1 limits the result to a single log row. With a blank taskCode there is no task
        // filter, and whichever row the database returns first is used. The method gives '' when
        // there is no row and null when that row's CONFIRM_STATUS is null.
        String sql = "SELECT CONFIRM_STATUS FROM DP_DATA_REPORT_LOG WHERE 1=1 ";
        Map<String, Object> param = new HashMap<String, Object>();
        if (StringUtils.isNotBlank(taskCode)) {
            sql += " AND TASK_CODE = :taskCode ";
            param.put("taskCode", taskCode);
        }
        sql += " AND ROWNUM = 1";
        List<Map<String, Object>> result = this.findBySql(sql, param);
        if (result.size() > 0) {
            Map<String, Object> map = this.findBySql(sql, param).get(0);
            return MapUtils.getString(map, "CONFIRM_STATUS");
        }
        return "";
    }
    
    @Override
    public List<Map<String, Object>> getTableMessage(String tableCode) {
        // Returns every column row with STATUS '1' for the logic table whose CODE equals
        // tableCode. The code is compared directly to DP_LOGIC_TABLE.CODE, with no JC_ prefix
        // added.
        String sql = "";
        sql += "SELECT T.*                            ";
        sql += "  FROM DP_LOGIC_COLUMN T,             ";
        sql += "       DP_LOGIC_TABLE B               ";
        sql += " WHERE T.LOGIC_TABLE_ID = B.ID        ";
        sql += "   AND T.STATUS = '1'                 ";
        sql += "   AND B.CODE = :I_CODE               ";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("I_CODE", tableCode);
        return this.findBySql(sql, param);
    }
    
    @Override
    public List<Map<String, Object>> getConfirmedTaskCodeList(List<String> taskCodesList) {
        // Returns those of the given task codes that have a non-null confirm status in the report
        // log. A task with several such log rows appears once per row.
        String sql = "select a.task_code from dp_data_report_log a where a.task_code in (:taskCodes) and a.confirm_status is not null ";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("taskCodes", taskCodesList);
        return this.findBySql(sql, paramMap);
    }
    
    @Override
    public void addErrorUploadFile(Map<String, Object> fileMap) {
        // The INSERT names no columns, so the eight values must follow the column order of
        // DP_ERROR_UPLOAD_FILE. The department code is read from the key departmentcode, and id
        // and createTime are generated here as a random UUID and the current time.
        StringBuilder sb = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();
        sb.append(" INSERT INTO DP_ERROR_UPLOAD_FILE VALUES ( ");
        sb.append(" :id, :fileName, :filePath, :taskCode, ");
        sb.append(" :deptCode, :logicTableId,:createUser, :createTime ) ");
        
        params.put("id", UUID.randomUUID());
        params.put("fileName", fileMap.get("fileName"));
        params.put("filePath", fileMap.get("filePath"));
        params.put("taskCode", fileMap.get("taskCode"));
        params.put("deptCode", fileMap.get("departmentcode"));
        params.put("logicTableId", fileMap.get("logicTableId"));
        params.put("createUser", fileMap.get("createUser"));
        params.put("createTime", new Date());
        
        this.executeUpdateSql(sb.toString(), params);
    }
    
    /**
     * 查询列表
     *
     * @param page
     * @param queryMap
     * @return
     */
    @Override
    public Pageable<Map<String, Object>> getErrorData(Page page, Map<String, Object> queryMap) {
        
        // Pages through error rows from tableCode + "_E" joined to the data table on DATA_ID,
        // adding the codeList columns of the data table. A null or non-word tableCode or code
        // throws IllegalArgumentException. An empty codeList makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        String tableCode = checkIdentifier(MapUtils.getString(queryMap, "tableCode"));
        List<String> codeList = (List<String>) MapUtils.getObject(queryMap, "codeList", new ArrayList<String>());
        String tableCodeError = tableCode + "_E";
        StringBuffer sql = new StringBuffer();
        String columnStr = "";
        for (String code : codeList) {
            columnStr += "b." + checkIdentifier(code) + ",";
        }
        columnStr = columnStr.substring(0, columnStr.length() - 1);
        sql.append(" select a.id,a.data_sourse,a.data_id,a.create_user,a.create_time,a.update_user,a.update_time,a.task_code,a.dept_id,a.error_reason,a.error_code,a.operate_status, ");
        sql.append(" b.INSERT_TYPE REPORT_WAY,b.DEPT_NAME, ");
        sql.append(columnStr);
        // 关联原数据表查询通用数据项
        sql.append(" from " + tableCodeError + " a ");
        sql.append(" join " + tableCode + " b ");
        sql.append(" on a.data_id = b.id ");
        sql.append(" where 1=1 ");
        // queryMap doubles as the parameter source, so every clause added here names a key of
        // queryMap. A clause is added only when that key's value is non-empty (dates) or non-blank
        // (the other filters).
        if (StringUtils.isNotEmpty(MapUtils.getString(queryMap, "startDate"))) {
            sql.append(" and TO_CHAR(a.UPDATE_TIME, 'yyyy-mm-dd') >= :startDate ");
        }
        if (StringUtils.isNotEmpty(MapUtils.getString(queryMap, "endDate"))) {
            sql.append(" and TO_CHAR(a.UPDATE_TIME, 'yyyy-mm-dd') <= :endDate  ");
        }
        
        if (StringUtils.isNotBlank(MapUtils.getString(queryMap, "taskCode"))) {
            sql.append("  and a.task_code =  :taskCode        ");
        }
        
        if (StringUtils.isNotBlank(MapUtils.getString(queryMap, "errorDataStatus"))) {
            sql.append("  and a.OPERATE_STATUS =  :errorDataStatus   ");
        }
        
        if (StringUtils.isNotBlank(MapUtils.getString(queryMap, "reportWay"))) {
            sql.append("  and b.INSERT_TYPE = :reportWay   ");
        }
        
        if (StringUtils.isNotBlank(MapUtils.getString(queryMap, "deptId"))) {
            sql.append("  and a.DEPT_ID = :deptId   ");
        }
        
        if (StringUtils.isNotBlank(MapUtils.getString(queryMap, "errorReason"))) {
            sql.append("  and a.ERROR_CODE = :errorReason   ");
        }
        
        // 列名只允许字母、数字和下划线
        if (StringUtils.isNoneBlank(MapUtils.getString(queryMap, "tableCoulmnName"))
                && MapUtils.getString(queryMap, "tableCoulmnName").matches("\\w+")) {
            // As in getDataReportList, the column name must be word characters only, and the
            // escaped value is matched as a LIKE substring with backslash as the escape character.
            sql.append(" AND b." + MapUtils.getString(queryMap, "tableCoulmnName")
                    + " like '%" + EscapeChar.escape(MapUtils.getString(queryMap, "tableCoulmnNameValue"))
                    + "%' escape '\\'");
        }
        
        // 先查询总数
        String countSql = "SELECT COUNT(*) CNT FROM (" + sql.toString() + ") ";
        // The count runs before endIndex and startIndex are put into queryMap. Named binding takes
        // only the keys the SQL references, so the other keys in the map do not matter.
        int totalRecords = ((BigDecimal) this.jdbcTemplate1.queryForList(countSql, queryMap).get(0).get("CNT")).intValue();
        // 添加排序规则
        sql.append(" ORDER BY a.OPERATE_STATUS, a.UPDATE_TIME desc, a.ID ");
        
        Pageable<Map<String, Object>> result = new SimplePageable();
        // When nothing matches, the page query is skipped and the result reports page 0 with no
        // data.
        if (totalRecords == 0) {
            result.setCurrentPage(0);
            result.setTotalRecords(0);
            result.setTotalPages(0);
            result.setPageSize(page.getPageSize());
        } else {
            int pageSize = page.getPageSize();
            
            // For page 2 with size 10, startIndex is 10 and endIndex is 20. The window ROWNUM <=
            // 20 and RN >= 11 then yields rows 11 to 20: the lower bound is inclusive here, unlike
            // the exclusive ROWNUM_ > min in getDataReportList.
            int startIndex = (page.getCurrentPage() - 1) * pageSize;
            int endIndex = startIndex + pageSize;
            
            StringBuffer pageSql = new StringBuffer();
            pageSql.append(" SELECT * FROM (SELECT TABA.*, ROWNUM RN FROM ( ");
            pageSql.append(sql.toString());
            pageSql.append(" ) TABA WHERE ROWNUM <= :endIndex) WHERE RN >= :startIndex ");
            // The page bounds are written into the caller's queryMap, which keeps them afterwards.
            queryMap.put("endIndex", endIndex);
            queryMap.put("startIndex", startIndex + 1);
            
            List<Map<String, Object>> queryList = jdbcTemplate1.queryForList(pageSql.toString(), queryMap);
            
            // 这里获取了总行数后，就可以计算总页数了。
            int totalPages = (int) Math.ceil(((double) totalRecords) / pageSize);
            
            result.setTotalRecords(totalRecords);
            result.setTotalPages(totalPages);
            result.setPageSize(pageSize);
            
            // The reported current page falls back to 1 when the requested page is not positive.
            if (page.getCurrentPage() != null && page.getCurrentPage() > 0) {
                result.setCurrentPage(page.getCurrentPage());
            } else {
                result.setCurrentPage(1);
            }
            
            result.addData(queryList);
        }
        return result;
    }
    
    @Override
    public void updateErrorTableData(Map<String, Object> params) {
        // Updates the error table named by tableCodeError, always refreshing UPDATE_TIME and
        // changing OPERATE_STATUS, ERROR_CODE and ERROR_REASON only when their values are
        // non-empty. Nothing runs when tableCodeError is empty. editId limits the update to one
        // row, and taskCode limits it to that task's rows still at OPERATE_STATUS '0'. With
        // neither, the WHERE is just 1=1 and every row in the table is updated.
        String status = MapUtils.getString(params, "status", "");
        String errorCode = MapUtils.getString(params, "errorCode", "");
        String errorReason = MapUtils.getString(params, "errorReason", "");
        String tableCodeError = MapUtils.getString(params, "tableCodeError", "");
        String taskCode = MapUtils.getString(params, "taskCode", "");
        String editId = MapUtils.getString(params, "editId", "");
        
        if (StringUtils.isNotEmpty(tableCodeError)) {
            StringBuffer sql = new StringBuffer();
            sql.append(" update ");
            sql.append(checkIdentifier(tableCodeError));
            sql.append(" set  UPDATE_TIME = sysdate ");
            if (StringUtils.isNotEmpty(status)) {
                sql.append(",OPERATE_STATUS = :status ");
            }
            if (StringUtils.isNotEmpty(errorCode)) {
                sql.append(",ERROR_CODE = :errorCode ");
            }
            if (StringUtils.isNotEmpty(errorReason)) {
                sql.append(",ERROR_REASON = :errorReason ");
            }
            
            sql.append(" where  1=1 ");
            if (StringUtils.isNotEmpty(editId)) {
                sql.append(" and id = :editId  ");
            }
            
            if (StringUtils.isNotEmpty(taskCode)) {
                sql.append("and TASK_CODE=:taskCode and OPERATE_STATUS='0' ");
            }
            
            // params is the binding source, so its keys status, errorCode, errorReason, editId and
            // taskCode feed the placeholders added above.
            this.jdbcTemplate1.update(sql.toString(), params);
        }
    }
    
    @Override
    public List<Map<String, Object>> getErrorDataAll(Map<String, Object> queryMap) {
        
        // Uses the same join, filters and identifier checks as getErrorData, but selects all
        // error-table columns and returns every match without counting or paging.
        String tableCode = checkIdentifier(MapUtils.getString(queryMap, "tableCode"));
        List<String> codeList = (List<String>) MapUtils.getObject(queryMap, "codeList", new ArrayList<String>());
        String tableCodeError = tableCode + "_E";
        StringBuffer sql = new StringBuffer();
        String columnStr = "";
        for (String code : codeList) {
            columnStr += "b." + checkIdentifier(code) + ",";
        }
        columnStr = columnStr.substring(0, columnStr.length() - 1);
        sql.append(" select a.*,b.INSERT_TYPE REPORT_WAY,b.DEPT_NAME, ");
        sql.append(columnStr);
        // 关联原数据表查询通用数据项
        sql.append(" from " + tableCodeError + " a ");
        sql.append(" join " + tableCode + " b ");
        sql.append(" on a.data_id = b.id ");
        sql.append(" where 1=1 ");
        if (StringUtils.isNotEmpty(MapUtils.getString(queryMap, "startDate"))) {
            sql.append(" and TO_CHAR(a.UPDATE_TIME, 'yyyy-mm-dd') >= :startDate ");
        }
        if (StringUtils.isNotEmpty(MapUtils.getString(queryMap, "endDate"))) {
            sql.append(" and TO_CHAR(a.UPDATE_TIME, 'yyyy-mm-dd') <= :endDate  ");
        }
        
        if (StringUtils.isNotBlank(MapUtils.getString(queryMap, "taskCode"))) {
            sql.append("  and a.task_code =  :taskCode        ");
        }
        
        if (StringUtils.isNotBlank(MapUtils.getString(queryMap, "errorDataStatus"))) {
            sql.append("  and a.OPERATE_STATUS =  :errorDataStatus   ");
        }
        
        if (StringUtils.isNotBlank(MapUtils.getString(queryMap, "reportWay"))) {
            sql.append("  and b.INSERT_TYPE = :reportWay   ");
        }
        
        if (StringUtils.isNotBlank(MapUtils.getString(queryMap, "deptId"))) {
            sql.append("  and a.DEPT_ID = :deptId   ");
        }
        
        if (StringUtils.isNotBlank(MapUtils.getString(queryMap, "errorReason"))) {
            sql.append("  and a.ERROR_CODE = :errorReason   ");
        }
        
        // 列名只允许字母、数字和下划线
        if (StringUtils.isNoneBlank(MapUtils.getString(queryMap, "tableCoulmnName"))
                && MapUtils.getString(queryMap, "tableCoulmnName").matches("\\w+")) {
            sql.append(" AND b." + MapUtils.getString(queryMap, "tableCoulmnName")
                    + " like '%" + EscapeChar.escape(MapUtils.getString(queryMap, "tableCoulmnNameValue"))
                    + "%' escape '\\'");
        }
        
        // 添加排序规则
        sql.append(" ORDER BY a.OPERATE_STATUS, a.UPDATE_TIME desc, a.ID ");
        
        return jdbcTemplate1.queryForList(sql.toString(), queryMap);
    }
    
    @Override
    public Map<String, Object> getErrorUploadFile(String taskCode) {
        
        // Returns the first upload-file record for the task, or an empty map.
        StringBuilder sb = new StringBuilder();
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> params = new HashMap<String, Object>();
        sb.append(" select * from DP_ERROR_UPLOAD_FILE where TASK_CODE=:taskCode");
        params.put("taskCode", taskCode);
        List<Map<String, Object>> resultList = findBySql(sb.toString(), params);
        if (resultList != null && resultList.size() > 0) {
            result = resultList.get(0);
        }
        
        return result;
        
    }
    
    /**
     * 判断错误表中该任务是否存在未修改的数据。
     */
    public boolean getDataByOperStatus(String tableCode, String taskCode) {
        
        boolean result = false;
        
        StringBuilder sb = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();
        // tableCode is the full table name supplied by the caller, placed in the SQL as given. Any
        // row of the task with OPERATE_STATUS '0' makes the result true.
        sb.append(" select * from " + tableCode + " where TASK_CODE=:taskCode and OPERATE_STATUS='0'");
        params.put("taskCode", taskCode);
        List<Map<String, Object>> resultList = findBySql(sb.toString(), params);
        if (resultList != null && resultList.size() > 0) {
            result = true;
        }
        return result;
        
    }
    
    /**
     * 写入DP_DATA_SIZE数据
     */
    @Override
    public void saveDataSize(String logicTableId, String tableCode, String taskCode, String versionId) {
        
        // Recomputes the size summary for one task in DP_DATA_SIZE from the task's rows in
        // tableCode. If the task has any rows, the old summary row is deleted and a new one
        // inserted. Nothing is written when the task has no rows.
        Map<String, Object> params = new HashMap<String, Object>();
        StringBuffer sql = new StringBuffer();
        
        // 成功数=状态码既不是999也不是-3的总个数
        // 失败数=状态码为999或-3的总个数
        // 单位编码
        sql.append(" select max(dept_code) dept_code,");
        // Rows with STATUS 999 or -3 count as failures and all others as successes: 10 rows of
        // which 2 are -3 and 1 is 999 give success 7 and fail 3. A row with a null STATUS falls in
        // neither sum, because both comparisons are unknown for null, but it is still counted in
        // all_size.
        sql.append(" sum(case when status<>999 and status<>-3 then 1 else 0 end) as success_size, ");
        sql.append(" sum(case when status=999 or status=-3 then 1 else 0 end) fail_size,");
        sql.append(" count(1) as all_size, ");
        // 任务编码
        sql.append(" task_code, ");
        // 创建时间
        sql.append(" to_char(min(create_time),'yyyy-mm-dd hh24:mi:ss') as create_time");
        sql.append(" from " + tableCode);
        sql.append(" where task_code=:taskCode");
        sql.append(" group by task_code");
        
        params.put("taskCode", taskCode);
        
        List<Map<String, Object>> list = jdbcTemplate1.queryForList(sql.toString(), params);
        
        if (list.size() > 0) {
            // 先删后加数据
            sql = new StringBuffer();
            // Delete then insert replaces the task's previous summary, so repeated calls for a
            // task leave one fresh row instead of piling up.
            sql.append(" delete from  DP_DATA_SIZE where task_code=:taskCode");
            executeUpdateSql(sql.toString(), params);
            
            sql = new StringBuffer();
            String deptCode = (String) list.get(0).get("DEPT_CODE");
            int successSize = ((BigDecimal) list.get(0).get("SUCCESS_SIZE")).intValue();
            int failSize = ((BigDecimal) list.get(0).get("FAIL_SIZE")).intValue();
            // The earliest CREATE_TIME comes back as text in the to_char layout and is parsed with
            // the matching Java pattern yyyy-MM-dd HH:mm:ss. Using a ParsePosition makes parse
            // return null on mismatched text instead of throwing.
            String createTime = (String) list.get(0).get("CREATE_TIME");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ParsePosition pos = new ParsePosition(0);
            Date strtodate = formatter.parse(createTime, pos);
            
            // The INSERT names no columns, so the nine values must follow the column order of
            // DP_DATA_SIZE.
            sql.append(" INSERT INTO DP_DATA_SIZE VALUES ( ");
            sql.append(" :id, :deptId, :tableId, :successSize, ");
            sql.append(" :failSize, :allSize, :taskCode, :createTime, :versionId ) ");
            
            params.put("id", UUID.randomUUID());
            // 根据部门编号查询部门ID
            SysDepartment dept = this.unique(SysDepartment.class, QueryCondition.eq("code", deptCode));
            params.put("deptId", dept.getId());
            params.put("tableId", logicTableId);
            params.put("successSize", successSize);
            params.put("failSize", failSize);
            // allSize is recomputed as success plus fail rather than taken from all_size, so rows
            // with a null STATUS are left out of it.
            params.put("allSize", successSize + failSize);
            params.put("taskCode", taskCode);
            params.put("createTime", strtodate);
            params.put("versionId", versionId);
            
            executeUpdateSql(sql.toString(), params);
        }
    }
    
    /**
     * 表名、列名只允许字母、数字和下划线
     */
    private static String checkIdentifier(String name) {
        // Accepts only names of one or more word characters (ASCII letters, digits, underscore)
        // and returns them unchanged. Null, empty, or anything containing spaces, dots or quotes
        // throws IllegalArgumentException; for example JC_ORDERS passes and JC.ORDERS fails.
        if (name == null || !name.matches("\\w+")) {
            throw new IllegalArgumentException("Invalid identifier: " + name);
        }
        return name;
    }
    
}
