/*
 * Tests the questionable-data workflow through MockMvc: records that failed checks are set up as
 * the parse job leaves them, then browsed, corrected, ignored, exported to a workbook and
 * re-uploaded, from the current report page and also from the history and centre pages. batch and
 * question write the fixtures straight into DP_DATA_REPORT_LOG, the catalogue's JC_ and JC_..._E
 * tables and the credit trace index; they are static and package-visible. Each test opens the
 * matching page in its own session first, because before that the endpoints return empty lists or
 * refusals, as several tests check. Trace-index reads need a refresh before them.
 */
package com.telvorix.common.dataReport;

import static com.telvorix.common.dataReport.ReportCatalogue.DEPT_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.common.dataReport.service.EsDataReportService;
import com.telvorix.test.WebTestBase;
import com.wa.framework.common.PropertyConfigurer;
import com.wa.framework.elastic.ESUtils;

import stubs.elastic.EsNodeLauncher;

/**
 * 疑问数据：浏览、修改、忽略、导出、导入修改后的文件
 */
public class ErrorDataReportTest extends WebTestBase {

	/**
	 * Scratch folder for edited exports; changed puts a System.nanoTime prefix on each name so
	 * repeated saves under one name don't overwrite each other.
	 */
	static final File DIR = new File("target/error-in");

	@Autowired
	private JdbcTemplate jdbcTemp1;

	private MockHttpSession session;
	private ReportCatalogue c;
	private String taskCode;

	@Before
	public void setUp() {
		session = new MockHttpSession();
		c = new ReportCatalogue(jdbcTemp1);
		// Every test starts with one unconfirmed batch; the confirmed-batch test swaps in one with
		// confirm status 1.
		taskCode = batch(c, jdbcTemp1, null);
	}

	/** 目录的一个上报批次（DP_DATA_REPORT_LOG），返回批次编号 */
	static String batch(ReportCatalogue c, JdbcTemplate jdbc, String confirmStatus) {
		// Batch code is Q plus the first 12 characters of a fresh ID; report way is 1, and confirm
		// status may be null.
		String taskCode = "Q" + ReportCatalogue.id().substring(0, 12);
		jdbc.update("INSERT INTO DP_DATA_REPORT_LOG (ID, CREATE_DATE, TASK_CODE, REPORT_WAY, CONFIRM_STATUS, LOGIC_TABLE_ID, DEPT_ID, TABLE_VERSION_ID) "
				+ "VALUES (?, SYSDATE, ?, '1', ?, ?, ?, ?)", ReportCatalogue.id(), taskCode, confirmStatus, c.tableId, DEPT_ID, c.versionId);
		return taskCode;
	}

	/** 一条疑问数据，如文件解析任务 FileParseJob 所写：JC_ 中 STATUS 999 的一行、它在 JC_E 中的记录和信用追溯索引中的记录，返回 {记录ID, 数据ID} */
	static String[] question(ReportCatalogue c, JdbcTemplate jdbc, String taskCode, String mc) {
		// The JC_ row with status 999 supplies the data ID; the error record in JC_..._E points to
		// it through DATA_ID, with operate status 0 and the ZCZB reason.
		String dataId = c.insertRow(taskCode, mc, 999), errorId = ReportCatalogue.id();
		jdbc.update("INSERT INTO JC_" + c.code + "_E (ID, DATA_SOURSE, DATA_ID, TASK_CODE, DEPT_ID, ERROR_REASON, ERROR_CODE, OPERATE_STATUS, "
				+ "TABLE_VERSION_ID) VALUES (?, '0', ?, ?, ?, '[ZCZB:须为六位以内整数]', '40001', '0', ?)", errorId, dataId, taskCode, DEPT_ID,
				c.versionId);
		Map<String, Object> content = new HashMap<String, Object>();
		content.put("MC", mc);
		content.put("DATA_ID", dataId);
		// The trace entry is keyed by the error record's ID and carries MC and DATA_ID, which
		// getTaskUploadErrorData returns when the source is 0.
		EsDataReportService.trace(errorId, "JC_" + c.code + "_ERROR", taskCode, "s", content, "i", null, null);
		return new String[] { errorId, dataId };
	}

