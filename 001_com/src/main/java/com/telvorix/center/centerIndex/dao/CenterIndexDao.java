/*
 * Declares the home page queries: four return a single Integer count or sum, and getDataSizeCount
 * returns result rows for a month given relative to the current one.
 */
package com.telvorix.center.centerIndex.dao;

import com.wa.framework.dao.BaseDao;

import java.util.List;
import java.util.Map;

/**
 * 
 * @Description 中心平台首页
 *
 */
public interface CenterIndexDao extends BaseDao {
    public Integer getTrafficCount(String timeType, String tableName, String joinTableName, String status);

    public Integer getTopicCount(String timeType, String status, String tableName, String condition);

    public Integer getUniteCount(String tableName, String status, String joinTableName, String topicType, String JGType);

    public Integer getCollectCount(String sum, String tableName);

    public List<Map<String, Object>> getDataSizeCount(int month);
}
