/*
 * Tests FileParseJob from upload to results. upload opens the report page as gov and posts a
 * template built by ReportCatalogue, which queues a DP_QRTZ_FILE_PARSE row whose TASK_CODE names
 * the batch; runJob then parses that row on demand. The checks cover the queue row's counts,
 * stored and questionable rows in the JC_ table and its _E table, and DP_DATA_SIZE. They also
 * cover the message to the uploader, the process log, trace documents in Elasticsearch and the
 * error file for rows that cannot be stored. ArrivingFile is an H2 trigger that queues one more
 * file during the job's own update, so tests can check that such a file waits for the next run.
 */
package com.telvorix.common.dataReport;

import static com.telvorix.common.dataReport.ReportCatalogue.DEPT_ID;
import static com.telvorix.common.dataReport.ReportCatalogue.goodRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.h2.api.Trigger;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.telvorix.test.WebTestBase;
import com.wa.framework.elastic.ESUtils;

public class FileParseJobTest extends WebTestBase {

	@Autowired
	private JdbcTemplate jdbcTemp1;

	/** 以 gov 打开上报页并上传，返回批次编号 */
	private String upload(ReportCatalogue c, boolean xlsx, String[]... rows) throws Exception {
		// The page request and the upload share this one session.
		MockHttpSession session = new MockHttpSession();
		mvc.perform(as("gov", get("/dp/dataReport/dataReport").session(session).param("logicTableId", c.tableId).param("deptId", DEPT_ID)
				.param("versionId", c.versionId)));
		File file = c.template(new File("work/upload-in"), xlsx, rows);
		mvc.perform(as("gov", post("/dp/dataReport/uploadFile").session(session).param("filePathStr", file.getPath())
				.param("fileNameStr", file.getName()).param("versionId", c.versionId))).andExpect(status().isOk());
		// Each test builds a fresh catalogue, so exactly one queue row is expected; queryForObject
		// throws if it finds none or more than one.
		return jdbcTemp1.queryForObject("SELECT TASK_CODE FROM DP_QRTZ_FILE_PARSE WHERE LOGIN_TABLE_ID = ?", String.class, c.tableId);
	}

	private Map<String, Object> parse(String taskCode) {
		return jdbcTemp1.queryForMap("SELECT * FROM DP_QRTZ_FILE_PARSE WHERE TASK_CODE = ?", taskCode);
	}

	private int count(String sql, Object... args) {
		return jdbcTemp1.queryForObject(sql, Integer.class, args);
	}

	/** 该批次写入追溯索引的文档（索引刷新前稍等） */
	private static List<Map<String, Object>> traces(String taskCode, String tableName, int expected) throws InterruptedException {
		Map<String, String> filter = new HashMap<String, String>();
		filter.put("taskcode", taskCode);
		filter.put("tablename", tableName);
		List<Map<String, Object>> traces = new ESUtils().getCreditRraceData(filter);
		// Polls up to 50 times at 200 ms, about ten seconds, until enough traces appear, then
		// returns what it has so the caller's size assertion reports any shortfall.
		for (int i = 0; i < 50 && traces.size() < expected; i++) {
			Thread.sleep(200);
			traces = new ESUtils().getCreditRraceData(filter);
		}
		return traces;
	}

	private static String[] row(String mc, int column, String value) {
		// Starts from a passing row and overwrites one column; for example, row("丙公司", 4,
		// "1234567") puts a seven-digit value in column 4, which the first test expects to fail
		// the ZCZB rule.
		String[] row = goodRow(mc);
		row[column] = value;
		return row;
	}

