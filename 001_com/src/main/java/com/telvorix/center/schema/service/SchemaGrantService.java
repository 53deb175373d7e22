package com.telvorix.center.schema.service;

import com.telvorix.center.schema.model.DpLogicColumn;
import com.telvorix.center.schema.model.DpLogicTable;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.user.model.SysUser;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * @Description Schema授权Service
 **/
public interface SchemaGrantService {
    /**
     * 查询Schema列表(已授权标识)
     * @param loginUserId
     * @return
     */
    List<Map<String, Object>> getSchemaGrantList(String[] loginUserId);

    /**
     * 获取单位授权列表
     *
     * @param loginUserId
     * @param tableId
     * @return
     */
    List<Map<String, Object>> getSchemaGrantListByDeptId(String loginUserId, String tableId);

    /**
     * 获取未与数据表绑定的字段
     *
     * @return
     */
    Map<String, Object> queryDepSchema();

    /**
     * 保存授权
     * @param departmentIds
     * @param tables
     * @param effectiveTime
     * @param invalidTime
     * @param operator
     * @param ruleIds
     */
    void saveSchemaGrant(String[] departmentIds, String[] tables, String effectiveTime, String invalidTime, SysUser operator, String ruleIds) throws JSONException;

    /**
     * 获取Schema授权
     * @param departmentIds
     * @param tableId
     * @return
     */
    Pageable<DpLogicColumn> getDetail(String departmentIds, String tableId, Page page);

    /**
     * 获取Schema授权
     * @param tableId
     * @return
     */
    DpLogicTable getSchema(String tableId);

    /**
     * 获取该版本的所有单位授权情况
     *
     * @param loginUserId
     * @return
     */
    List<Map<String, Object>> getVersionSchemaGrantList(String  loginUserId, String versionId);

    /**
     * 获取版本授权情况
     *
     * @param versionId
     * @return
     */
    List<Map<String, Object>> getVersionGranList(String  versionId);

}
