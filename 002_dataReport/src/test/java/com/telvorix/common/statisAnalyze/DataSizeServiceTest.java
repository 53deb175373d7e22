/*
 * Seeds one logic table with three reports, two from dept01 (one this year, one last year) and one
 * from 'center', then checks DataSizeService totals, monthly storage, per-table details and
 * receipts. Calls go through signedIn as 'gov', whose results cover only dept01, or as 'admin',
 * whose results also include the 'center' report.
 */
package com.telvorix.common.statisAnalyze;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.telvorix.common.statisAnalyze.model.DataSize;
import com.telvorix.common.statisAnalyze.service.DataSizeService;
import com.telvorix.common.statisAnalyze.vo.StatisticsCriteria;
import com.telvorix.test.WebTestBase;
import com.wa.framework.SimplePage;

public class DataSizeServiceTest extends WebTestBase {

	@Autowired
	private JdbcTemplate jdbcTemp1;

	@Autowired
	private DataSizeService dataSizeService;

	/**
	 * ALL_SIZE is always success + fail, and the task code is a random 12-character slice, so
	 * reports never share one.
	 */
	private void report(String tableId, String deptId, int success, int fail, Timestamp time) {
		jdbcTemp1.update("INSERT INTO DP_DATA_SIZE (ID, DEPT_ID, LOGIC_TABLE_ID, SUCCESS_SIZE, FAIL_SIZE, ALL_SIZE, TASK_CODE, CREATE_TIME)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", UUID.randomUUID().toString(), deptId, tableId, success, fail, success + fail,
				UUID.randomUUID().toString().substring(0, 12), time);
	}

	@Test
	public void departmentSeesItsOwnYearAndStorageTheCentreSeesAll() throws Exception {
		// The year comes from the clock because the first query has no dates and counts only the
		// current year; fixed dates would fall out of that year over time.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		String tableId = UUID.randomUUID().toString(), name = "数据量表" + UUID.randomUUID();
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE (ID, CODE, NAME, STATUS) VALUES (?, ?, ?, 1)", tableId, "DS" + year, name);
		report(tableId, "dept01", 8, 2, Timestamp.valueOf(year + "-01-10 09:00:00"));
		report(tableId, "dept01", 5, 0, Timestamp.valueOf((year - 1) + "-06-10 09:00:00"));
		report(tableId, "center", 100, 0, Timestamp.valueOf(year + "-01-10 10:00:00"));
		final StatisticsCriteria criteria = new StatisticsCriteria();
		criteria.setTableName(name);

		Map<String, Object> total = signedIn("gov", () -> dataSizeService.getTotalByCategory(criteria));
		// The gov totals count only this year's dept01 report (10, 8, 2), while STORAGE_SIZE also
		// adds last year's success: 8 + 5 = 13.
		assertEquals("[10, 8, 2, 13]", Arrays.asList(total.get("ALL_SIZE"), total.get("SUCCESS_SIZE"), total.get("FAIL_SIZE"),
				total.get("STORAGE_SIZE")).toString());
		// The admin storage adds the 'center' report's 100 to the same 13, giving 113.
		assertEquals("113", signedIn("admin", () -> dataSizeService.getTotalByCategory(criteria)).get("STORAGE_SIZE").toString());

		criteria.setStartDate(year + "-01-01");
		criteria.setEndDate(year + "-12-31");
		Map<String, Object> months = signedIn("gov", () -> dataSizeService.queryStorageQuantity(criteria));
		// Only January of this year has a report, yet its STORAGE_SIZE is still 13, so last year's
		// 5 is counted along with this month's 8.
		assertEquals("{MONTHS=[" + year + "-01], SUCCESS_SIZE=[8], STORAGE_SIZE=[13]}", months.toString());
		List<Map<String, Object>> tables = signedIn("gov", () -> dataSizeService.queryTableDetails(criteria, new SimplePage(1, 10)));
		assertEquals(1, tables.size());
		assertEquals("[" + name + ", 10, 8, 2, 1]", Arrays.asList(tables.get(0).get("NAME"), tables.get(0).get("ALL_SIZE"),
				tables.get(0).get("SUCCESS_SIZE"), tables.get(0).get("FAIL_SIZE"), tables.get(0).get("REPORT_COUNT")).toString());
		// Receipts sum both departments' reports for the table within this year: success 8 + 100,
		// fail 2, all 10 + 100.
		List<DataSize> receipts = signedIn("admin", () -> dataSizeService.getReceiptsByCategory(criteria));
		assertEquals(1, receipts.size());
		assertEquals(tableId, receipts.get(0).getLogicTableId());
		assertEquals(Arrays.asList(108, 2, 110), Arrays.asList(receipts.get(0).getSuccessSize(), receipts.get(0).getFailSize(),
				receipts.get(0).getAllSize()));
	}
}
