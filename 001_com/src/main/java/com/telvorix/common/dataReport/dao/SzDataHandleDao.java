/*
 * Declares reading logic table codes, recording a table's error size, and batch inserting ETL
 * error records.
 */
package com.telvorix.common.dataReport.dao;

import com.wa.framework.dao.BaseDao;

import java.util.List;
import java.util.Map;

public interface SzDataHandleDao  extends BaseDao {

	List<Map<String, Object>> getTaskCodeByTableCode();

	void addTempTableSize(String tablecode, int size);

	void addEtlErrorCode(List<Map<String, String>> result);
}
