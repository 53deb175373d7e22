/*
 * Runs native SQL through BaseDaoImpl's findBySql and findBySqlWithPage, binding values as named
 * parameters in a map. The tree queries merge classify rows (TYPE 1) and table rows (TYPE 2) with
 * a UNION into one result. In it a parent column links each table to its classify, and rows are
 * sorted by TREE_SORT. Version-scoped queries join the version config tables, so only rows tied to
 * the given version come back. Each call builds its own SQL and parameter map, so no state is
 * shared between calls.
 */
package com.telvorix.center.schema.dao.impl;

import com.telvorix.center.schema.dao.SchemaGrantDao;
import com.telvorix.center.schema.model.DpLogicColumn;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.dao.BaseDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class SchemaGrantDaoImpl extends BaseDaoImpl implements SchemaGrantDao {

    @Override
    public List<Map<String, Object>> getSchemaGrantList(String[] excludeIds) {
        Map<String, Object> param = new HashMap<>();
        // Both halves alias their columns to the same names so the UNION lines up. The outer
        // select then lets the later filters refer to ID and PARENTID.
        StringBuffer sql = new StringBuffer(" select * from (select 1 TYPE,'' CODE, t.CLASSIFY_NAME schemaName,  t.ID, t.PID parentId, t.CLASSIFY_SORT TREE_SORT from DP_LOGIC_CLASSIFY t ");
        sql.append(" union ");
        sql.append(" select 2 TYPE,m.CODE, m.NAME schemaName,  m.id, m.logic_classify_id parentId, m.TABLE_SORT TREE_SORT from ");
        // Only tables with status '1' that are attached to a classify appear, so every table row
        // has a parent in the tree.
        sql.append(" DP_LOGIC_TABLE m where status = '1' and logic_classify_id is not null ");
        // WHERE 1 = 1 lets each optional condition below begin with and.
        sql.append(" ) WHERE 1 = 1 ");
        // A null array skips the exclusion. Otherwise a row is dropped when either its own id or
        // its parent's id is in the list, so tables directly under an excluded classify drop out
        // with it.
        if (excludeIds != null) {
            // escape single quotes so the ids cannot break out of the SQL literals
            String[] escaped = new String[excludeIds.length];
            for (int i = 0; i < excludeIds.length; i++) {
                // Doubling a quote is how SQL writes a literal quote inside a string, e.g. a'b
                // becomes a''b.
                escaped[i] = excludeIds[i] == null ? null : excludeIds[i].replace("'", "''");
            }
            // Trace for {"a","b"}: Arrays.toString gives "[a, b]", the brackets turn it into "('a,
            // b')", the comma step gives "('a',' b')", and removing spaces gives "('a','b')".
            // Every space is removed, including any inside an id.
            String arrStr = Arrays.toString(escaped).replace("[", "('").replace("]", "')").replace(",","','").replace(" ","");
            sql.append(" and id not in " + arrStr);
            sql.append(" and PARENTID not in " + arrStr);
        }
        sql.append(" ORDER BY TREE_SORT ASC ");
        return this.findBySql(sql.toString(), param);
    }

    @Override
    public List<Map<String, Object>> getSchemaGrantListByDeptId(String deptId, String versionId) {
        Map<String, Object> param = new HashMap<>();
        StringBuffer sql = new StringBuffer();
        // Each granted table becomes a TYPE 2 row with PARENTID '0', giving a flat list under one
        // root.
        sql.append("      SELECT 2 TYPE, t.CODE, t.name schemaName, t.id, c.id TABLE_VERSION_CONFIG_ID, '0' PARENTID, m.table_version_id    ");
        sql.append("\t  FROM DP_LOGIC_TABLE t                                                        ");
        sql.append("\t  join DP_LOGIC_TABLE_DEPT m                                                   ");
        sql.append("\t    on t.id = m.logic_table_id                                                 ");
        // The left join keeps tables with no config row for that version; for them
        // TABLE_VERSION_CONFIG_ID comes back null.
        sql.append("\t    left join DP_TABLE_VERSION_CONFIG c                                                ");
        sql.append("\t    on (c.logic_table_id =t.id                                                 ");
        // The config row must match both the table and the grant's own version, so a config from
        // another version is never attached.
        sql.append("\t    and c.table_version_id =m.table_version_id)                                                 ");
        sql.append("\t where 1 = 1                                                                   ");
        sql.append("\t   and m.dept_id =:deptId                                                      ");
        sql.append("\t   and m.table_version_id =:versionId                                                ");
        // nvl treats a null status as '1', so tables with no status are kept and only those with
        // status '0' are dropped.
        sql.append("\t   and nvl(t.status, '1') <> '0'                                               ");
        sql.append("\t ORDER BY t.TABLE_SORT ASC                                                     ");
        param.put("deptId", deptId);
        // Both values are bound even when null; a null deptId or versionId matches no rows, since
        // = with null is never true.
        param.put("versionId", versionId);
        return this.findBySql(sql.toString(), param);
    }

    @Override
    public List<Map<String, Object>> querySchemaByBmbm(String bmbm) {
        Map<String, Object> param = new HashMap<>();
        // Counts grant rows per table name for one department code. Two grant rows for a table
        // named X, such as one per version, yield CATEGORY X with TOTAL 2, and tables sharing a
        // name are merged into one row.
        StringBuffer sql = new StringBuffer(" SELECT NAME CATEGORY, COUNT(1) TOTAL FROM ( SELECT T.NAME, M.DEPT_CODE FROM DP_LOGIC_TABLE T ");
        sql.append(" JOIN DP_LOGIC_TABLE_DEPT M ON T.ID = M.LOGIC_TABLE_ID ) ");
        sql.append(" WHERE DEPT_CODE =:code GROUP BY NAME");
        param.put("code", bmbm);
        return this.findBySql(sql.toString(), param);
    }

    @Override
    public List<Map<String, Object>> getVersionGranList(String status) {
        StringBuilder sb = new StringBuilder();
        Map<String, Object> params = new HashMap<>();
        // Version rows are shaped as tree rows, with the version as SCHEMANAME and TYPE the string
        // '1'.
        sb.append(" select a.id,a.version SCHEMANAME, a.version, a.description,a.status,  '1' TYPE from DP_TABLE_VERSION a ");
        // A blank status lists every version; otherwise only versions with that status are
        // returned, newest version value first.
        if (StringUtils.isNotBlank(status)) {
            sb.append("  where a.status = :status  ");
            params.put("status",status);
        }
        sb.append(" order by a.version  desc ");
        return this.findBySql(sb.toString(), params);
    }

    @Override
    public List<Map<String, Object>> getVersionSchemaGranList(String status, String versionId) {
        // Returns null rather than an empty list, so callers must check for null. A
        // whitespace-only versionId passes this test, unlike the isNotBlank checks used elsewhere.
        if (versionId == null || versionId.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Map<String, Object> params = new HashMap<>();
        // Bound once and used by both halves of the UNION.
        params.put("versionId",versionId);
        sb.append(" SELECT *                                                ");
        sb.append("   FROM (SELECT a.ID,                                    ");
        sb.append("                '' as CODE,                              ");
        sb.append("                a.CLASSIFY_REMARK REMARK,                ");
        sb.append("                a.CLASSIFY_NAME SCHEMANAME,              ");
        sb.append("                a.PID,                                   ");
        // Classify rows fill the table-only columns with fixed values (DAYS 0, empty text, STATUS
        // 1, TABLE_VERSION_CONFIG_ID '0'), so both halves have the same shape.
        sb.append("                0 as DAYS,                               ");
        sb.append("                '' as TASK_PERIOD,                       ");
        sb.append("                '' as TABLE_DESC,                        ");
        sb.append("                1 TYPE,                                  ");
        sb.append("                a.CLASSIFY_SORT TREE_SORT,               ");
        sb.append("                1 STATUS,                                ");
        sb.append("                '0' TABLE_VERSION_CONFIG_ID,             ");
        sb.append("                c.version version                        ");
        sb.append("           FROM DP_LOGIC_CLASSIFY a                      ");
        sb.append("           join DP_CLASSIFY_VERSION_CONFIG b             ");
        sb.append("             on a.id = b.logic_classify_id               ");
        sb.append("           join DP_TABLE_VERSION c                       ");
        sb.append("             on b.TABLE_VERSION_ID = c.id                ");
        if (StringUtils.isNotBlank(status)) {
            // In this half the filter extends the inner join's ON clause; for an inner join that
            // has the same effect as a WHERE condition.
            sb.append("            and c.status = :status                   ");
            params.put("status",status);
        }
        sb.append("            and c.id = :versionId                        ");
        sb.append("         UNION                                           ");
        sb.append("         SELECT a.ID,                                    ");
        sb.append("                a.CODE,                                  ");
        sb.append("                '' as REMARK,                            ");
        sb.append("                a.NAME SCHEMANAME,                       ");
        sb.append("                a.LOGIC_CLASSIFY_ID PID,                 ");
        sb.append("                a.DAYS,                                  ");
        sb.append("                a.TASK_PERIOD,                           ");
        sb.append("                a.TABLE_DESC,                            ");
        sb.append("                2 TYPE,                                  ");
        sb.append("                a.TABLE_SORT TREE_SORT,                  ");
        sb.append("                a.STATUS,                                ");
        sb.append("                b.id TABLE_VERSION_CONFIG_ID,            ");
        sb.append("                c.version                                ");
        sb.append("           FROM DP_LOGIC_TABLE a                         ");
        sb.append("           join DP_TABLE_VERSION_CONFIG b                ");
        sb.append("             on a.id = b.logic_table_id                  ");
        sb.append("           join DP_TABLE_VERSION c                       ");
        sb.append("             on b.TABLE_VERSION_ID = c.id                ");
        sb.append("          where a.status = '1'                           ");
        if (StringUtils.isNotBlank(status)) {
            sb.append("            and c.status = :status                   ");
            // Putting status again stores the same value under the same key, so the single binding
            // serves both halves.
            params.put("status",status);
        }
        sb.append("            and c.id = :versionId                        ");
        // The closing parenthesis ends the UNION subquery; tables with no classify are left out,
        // as in getSchemaGrantList.
        sb.append("            and a.logic_classify_id is not null)         ");
        sb.append("  ORDER BY TREE_SORT ASC                                 ");
        return this.findBySql(sb.toString(), params);
    }

    @Override
    public Pageable<DpLogicColumn> getDetail(String id, String versionId, Page page) {
        Map<String, Object> params = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        // Columns come from dp_logic_column, except required_group, is_nullable and postil, which
        // are the per-version values from dp_column_version_config. The rows are returned as
        // DpLogicColumn.
        sb.append("  select b.ID,               ");
        sb.append("  \tb.LOGIC_TABLE_ID,       ");
        sb.append("  \tb.code,                 ");
        sb.append("  \tb.NAME,                 ");
        sb.append("  \tb.TYPE,                 ");
        sb.append("  \tb.LENGTH,               ");
        sb.append("  \tb.STATUS,               ");
        sb.append("  \tb.MAPPED_CODE,          ");
        sb.append("  \tb.IS_CORE,              ");
        sb.append("  \tb.IS_REPEAT,            ");
        sb.append("  \tb.IS_UPDATE,            ");
        sb.append("  \tb.IS_SEARCH,            ");
        sb.append("  \tb.FIELD_SORT,           ");
        sb.append("  \tb.COMMON_FIELD_ID,      ");
        sb.append("  \ta.required_group,       ");
        sb.append("  \ta.is_nullable,          ");
        sb.append("  \ta.postil                ");
        sb.append("   from dp_column_version_config a         ");
        sb.append("   join dp_logic_column b                  ");
        sb.append(" \ton b.id = a.logic_column_id           ");
        sb.append("   join dp_table_version_config c          ");
        sb.append(" \ton a.table_version_config_id = c.id   ");
        sb.append(" \t where 1 = 1                                                        ");
        // A blank versionId or id drops that filter; with both blank, column configs of every
        // table across every version are paged.
        if (StringUtils.isNotBlank(versionId)) {
            sb.append(" and c.table_version_id =    :versionId                              ");
            params.put("versionId", versionId);
        }
        if (StringUtils.isNotBlank(id)) {
            sb.append(" and c.logic_table_id = :id                                         ");
            params.put("id", id);
        }
        // The count wraps the same SQL and uses the same parameters, so the total always matches
        // the filters applied to the page.
        String countSql = "select count(*) from (" + sb.toString() + ")";
        return findBySqlWithPage(sb.toString(), countSql, page, params, DpLogicColumn.class);
    }

}
