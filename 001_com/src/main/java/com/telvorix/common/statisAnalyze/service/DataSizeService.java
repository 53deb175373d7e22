package com.telvorix.common.statisAnalyze.service;

import com.telvorix.common.statisAnalyze.model.DataSize;
import com.telvorix.common.statisAnalyze.vo.StatisticsCriteria;
import com.wa.framework.Page;

import java.util.List;
import java.util.Map;

/**
 * 数据量（入库量；存储量）
 */
public interface DataSizeService {
    /**
     * 根据登录用户的类型分类统计（初始化当前年入库量，存储量）
     * @param criteria
     * @return
     */
    public Map<String, Object> getTotalByCategory(StatisticsCriteria criteria);

    /**
     * 根据起始时间、登录用户统计数据
     * @param criteria
     * @return
     */
    public Map<String, Object> queryStorageQuantity(StatisticsCriteria criteria);

    /**
     * 查询所有表并且计算存储量（可根据表名模糊查询）
     * @param criteria
     * @return
     */
    public List<Map<String, Object>> queryTableDetails(StatisticsCriteria criteria, Page page);

    /**
     * 根据逻辑表统计
     * @param criteria
     * @return
     */
    public List<DataSize> getReceiptsByCategory(StatisticsCriteria criteria);

}
