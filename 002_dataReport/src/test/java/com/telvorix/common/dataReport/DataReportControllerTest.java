/*
 * Drives the data-report controller end to end through MockMvc as the "gov" user: opening the
 * report page, listing, adding, editing and soft-deleting rows, checking batch confirmation,
 * serving template files, and queuing uploaded files for parsing. Each test builds its own
 * catalogue in setUp, writes rows straight into its JC_ table with JdbcTemplate, then checks the
 * JSON replies and the database. Save and upload are refused until openPage has run in the same
 * session, so tests that use them open the page first, and two tests assert the refusal before
 * doing so.
 */
package com.telvorix.common.dataReport;

import static com.telvorix.common.dataReport.ReportCatalogue.DEPT_ID;
import static com.telvorix.common.dataReport.ReportCatalogue.DEPT_NAME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.test.WebTestBase;
import com.wa.framework.common.PropertyConfigurer;

public class DataReportControllerTest extends WebTestBase {

	@Autowired
	private JdbcTemplate jdbcTemp1;

	/**
	 * One mock session per test; call and openPage both attach it, so whatever opening the page
	 * stores in the session carries over to later requests.
	 */
	private MockHttpSession session;
	private ReportCatalogue c;

	@Before
	public void setUp() {
		session = new MockHttpSession();
		c = new ReportCatalogue(jdbcTemp1);
	}

	private String call(MockHttpServletRequestBuilder request) throws Exception {
		// Every request goes out as the gov user with the shared session and must return 200; the
		// body comes back as text for JSON parsing.
		return mvc.perform(as("gov", request.session(session))).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsString();
	}

	private ResultActions openPage() throws Exception {
		// reportWay 1 is shown in the model as 文件上传, and errorTaskCode false marks a catalogue
		// that was found; an unknown logicTableId flips it to true.
		return mvc.perform(as("gov", get("/dp/dataReport/dataReport").session(session).param("logicTableId", c.tableId)
				.param("deptId", DEPT_ID).param("versionId", c.versionId).param("reportWay", "1")))
				.andExpect(view().name("gov/dataReport/dataReport")).andExpect(model().attribute("errorTaskCode", false));
	}

	private JSONObject list(String... params) throws Exception {
		MockHttpServletRequestBuilder request = get("/dp/dataReport/list").param("tableId", c.tableId);
		// params are name/value pairs, so an odd count throws on params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return JSON.parseObject(call(request));
	}

	/**
	 * Appends each row's MC with a trailing comma, so a single match gives "甲公司,".
	 */
	private static String names(JSONObject list) {
		StringBuilder names = new StringBuilder();
		for (Object row : list.getJSONArray("data")) {
			names.append(((JSONObject) row).getString("MC")).append(',');
		}
		return names.toString();
	}

	private String upload(File file) throws Exception {
		// The local path and name go in as filePathStr and fileNameStr; only the message field of
		// the reply is returned.
		return JSON.parseObject(call(post("/dp/dataReport/uploadFile").param("filePathStr", file.getPath())
				.param("fileNameStr", file.getName()).param("versionId", c.versionId).param("tableStatus", "0"))).getString("message");
	}

	private String save(String mc, String tydm) throws Exception {
		// Sends only MC, TYDM and KSRQ, so every other column, ZCH included, is left empty.
		return JSON.parseObject(call(post("/dp/dataReport/save").param("version", c.versionId).param("tableStatus", "0")
				.param("MC", mc).param("TYDM", tydm).param("KSRQ", "2024-01-01 00:00:00"))).getString("message");
	}

