/*
 * Exercises the /dp/task endpoints through MockMvc, mostly as 'gov' of dept01, against rows seeded
 * with JdbcTemplate. Before each test a fresh enabled table version is created, and catalogues are
 * granted to dept01 under it. Each batch writes a DP_DATA_REPORT_LOG row and a DP_DATA_SIZE row
 * that share one task code, and process logs and results attach to that code. The task list and
 * counts are queried by this version, so each test sees only its own catalogues. The tests cover
 * current task statuses and counts, no-data reports, batch history with filters and sums, the
 * process-log page, and period windows.
 */
package com.telvorix.common.taskManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.common.taskManage.vo.DataProcessLogVo;
import com.telvorix.test.WebTestBase;

public class CollectionTaskControllerTest extends WebTestBase {

	/**
	 * Formats days for the filter parameters and for the day part of BEGINTIME and ENDTIME.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	@Autowired
	private JdbcTemplate jdbcTemp1;

	/** 每个用例一个新的启用版本（最新），列表按它过滤，只见本用例的目录 */
	private String version;

	@Before
	public void newVersion() {
		// Versions from earlier tests also carry SYSDATE + 1, so the dashboard test moves this one
		// a second past the newest to make it the default.
		version = uid();
		jdbcTemp1.update("INSERT INTO DP_TABLE_VERSION (ID, VERSION, STATUS, CREATE_TIME) VALUES (?, ?, '1', SYSDATE + 1)", version, "版本" + version);
	}

