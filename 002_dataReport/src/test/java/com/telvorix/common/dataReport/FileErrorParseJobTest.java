/*
 * Drives the question-data correction flow end to end. ErrorDataReportTest helpers create a batch
 * with four questionable rows, and the report page exports them as xlsx. The workbook is edited
 * cell by cell, saved to disk and uploaded. FileErrorParseJob is then run on demand, and its
 * effects are checked in the queue table, the data table, the _E table, SYS_MESSAGE and
 * DP_QRTZ_LOG. The second test uses FileParseJobTest's trigger to check that a file queued while
 * the job is claiming its files waits for the next run.
 */
package com.telvorix.common.dataReport;

import static com.telvorix.common.dataReport.ReportCatalogue.DEPT_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.telvorix.test.WebTestBase;

/**
 * 疑问数据文件解析任务 FileErrorParseJob：解析导入的疑问数据修改文件，由调度器立即运行（cron 设在远期，不会自行触发）
 */
public class FileErrorParseJobTest extends WebTestBase {

	static {
		// Set in a static initializer so the property is in place before any test instance of this
		// class exists.
		System.setProperty("quartz.fileErrorParse.cron", "0 0 0 1 1 ? 2099");
	}

	/**
	 * Name of the Quartz job detail passed to runJob.
	 */
	private static final JobKey JOB = new JobKey("fileErrorParseJobDetail");

	@Autowired
	private JdbcTemplate jdbcTemp1;

	private static void set(Row row, int column, String value) {
		// createCell always makes a new cell, replacing whatever the export had in that column.
		row.createCell(column).setCellValue(value);
	}

	@Test
	public void parsesACorrectedFileIntoTheDataAndQuestionTables() throws Exception {
		ReportCatalogue c = new ReportCatalogue(jdbcTemp1);
		String taskCode = ErrorDataReportTest.batch(c, jdbcTemp1, null);
		// 数值字段按 DDLDaoImpl 的建法不带精度，导出再导入后仍是原值
		jdbcTemp1.execute("ALTER TABLE JC_" + c.code + " MODIFY (ZCZB NUMBER)");
		// Going by the queries below, each question call returns the _E row ID at index 0 and the
		// data row ID at index 1.
		String[] good = ErrorDataReportTest.question(c, jdbcTemp1, taskCode, "甲公司");
		jdbcTemp1.update("UPDATE JC_" + c.code + " SET ZCZB = 300 WHERE ID = ?", good[1]);
		String[] badDate = ErrorDataReportTest.question(c, jdbcTemp1, taskCode, "乙公司");
		String[] noGroup = ErrorDataReportTest.question(c, jdbcTemp1, taskCode, "丙公司");
		String[] badId = ErrorDataReportTest.question(c, jdbcTemp1, taskCode, "丁公司");
		MockHttpSession session = new MockHttpSession();
		// The page is opened with showErrorData on the same session that the export then reuses.
		mvc.perform(as("gov", get("/dp/dataReport/dataReport").session(session).param("logicTableId", c.tableId).param("deptId", DEPT_ID)
				.param("versionId", c.versionId).param("showErrorData", "true"))).andExpect(status().isOk());
		byte[] export = mvc.perform(as("gov", get("/dp/dataReport/exportData").session(session).param("taskCode", taskCode)
				.param("version", c.versionId).param("tableId", c.tableId))).andReturn().getResponse().getContentAsByteArray();

		// 改正三条：一条合格（身份证号有效），一条日期不对，一条身份证号无效；第四条删去分组必填的值
		File file = new File(ErrorDataReportTest.DIR, System.nanoTime() + "疑问数据修改.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(export))) {
			Sheet sheet = wb.getSheetAt(0);
			// Data rows start at index 4, and column 0 holds the data row ID used to choose the
			// edit.
			for (int r = 4; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				String dataId = row.getCell(0).getStringCellValue();
				// Judging by the assertions, column 7 is MC, 10 is ZJHM and 12 is KSRQ; the else
				// branch blanks column 8 in the fourth row, which is expected to break the
				// one-of-group rule.
				if (dataId.equals(good[1])) {
					set(row, 7, "甲公司（改）");
					set(row, 12, "2024-01-01");
					set(row, 10, "110101199003071233");
				} else if (dataId.equals(badId[1])) {
					set(row, 10, "110101199003071234");
				} else if (dataId.equals(badDate[1])) {
					set(row, 7, "乙公司（改）");
					set(row, 12, "2024-13-45");
				} else {
					set(row, 8, "");
				}
			}
			// FileOutputStream does not create parent directories, so they are made first.
			ErrorDataReportTest.DIR.mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				wb.write(out);
			}
		}
		String uploaded = mvc.perform(as("gov", post("/dp/dataReport/uploadErrFile").session(session).param("filePathStr", file.getPath())
				.param("fileNameStr", file.getName()))).andReturn().getResponse().getContentAsString();
		// The response body is the assertion message, so a false result shows the reason.
		assertTrue(uploaded, JSON.parseObject(uploaded).getBooleanValue("result"));
		// Completed-log count taken before the run, so the later check proves exactly one new
		// entry.
		int ends = jdbcTemp1.queryForObject("SELECT COUNT(*) FROM DP_QRTZ_LOG WHERE JOBNAME = 'FileErrorParseJob' AND STATUS = '2'", Integer.class);