	/**
	 * Documents written to an Elasticsearch index become searchable only after a refresh, so reads
	 * through ESUtils are preceded by this call.
	 */
	private static void refresh() {
		EsNodeLauncher.start().client().admin().indices().prepareRefresh(ESUtils.CREDIT_TRACE_INDEX).get();
	}

	/** 疑问记录在信用追溯索引中的状态 */
	private static String traceStatus(String errorId) {
		// Takes the first hit for that ID, so an ID with no trace entry throws instead of
		// returning null.
		return (String) new ESUtils().getCreditRraceData(Collections.singletonMap("ID", errorId)).get(0).get("status");
	}

	private String call(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(as("gov", request.session(session))).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	private void openErrorPage() throws Exception {
		// showErrorData true switches to the error view, and queryType is echoed into the model.
		mvc.perform(as("gov", get("/dp/dataReport/dataReport").session(session).param("logicTableId", c.tableId).param("deptId", DEPT_ID)
				.param("versionId", c.versionId).param("showErrorData", "true").param("queryType", "1")))
				.andExpect(view().name("gov/dataReport/dataReportError")).andExpect(model().attribute("queryType", "1"));
	}

	private String operateStatus(String errorId) {
		return jdbcTemp1.queryForObject("SELECT OPERATE_STATUS FROM JC_" + c.code + "_E WHERE ID = ?", String.class, errorId);
	}

	private String editError(String[] question, String... values) throws Exception {
		// values are field/value pairs added as request parameters; only the reply's message is
		// returned.
		MockHttpServletRequestBuilder request = post("/dp/dataReport/editError").param("editId", question[0]).param("dataId", question[1])
				.param("taskCode", taskCode).param("editDataFrom", "0");
		for (int i = 0; i < values.length; i += 2) {
			request.param(values[i], values[i + 1]);
		}
		return JSON.parseObject(call(request)).getString("message");
	}

	private String ignore(String... questions) throws Exception {
		StringBuilder ids = new StringBuilder();
		for (String q : questions) {
			// Builds [&quot;a&quot;,&quot;b&quot;]: the first element opens the bracket and each
			// later one adds a comma; the tests pass each element as errorId|0|errorId.
			ids.append(ids.length() == 0 ? "[" : ",").append("&quot;").append(q).append("&quot;");
		}
		// delOrIgnore false selects ignoring, which sets operate status 2.
		return call(post("/dp/dataReport/chgErrorDataStatus").param("taskCode", taskCode).param("delOrIgnore", "false")
				.param("dataIds", ids + "]"));
	}

	private byte[] export() throws Exception {
		// Returns the raw body: a workbook once the page is open, otherwise a JSON refusal.
		return mvc.perform(as("gov", get("/dp/dataReport/exportData").session(session).param("taskCode", taskCode)
				.param("version", c.versionId).param("tableId", c.tableId))).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsByteArray();
	}

	/** 把导出的文件改动若干单元格（行、列、值）后存为 name */
	private static File changed(byte[] xlsx, String name, Object... cells) throws Exception {
		// cells are (row, column, value) triples, zero-based as in POI; rows must already exist in
		// the export, or getRow returns null. The input bytes are not modified, so one export can
		// be edited several ways.
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			Sheet sheet = wb.getSheetAt(0);
			for (int i = 0; i < cells.length; i += 3) {
				Row row = sheet.getRow((Integer) cells[i]);
				row.createCell((Integer) cells[i + 1]).setCellValue((String) cells[i + 2]);
			}
			DIR.mkdirs();
			File file = new File(DIR, System.nanoTime() + name);
			try (OutputStream out = new FileOutputStream(file)) {
				wb.write(out);
			}
			return file;
		}
	}

	private String upload(File file) throws Exception {
		return upload(file.getPath(), file.getName());
	}

	private String upload(String path, String name) throws Exception {
		// The name travels apart from the path, which lets a test send a name that does not match
		// the file.
		return JSON.parseObject(call(post("/dp/dataReport/uploadErrFile").param("filePathStr", path).param("fileNameStr", name)))
				.getString("message");
	}

