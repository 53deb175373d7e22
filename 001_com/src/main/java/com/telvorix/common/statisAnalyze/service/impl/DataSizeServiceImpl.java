/*
 * Serves data-volume statistics as a Spring service: each of the four methods hands its
 * StatisticsCriteria straight to DataSizeDao and returns the DAO result unchanged, so any
 * filtering, grouping or paging happens in the DAO rather than here.
 */
package com.telvorix.common.statisAnalyze.service.impl;

import com.telvorix.common.statisAnalyze.dao.DataSizeDao;
import com.telvorix.common.statisAnalyze.model.DataSize;
import com.telvorix.common.statisAnalyze.service.DataSizeService;
import com.telvorix.common.statisAnalyze.service.DataStatisticsCommonService;
import com.telvorix.common.statisAnalyze.vo.StatisticsCriteria;
import com.wa.framework.Page;
import com.wa.framework.log.ExpLog;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean for injection; the ExpLog annotation gives it the type label shown.
 */
@Service
@ExpLog(type = "数据量统计")
public class DataSizeServiceImpl implements DataSizeService {

    @Autowired
    private DataSizeDao dataSizeDao;
    @Autowired
    private DataStatisticsCommonService dataStatisticsCommonService;


    @Override
    public Map<String, Object> getTotalByCategory(StatisticsCriteria statisticsCriteria) {
        return dataSizeDao.getTotalByCategory(statisticsCriteria);
    }


    @Override
    public Map<String, Object> queryStorageQuantity(StatisticsCriteria statisticsCriteria) {
        return dataSizeDao.queryStorageQuantity(statisticsCriteria);
    }

    @Override
    public List<Map<String, Object>> queryTableDetails(StatisticsCriteria statisticsCriteria, Page page) {
        // The Page argument goes to the DAO together with the criteria; nothing here reads or
        // changes it.
        return dataSizeDao.queryTableDetails(statisticsCriteria,page);
    }

    @Override
    public List<DataSize> getReceiptsByCategory(StatisticsCriteria statisticsCriteria) {
        return dataSizeDao.getReceiptsByCategory(statisticsCriteria);
    }


}