	private static String uid() {
		// Dashes are stripped, so IDs are 32 hex characters and their substrings serve as short
		// codes.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** 目录：一个字段，在本版本中授权给 dept01（gov 的部门） */
	private String catalogue(String period, int days) {
		// DAYS and TASK_PERIOD set the reporting window checked in periodWindowsFollowTaskPeriod.
		// The config ID links both the version config row and the department grant to this test's
		// version, and every catalogue gets IS_CHECK_DATE '0'.
		String id = uid(), config = uid();
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE (ID, CODE, NAME, DAYS, TASK_PERIOD, STATUS, CREATE_TIME) VALUES (?, ?, ?, ?, ?, 1, SYSDATE)",
				id, "C" + id.substring(0, 8), "目录" + id, days, period);
		jdbcTemp1.update("INSERT INTO DP_LOGIC_COLUMN (ID, LOGIC_TABLE_ID, CODE, NAME, TYPE) VALUES (?, ?, 'MC', '名称', 'VARCHAR2')", uid(), id);
		jdbcTemp1.update("INSERT INTO DP_TABLE_VERSION_CONFIG (ID, LOGIC_TABLE_ID, TABLE_VERSION_ID, IS_CHECK_DATE) VALUES (?, ?, ?, '0')", config, id, version);
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE_DEPT (ID, DEPT_ID, DEPT_CODE, LOGIC_TABLE_ID, TABLE_VERSION_ID, TABLE_VERSION_CONFIG_ID, CREATE_TIME)"
				+ " VALUES (?, 'dept01', '1001', ?, ?, ?, SYSDATE)", uid(), id, version, config);
		return id;
	}

	/** 一个批次：上报日志与数据量 */
	private String batch(String tableId, String dept, LocalDateTime time, String reportWay, String tableStatus, int allSize) {
		// The 'T' task code ties the log row to its data size row; SUCCESS_SIZE equals ALL_SIZE
		// and FAIL_SIZE is 0. The log's TABLE_STATUS is stored exactly as given, which can differ
		// from the status the task list computes.
		String taskCode = "T" + uid().substring(0, 12);
		jdbcTemp1.update("INSERT INTO DP_DATA_REPORT_LOG (ID, CREATE_DATE, CREATE_USER, TASK_CODE, REPORT_WAY, LOGIC_TABLE_ID, TABLE_STATUS, DEPT_ID, TABLE_VERSION_ID)"
				+ " VALUES (?, ?, 'u-gov', ?, ?, ?, ?, ?, ?)", uid(), Timestamp.valueOf(time), taskCode, reportWay, tableId, tableStatus, dept, version);
		jdbcTemp1.update("INSERT INTO DP_DATA_SIZE (ID, DEPT_ID, LOGIC_TABLE_ID, SUCCESS_SIZE, FAIL_SIZE, ALL_SIZE, TASK_CODE, CREATE_TIME, TABLE_VERSION_ID)"
				+ " VALUES (?, ?, ?, ?, 0, ?, ?, ?, ?)", uid(), dept, tableId, allSize, allSize, taskCode, Timestamp.valueOf(time), version);
		return taskCode;
	}

	private void processLog(String taskCode, String dealType, LocalDateTime start, LocalDateTime end) {
		// A null end time leaves the stage unfinished, as for the doubtful batch in the history
		// test.
		jdbcTemp1.update("INSERT INTO DP_PROCESS_PROCEDURE_LOG (ID, TASK_CODE, DEAL_TYPE, START_TIME, END_TIME) VALUES (?, ?, ?, ?, ?)",
				uid(), taskCode, dealType, Timestamp.valueOf(start), end == null ? null : Timestamp.valueOf(end));
	}

	private void processResult(String taskCode, String etlType, int type, int size) {
		// PROCESS_TIME is SYSDATE; the process-log test shows which displayed count each TYPE and
		// ETL_TYPE pair feeds.
		jdbcTemp1.update("INSERT INTO DP_PROCESS_RESULT (ID, TASK_CODE, TYPE, ETL_TYPE, PROCESS_SIZE, PROCESS_TIME) VALUES (?, ?, ?, ?, ?, SYSDATE)",
				uid(), taskCode, type, etlType, size);
	}

	private String body(MockHttpServletRequestBuilder request) throws Exception {
		// Every call runs as 'gov' and fails on any status other than 200.
		return mvc.perform(as("gov", request)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	/** 本期任务列表，按目录id取行 */
	private Map<String, JSONObject> currentTasks() throws Exception {
		// Rows are keyed by catalogue ID so tests can look up each catalogue in any order; if an
		// ID repeated, the last row would win.
		JSONArray rows = JSON.parseObject(body(get("/dp/task/list").param("version", version).param("deptId", "dept01"))).getJSONArray("data");
		Map<String, JSONObject> byId = new HashMap<String, JSONObject>();
		for (int i = 0; i < rows.size(); i++) {
			byId.put(rows.getJSONObject(i).getString("ID"), rows.getJSONObject(i));
		}
		return byId;
	}

	private JSONArray hisList(String... params) throws Exception {
		MockHttpServletRequestBuilder request = get("/dp/task/hisList");
		// Parameters are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return JSON.parseObject(body(request)).getJSONArray("data");
	}

	// ---- 本期上报任务 ----

	@Test
	public void dashboardListsCurrentTasksWithStatusAndCounts() throws Exception {
		// A monthly window ends DAYS - 1 days after the 1st. With DAYS 31 it ends on day 31, so
		// the reported catalogue is never late; with DAYS 0 it ends the day before the month
		// starts, so the other is already '超时'.
		String reported = catalogue("1", 31), late = catalogue("1", 0);
		// The log says '待上报', yet the list shows '已上报': any dept01 batch in the current period
		// counts as reported.
		String taskCode = batch(reported, "dept01", LocalDateTime.now().minusMinutes(1), "1", "待上报", 5);
		// 本版本为最新的启用版本，页面默认选它
		Timestamp newest = jdbcTemp1.queryForObject("SELECT MAX(CREATE_TIME) FROM DP_TABLE_VERSION", Timestamp.class);
		jdbcTemp1.update("UPDATE DP_TABLE_VERSION SET CREATE_TIME = ? WHERE ID = ?", new Timestamp(newest.getTime() + 1000), version);

		// The page defaults to this newest enabled version, and reportValidDays is expected to be
		// 7.
		mvc.perform(as("gov", get("/dp/task/toGovTask"))).andExpect(view().name("gov/dataReport/gov_task_list"))
				.andExpect(model().attribute("versionId", version)).andExpect(model().attribute("reportValidDays", "7"));

		Map<String, JSONObject> tasks = currentTasks();
		assertEquals(2, tasks.size());
		assertEquals("已上报", tasks.get(reported).getString("STATUS"));
		assertEquals(taskCode, tasks.get(reported).getString("TASK_CODE"));
		// TASK_CODE and LAST_SIZE come from the batch, so its ALL_SIZE of 5 shows here.
		assertEquals(5, tasks.get(reported).getIntValue("LAST_SIZE"));
		assertEquals("超时", tasks.get(late).getString("STATUS"));

		JSONObject counts = JSON.parseObject(body(get("/dp/task/getTaskStatusCount").param("version", version)));
		// sbsjl 2 matches both catalogues, wsbsjl 1 matches the late one, and sbzs 5 is the
		// batch's ALL_SIZE.
		assertEquals(2, counts.getIntValue("sbsjl"));
		assertEquals(1, counts.getIntValue("wsbsjl"));
		assertEquals(5, counts.getIntValue("sbzs"));

		JSONArray versions = JSON.parseArray(body(get("/dp/task/getVersionSelect")));
		// The newest version heads the select list, with its VERSION value as text.
		assertEquals(version, versions.getJSONObject(0).getString("id"));
		assertEquals("版本" + version, versions.getJSONObject(0).getString("text"));
	}

	// ---- 无数据上报 ----

	@Test
	public void noDataReportsAnEmptyBatchForTheGrantedVersion() throws Exception {
		String late = catalogue("1", 0);
		// Posting '超时' for the late catalogue stores one empty batch under the version its grant
		// names.
		String result = body(post("/dp/task/noData").param("logicTableId", late).param("deptId", "dept01").param("tableStatus", "超时"));
		assertTrue(JSON.parseObject(result).getBooleanValue("result"));

		// queryForMap throws unless exactly one row matches, so this also proves a single log was
		// written.
		Map<String, Object> log = jdbcTemp1.queryForMap("SELECT * FROM DP_DATA_REPORT_LOG WHERE LOGIC_TABLE_ID = ?", late);
		String taskCode = (String) log.get("TASK_CODE");
		// The task code is today's date as eight digits (yyyyMMdd) followed by at least four more
		// digits.
		assertTrue(taskCode, taskCode.matches(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "\\d{4,}"));
		assertEquals("超时", log.get("TABLE_STATUS"));
		assertEquals(version, log.get("TABLE_VERSION_ID"));
		assertEquals("0", log.get("REPORT_WAY"));
		assertEquals("u-gov", log.get("CREATE_USER"));
		assertEquals(0, jdbcTemp1.queryForObject("SELECT ALL_SIZE FROM DP_DATA_SIZE WHERE TASK_CODE = ?", Integer.class, taskCode).intValue());
		// The empty batch also gets a size row with ALL_SIZE 0 and a deal-type '1' process log
		// whose END_TIME is set.
		assertNotNull(jdbcTemp1.queryForObject("SELECT END_TIME FROM DP_PROCESS_PROCEDURE_LOG WHERE TASK_CODE = ? AND DEAL_TYPE = '1'", Object.class, taskCode));
		// Although '超时' was posted, the list now shows '已上报' because a batch exists for this
		// period.
		assertEquals("已上报", currentTasks().get(late).getString("STATUS"));
	}

	@Test
	public void noDataForACatalogueNotGrantedToTheDeptFailsAndWritesNothing() throws Exception {
		String table = catalogue("1", 0);
		// 'center' has no grant for this catalogue, so the call returns result false with a 200
		// status rather than an error status.
		String result = body(post("/dp/task/noData").param("logicTableId", table).param("deptId", "center").param("tableStatus", "超时"));
		assertEquals(false, JSON.parseObject(result).getBooleanValue("result"));
		// The refused request leaves no log row behind.
		assertEquals(0, jdbcTemp1.queryForObject("SELECT COUNT(*) FROM DP_DATA_REPORT_LOG WHERE LOGIC_TABLE_ID = ?", Integer.class, table).intValue());
	}

	// ---- 上报记录 ----

	@Test
	public void historyListsBatchesWithTheirProcessingStatusAndSums() throws Exception {
		String table = catalogue("1", 0);
		LocalDateTime yesterday = LocalDateTime.now().minusDays(1);
		// The done batch is from yesterday: upload way '1', 10 rows, one result of 10 and two
		// finished stages. The doubtful batch is from now: way '0', 4 rows, 2 invalid rows with
		// STATUS '0', and one stage still running.
		String done = batch(table, "dept01", yesterday, "1", "已上报", 10);
		processResult(done, "1", 1, 10);
		processLog(done, "1", yesterday, yesterday.plusMinutes(1));
		processLog(done, "2", yesterday.plusMinutes(2), yesterday.plusMinutes(3));
		String doubtful = batch(table, "dept01", LocalDateTime.now(), "0", "超时", 4);
		jdbcTemp1.update("INSERT INTO DP_SUMMARY_INVALID_DATA (ID, TASK_CODE, TABLE_VERSION_ID, INVALID_SIZE, STATUS) VALUES (?, ?, ?, 2, '0')", uid(), doubtful, version);
		processLog(doubtful, "1", LocalDateTime.now(), null);

		// Both history pages render; the gov page also gets reportValidDays 7, and toMore passes
		// the table and version back to its view.
		mvc.perform(as("admin", get("/dp/task/toHisTask"))).andExpect(view().name("center/taskManage/center_task_his_list"));
		mvc.perform(as("gov", get("/dp/task/toGovTaskHis"))).andExpect(view().name("gov/dataReport/gov_task_his_list"))
				.andExpect(model().attribute("reportValidDays", "7"));
		mvc.perform(as("gov", get("/dp/task/toMore").param("logicTableId", table).param("deptId", "dept01").param("name", "目录")
				.param("versionId", version))).andExpect(view().name("gov/dataReport/gov_task_his_more"))
				.andExpect(model().attribute("logicTableId", table)).andExpect(model().attribute("versionId", version));

		JSONArray rows = hisList("logicTableId", table, "deptId", "dept01", "versionId", version);
		assertEquals(2, rows.size());
		// The list is newest first: the doubtful batch leads with '上报异常' and POINT_STATUS '0', and
		// the done batch follows with '已完成' and POINT_STATUS '2'.
		assertEquals(doubtful, rows.getJSONObject(0).getString("TASK_CODE"));
		assertEquals("上报异常", rows.getJSONObject(0).getString("STATUS"));
		assertEquals("0", rows.getJSONObject(0).getString("POINT_STATUS"));
		assertEquals("已完成", rows.getJSONObject(1).getString("STATUS"));
		assertEquals("2", rows.getJSONObject(1).getString("POINT_STATUS"));
		assertEquals("市场监督管理局", rows.getJSONObject(1).getString("DEPARTMENT_NAME"));

		JSONObject sums = JSON.parseArray(body(get("/dp/task/getReportLogDataCount").param("logicTableId", table))).getJSONObject(0);
		// ALL_SIZE is 10 + 4 = 14; YIWEN_SIZE 2 comes from the invalid-data row, and YOUXIAO_SIZE
		// 10 from the done batch's process result.
		assertEquals(14, sums.getIntValue("ALL_SIZE"));
		assertEquals(2, sums.getIntValue("YIWEN_SIZE"));
		assertEquals(10, sums.getIntValue("YOUXIAO_SIZE"));
	}

	@Test
	public void historyFiltersByTableStatusWayAndDay() throws Exception {
		String table = catalogue("1", 0);
		// One batch is two days old, with way '1' and log status '待上报'; the other is from now,
		// with way '4' and status '超时'.
		String old = batch(table, "dept01", LocalDateTime.now().minusDays(2), "1", "待上报", 1);
		String late = batch(table, "dept01", LocalDateTime.now(), "4", "超时", 1);
		String today = LocalDate.now().format(DAY);

		JSONArray timedOut = hisList("logicTableId", table, "status", "超时");
		assertEquals(1, timedOut.size());
		assertEquals(late, timedOut.getJSONObject(0).getString("TASK_CODE"));
		// 较早的批次排在后面：取到它即较新的一条已被滤掉
		assertEquals(old, hisList("logicTableId", table, "status", "正常").getJSONObject(0).getString("TASK_CODE"));
		assertEquals(old, hisList("logicTableId", table, "reportWay", "1").getJSONObject(0).getString("TASK_CODE"));
		// Start and end both today still include a batch stamped now, so the end date covers the
		// whole day.
		JSONArray onToday = hisList("logicTableId", table, "startDate", today, "endDate", today);
		assertEquals(1, onToday.size());
		assertEquals(late, onToday.getJSONObject(0).getString("TASK_CODE"));
		// An end date of yesterday keeps only the two-day-old batch.
		assertEquals(old, hisList("logicTableId", table, "endDate", LocalDate.now().minusDays(1).format(DAY)).getJSONObject(0).getString("TASK_CODE"));
		// Filtering by a department with no batches returns an empty list.
		assertEquals(0, hisList("logicTableId", table, "deptId", "center").size());
	}

	// ---- 数据处理过程 ----

	@Test
	public void processLogPageShowsEachStageWithTimesAndCounts() throws Exception {
		String table = catalogue("1", 0);
		// Nanoseconds are dropped so the formatted start time matches exactly, and going two hours
		// back puts every stage in the past.
		LocalDateTime t0 = LocalDateTime.now().withNano(0).minusHours(2);
		String taskCode = batch(table, "dept01", t0, "1", "已上报", 12);
		// Stage '1' lasts 65 seconds and is shown as 1分5秒; stage '2' lasts one hour and one second
		// and is shown as 1小时0分1秒.
		processLog(taskCode, "1", t0, t0.plusSeconds(65));
		processLog(taskCode, "2", t0.plusMinutes(5), t0.plusMinutes(5).plusHours(1).plusSeconds(1));
		// ETL_TYPE '0' rows feed the rule-check counts (TYPE 1 gives success 9, TYPE 3 update 2,
		// TYPE 2 fail 1). ETL_TYPE '1' rows feed the relation counts (TYPE 1 gives success 7, TYPE
		// 4 fail 4).
		processResult(taskCode, "0", 1, 9);
		processResult(taskCode, "0", 3, 2);
		processResult(taskCode, "0", 2, 1);
		processResult(taskCode, "1", 1, 7);
		processResult(taskCode, "1", 4, 4);

		DataProcessLogVo vo = (DataProcessLogVo) mvc.perform(as("gov", get("/dp/task/dataProcessLog").param("taskCode", taskCode)))
				.andExpect(view().name("/common/dataProcessLog/dataProcessLog")).andReturn().getModelAndView().getModel().get("dataProcessLogVo");
		assertEquals("市场监督管理局", vo.getDeptName());
		assertEquals("目录" + table, vo.getTableName());
		assertEquals("文件上传", vo.getReportWay());
		assertEquals(t0.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), vo.getDataReportStartTime());
		assertEquals("1分5秒", vo.getDataReportTime());
		assertEquals("12", vo.getDataReportSuccessCnt());
		assertEquals("1小时0分1秒", vo.getRuleCheckTime());
		assertEquals("9", vo.getRuleCheckSuccessCnt());
		assertEquals("2", vo.getRuleCheckUpdateCnt());
		assertEquals("1", vo.getRuleCheckFailCnt());
		assertEquals("7", vo.getRelationSuccessCnt());
		// There is no relation update row, so that count defaults to "0"; with no process log
		// beyond deal types 1 and 2, the relation time stays null.
		assertEquals("0", vo.getRelationUpdateCnt());
		assertEquals("4", vo.getRelationFailCnt());
		assertEquals(null, vo.getRelationTime());
	}

	@Test
	public void processLogFallsBackToTheFileParseWhenNoProcessLogOrSizeYet() throws Exception {
		// The task code is built by hand because the batch helper is not used: the log has no
		// table status, and there is no size row and no process log.
		String table = catalogue("1", 0), taskCode = "T" + uid().substring(0, 12);
		LocalDateTime t0 = LocalDateTime.now();
		jdbcTemp1.update("INSERT INTO DP_DATA_REPORT_LOG (ID, CREATE_DATE, TASK_CODE, REPORT_WAY, LOGIC_TABLE_ID, DEPT_ID, TABLE_VERSION_ID)"
				+ " VALUES (?, SYSDATE, ?, '1', ?, 'dept01', ?)", uid(), taskCode, table, version);
		// The file-parse row lasts 30 seconds and holds 6 successes and 2 failures, which fill the
		// report stage here.
		jdbcTemp1.update("INSERT INTO DP_QRTZ_FILE_PARSE (ID, TASK_CODE, PARSE_TIME_START, PARSE_TIME_END, PARSE_CNT_SUCCESS, PARSE_CNT_FAIL)"
				+ " VALUES (?, ?, ?, ?, 6, 2)", uid(), taskCode, Timestamp.valueOf(t0), Timestamp.valueOf(t0.plusSeconds(30)));

		DataProcessLogVo vo = (DataProcessLogVo) mvc.perform(as("gov", get("/dp/task/dataProcessLog").param("taskCode", taskCode)
				.param("deptName", "页面传来的部门"))).andReturn().getModelAndView().getModel().get("dataProcessLogVo");
		// The view gets the deptName request parameter as the department name.
		assertEquals("页面传来的部门", vo.getDeptName());
		assertEquals("30秒", vo.getDataReportTime());
		assertEquals("6", vo.getDataReportSuccessCnt());
		assertEquals("2", vo.getDataReportFailCnt());
		assertEquals("0", vo.getRuleCheckSuccessCnt());

		// An unknown task code still renders with status 200: names stay null and counts default
		// to "0".
		vo = (DataProcessLogVo) mvc.perform(as("gov", get("/dp/task/dataProcessLog").param("taskCode", "没有的批次"))).andExpect(status().isOk())
				.andReturn().getModelAndView().getModel().get("dataProcessLogVo");
		assertEquals(null, vo.getTableName());
		assertEquals("0", vo.getDataReportSuccessCnt());
	}

	// ---- 上报周期与任务状态 ----

	@Test
	public void periodWindowsFollowTaskPeriod() throws Exception {
		// When today is Sunday, sunday is today, so the weekly window starts tomorrow.
		LocalDate today = LocalDate.now(), sunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
		// With integer division, the quarter's first month is (m - 1) / 3 * 3 + 1; for May this
		// gives 4 / 3 * 3 + 1 = 4, April.
		LocalDate quarter = today.withDayOfMonth(1).withMonth((today.getMonthValue() - 1) / 3 * 3 + 1);
		// A half-year starts on January 1 or July 1.
		LocalDate half = today.getMonthValue() < 7 ? today.withDayOfYear(1) : today.withDayOfYear(1).withMonth(7);
		int days = 10;
		// 周期 → {开始, 结束}
		Map<String, LocalDate[]> expected = new HashMap<String, LocalDate[]>();
		expected.put("5", new LocalDate[] { today, today.plusDays(days) });
		// A weekly window runs from the Monday after sunday to sunday + days, the same length as
		// the others, which end days - 1 after their start; for example, 10 days from the 1st end
		// on the 10th.
		expected.put("0", new LocalDate[] { sunday.plusDays(1), sunday.plusDays(days) });
		expected.put("1", new LocalDate[] { today.withDayOfMonth(1), today.withDayOfMonth(1).plusDays(days - 1) });
		expected.put("2", new LocalDate[] { quarter, quarter.plusDays(days - 1) });
		expected.put("3", new LocalDate[] { half, half.plusDays(days - 1) });
		expected.put("4", new LocalDate[] { today.withDayOfYear(1), today.withDayOfYear(1).plusDays(days - 1) });
		// Period '6' ends one day later than period '5' for the same DAYS.
		expected.put("6", new LocalDate[] { today, today.plusDays(1 + days) });
		Map<String, String> ids = new HashMap<String, String>();
		for (String period : expected.keySet()) {
			ids.put(period, catalogue(period, days));
		}
		// Period '9' gets no window: BEGINTIME stays null and the task shows '超时'.
		String unknown = catalogue("9", days);

		Map<String, JSONObject> tasks = currentTasks();
		for (String period : expected.keySet()) {
			JSONObject row = tasks.get(ids.get(period));
			// Each expected day is compared with a midnight time appended, and the period code
			// serves as the failure message.
			assertEquals(period, expected.get(period)[0].format(DAY) + " 00:00:00", row.getString("BEGINTIME"));
			assertEquals(period, expected.get(period)[1].format(DAY) + " 00:00:00", row.getString("ENDTIME"));
		}
		assertEquals(null, tasks.get(unknown).getString("BEGINTIME"));
		assertEquals("超时", tasks.get(unknown).getString("STATUS"));
	}

	@Test
	public void statusIsReportedOnlyForThisPeriodAndDeptAndLateAfterTheWholeLastDay() throws Exception {
		int dayOfMonth = LocalDate.now().getDayOfMonth();
		// DAYS equal to today's day of month ends the window today, and one less ends it
		// yesterday; on the 1st that value is 0, a window that ended last month.
		String lastDayToday = catalogue("1", dayOfMonth), lastDayYesterday = catalogue("1", dayOfMonth - 1);
		String reportedLastPeriod = catalogue("1", 0), reportedByOtherDept = catalogue("1", 0), reported = catalogue("1", 0);
		// One second before the month starts falls in the previous monthly period; the 'center'
		// batch and the batch exactly at midnight on the 1st complete the cases.
		batch(reportedLastPeriod, "dept01", LocalDate.now().withDayOfMonth(1).atStartOfDay().minusSeconds(1), "1", "待上报", 1);
		batch(reportedByOtherDept, "center", LocalDateTime.now(), "1", "待上报", 1);
		batch(reported, "dept01", LocalDate.now().withDayOfMonth(1).atStartOfDay(), "1", "超时", 1);

		Map<String, JSONObject> tasks = currentTasks();
		// The whole last day still counts, so the window ending today shows '待上报' and the one
		// ending yesterday shows '超时'.
		assertEquals("待上报", tasks.get(lastDayToday).getString("STATUS"));
		assertEquals("超时", tasks.get(lastDayYesterday).getString("STATUS"));
		assertEquals("超时", tasks.get(reportedLastPeriod).getString("STATUS"));
		assertEquals("超时", tasks.get(reportedByOtherDept).getString("STATUS"));
		// A batch at the period's first instant counts as reported, even though its log says '超时'.
		assertEquals("已上报", tasks.get(reported).getString("STATUS"));

		JSONArray late = JSON.parseObject(body(get("/dp/task/list").param("version", version).param("deptId", "dept01").param("status", "超时")))
				.getJSONArray("data");
		// The three late tasks are the window that ended yesterday, the catalogue with only a
		// last-period batch, and the one reported only by another department.
		assertEquals(3, late.size());
		JSONObject counts = JSON.parseObject(body(get("/dp/task/getTaskStatusCount").param("version", version)));
		// sbsjl 5 covers every catalogue, and wsbsjl 4 covers all but the reported one.
		assertEquals(5, counts.getIntValue("sbsjl"));
		assertEquals(4, counts.getIntValue("wsbsjl"));
	}
}