	@Test
	public void browsesQuestionableRows() throws Exception {
		// Two records in this batch and one in another; the second is then marked ignored (operate
		// status 2).
		String[] first = question(c, jdbcTemp1, taskCode, "甲公司"), second = question(c, jdbcTemp1, taskCode, "乙公司");
		question(c, jdbcTemp1, batch(c, jdbcTemp1, null), "丙公司");
		jdbcTemp1.update("UPDATE JC_" + c.code + "_E SET OPERATE_STATUS = '2' WHERE ID = ?", second[0]);
		openErrorPage();

		// A total of 2 counts both records of this batch, the ignored one included, and not the
		// other batch's; with length 1 only 甲公司's record is returned.
		JSONObject page = JSON.parseObject(call(get("/dp/dataReport/showUploadError").param("taskCode", taskCode).param("tableId", c.tableId)
				.param("start", "0").param("length", "1")));
		assertEquals(2, page.getIntValue("recordsTotal"));
		JSONObject row = page.getJSONArray("data").getJSONObject(0);
		assertEquals(first[0], row.getString("ID"));
		assertEquals("甲公司", row.getString("MC"));
		// ZCH comes back as an empty string rather than being left out.
		assertEquals("", row.getString("ZCH"));
		assertEquals("[ZCZB:须为六位以内整数]", row.getString("ERROR_REASON"));
		JSONObject ignored = JSON.parseObject(call(get("/dp/dataReport/showUploadError").param("taskCode", taskCode)
				.param("tableId", c.tableId).param("errorDataStatus", "2")));
		assertEquals(second[0], ignored.getJSONArray("data").getJSONObject(0).getString("ID"));

		// 数据区的数据取自 JC_，上传解析阶段（0）的取自信用追溯索引
		assertEquals("甲公司", JSON.parseObject(call(get("/dp/dataReport/getTaskUploadErrorData").param("taskCode", taskCode)
				.param("tableId", c.tableId).param("dataId", first[1] + "|1"))).getString("MC"));
		refresh();
		// Source 0 is looked up by the error record's ID in the trace index, so it needs the
		// refresh above.
		assertEquals(first[1], JSON.parseObject(call(get("/dp/dataReport/getTaskUploadErrorData").param("taskCode", taskCode)
				.param("tableId", c.tableId).param("dataId", first[0] + "|0"))).getString("DATA_ID"));
	}

	@Test
	public void questionableRowsAreEmptyBeforeThePageIsOpened() throws Exception {
		question(c, jdbcTemp1, taskCode, "甲公司");
		// Before the page is opened, both the current and the history listing report zero records.
		assertEquals(0, JSON.parseObject(call(get("/dp/dataReport/showUploadError").param("taskCode", taskCode).param("tableId", c.tableId)))
				.getIntValue("recordsTotal"));
		assertEquals(0, JSON.parseObject(call(get("/dp/historyDataReport/showUploadError").param("taskCode", taskCode)
				.param("tableId", c.tableId).param("deptId", DEPT_ID))).getIntValue("recordsTotal"));
	}

	@Test
	public void exportIsRefusedBeforeThePageIsOpened() throws Exception {
		question(c, jdbcTemp1, taskCode, "甲公司");
		// Exporting before the page is opened returns JSON with result false instead of a
		// workbook.
		assertEquals(false, JSON.parseObject(new String(export())).getBooleanValue("result"));
	}