	@Test
	public void browsesTheRowsOfACatalogue() throws Exception {
		// Statuses 9 and 0 appear in the default list; 999 and -2 do not, and the -2 row is
		// reached by filtering with reprotDataStatus 3.
		c.insertRow("B1", "甲公司", 9);
		c.insertRow("B1", "乙公司", 0);
		c.insertRow("B1", "丙公司", 999);
		c.insertRow("B2", "丁公司", -2);
		openPage().andExpect(model().attribute("deptName", DEPT_NAME)).andExpect(model().attribute("reportName", c.name))
				.andExpect(model().attribute("reportWay", "文件上传"))
				.andExpect(model().attribute("templateFilePath", c.version + "-" + DEPT_NAME + "-" + c.name))
				.andExpect(model().attribute("codeList", JSON.toJSONString(ReportCatalogue.CODES)));

		JSONObject all = list();
		// A total of 2 shows the 999 and -2 rows are left out of the default list.
		assertEquals(2, all.getIntValue("recordsTotal"));
		assertTrue(names(all).contains("甲公司") && names(all).contains("乙公司"));
		// The partial value 甲 matches on the MC column.
		assertEquals("甲公司,", names(list("tableCoulmn", "MC", "coulmnValue", "甲")));
		assertEquals("丁公司,", names(list("reprotDataStatus", "3")));
		// start 1 with length 1 pages over the same two rows: the total stays 2 while one row is
		// returned.
		JSONObject secondPage = list("start", "1", "length", "1");
		assertEquals(2, secondPage.getIntValue("recordsTotal"));
		assertEquals(1, secondPage.getJSONArray("data").size());

		mvc.perform(as("gov", get("/dp/dataReport/dataReport").session(session).param("logicTableId", "none").param("deptId", DEPT_ID)))
				.andExpect(model().attribute("errorTaskCode", true));
	}

	@Test
	public void listsTheRowsOfAStatusGivenByItsValue() throws Exception {
		c.insertRow("B3", "甲公司", 9);
		c.insertRow("B3", "乙公司", 0);
		openPage();
		// Status 9 is matched here by its own value, unlike 3, which selects the -2 rows.
		assertEquals("甲公司,", names(list("reprotDataStatus", "9")));
	}

	@Test
	public void addsARecordByHand() throws Exception {
		openPage();
		assertEquals("新增数据成功!", save("戊公司", "913200000000000001"));

		// The saved row carries insert type 0, the catalogue version, department code 1001 and the
		// user id u-gov.
		Map<String, Object> row = jdbcTemp1.queryForMap("SELECT * FROM JC_" + c.code + " WHERE MC = '戊公司'");
		assertEquals("0", row.get("INSERT_TYPE"));
		assertEquals(c.versionId, row.get("TABLE_VERSION_ID"));
		assertEquals("1001", row.get("DEPT_CODE"));
		assertEquals("u-gov", row.get("CREATE_USER"));
		// The row's task code links it to a report log with way 0, as against 1 for uploads, and
		// to exactly one process log entry.
		String taskCode = (String) row.get("TASK_CODE");
		assertEquals("0", jdbcTemp1.queryForObject("SELECT REPORT_WAY FROM DP_DATA_REPORT_LOG WHERE TASK_CODE = ?", String.class, taskCode));
		assertEquals(1, jdbcTemp1.queryForObject("SELECT COUNT(*) FROM DP_PROCESS_PROCEDURE_LOG WHERE TASK_CODE = ?", Integer.class, taskCode).intValue());
	}

	@Test
	public void manualRecordIsRefusedWithoutPageGroupOrFittingLength() throws Exception {
		// In a session where the page has not been opened, the same save fails.
		assertEquals("新增数据失败!", save("己公司", "913200000000000002"));
		openPage();
		// An empty TYDM together with the empty ZCH leaves the pair blank; the message numbers the
		// broken rule as 1.
		String group = save("己公司", "");
		assertTrue(group, group.matches("1\\.【(统一代码、注册号|注册号、统一代码)】必须填写其中一项。"));
		// This name is 21 characters, one over MC's limit of 20, and the message names the field
		// by its display name.
		assertEquals("[名称] 的值太大", save("名称超过二十个字的一家公司名称名称名称名称", "913200000000000002"));
		// None of the three refused saves may leave a row behind.
		assertEquals(0, jdbcTemp1.queryForObject("SELECT COUNT(*) FROM JC_" + c.code, Integer.class).intValue());
	}