		runJob(JOB.getName());

		Map<String, Object> queued = jdbcTemp1.queryForMap("SELECT * FROM DP_QRTZ_ERROR_FILE_PARSE WHERE LOGIN_TABLE_ID = ?", c.tableId);
		// Only the good row passes, giving one success and three failures, and the queue row is
		// expected at STATUS 2.
		assertEquals("2,1,3", queued.get("STATUS") + "," + queued.get("PARSE_CNT_SUCCESS") + "," + queued.get("PARSE_CNT_FAIL"));
		Map<String, Object> row = jdbcTemp1.queryForMap("SELECT * FROM JC_" + c.code + " WHERE ID = ?", good[1]);
		assertEquals("甲公司（改）", row.get("MC"));
		// The corrected row should move to STATUS -3 with the edited name and date, while ZCZB
		// stays 300.
		assertEquals(-3, ((Number) row.get("STATUS")).intValue());
		assertEquals("2024-01-01", new SimpleDateFormat("yyyy-MM-dd").format((Date) row.get("KSRQ")));
		assertEquals(300, ((Number) row.get("ZCZB")).intValue());
		// A row that fails parsing keeps its old MC.
		assertEquals("乙公司", jdbcTemp1.queryForObject("SELECT MC FROM JC_" + c.code + " WHERE ID = ?", String.class, badDate[1]));

		String errors = "SELECT OPERATE_STATUS || ERROR_REASON FROM JC_" + c.code + "_E WHERE ID = ?";
		// OPERATE_STATUS and ERROR_REASON are joined so one string checks both: the good row's
		// record gets 4, and each failure gets 0 with its new reason.
		assertEquals("4[ZCZB:须为六位以内整数]", jdbcTemp1.queryForObject(errors, String.class, good[0]));
		assertEquals("0[KSRQ:不是标准的日期格式]", jdbcTemp1.queryForObject(errors, String.class, badDate[0]));
		assertEquals("0[ZJHM:身份证件校验不通过]", jdbcTemp1.queryForObject(errors, String.class, badId[0]));
		String group = jdbcTemp1.queryForObject(errors, String.class, noGroup[0]);
		// Checked by parts, since the group message lists several field names.
		assertTrue(group, group.startsWith("0[") && group.contains("统一代码") && group.contains("注册号") && group.endsWith("：必须填写其中一项。]"));

		assertEquals(1, jdbcTemp1.queryForObject("SELECT COUNT(*) FROM SYS_MESSAGE WHERE RECEIVER_ID = 'u-gov' AND CONTENT LIKE ?",
				Integer.class, "%" + file.getName() + "%解析成功%").intValue());
		assertEquals(ends + 1, jdbcTemp1.queryForObject("SELECT COUNT(*) FROM DP_QRTZ_LOG WHERE JOBNAME = 'FileErrorParseJob' AND STATUS = '2'",
				Integer.class).intValue());
	}

	@Test
	public void aFileQueuedWhileTheJobClaimsItsFilesIsParsedNextRun() throws Exception {
		String[] ids = FileParseJobTest.queueWhileAnotherArrives(jdbcTemp1, "DP_QRTZ_ERROR_FILE_PARSE");
		try {
			runJob(JOB.getName());
		} finally {
			// Dropped in finally so a failed run does not leave the trigger firing on later
			// updates.
			jdbcTemp1.execute("DROP TRIGGER ARRIVING_DP_QRTZ_ERROR_FILE_PARSE");
		}
		String status = "SELECT STATUS FROM DP_QRTZ_ERROR_FILE_PARSE WHERE ID = ?";
		// After the first run, the missing queued file is at 4 and the file that arrived mid-claim
		// is still 0; only the second run reaches it.
		assertEquals("4/0", jdbcTemp1.queryForObject(status, String.class, ids[0]) + "/" + jdbcTemp1.queryForObject(status, String.class, ids[1]));
		runJob(JOB.getName());
		assertEquals("4", jdbcTemp1.queryForObject(status, String.class, ids[1]));
	}
}
