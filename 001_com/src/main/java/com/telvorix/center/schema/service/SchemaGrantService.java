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
     * @param excludeIds
     * @return
     */
    List<Map<String, Object>> getSchemaGrantList(String[] excludeIds);

    /**
     * 获取单位授权列表
     *
     * @param deptId
     * @param versionId
     * @return
     */
    List<Map<String, Object>> getSchemaGrantListByDeptId(String deptId, String versionId);

    /**
     * 获取未与数据表绑定的字段
     *
     * @return
     */
    Map<String, Object> queryDepSchema();

    /**
     * 保存授权
     * @param resIds
     * @param versionConfigIds
     * @param versionId
     * @param deptId
     * @param user
     * @param realPath
     */
    void saveSchemaGrant(String[] resIds, String[] versionConfigIds, String versionId, String deptId, SysUser user, String realPath) throws JSONException;

    /**
     * 获取Schema授权
     * @param id
     * @param versionId
     * @return
     */
    Pageable<DpLogicColumn> getDetail(String id, String versionId, Page page);

    /**
     * 获取Schema授权
     * @param tableId
     * @return
     */
    DpLogicTable getSchema(String tableId);

    /**
     * 获取该版本的所有单位授权情况
     *
     * @param status
     * @return
     */
    List<Map<String, Object>> getVersionSchemaGrantList(String  status, String versionId);

    /**
     * 获取版本授权情况
     *
     * @param status
     * @return
     */
    List<Map<String, Object>> getVersionGranList(String  status);

}