	@Test
	public void editsARecord() throws Exception {
		// insertRow returns the new row's ID; the batch code is E plus the catalogue code.
		String taskCode = "E" + c.code, id = c.insertRow(taskCode, "庚公司", 9);
		openPage();
		// To fetch a row for editing, the ID is sent with a |s suffix.
		assertEquals("庚公司", JSON.parseObject(call(get("/dp/dataReport/getEditData").param("editId", id + "|s").param("tableId", c.tableId)))
				.getString("MC"));
		String result = call(post("/dp/dataReport/edit").param("editId", id).param("editDataFrom", "loadData").param("isReportViewEdit", "0")
				.param("taskCode", taskCode).param("dataStatus", "1").param("MC", "庚公司（更名）").param("TYDM", "913200000000000003"));
		assertEquals("修改数据成功!", JSON.parseObject(result).getString("message"));

		Map<String, Object> row = jdbcTemp1.queryForMap("SELECT MC, STATUS FROM JC_" + c.code + " WHERE ID = ?", id);
		assertEquals("庚公司（更名）", row.get("MC"));
		// An edited row is stored with status -3.
		assertEquals(-3, ((Number) row.get("STATUS")).intValue());
		// 改过的数据（-3）计入失败数
		assertEquals(1, jdbcTemp1.queryForObject("SELECT FAIL_SIZE FROM DP_DATA_SIZE WHERE TASK_CODE = ?", Integer.class, taskCode).intValue());
		// The batch's DP_DATA_SIZE row is also stamped with the catalogue version.
		assertEquals(c.versionId, jdbcTemp1.queryForObject("SELECT TABLE_VERSION_ID FROM DP_DATA_SIZE WHERE TASK_CODE = ?", String.class, taskCode));
	}

	@Test
	public void deletesRecordsSoftly() throws Exception {
		// Three rows in one batch; only the first two are deleted.
		String id1 = c.insertRow("D1", "辛公司", 9), id2 = c.insertRow("D1", "壬公司", 9), kept = c.insertRow("D1", "癸公司", 9);
		// The IDs go out as a JSON array whose quotes are HTML-escaped as &quot;.
		String result = call(post("/dp/dataReport/delete").param("ids", "[&quot;" + id1 + "&quot;,&quot;" + id2 + "&quot;]")
				.param("tableId", c.tableId));
		assertTrue(JSON.parseObject(result).getBooleanValue("result"));
		List<Integer> statuses = jdbcTemp1.queryForList("SELECT STATUS FROM JC_" + c.code + " WHERE ID IN (?, ?, ?) ORDER BY MC",
				Integer.class, id1, id2, kept);
		// Deleted rows switch to status -2 rather than being removed, while the kept row stays at
		// 9 and sorts between the other two by MC.
		assertEquals("[-2, 9, -2]", statuses.toString());
	}

	@Test
	public void tellsWhichBatchesAreConfirmed() throws Exception {
		// Both codes are a letter plus 12 characters of a fresh ID, and the different letters keep
		// them apart.
		String confirmed = "C" + ReportCatalogue.id().substring(0, 12), open = "O" + ReportCatalogue.id().substring(0, 12);
		jdbcTemp1.update("INSERT INTO DP_DATA_REPORT_LOG (ID, TASK_CODE, CONFIRM_STATUS, LOGIC_TABLE_ID) VALUES (?, ?, '1', ?)",
				ReportCatalogue.id(), confirmed, c.tableId);
		jdbcTemp1.update("INSERT INTO DP_DATA_REPORT_LOG (ID, TASK_CODE, LOGIC_TABLE_ID) VALUES (?, ?, ?)", ReportCatalogue.id(), open, c.tableId);
		// When any code in the list is confirmed, result is false and message holds that code; a
		// list of only unconfirmed codes gives true.
		JSONObject both = JSON.parseObject(call(post("/dp/dataReport/checkTaskCode").param("taskCodes",
				JSON.toJSONString(new String[] { confirmed, open }))));
		assertEquals(false, both.getBoolean("result"));
		assertEquals(confirmed, both.getString("message"));
		assertEquals(true, JSON.parseObject(call(post("/dp/dataReport/checkTaskCode").param("taskCodes", "[\"" + open + "\"]"))).getBoolean("result"));
	}