	@Test
	public void browsesQuestionableRowsOfHistoryAndCentre() throws Exception {
		String[] q = question(c, jdbcTemp1, taskCode, "丁公司");
		// erorData true with confirmStatus 1 opens the history error view and echoes the batch and
		// confirm status.
		mvc.perform(as("gov", get("/dp/historyDataReport/dataReport").session(session).param("taskCode", taskCode).param("logicTableId", c.tableId)
				.param("deptId", DEPT_ID).param("versionId", c.versionId).param("erorData", "true").param("confirmStatus", "1")))
				.andExpect(view().name("gov/dataReport/dataReportHistoryError")).andExpect(model().attribute("taskCode", taskCode))
				.andExpect(model().attribute("confirmStatus", "1"));
		JSONObject page = JSON.parseObject(call(get("/dp/historyDataReport/showUploadError").param("taskCode", taskCode)
				.param("tableId", c.tableId).param("deptId", DEPT_ID)));
		assertEquals(q[0], page.getJSONArray("data").getJSONObject(0).getString("ID"));

		// A new session as admin for the centre page, so nothing stored by the gov session carries
		// over.
		session = new MockHttpSession();
		mvc.perform(as("admin", get("/dp/historyDataReport/toErrorDetailInfo").session(session).param("logicTableId", c.tableId)
				.param("versionId", c.versionId).param("deptId", DEPT_ID))).andExpect(view().name("center/schema/error_detail_info"))
				.andExpect(model().attribute("reportName", c.name)).andExpect(model().attribute("codeList", JSON.toJSONString(ReportCatalogue.CODES)));
		// The centre listing filters on MC containing 丁 and returns the matching record's data ID.
		String centre = mvc.perform(as("admin", get("/dp/historyDataReport/showUploadError").session(session).param("tableId", c.tableId)
				.param("deptId", DEPT_ID).param("tableCoulmnName", "MC").param("tableCoulmnNameValue", "丁"))).andReturn().getResponse()
				.getContentAsString();
		assertEquals(q[1], JSON.parseObject(centre).getJSONArray("data").getJSONObject(0).getString("DATA_ID"));
	}

