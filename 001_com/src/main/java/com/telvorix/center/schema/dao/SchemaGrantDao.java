/*
 * Declares the grant-side reads of the schema tree: classifies with tables, tables granted to a
 * department under a version, per-department table counts, version lists with their classify and
 * table rows, and a paged column detail for a table and version.
 */
package com.telvorix.center.schema.dao;

import com.telvorix.center.schema.model.DpLogicColumn;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.dao.BaseDao;

import java.util.List;
import java.util.Map;

public interface SchemaGrantDao extends BaseDao {

    List<Map<String,Object>> getSchemaGrantList(String[] excludeIds);

    List<Map<String, Object>> getSchemaGrantListByDeptId(String deptId, String versionId);

    List<Map<String,Object>> querySchemaByBmbm(String bmbm);

    List<Map<String,Object>> getVersionGranList(String status );

    List<Map<String,Object>> getVersionSchemaGranList(String status ,String versionId);

    Pageable<DpLogicColumn> getDetail(String id ,String versionId,Page page);
}