	@Test
	public void checksAndDownloadsTheTemplate() throws Exception {
		// Templates live under template.file.path and are named version-department-catalogue plus
		// an extension, the same name the page exposes as templateFilePath.
		String base = PropertyConfigurer.getValue("template.file.path");
		String template = c.version + "-" + DEPT_NAME + "-" + c.name;
		new File(base).mkdirs();
		// Four files are created; once the .xml one is deleted checkFile reports false, so the
		// check requires at least that file.
		for (String type : new String[] { ".xls", ".xlsx", ".txt", ".xml" }) {
			Files.write(new File(base + template + type).toPath(), ("模板" + type).getBytes("UTF-8"));
		}
		assertTrue(JSON.parseObject(call(get("/dp/dataReport/checkFile").param("filePath", template))).getBooleanValue("result"));
		// downLoadFile returns the stored bytes unchanged, which the byte-for-byte comparison
		// confirms.
		byte[] body = mvc.perform(as("gov", get("/dp/dataReport/downLoadFile").param("filePath", template + ".xlsx")))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		assertArrayEquals("模板.xlsx".getBytes("UTF-8"), body);

		// A leading ../ makes checkFile return false for a name that otherwise matches.
		assertEquals(false, JSON.parseObject(call(get("/dp/dataReport/checkFile").param("filePath", "../" + template))).getBooleanValue("result"));
		new File(base + template + ".xml").delete();
		assertEquals(false, JSON.parseObject(call(get("/dp/dataReport/checkFile").param("filePath", template))).getBooleanValue("result"));
	}

	@Test
	public void uploadsAFileForParsing() throws Exception {
		// template writes an upload file for this catalogue with the given rows; true yields the
		// .xlsx form and false the .xls form.
		File file = c.template(new File("work/upload-in"), true, ReportCatalogue.goodRow("子公司"), ReportCatalogue.goodRow("丑公司"));
		openPage();
		assertEquals("文件已上传成功，解析完成后会以系统消息通知，请耐心等待", upload(file));

		// The upload is queued with status 0, the JC_ table code and the column codes joined with
		// commas.
		Map<String, Object> queued = jdbcTemp1.queryForMap("SELECT * FROM DP_QRTZ_FILE_PARSE WHERE LOGIN_TABLE_ID = ?", c.tableId);
		assertEquals(0, ((Number) queued.get("STATUS")).intValue());
		assertEquals("JC_" + c.code, queued.get("TABLE_CODE"));
		assertEquals(String.join(",", ReportCatalogue.CODES), queued.get("TABLE_COLUMN_CODE"));
		// The upload is copied into a folder named after the task code; equal length shows the
		// copy is complete.
		File copy = new File((String) queued.get("FILE_PATH"));
		assertEquals(file.length(), copy.length());
		assertTrue(copy.getPath(), copy.getParent().endsWith((String) queued.get("TASK_CODE")));
		assertEquals("1", jdbcTemp1.queryForObject("SELECT REPORT_WAY FROM DP_DATA_REPORT_LOG WHERE TASK_CODE = ?", String.class,
				queued.get("TASK_CODE")));
	}

	@Test
	public void parsesEveryFileOfOneUpload() throws Exception {
		File dir = new File("work/upload-in"), xlsx = c.template(dir, true, ReportCatalogue.goodRow("辰公司")),
				xls = c.template(dir, false, ReportCatalogue.goodRow("巳公司"));
		openPage();
		// Two files go in one request as comma-separated lists of paths and names in the same
		// order.
		call(post("/dp/dataReport/uploadFile").param("filePathStr", xlsx.getPath() + "," + xls.getPath())
				.param("fileNameStr", xlsx.getName() + "," + xls.getName()).param("versionId", c.versionId).param("tableStatus", "0"));
		// Running the parse job directly parses both queued files, and rows that pass land with
		// status 9.
		runJob("fileParseJobDetail");
		assertEquals("[巳公司, 辰公司]", jdbcTemp1.queryForList("SELECT MC FROM JC_" + c.code + " WHERE STATUS = 9 ORDER BY MC", String.class).toString());
	}

