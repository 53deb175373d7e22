package com.telvorix.center.schema.service;

import com.telvorix.center.rule.model.Rule;
import com.telvorix.center.schema.model.DpClassifyVersionConfig;
import com.telvorix.center.schema.model.DpLogicClassify;
import com.telvorix.center.schema.model.DpLogicColumn;
import com.telvorix.center.schema.model.DpLogicCommonColumn;
import com.telvorix.center.schema.model.DpLogicTable;
import com.telvorix.center.schema.model.DpLogicTableTemplate;
import com.telvorix.center.schema.model.DpTableVersionConfig;
import com.telvorix.center.schema.model.SchemaSort;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.user.model.SysDepartment;

import java.util.List;
import java.util.Map;

/**
 * Schema classification, table, field and report-allocation operations.
 */
public interface SchemaService {
    /**
     * 获取所有数据表结构分类
     * @return
     */
    List<Map<String, Object>> getSchemaList();

    /**
     * 获取所有schema分类
     * @param departmentId
     * @return
     */
    List<Map<String, Object>> getClassifyList(String departmentId);

    /**
     * 保存分类
     * @param dpLogicClassify
     * @return
     */
    String saveClassify(DpLogicClassify dpLogicClassify);

    /**
     * 保存schema
     * @param table
     * @return
     */
    String saveTable(DpLogicTable table, String classifyId);

    /**
     * 删除schema
     * @param id
     * @param type 0 只删除分类  1 删除分类和schema
     */
    void deleteSchema(String id, int type);

    /**
     * 获取schema分类下的单位树
     * @param tableId
     * @param deptId
     * @return
     */
    List<SysDepartment> getSchemaDeptList(String tableId, String deptId);

    /**
     * 获取table跟单位关系
     * @param tableId
     * @return
     */
    DpLogicTable getTableInfo(String tableId);

    /**
     * 判断是否重复，true已存在
     * @param table
     * @return
     */
    boolean checkTableInfoExist(DpLogicTable table);

    /**
     * 修改schema审核状态和效力状态
     * @param table
     */
    void changeStatus(DpLogicTable table);

    /**
     * 按照id获取逻辑表对象
     * @param tableId
     * @return
     */
    DpLogicTable getTableInfoById(String tableId);

    /**
     * 按照id获取单位信息
     * @param departmentId
     * @return
     */
    SysDepartment getDeptById(String departmentId);

    /**
     * 获取公用字段
     * @return
     */
    List<DpLogicCommonColumn> getCommonFieldList();

    /**
     * 保存公用字段
     * @return
     */
    String saveCommonField(DpLogicCommonColumn logicCommonColumn);

    /**
     * Returns the field list of the given logic table.
     */
    List<DpLogicColumn> getFieldList(DpLogicTable logicTable);

    /**
     * Applies field changes for one table in a single call. Each list holds the columns for its
     * own kind of change: add, update, delete, reuse or other. logicColumnVersionId is passed
     * alongside the lists.
     */
    void saveFieldList(DpLogicTable logicTable, String logicColumnVersionId, List<DpLogicColumn> addList, List<DpLogicColumn> updateList, List<DpLogicColumn> deleteList, List<DpLogicColumn> reuseList, List<DpLogicColumn> otherList);

    /**
     * 按照编码获取单位信息
     * @return
     */
    SysDepartment getDeptByCode(String deptCode);

    /**
     * 获取所有规则
     * @return
     */
    List<Rule> getAllRuleList();

    /**
     * 按照数据表id返回数据量
     * @param tableId
     * @return
     */
    int getDataCount(String tableId, String departmentId, String groupId);

    /**
     * 修改数据表顺序
     * @param schemaSorts
     */
    void schemaSort(List<SchemaSort> schemaSorts);

    /**
     * 修改字段顺序
     * @param schemaSorts
     */
    void fieldSort(List<SchemaSort> schemaSorts);

    /**
     * 判断是否有相同数据表编码
     *
     * @param table
     * @return
     */
    boolean checkSameTableCode(DpLogicTable table);

    /**
     * 获取行业模板列表
     * @param classifyId
     * @return
     */
    Pageable<DpLogicTableTemplate> findWithValue(String classifyId, String name, Page page);

    /**
     * 判断是否有相同分类编码
     *
     * @param tableId
     * @param code
     * @return
     */
    boolean checkSameCode(String tableId, String code);

    /**
     * 判断是否有相同分类名称
     *
     * @param tableId
     * @param name
     * @return
     */
    boolean checkSameName(String tableId, String name);

    /**
     * 获取分配报表列表
     *
     * @param keyword
     * @return
     */
    List<Map<String, Object>> getAllocationList(String keyword);

    /**
     * 获取分配报表分类列表
     *
     * @return
     */
    List<Map<String, Object>> getAlClassifyList(String tableId);

    /**
     * 获取schema下字段列表
     *
     * @param type
     * @param taskId
     * @param formatId
     * @return
     */
    List<DpLogicColumn> getSchemaColumnList(String type, String taskId, String formatId);

    /**
     * 分配报表
     *
     * @param deptNameList
     * @param dataList
     * @param metadata
     * @param userId
     * @param departmentId
     */
    void allocationAdd(List<DpClassifyVersionConfig> deptNameList, List<DpTableVersionConfig> dataList, String metadata, String userId, String departmentId, String operator);
    //校验版本名称

    Boolean checkBbmc (String bbmc);
    //修改版本启用状态
    void changeBbqy (String VersionId , String status);
    //删除
    void deleteBb(String taskId);
    //编辑分配报表
    void allocationUpdate(List<DpClassifyVersionConfig> deptNameList, List<DpTableVersionConfig> dataList, String metadata, String userId, String departmentId, String operator);
    //复制报表
    void copyBb(String taskId, List<DpClassifyVersionConfig> deptNameList, List<DpTableVersionConfig> dataList, String metadata, String userId);
    //获取logicTable的字段列表
    List<DpLogicColumn> getBbFieldList(DpLogicTable tableInfo, String departmentId);
    //保存报表数据项
    void saveBbFieldList(DpTableVersionConfig config, List<DpLogicColumn> fieldList, String columnVersionName, String reportId, String connectionId);
    //进入报表基本信息基础数据
    DpTableVersionConfig getBbMlBdSj(String taskId);
    //判断表是否绑定数据
    int checkIsBssj(String versionId);
    //获取单位树
    List<SysDepartment> getBbDeptList(String keyword);
    //获取报表字段列表
    List<DpLogicColumn> getBbFieldYdList(DpLogicTable tableInfo, String ydAdmin, List<String> taskId);
    //获取schemafield的所有附件模板查询
    String getAllTemplateFileSer(String fieldId);
}
