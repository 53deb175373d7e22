/*
 * Declares data access for the logical schema. It covers classifies and their children, logical
 * tables and columns, common columns, column rules, table templates, table versions, and the
 * departments tied to a table. Versioned lookups take a table version config id or version id next
 * to the table. Several check methods return void, so callers get no answer from a return value;
 * the others return boolean, Boolean or a list.
 */
package com.telvorix.center.schema.dao;

import com.telvorix.center.rule.model.Rule;
import com.telvorix.center.schema.model.DpColumnVersionConfig;
import com.telvorix.center.schema.model.DpLogicClassify;
import com.telvorix.center.schema.model.DpLogicColumn;
import com.telvorix.center.schema.model.DpLogicCommonColumn;
import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.center.schema.model.DpLogicTableTemplate;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.dao.BaseDao;
import com.wa.framework.user.model.SysDepartment;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Extends BaseDao, so implementations also carry that framework's generic data methods.
 */
public interface SchemaDao extends BaseDao {

    List<Map<String,Object>> getSchemaList();

    List<Map<String,Object>> getClassifyList(String excludeId);

    void checkSameClassifyName(DpLogicClassify classify);

    List<String> getChildren(String classifyId);

    void checkHasTable(List<String> ids);

    void deleteClassify(List<String> ids);

    void checkTableHasDept(String tableId);

    void deleteTable(String tableId);

    List<SysDepartment> getSchemaDeptList(String tableId, String versionId);

    boolean checkSameTableCode(DpLogicTable table);

    void checkSameTableName(DpLogicTable table);

    boolean checkTableInfoExist(DpLogicTable table);

    void changeStatus(DpLogicTable table);

    DpLogicTable getTableInfoById(String id);

    List<DpLogicCommonColumn> getCommonFieldList();

    /**
     * hasRules is a plain flag. getBbFieldList below is the versioned counterpart; it takes the
     * same table plus a table version config id.
     */
    List<DpLogicColumn> getFieldList(DpLogicTable table, boolean hasRules);

    SysDepartment getDeptByCode(String deptCode);

    void updateColumnRule(DpLogicColumn column);

    void deleteColumnRule(String columnId);

    List<Rule> getAllRuleList();

    List<String> getRuleIdListByColumnId(String columnId);

    void deleteCommonFieldId(String commonFieldId);

    //分页查询模板
    Pageable<DpLogicTableTemplate> findWithValue(String name, String code, Page page);

    //插入规则数据
    void copyRuleFromTemplate(String sourceId, String targetId);

    //判断字段编码是否存在
    boolean checkSameCode(String code, String id);

    //判断字段名称是否存在
    boolean checkSameName(String name, String id);

    /**
     * getAlClassifyList takes a single excludeId in the same way as getClassifyList.
     */
    List<Map<String, Object>> getAllocationList();

    List<Map<String, Object>> getAlClassifyList(String excludeId);

    /**
     * date "1" keeps only the DATE columns; date must not be null.
     */
    List<DpLogicColumn> getSchemaColumnList(String tableId,String tableVersionConfigId,String date);

    //版本
    List<Map<String,Object>> getVersionList(String status);

    List<Map<String,Object>> getVersionSchemaList(String status, String versionId);

    /**
     * Returns the wrapper Boolean rather than boolean, so a caller that unboxes it must allow for
     * null.
     */
    Boolean checkBbmc(String bbmc);

    void changeBbqy(String id, String status);

    void deleteBb(String id);

    void deleteExistDpClassify(String id);

    void deleteExistDpTable(List<String> ids);

    void updateExistVersion(String bbid, String bbmc, String bbms, String isqy);

    List<DpLogicColumn> getBbFieldList(DpLogicTable table, String tableVersionConfigId);

    /**
     * Takes the same table and table version config id as getBbFieldList, plus a list of ids.
     */
    List<DpLogicColumn> getBbFieldYdList(DpLogicTable table, String tableVersionConfigId,List<String> ids);

    /**
     * These three delete methods return an int rather than void, and each takes a single id.
     */
    int delectExistRules(String id);
    int delectExistColumns(String id);

    int delectExistDepts(String id);

    //判断是否存在版本数据
    List<String> checkIsBssj(String id);

    /**
     * Counts the version's rows in tableName; the count comes back as BigDecimal.
     */
    BigDecimal countBssj(String tableName,String bbId);

    List<SysDepartment> getBbDeptList(String id);

    List<DpLogicColumn> findSelectColumns(List<String> ids);

    /**
     * Takes three ids (column, table and table version), so one call can address a single column
     * inside one table version.
     */
    List<DpColumnVersionConfig> getColumnVersionConfig(String logicColumnId, String logicTableId, String tableVersionId);
}