	@Test
	public void parsesAnUploadedXlsxIntoTheCatalogue() throws Exception {
		ReportCatalogue c = new ReportCatalogue(jdbcTemp1);
		// Two good rows and one bad one, so two rows should be stored and one should be
		// questionable.
		String taskCode = upload(c, true, goodRow("甲公司"), goodRow("乙公司"), row("丙公司", 4, "1234567"));
		int ends = count("SELECT COUNT(*) FROM DP_QRTZ_LOG WHERE JOBNAME = 'FileParseJob' AND STATUS = '2'");
		runJob("fileParseJobDetail");

		Map<String, Object> parse = parse(taskCode);
		assertEquals(2, ((Number) parse.get("STATUS")).intValue());
		assertEquals(2, ((Number) parse.get("PARSE_CNT_SUCCESS")).intValue());
		assertEquals(1, ((Number) parse.get("PARSE_CNT_FAIL")).intValue());
		assertEquals(ends + 1, count("SELECT COUNT(*) FROM DP_QRTZ_LOG WHERE JOBNAME = 'FileParseJob' AND STATUS = '2'"));

		String table = "JC_" + c.code;
		// Stored rows are expected at STATUS 9 and the questionable row at STATUS 999, each tagged
		// with the batch and version.
		assertEquals(2, count("SELECT COUNT(*) FROM " + table + " WHERE STATUS = 9 AND TASK_CODE = ? AND TABLE_VERSION_ID = ?", taskCode, c.versionId));
		String questionable = jdbcTemp1.queryForObject("SELECT ID FROM " + table + " WHERE STATUS = 999 AND MC = '丙公司'", String.class);
		Map<String, Object> error = jdbcTemp1.queryForMap("SELECT * FROM " + table + "_E WHERE DATA_ID = ?", questionable);
		assertEquals("[ZCZB:须为六位以内整数]", error.get("ERROR_REASON"));
		assertEquals("40001", error.get("ERROR_CODE"));
		assertEquals(DEPT_ID, error.get("DEPT_ID"));

		Map<String, Object> size = jdbcTemp1.queryForMap("SELECT SUCCESS_SIZE, FAIL_SIZE FROM DP_DATA_SIZE WHERE TASK_CODE = ?", taskCode);
		assertEquals("2/1", size.get("SUCCESS_SIZE") + "/" + size.get("FAIL_SIZE"));
		String message = jdbcTemp1.queryForObject("SELECT CONTENT FROM SYS_MESSAGE WHERE INSTANCE_ID = ? AND RECEIVER_ID = 'u-gov'", String.class,
				taskCode);
		assertTrue(message, message.contains("入库量<span style=\"color:blue\">2</span>，疑问量<span style=\"color:blue\">1</span>"));
		assertEquals(1, count("SELECT COUNT(*) FROM DP_PROCESS_PROCEDURE_LOG WHERE TASK_CODE = ? AND END_TIME IS NOT NULL", taskCode));

		// The questionable row's trace is filed under the _ERROR table name, and the stored rows'
		// traces under the plain table name.
		assertEquals(1, traces(taskCode, table + "_ERROR", 1).size());
		// 追溯内容里的日期为文本
		Map<?, ?> content = (Map<?, ?>) traces(taskCode, table, 2).get(0).get("content");
		assertEquals("2024-01-01 00:00:00", content.get("I_KSRQ"));
	}

