/*
 * Declares a lookup that returns a map from table code to task code.
 */
package com.telvorix.common.dataReport.dao;

import com.wa.framework.dao.BaseDao;

import java.util.Map;

public interface EsDataMigrationDao  extends BaseDao {

	Map<String, String> getTaskCodeByTableCode();

}
