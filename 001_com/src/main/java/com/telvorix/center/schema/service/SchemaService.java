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
     * @param excludeId
     * @return
     */
    List<Map<String, Object>> getClassifyList(String excludeId);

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
    String saveTable(DpLogicTable table, String realPath);

    /**
     * 删除schema
     * @param id
     * @param type 0 只删除分类  1 删除分类和schema
     */
    void deleteSchema(String id, int type);

    /**
     * 获取schema分类下的单位树
     * @param tableId
     * @param versionId
     * @return
     */
    List<SysDepartment> getSchemaDeptList(String tableId, String versionId);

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
     * own kind of change: add, modify, delete, rename or recode. realPath is passed
     * alongside the lists.
     */
    void saveFieldList(DpLogicTable logicTable, String realPath, List<DpLogicColumn> addList, List<DpLogicColumn> modList, List<DpLogicColumn> delList, List<DpLogicColumn> nameList, List<DpLogicColumn> codeList);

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
     * @param tableCode
     * @return
     */
    int getDataCount(String tableCode, String deptCode, String versionId);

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
     * @param name
     * @return
     */
    Pageable<DpLogicTableTemplate> findWithValue(String name, String code, Page page);

    /**
     * 判断是否有相同分类编码
     *
     * @param code
     * @param id
     * @return
     */
    boolean checkSameCode(String code, String id);

    /**
     * 判断是否有相同分类名称
     *
     * @param name
     * @param id
     * @return
     */
    boolean checkSameName(String name, String id);

    /**
     * 获取分配报表列表
     *
     * @param status
     * @return
     */
    List<Map<String, Object>> getAllocationList(String status);

    /**
     * 获取分配报表分类列表
     *
     * @return
     */
    List<Map<String, Object>> getAlClassifyList(String excludeId);

    /**
     * 获取schema下字段列表
     *
     * @param tableId
     * @param tableVersionConfigId
     * @param date
     * @return
     */
    List<DpLogicColumn> getSchemaColumnList(String tableId, String tableVersionConfigId, String date);

    /**
     * 分配报表
     *
     * @param classifyList
     * @param tableList
     * @param bbmc
     * @param bbms
     * @param isqy
     */
    void allocationAdd(List<DpClassifyVersionConfig> classifyList, List<DpTableVersionConfig> tableList, String bbmc, String bbms, String isqy, String versionId);
    //校验版本名称

    Boolean checkBbmc (String bbmc);
    //修改版本启用状态
    void changeBbqy (String versionId , String status);
    //删除
    void deleteBb(String versionId);
    //编辑分配报表
    void allocationUpdate(List<DpClassifyVersionConfig> classifyList, List<DpTableVersionConfig> tableList, String bbid, String bbmc, String bbms, String isqy);
    //复制报表
    void copyBb(String versionId, List<DpClassifyVersionConfig> classifyList, List<DpTableVersionConfig> tableList, String newVersionId, String newName);
    //获取logicTable的字段列表
    List<DpLogicColumn> getBbFieldList(DpLogicTable tableInfo, String tableVersionConfigId);
    //保存报表数据项
    void saveBbFieldList(DpTableVersionConfig config, List<DpLogicColumn> fieldList, String tableVersionConfigId, String deptId, String realPath);
    //进入报表基本信息基础数据
    DpTableVersionConfig getBbMlBdSj(String tableVersionConfigId);
    //判断表是否绑定数据
    int checkIsBssj(String versionId);
    //获取单位树
    List<SysDepartment> getBbDeptList(String tableVersionConfigId);
    //获取报表字段列表
    List<DpLogicColumn> getBbFieldYdList(DpLogicTable tableInfo, String tableVersionConfigId, List<String> ids);
    //获取schemafield的所有附件模板查询
    String getAllTemplateFileSer(String realPath);
}