	@Test
	public void parsesAnUploadedXls() throws Exception {
		ReportCatalogue c = new ReportCatalogue(jdbcTemp1);
		// Column 3 gets an ID number that fails the check, and column 1 a 19-character value; that
		// last row is expected in the error file rather than the table, so only two rows reach the
		// table.
		String taskCode = upload(c, false, goodRow("丁公司"), row("戊公司", 3, "110101199003071234"), row("己公司", 1, "9132000000000000001"));
		runJob("fileParseJobDetail");

		assertEquals(2, ((Number) parse(taskCode).get("STATUS")).intValue());
		String table = "JC_" + c.code;
		assertEquals(2, count("SELECT COUNT(*) FROM " + table + " WHERE TASK_CODE = ? AND TABLE_VERSION_ID = ?", taskCode, c.versionId));
		assertEquals("[ZJHM:身份证件校验不通过]", jdbcTemp1.queryForObject("SELECT E.ERROR_REASON FROM " + table + "_E E JOIN " + table
				+ " T ON T.ID = E.DATA_ID WHERE T.MC = '戊公司'", String.class));
		// The error file path comes from DP_ERROR_UPLOAD_FILE, and for an xls upload the file is
		// read as xls.
		File errors = new File(jdbcTemp1.queryForObject("SELECT FILE_PATH FROM DP_ERROR_UPLOAD_FILE WHERE TASK_CODE = ?", String.class, taskCode));
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(errors))) {
			assertEquals("己公司", wb.getSheetAt(0).getRow(4).getCell(0).getStringCellValue());
		}
	}

	@Test
	public void writesTheRowsThatCannotBeStoredToAnErrorFile() throws Exception {
		ReportCatalogue c = new ReportCatalogue(jdbcTemp1);
		// This name is too long for storage, so the row is expected to go to the error file
		// instead of the table.
		String tooLong = "名称超过二十个字的一家公司名称名称名称名称";
		String taskCode = upload(c, true, goodRow("己公司"), goodRow(tooLong));
		runJob("fileParseJobDetail");
		assertEquals(1, ((Number) parse(taskCode).get("PARSE_CNT_SUCCESS")).intValue());

		MockHttpSession session = new MockHttpSession();
		String check = mvc.perform(as("gov", get("/dp/task/checkErrorFile").session(session).param("taskCode", taskCode))).andReturn()
				.getResponse().getContentAsString();
		assertTrue(JSON.parseObject(check).getBooleanValue("result"));
		byte[] file = mvc.perform(as("gov", get("/dp/task/downLoadErrorFile").session(session).param("taskCode", taskCode)))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(file))) {
			Sheet sheet = wb.getSheetAt(0);
			assertEquals(c.name, sheet.getSheetName());
			// Last row index 4 means the single failed row follows the header rows, with the MC
			// header on row 2.
			assertEquals(4, sheet.getLastRowNum());
			assertEquals("MC", sheet.getRow(2).getCell(0).getStringCellValue());
			assertEquals(tooLong, sheet.getRow(4).getCell(0).getStringCellValue());
		}
		// An unknown task code should report that no error file exists.
		assertEquals(false, JSON.parseObject(mvc.perform(as("gov", get("/dp/task/checkErrorFile").param("taskCode", "none"))).andReturn()
				.getResponse().getContentAsString()).getBooleanValue("result"));
	}

	@Test
	public void aQueuedFileMissingOnDiskIsMarkedSo() throws Exception {
		String id = ReportCatalogue.id();
		// The path does not exist on disk; the row carries this machine's address, as the job run
		// here is expected to pick it up.
		jdbcTemp1.update("INSERT INTO DP_QRTZ_FILE_PARSE (ID, TASK_CODE, FILE_PATH, STATUS, FILE_STORAGE_HOST_ADDRESS) VALUES (?, ?, ?, 0, ?)",
				id, "M" + id.substring(0, 12), "work/none/" + id + ".xlsx", InetAddress.getLocalHost().getHostAddress());
		runJob("fileParseJobDetail");
		Map<String, Object> parse = jdbcTemp1.queryForMap("SELECT STATUS, PARSE_TIME_END FROM DP_QRTZ_FILE_PARSE WHERE ID = ?", id);
		// A missing file is expected to end at STATUS 4 with an end time set.
		assertEquals(4, ((Number) parse.get("STATUS")).intValue());
		assertNotNull(parse.get("PARSE_TIME_END"));
	}

	/** 在取文件后、标记“解析中”的 UPDATE 之前，再排入一个待解析文件（如同此刻另有上传） */
	public static class ArrivingFile implements Trigger {
		/**
		 * H2 creates the trigger instance itself, so the test hands over the ID through this
		 * static volatile field.
		 */
		static volatile String id;
		private String table;

		@Override
		public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) {
			// Keeps the table name so one class serves both queue tables.
			table = tableName;
		}

		@Override
		public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
			String arriving = id;
			// Taking the ID and clearing it before the insert means only the first update fires an
			// insert; every later update, including the rest of the job's, passes through.
			id = null;
			if (arriving != null) {
				try (PreparedStatement insert = conn.prepareStatement("INSERT INTO " + table
						+ " (ID, TASK_CODE, FILE_PATH, STATUS, FILE_STORAGE_HOST_ADDRESS) VALUES (?, ?, ?, 0, ?)")) {
					insert.setString(1, arriving);
					// A prefix differs from the M of the pre-queued row, keeping the two TASK_CODE
					// values apart.
					insert.setString(2, "A" + arriving.substring(0, 12));
					insert.setString(3, "work/none/" + arriving + ".xlsx");
					insert.setString(4, InetAddress.getLocalHost().getHostAddress());
					insert.executeUpdate();
				} catch (java.net.UnknownHostException e) {
					// fire may only throw SQLException, so getLocalHost's UnknownHostException is
					// wrapped.
					throw new SQLException(e);
				}
			}
		}
	}

	/** 在 table 上排入一个磁盘上没有的待解析文件，运行 job 时另有一个文件到来；返回两者的 ID */
	static String[] queueWhileAnotherArrives(JdbcTemplate jdbc, String table) throws Exception {
		String queued = ReportCatalogue.id();
		jdbc.update("INSERT INTO " + table + " (ID, TASK_CODE, FILE_PATH, STATUS, FILE_STORAGE_HOST_ADDRESS) VALUES (?, ?, ?, 0, ?)", queued,
				"M" + queued.substring(0, 12), "work/none/" + queued + ".xlsx", InetAddress.getLocalHost().getHostAddress());
		ArrivingFile.id = ReportCatalogue.id();
		// The trigger is named ARRIVING_ plus the table name, and callers must drop it after the
		// run, as both tests do in finally.
		jdbc.execute("CREATE TRIGGER ARRIVING_" + table + " BEFORE UPDATE ON " + table + " CALL \"" + ArrivingFile.class.getName() + "\"");
		return new String[] { queued, ArrivingFile.id };
	}

	@Test
	public void aFileQueuedWhileTheJobClaimsItsFilesIsParsedNextRun() throws Exception {
		String[] ids = queueWhileAnotherArrives(jdbcTemp1, "DP_QRTZ_FILE_PARSE");
		try {
			runJob("fileParseJobDetail");
		} finally {
			jdbcTemp1.execute("DROP TRIGGER ARRIVING_DP_QRTZ_FILE_PARSE");
		}
		String status = "SELECT STATUS FROM DP_QRTZ_FILE_PARSE WHERE ID = ?";
		// The first run leaves the missing queued file at 4 and the file that arrived at 0, then a
		// second run must bring the latter to 4.
		assertEquals("4/0", jdbcTemp1.queryForObject(status, String.class, ids[0]) + "/" + jdbcTemp1.queryForObject(status, String.class, ids[1]));
		runJob("fileParseJobDetail");
		assertEquals("4", jdbcTemp1.queryForObject(status, String.class, ids[1]));
	}
}