	@Test
	public void uploadIsRefusedWhenTheFileDoesNotFitTheTemplate() throws Exception {
		File dir = new File("work/upload-in");
		String[] row = ReportCatalogue.goodRow("寅公司");
		// In a session where the page has not been opened, the upload fails outright.
		assertEquals("上传失败！", upload(c.template(dir, true, row)));
		openPage();
		File csv = new File(dir, "数据.csv");
		Files.write(csv.toPath(), "MC\n".getBytes());
		assertEquals("上传的文件类型不正确！", upload(csv));
		File big = new File(dir, "大文件.xls");
		try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
			// 21 MB, just over the 20 MB limit; only the length matters, not the contents.
			raf.setLength(21L * 1024 * 1024);
		}
		assertEquals("上传的excel文件不能超过20M！", upload(big));
		File broken = new File(dir, "损坏.xlsx");
		Files.write(broken.toPath(), "not a workbook".getBytes());
		assertEquals("读取文件失败！", upload(broken));
		// Each of these checks runs for both .xlsx and .xls.
		for (boolean xlsx : new boolean[] { true, false }) {
			assertEquals("请上传至少要有一条数据的文件！", upload(c.template(dir, xlsx)));
			// The longer template form takes the table code, department code and column list
			// before the rows: first a wrong department code, then XXXX in place of JSRQ.
			assertEquals("[departmentcode]值应该为：[1001] ", upload(c.template(dir, xlsx, c.code, "9999", ReportCatalogue.CODES, row)));
			assertEquals("表字段与数据库不匹配，请使用标准模板！",
					upload(c.template(dir, xlsx, c.code, "1001", new String[] { "MC", "TYDM", "ZCH", "ZJHM", "ZCZB", "KSRQ", "XXXX" }, row)));
		}
		assertEquals("[tablecode]值应该为：[" + c.code + "] ", upload(c.template(dir, true, "OTHER", "1001", ReportCatalogue.CODES, row)));

		// Overwriting cell B1 of the first sheet with TABLE_NAME spoils the title row.
		File header = c.template(dir, true, row);
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(header))) {
			wb.getSheetAt(0).getRow(0).getCell(1).setCellValue("TABLE_NAME");
			try (OutputStream out = new FileOutputStream(header)) {
				wb.write(out);
			}
		}
		assertEquals("标题行内容不正确，请使用标准模板！", upload(header));
		// None of the refused uploads may have been queued.
		assertEquals(0, jdbcTemp1.queryForObject("SELECT COUNT(*) FROM DP_QRTZ_FILE_PARSE WHERE LOGIN_TABLE_ID = ?", Integer.class, c.tableId)
				.intValue());
	}

	@Test
	public void listsAndDeletesUploadedFiles() throws Exception {
		openPage();
		upload(c.template(new File("work/upload-in"), true, ReportCatalogue.goodRow("卯公司")));
		String taskCode = jdbcTemp1.queryForObject("SELECT TASK_CODE FROM DP_QRTZ_FILE_PARSE WHERE LOGIN_TABLE_ID = ?", String.class, c.tableId);

		// fileList takes the task code as reportName and lists that batch's files.
		JSONArray files = JSON.parseObject(call(get("/dp/dataReport/fileList").param("reportName", taskCode))).getJSONArray("rows");
		assertEquals(1, files.size());
		String realName = files.getJSONObject(0).getString("fileRealName");
		// The display name starts with 上报 plus the catalogue code.
		assertTrue(files.getJSONObject(0).getString("fileName").startsWith("上报" + c.code));

		// With a ../../ prefix the delete returns false and keeps the file; the plain name then
		// deletes it and the list comes back empty.
		assertEquals("false", call(post("/dp/dataReport/deleteFile").param("fileRealName", "../../" + realName).param("reportName", taskCode)));
		assertEquals("true", call(post("/dp/dataReport/deleteFile").param("fileRealName", realName).param("reportName", taskCode)));
		assertEquals(0, JSON.parseObject(call(get("/dp/dataReport/fileList").param("reportName", taskCode))).getJSONArray("rows").size());
	}
}
