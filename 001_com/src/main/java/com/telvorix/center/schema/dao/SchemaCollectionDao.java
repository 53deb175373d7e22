package com.telvorix.center.schema.dao;

import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.dao.BaseDao;

import java.util.List;
import java.util.Map;

/**
 * Collection queries per schema: task status counts, size listings and column lists.
 */
public interface SchemaCollectionDao extends BaseDao {

    /**
     * A blank tableName, deptId or versionId leaves that filter out; tableName matches part of
     * the table name.
     */
    Map<String,Object> getTaskStatusCount(String tableName, String deptId, String versionId);

    Pageable<Map<String, Object>> findSchemaSizeList(Page page, Map<String, Object> filter);

    Pageable<Map<String, Object>> getNoRelatedList(Page page, Map<String, Object> filter);

    List<Map<String, Object>> getColumnList(String ywTableName);
}
