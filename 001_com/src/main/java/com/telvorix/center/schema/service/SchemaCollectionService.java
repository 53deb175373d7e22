package com.telvorix.center.schema.service;

import com.wa.framework.Page;
import com.wa.framework.Pageable;

import java.util.List;
import java.util.Map;

/**
 * Queries behind the data-filling progress pages. The tableName, deptId and versionId parameters are
 * passed as Strings.
 */
public interface SchemaCollectionService {
    //获取数据填报进度数据
    Map<String, Object> getTaskStatusCount(String tableName, String deptId, String versionId);

    //获取schema的填报进度列表
    Pageable<Map<String, Object>> findSchemaSizeList(Page page, Map<String, Object> params);

    //未关联schema数据列表查询
    Pageable<Map<String, Object>> getNoRelatedList(Page page,Map<String, Object> params);

    //获取字段列表
    List<Map<String, Object>> getColumnList(String tableCode);

    //列表增加按钮
    void changePageList(Pageable<Map<String, Object>> page);
}
