/*
 * Seeds one logic table and three DP_DATA_SIZE reports with JdbcTemplate, then checks, through
 * signedIn with the 'gov' user, that DataAnalysisService pages task details newest first and sums
 * storage for that user's department. The random table name and task prefix make the criteria
 * match only these rows, so other data in the shared database cannot shift the counts.
 */
package com.telvorix.common.statisAnalyze;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.telvorix.gov.dataAnalysis.service.DataAnalysisService;
import com.telvorix.gov.dataAnalysis.vo.AnalysisCriteria;
import com.telvorix.test.WebTestBase;
import com.wa.framework.SimplePage;

public class DataAnalysisServiceTest extends WebTestBase {

	@Autowired
	private JdbcTemplate jdbcTemp1;

	@Autowired
	private DataAnalysisService dataAnalysisService;

	@Test
	public void taskDetailsArePagedNewestFirstWithinTheDepartment() throws Exception {
		// The nanoTime prefix gets the suffixes 1 to 3 below, so each report has its own TASK_CODE
		// for the assertions to pick out.
		String tableId = UUID.randomUUID().toString(), name = "分析表" + UUID.randomUUID(), task = "T" + System.nanoTime();
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE (ID, CODE, NAME, STATUS) VALUES (?, 'DA01', ?, 1)", tableId, name);
		String insert = "INSERT INTO DP_DATA_SIZE (ID, DEPT_ID, LOGIC_TABLE_ID, SUCCESS_SIZE, FAIL_SIZE, ALL_SIZE, TASK_CODE, CREATE_TIME)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		jdbcTemp1.update(insert, UUID.randomUUID().toString(), "dept01", tableId, 3, 1, 4, task + "1", Timestamp.valueOf("2023-03-01 08:00:00"));
		jdbcTemp1.update(insert, UUID.randomUUID().toString(), "dept01", tableId, 7, 0, 7, task + "2", Timestamp.valueOf("2023-04-01 08:00:00"));
		// The 'center' report is outside dept01 and also after the end date, so it must appear on
		// neither page and in no total.
		jdbcTemp1.update(insert, UUID.randomUUID().toString(), "center", tableId, 9, 0, 9, task + "3", Timestamp.valueOf("2023-05-01 08:00:00"));
		final AnalysisCriteria criteria = new AnalysisCriteria();
		criteria.setTableName(name);
		// The April report is stamped 08:00 on this date and still lands on page one, so the end
		// date covers its whole day.
		criteria.setEndDate("2023-04-01");

		// With one row per page, page 1 holds the April report and page 2 holds the March one.
		List<Map<String, Object>> first = signedIn("gov", () -> dataAnalysisService.queryDetails(criteria, new SimplePage(1, 1)));
		List<Map<String, Object>> second = signedIn("gov", () -> dataAnalysisService.queryDetails(criteria, new SimplePage(2, 1)));
		assertEquals(1, first.size());
		assertEquals(task + "2", first.get(0).get("TASK_CODE"));
		assertEquals("市场监督管理局", first.get(0).get("DEPT_NAME"));
		assertEquals(name, first.get(0).get("TABLE_NAME"));
		assertEquals(task + "1", second.get(0).get("TASK_CODE"));
		// 10 is the sum of the dept01 success sizes, 3 + 7; summing ALL_SIZE would give 11.
		assertEquals("10", signedIn("gov", () -> dataAnalysisService.getTotalByCategory(criteria)).get("STORAGE_SIZE").toString());
	}
}