	@Test
	public void historyPageCorrectsIgnoresExportsAndImports() throws Exception {
		String[] edited = question(c, jdbcTemp1, taskCode, "卯公司"), ignored = question(c, jdbcTemp1, taskCode, "辰公司");
		mvc.perform(as("gov", get("/dp/historyDataReport/dataReport").session(session).param("taskCode", taskCode).param("logicTableId", c.tableId)
				.param("deptId", DEPT_ID).param("versionId", c.versionId).param("erorData", "true"))).andExpect(status().isOk());
		// A four-digit TYDM is enough here, since it fills the TYDM/ZCH pair and stays within
		// length.
		assertEquals("修改数据成功!", JSON.parseObject(call(post("/dp/historyDataReport/editError").param("tableId", c.tableId)
				.param("editId", edited[0]).param("dataId", edited[1]).param("taskCode", taskCode).param("MC", "卯公司").param("TYDM", "9132")))
				.getString("message"));
		assertTrue(JSON.parseObject(call(post("/dp/historyDataReport/chgErrorDataStatus").param("logicTableId", c.tableId)
				.param("taskCode", taskCode).param("delOrIgnore", "false").param("dataIds", "[\"" + ignored[0] + "|0|" + ignored[0] + "\"]")))
				.getBooleanValue("result"));
		// The edited record gets operate status 4 and the ignored one 2.
		assertEquals("4,2", operateStatus(edited[0]) + "," + operateStatus(ignored[0]));

		byte[] export = mvc.perform(as("gov", get("/dp/historyDataReport/exportData").session(session).param("taskCode", taskCode)
				.param("deptId", DEPT_ID))).andReturn().getResponse().getContentAsByteArray();
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(export))) {
			// Cell C2 holds the table code; column F of rows 5 and 6 shows operate status in
			// words, ignored first, then edited.
			assertEquals(c.code, new DataFormatter().formatCellValue(wb.getSheetAt(0).getRow(1).getCell(2)));
			assertEquals("已忽略,已修改", wb.getSheetAt(0).getRow(4).getCell(5).getStringCellValue() + ","
					+ wb.getSheetAt(0).getRow(5).getCell(5).getStringCellValue());
		}
		// The export is re-uploaded unchanged from the history page and accepted.
		assertEquals("文件已上传成功，解析完成后会以系统消息通知，请耐心等待", JSON.parseObject(call(post("/dp/historyDataReport/uploadErrFile")
				.param("tableId", c.tableId).param("filePathStr", changed(export, "h.xlsx").getPath()).param("fileNameStr", "h.xlsx")))
				.getString("message"));
	}

	@Test
	public void correctsARecord() throws Exception {
		String[] q = question(c, jdbcTemp1, taskCode, "戊公司");
		openErrorPage();
		// Start and end dates in two different formats are accepted and stored on the given days.
		assertEquals("修改数据成功!", editError(q, "MC", "戊公司", "TYDM", "913200000000000009", "ZCZB", "5000", "KSRQ", "2024-01-01", "JSRQ", "2024/01/02"));

		Map<String, Object> row = jdbcTemp1.queryForMap("SELECT * FROM JC_" + c.code + " WHERE ID = ?", q[1]);
		// The corrected JC_ row gets status -3, and its error record operate status 4.
		assertEquals(-3, ((Number) row.get("STATUS")).intValue());
		assertEquals("913200000000000009", row.get("TYDM"));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals("2024-01-01,2024-01-02", day.format((Date) row.get("KSRQ")) + "," + day.format((Date) row.get("JSRQ")));
		assertEquals("4", operateStatus(q[0]));
	}

	@Test
	public void correctionKeepsATimeOfDayAtNoon() throws Exception {
		String[] q = question(c, jdbcTemp1, taskCode, "戊公司");
		openErrorPage();
		// A start date with a time is stored with that time, 12:30 here, not cut to the day.
		assertEquals("修改数据成功!", editError(q, "MC", "戊公司", "TYDM", "913200000000000009", "KSRQ", "2024-01-01 12:30:00", "JSRQ", "2024-01-02"));
		assertEquals("2024-01-01 12:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(jdbcTemp1.queryForObject("SELECT KSRQ FROM JC_" + c.code
				+ " WHERE ID = ?", Date.class, q[1])));
	}

	@Test
	public void historyCorrectionKeepsTheTimeOfDay() throws Exception {
		String[] q = question(c, jdbcTemp1, taskCode, "戊公司");
		mvc.perform(as("gov", get("/dp/historyDataReport/dataReport").session(session).param("taskCode", taskCode).param("logicTableId", c.tableId)
				.param("deptId", DEPT_ID).param("versionId", c.versionId).param("erorData", "true"))).andExpect(status().isOk());
		assertEquals("修改数据成功!", JSON.parseObject(call(post("/dp/historyDataReport/editError").param("tableId", c.tableId).param("editId", q[0])
				.param("dataId", q[1]).param("taskCode", taskCode).param("MC", "戊公司").param("TYDM", "9132").param("KSRQ", "2024-01-01 10:30:00")))
				.getString("message"));
		assertEquals("2024-01-01 10:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(jdbcTemp1.queryForObject("SELECT KSRQ FROM JC_" + c.code
				+ " WHERE ID = ?", Date.class, q[1])));
	}

	@Test
	public void correctionIsRefusedForBadDateOrEmptyRequiredGroup() throws Exception {
		String[] q = question(c, jdbcTemp1, taskCode, "己公司");
		// Before the page is opened the edit fails.
		assertEquals("修改数据失败!", editError(q, "MC", "己公司", "TYDM", "913200000000000009"));
		openErrorPage();
		// 2024年1月 matches none of the listed formats; the message names the field by its display
		// name 开始日期.
		assertEquals("【开始日期】的日期格式不正确。目前支持的日期格式有：yyyy-MM-dd，yyyy-MM-dd hh:mm:ss，yyyy/MM/dd，yyyy/MM/dd hh:mm:ss，"
				+ "yyyyMMdd，yyyy年MM月dd日。", editError(q, "MC", "己公司", "TYDM", "913200000000000009", "KSRQ", "2024年1月"));
		// Sending only MC leaves TYDM and ZCH both empty; the check allows the two names in either
		// order.
		String group = editError(q, "MC", "己公司（改）");
		assertTrue(group, group.startsWith("1.【") && group.contains("统一代码") && group.contains("注册号") && group.endsWith("】必须填写其中一项。"));
		// Refused edits leave the JC_ row and the operate status untouched.
		assertEquals("己公司", jdbcTemp1.queryForObject("SELECT MC FROM JC_" + c.code + " WHERE ID = ?", String.class, q[1]));
		assertEquals("0", operateStatus(q[0]));
	}

	@Test
	public void ignoresRecords() throws Exception {
		String[] first = question(c, jdbcTemp1, taskCode, "庚公司"), second = question(c, jdbcTemp1, taskCode, "辛公司"),
				kept = question(c, jdbcTemp1, taskCode, "壬公司");
		openErrorPage();
		// Refreshed before ignoring and again before reading the trace statuses.
		refresh();
		String result = ignore(first[0] + "|0|" + first[0], second[0] + "|0|" + second[0]);
		assertTrue(JSON.parseObject(result).getBooleanValue("result"));
		assertEquals("2,2,0", operateStatus(first[0]) + "," + operateStatus(second[0]) + "," + operateStatus(kept[0]));
		refresh();
		// Ignored records read ignore in the trace index; the untouched one still reads no.
		assertEquals("ignore,ignore,no", traceStatus(first[0]) + "," + traceStatus(second[0]) + "," + traceStatus(kept[0]));
	}

	@Test
	public void confirmedBatchCannotBeCorrectedOrIgnored() throws Exception {
		// Replaces the setUp batch with one whose confirm status is 1.
		taskCode = batch(c, jdbcTemp1, "1");
		String[] q = question(c, jdbcTemp1, taskCode, "癸公司");
		openErrorPage();
		assertEquals("该批次已手动确认或自动确认，不能修改", editError(q, "MC", "癸公司（改）", "TYDM", "913200000000000009"));
		assertEquals("该批次已手动确认或自动确认，不能修改", JSON.parseObject(ignore(q[0] + "|0|" + q[0])).getString("message"));
		assertEquals("癸公司", jdbcTemp1.queryForObject("SELECT MC FROM JC_" + c.code + " WHERE ID = ?", String.class, q[1]));
		assertEquals("0", operateStatus(q[0]));
	}

	@Test
	public void exportsQuestionableRowsInTheImportLayout() throws Exception {
		String[] q = question(c, jdbcTemp1, taskCode, "子公司");
		openErrorPage();
		// Layout: row 1 holds titles in C–F, row 2 the table code, name and department code, row 3
		// the column codes, row 4 display names, and data starts at row 5; the first two columns,
		// DATA_ID and ID, are hidden.
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(export()))) {
			Sheet sheet = wb.getSheetAt(0);
			DataFormatter f = new DataFormatter();
			assertEquals("TABLECODE,TABLENAME,DEPARTMENTCODE,DEPARTMENTNAME", f.formatCellValue(sheet.getRow(0).getCell(2)) + ","
					+ f.formatCellValue(sheet.getRow(0).getCell(3)) + "," + f.formatCellValue(sheet.getRow(0).getCell(4)) + ","
					+ f.formatCellValue(sheet.getRow(0).getCell(5)));
			assertEquals(c.code + "," + c.name + ",1001", f.formatCellValue(sheet.getRow(1).getCell(2)) + ","
					+ f.formatCellValue(sheet.getRow(1).getCell(3)) + "," + f.formatCellValue(sheet.getRow(1).getCell(4)));
			StringBuilder codes = new StringBuilder(), data = new StringBuilder();
			// Column 6, OPERATE_TIME, is left out of the data check.
			for (int i = 0; i < 14; i++) {
				codes.append(f.formatCellValue(sheet.getRow(2).getCell(i))).append(',');
				data.append(i == 6 ? "" : f.formatCellValue(sheet.getRow(4).getCell(i))).append(',');
			}
			assertEquals("DATA_ID,ID,ERROR_REASON,TASK_CODE,REPORT_WAY,OPERATE_STATUS,OPERATE_TIME,MC,TYDM,ZCH,ZJHM,ZCZB,KSRQ,JSRQ,", codes.toString());
			assertEquals("错误原因", f.formatCellValue(sheet.getRow(3).getCell(2)));
			// Report way reads 手动录入 and operate status 未处理; TYDM is the value insertRow stored.
			assertEquals(q[1] + "," + q[0] + ",[ZCZB:须为六位以内整数]," + taskCode + ",手动录入,未处理,,子公司,913200000000000000,,,,,,",
					data.toString());
			assertTrue(sheet.isColumnHidden(0) && sheet.isColumnHidden(1) && !sheet.isColumnHidden(2));
			// Five physical rows: four header rows and the single record.
			assertEquals(5, sheet.getPhysicalNumberOfRows());
		}
	}

	@Test
	public void uploadsACorrectedFileForParsing() throws Exception {
		question(c, jdbcTemp1, taskCode, "丑公司");
		openErrorPage();
		// Cell (4, 11) is ZCZB in the first data row, set to 5000.
		File file = changed(export(), "疑问数据.xlsx", 4, 11, "5000");
		assertEquals("文件已上传成功，解析完成后会以系统消息通知，请耐心等待", upload(file));

		Map<String, Object> queued = jdbcTemp1.queryForMap("SELECT * FROM DP_QRTZ_ERROR_FILE_PARSE WHERE LOGIN_TABLE_ID = ?", c.tableId);
		assertEquals(0, ((Number) queued.get("STATUS")).intValue());
		assertEquals("JC_" + c.code, queued.get("TABLE_CODE"));
		assertEquals(String.join(",", ReportCatalogue.CODES), queued.get("TABLE_COLUMN_CODE"));
		assertEquals("u-gov", queued.get("CREATE_USER"));
		File copy = new File((String) queued.get("FILE_PATH"));
		assertEquals(file.length(), copy.length());
		// The copy lands under upload.file.path, in errorDataImport/ followed by today's date as
		// yyyyMMdd.
		assertEquals(new File(PropertyConfigurer.getValue("upload.file.path") + "errorDataImport/"
				+ new SimpleDateFormat("yyyyMMdd").format(new Date())).getAbsoluteFile(), copy.getParentFile().getAbsoluteFile());
	}

	@Test
	public void uploadIsRefusedWhenTheFileDoesNotFitTheExport() throws Exception {
		question(c, jdbcTemp1, taskCode, "寅公司");
		openErrorPage();
		byte[] export = export();
		// A fresh session makes the next upload fail, as before the page is opened; openErrorPage
		// afterwards restores it.
		session = new MockHttpSession();
		assertEquals("上传失败！", upload(changed(export, "a.xlsx")));
		openErrorPage();
		File xls = new File(DIR, "疑问数据.xls");
		// The same export saved as .xls is refused for its type.
		Files.write(xls.toPath(), export);
		assertEquals("上传的文件类型不正确！", upload(xls));
		File big = new File(DIR, "大文件.xlsx");
		try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
			raf.setLength(21L * 1024 * 1024);
		}
		assertEquals("上传的excel文件不能超过20M！", upload(big));
		File broken = new File(DIR, "损坏.xlsx");
		Files.write(broken.toPath(), "not a workbook".getBytes());
		assertEquals("读取文件失败！", upload(broken));
		// With every error record deleted, a fresh export has headers but no data rows.
		jdbcTemp1.update("DELETE FROM JC_" + c.code + "_E");
		assertEquals("请上传至少要有一条数据的文件！", upload(changed(export(), "b.xlsx")));
		// The remaining cases edit the earlier export: title cell D1, table code C2, department
		// code E2, and JSRQ's code in N3 replaced by XXXX.
		assertEquals("标题行内容不正确，请使用标准模板！", upload(changed(export, "c.xlsx", 0, 3, "TABLE_NAME")));
		assertEquals("[tablecode]值应该为：[" + c.code + "] ", upload(changed(export, "d.xlsx", 1, 2, "OTHER")));
		assertEquals("[departmentcode]值应该为：[1001] ", upload(changed(export, "e.xlsx", 1, 4, "9999")));
		assertEquals("表字段与数据库不匹配，请使用标准模板！", upload(changed(export, "f.xlsx", 2, 13, "XXXX")));
		File good = changed(export, "g.xlsx");
		// A name with ../ prefixes is refused even though the path points at a valid file.
		assertEquals("上传的文件名不正确！", upload(good.getPath(), "../../../" + good.getName()));
		// None of the refused uploads may have been queued.
		assertEquals(0, jdbcTemp1.queryForObject("SELECT COUNT(*) FROM DP_QRTZ_ERROR_FILE_PARSE WHERE LOGIN_TABLE_ID = ?", Integer.class,
				c.tableId).intValue());
	}
}
