/*
 * Declares lookups driven by a StatisticsCriteria object, plus one that maps an area code to a
 * department id string; queryTableDetails also takes a framework Page, and getReceiptsByCategory
 * returns DataSize objects instead of row maps.
 */
package com.telvorix.common.statisAnalyze.dao;

import com.telvorix.common.statisAnalyze.model.DataSize;
import com.telvorix.common.statisAnalyze.vo.StatisticsCriteria;
import com.wa.framework.Page;

import java.util.List;
import java.util.Map;

public interface DataSizeDao {

    String getDeptIdByCode(String areaCode);

    Map<String, Object> getTotalByCategory(StatisticsCriteria param);

    Map<String, Object> queryStorageQuantity(StatisticsCriteria param);

    List<Map<String, Object>> queryTableDetails(StatisticsCriteria param, Page page);

    List<DataSize> getReceiptsByCategory(StatisticsCriteria param);
}
