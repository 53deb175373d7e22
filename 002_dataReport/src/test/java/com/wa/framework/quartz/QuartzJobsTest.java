/*
 * Runs the two jobs WglDataUpdateJob and ConfirmTaskStatusAutoDayJob once each through
 * WebTestBase.runJob and checks their effects and their DP_QRTZ_LOG rows. The link tests create
 * new YW_L_ tables and one YW_L_JGSLBGDJ row per identifier, then expect JGDJ_ID to be filled
 * where JGQC, GSZCH, TYSHXYDM or ZZJGDM match. The confirm test inserts report logs dated 8 and 6
 * days back and expects only the older one to be confirmed.
 */
package com.wa.framework.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.telvorix.common.dataReport.service.DataReportService;
import com.telvorix.test.WebTestBase;

/**
 * 定时任务 WglDataUpdateJob、ConfirmTaskStatusAutoDayJob：由调度器立即运行一次，cron 设在很远的将来以免自行触发
 */
public class QuartzJobsTest extends WebTestBase {

	static {
		// Runs at class initialisation, after the WebTestBase static block and before the runner
		// builds the context, so these crons also start far in the future.
		System.setProperty("quartz.wglDataUpdate.cron", "0 0 0 1 1 ? 2099");
		System.setProperty("quartz.confirmTaskStatusAutoDay.cron", "0 0 0 1 1 ? 2099");
	}

	@Autowired
	private JdbcTemplate jdbcTemp1;

	/**
	 * Counts job log rows for a job name, description and status. Tests compare values before and
	 * after a run because the table keeps rows from earlier runs.
	 */
	private int logs(String job, String desc, String status) {
		return jdbcTemp1.queryForObject("SELECT COUNT(*) FROM DP_QRTZ_LOG WHERE JOBNAME = ? AND JOBDESC = ? AND STATUS = ?", Integer.class, job, desc, status);
	}

	private String jgdjId(String table, String id) {
		return jdbcTemp1.queryForObject("SELECT JGDJ_ID FROM " + table + " WHERE ID = ?", String.class, id);
	}

	@Test
	public void unlinkedRowsOfEachBusinessTableAreLinked() throws Exception {
		String u = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
		// The link row carries all four identifiers: name 机构<u>, GSZCH G<u>, TYSHXYDM T<u> and
		// ZZJGDM Z<u>.
		jdbcTemp1.update("INSERT INTO YW_L_JGSLBGDJ (ID, JGQC, GSZCH, TYSHXYDM, ZZJGDM) VALUES (?, ?, ?, ?, ?)", "jg" + u, "机构" + u, "G" + u, "T" + u, "Z" + u);
		// Both tables exist only in this test, yet the job is expected to link rows in each.
		String[] tables = { "YW_L_W1" + u, "YW_L_W2" + u };
		for (String table : tables) {
			jdbcTemp1.execute("CREATE TABLE " + table + " (ID VARCHAR2(50) NOT NULL, JGDJ_ID VARCHAR2(50), JGQC VARCHAR2(200), GSZCH VARCHAR2(50), "
					+ "TYSHXYDM VARCHAR2(50), ZZJGDM VARCHAR2(50), PRIMARY KEY (ID))");
		}
		// Row a matches the link row by JGQC alone. Row b has a different name and GSZCH X<u>, so
		// it matches nothing and keeps a null JGDJ_ID.
		jdbcTemp1.update("INSERT INTO " + tables[0] + " (ID, JGQC) VALUES ('a', ?)", "机构" + u);
		jdbcTemp1.update("INSERT INTO " + tables[0] + " (ID, JGQC, GSZCH) VALUES ('b', ?, ?)", "其他" + u, "X" + u);
		// Row c matches only by TYSHXYDM.
		jdbcTemp1.update("INSERT INTO " + tables[1] + " (ID, TYSHXYDM) VALUES ('c', ?)", "T" + u);
		int ends = logs("WglDataUpdateJob", "未关联数据状态更新结束", "2");

		runJob("wglDataUpdateJobDetail");

		assertEquals("jg" + u, jgdjId(tables[0], "a"));
		assertNull(jgdjId(tables[0], "b"));
		assertEquals("jg" + u, jgdjId(tables[1], "c"));
		assertEquals(ends + 1, logs("WglDataUpdateJob", "未关联数据状态更新结束", "2"));
	}

	@Test
	public void aRowMatchingSeveralLinkRowsIsStillLinked() throws Exception {
		String u = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase(), table = "YW_L_W3" + u;
		// Two link rows for the same company: jga carries the name and jgb the credit code.
		jdbcTemp1.update("INSERT INTO YW_L_JGSLBGDJ (ID, JGQC) VALUES (?, ?)", "jga" + u, "机构" + u);
		jdbcTemp1.update("INSERT INTO YW_L_JGSLBGDJ (ID, TYSHXYDM) VALUES (?, ?)", "jgb" + u, "T" + u);
		jdbcTemp1.execute("CREATE TABLE " + table + " (ID VARCHAR2(50) NOT NULL, JGDJ_ID VARCHAR2(50), JGQC VARCHAR2(200), GSZCH VARCHAR2(50), "
				+ "TYSHXYDM VARCHAR2(50), ZZJGDM VARCHAR2(50), PRIMARY KEY (ID))");
		// Row d matches both link rows, so only a non-null link is asserted. Row e matches only
		// jga by name.
		jdbcTemp1.update("INSERT INTO " + table + " (ID, JGQC, TYSHXYDM) VALUES ('d', ?, ?)", "机构" + u, "T" + u);
		jdbcTemp1.update("INSERT INTO " + table + " (ID, JGQC) VALUES ('e', ?)", "机构" + u);

		runJob("wglDataUpdateJobDetail");

		assertNotNull(jgdjId(table, "d"));
		assertEquals("jga" + u, jgdjId(table, "e"));
	}

	@Test
	public void autoConfirmConfirmsOldBatchesBetweenItsLogRows() throws Exception {
		String u = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
		// One log created 8 days ago and one 6 days ago. The job is expected to confirm only the
		// first.
		jdbcTemp1.update("INSERT INTO DP_DATA_REPORT_LOG (ID, TASK_CODE, CREATE_DATE) VALUES (?, ?, SYSDATE - 8)", "old" + u, "old" + u);
		jdbcTemp1.update("INSERT INTO DP_DATA_REPORT_LOG (ID, TASK_CODE, CREATE_DATE) VALUES (?, ?, SYSDATE - 6)", "new" + u, "new" + u);
		int starts = logs("ConfirmTaskStatusAutoDayJob", "批次自动确认开始", "1"), ends = logs("ConfirmTaskStatusAutoDayJob", "批次自动确认结束", "2");

		runJob("confirmTaskStatusAutoDayJobDetail");

		assertEquals(starts + 1, logs("ConfirmTaskStatusAutoDayJob", "批次自动确认开始", "1"));
		assertEquals(ends + 1, logs("ConfirmTaskStatusAutoDayJob", "批次自动确认结束", "2"));
		// After the run, checkTaskCode returns only old<u> out of the two task codes passed in.
		assertEquals(Arrays.asList("old" + u), wac.getBean(DataReportService.class).checkTaskCode(Arrays.asList("old" + u, "new" + u)));
		assertEquals("自动确认", jdbcTemp1.queryForObject("SELECT CONFIRM_STATUS FROM DP_DATA_REPORT_LOG WHERE ID = ?", String.class, "old" + u));
	}
}
