/*
 * Spring service that forwards task-status counts, paged size lists, unrelated-item lists and
 * column lists to the collection DAO. Each query method passes its arguments on unchanged and
 * returns the DAO's result as is. Only changePageList has logic of its own: it rewrites date
 * values in a page of result rows into display text.
 */
package com.telvorix.center.schema.service.impl;

import com.telvorix.center.schema.dao.SchemaCollectionDao;
import com.telvorix.center.schema.service.SchemaCollectionService;
import com.wa.framework.Page;
import com.wa.framework.Pageable;
import com.wa.framework.log.ExpLog;
import com.wa.framework.service.BaseService;
import com.wa.framework.util.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ExpLog(type = "数据征集管理Service")
public class SchemaCollectionServiceImpl extends BaseService implements SchemaCollectionService {
    @Autowired
    private SchemaCollectionDao schemaCollectionDao;

    public Map<String, Object> getTaskStatusCount(String tableName, String deptId, String versionId) {
        return this.schemaCollectionDao.getTaskStatusCount(tableName, deptId, versionId);
    }


    public Pageable<Map<String, Object>> findSchemaSizeList(Page page, Map<String, Object> queryParams) {
        return this.schemaCollectionDao.findSchemaSizeList(page, queryParams);
    }

    @Override
    public Pageable<Map<String, Object>> getNoRelatedList(Page page, Map<String, Object> queryMap) {
        return schemaCollectionDao.getNoRelatedList(page, queryMap);
    }

    public List<Map<String, Object>> getColumnList(String tableCode) {
        return this.schemaCollectionDao.getColumnList(tableCode);
    }

    /**
     * Mutates the page's row maps in place and returns nothing. A null or empty row list is
     * skipped. CREATE_TIME is converted before the loop, so by then it is a String and keeps its
     * full time-of-day format. Every other value whose runtime class is exactly java.sql.Timestamp
     * is cut to date-only text.
     */
    public void changePageList(Pageable<Map<String, Object>> pageList) {
        if (pageList.getList() != null && pageList.getList().size() > 0) {
            for (Map<String, Object> map : pageList.getList()) {
                // CREATE_TIME must hold a java.util.Date or null in every row. Any other type
                // fails the cast with a ClassCastException.
                String createTime = DateUtils.format((Date) map.get("CREATE_TIME"), "yyyy-MM-dd HH:mm:ss");
                map.put("CREATE_TIME", createTime);
                if (map.get("CFJDRQ") != null) {
                    if (map.get("CFJDRQ").getClass().getName().equals("java.sql.Timestamp")) ;
                }
                // Only values of existing keys are replaced and no key is added. A Timestamp
                // subclass is not matched, because the class name is compared exactly.
                for (Map.Entry<String, Object> entry : map.entrySet())
                    if (map.get(entry.getKey()) != null &&
                            map.get(entry.getKey()).getClass().getName().equals("java.sql.Timestamp")) {
                        String value = DateUtils.format((Date) map.get(entry.getKey()), "yyyy-MM-dd");
                        map.put(entry.getKey(), value);
                    }
            }
        }
    }
}
