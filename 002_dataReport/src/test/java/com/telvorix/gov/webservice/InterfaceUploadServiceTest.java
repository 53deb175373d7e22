/*
 * Tests the SOAP upload service end to end, plus its error checks and the repairData echo.
 * CXFServlet runs on an embedded Jetty that shares the Spring root context, and a JAX-WS proxy
 * calls it. Before each test, setUp seeds a fresh catalogue under a random suffix: table version,
 * logic table, department link, version config, two columns and a regex rule on ZCZB. It also
 * creates that table's JC_ data table and _E error table. Each test then checks the JSON reply,
 * the rows written to the data, error, log and size tables, and, for one upload, the pages the gov
 * user sees through MockMvc.
 */
package com.telvorix.gov.webservice;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.transport.servlet.CXFServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.WebApplicationContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.test.WebTestBase;

/**
 * 接口上传与修复数据：CXFServlet 起在内嵌 Jetty 的 /services/* 上，以 SOAP 调用
 */
public class InterfaceUploadServiceTest extends WebTestBase {

	private static Server server;
	/**
	 * Proxy bound to the port picked when the server started. It is reused by every later test.
	 */
	private static IWebService client;

	@Autowired
	private JdbcTemplate jdbcTemp1;

	/**
	 * Per-test ids: u is the random suffix, and code, tableId and version are built from it in
	 * setUp.
	 */
	private String u, code, tableId, version;

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			server = new Server(new InetSocketAddress("127.0.0.1", 0));
			ServletContextHandler context = new ServletContextHandler();
			// wac.getParent() is the root context from applicationContext.xml. CXFServlet takes
			// its bus and endpoints from the context stored under this attribute, so the service
			// beans defined there are published under /services.
			context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac.getParent());
			context.addServlet(CXFServlet.class, "/services/*");
			server.setHandler(context);
			server.start();
			JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
			factory.setServiceClass(IWebService.class);
			factory.setAddress("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/services/InterfaceUploadService");
			client = (IWebService) factory.create();
		}
		// 目录 WS<u>：QYMC 必填，ZCZB 数值且须为 1-4 位数字（规则）
		u = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
		code = "WS" + u;
		tableId = "t" + u;
		version = "v" + u;
		// The catalogue chain starts here. Version v<u> is linked to logic table t<u> (CODE =
		// code) for department dept01 via the dept row, and the version config tc<u> turns off the
		// date check.
		jdbcTemp1.update("INSERT INTO DP_TABLE_VERSION (ID, VERSION, STATUS, CREATE_TIME) VALUES (?, ?, '1', SYSDATE)", version, "版本" + u);
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE (ID, CODE, NAME, STATUS, TASK_PERIOD, DAYS) VALUES (?, ?, ?, 1, '1', 10)", tableId, code, "接口" + u);
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE_DEPT (ID, DEPT_ID, LOGIC_TABLE_ID, TABLE_VERSION_ID) VALUES (?, 'dept01', ?, ?)", "d" + u, tableId, version);
		jdbcTemp1.update("INSERT INTO DP_TABLE_VERSION_CONFIG (ID, LOGIC_TABLE_ID, TABLE_VERSION_ID, IS_CHECK_DATE) VALUES (?, ?, ?, '0')", "tc" + u, tableId, version);
		// QYMC gets IS_NULLABLE '0' and ZCZB gets '1'. The 6002 case below sends a row with only
		// QYMC, so ZCZB may be left out.
		column("QYMC", "VARCHAR2", 100, "0");
		column("ZCZB", "NUMBER", 10, "1");
		// With ^\d{1,4}$, the value 100 (3 digits) and 2000 (4 digits) pass, while 123456 (6
		// digits) fails with the message 须为1-4位数字.
		jdbcTemp1.update("INSERT INTO DP_RULE (ID, RULE_NAME, PATTERN, MSG, RULE_TYPE) VALUES (?, ?, ?, '须为1-4位数字', '0')", "r" + u, "规则" + u, "^\\d{1,4}$");
		// Links the rule to the ids column() built for ZCZB: cZCZB<u> is the column and ccZCZB<u>
		// is its version config.
		jdbcTemp1.update("INSERT INTO DP_COLUMN_RULE (ID, COLUMN_ID, RULE_ID, COLUMN_VERSION_CONFIG_ID) VALUES (?, ?, ?, ?)", "cr" + u, "cZCZB" + u, "r" + u,
				"ccZCZB" + u);
		// Data table for accepted rows. The bookkeeping columns TASK_CODE, STATUS, INSERT_TYPE and
		// DEPT_CODE are the ones the first test queries, and QYMC and ZCZB match the catalogue
		// columns.
		jdbcTemp1.execute("CREATE TABLE JC_" + code + " (ID VARCHAR(50) default sys_guid() not null PRIMARY KEY, FK_LOG_ID VARCHAR2(50), "
				+ "INSERT_TYPE VARCHAR2(20), STATUS NUMBER(4) default 0, CREATE_USER VARCHAR(50), CREATE_TIME DATE default sysdate, INFO_TYPE VARCHAR(10), "
				+ "TASK_CODE VARCHAR(50), DEPT_CODE VARCHAR(20), DEPT_NAME VARCHAR(100), TABLE_VERSION_ID VARCHAR(50), QYMC VARCHAR2(100), ZCZB NUMBER)");
		// Error table for rows that failed a rule. The first test reads ERROR_REASON, ERROR_CODE,
		// DEPT_ID, TABLE_VERSION_ID and DATA_ID from it.
		jdbcTemp1.execute("CREATE TABLE JC_" + code + "_E (ID VARCHAR(50) default sys_guid() not null PRIMARY KEY, DATA_SOURSE VARCHAR2(50), "
				+ "DATA_ID VARCHAR2(50), CREATE_USER VARCHAR2(50) default 'admin', CREATE_TIME DATE default sysdate, UPDATE_USER VARCHAR2(50) default 'admin', "
				+ "UPDATE_TIME DATE default sysdate, TASK_CODE VARCHAR(50), DEPT_ID VARCHAR(50), ERROR_REASON VARCHAR(2000), ERROR_CODE VARCHAR(50), "
				+ "OPERATE_STATUS VARCHAR(2), TABLE_VERSION_ID VARCHAR(50))");
	}

	/**
	 * Writes a logic column with id c<column><u> and its version config cc<column><u> under tc<u>.
	 * The nullable argument is stored as IS_NULLABLE.
	 */
	private void column(String column, String type, int length, String nullable) {
		jdbcTemp1.update("INSERT INTO DP_LOGIC_COLUMN (ID, LOGIC_TABLE_ID, CODE, NAME, TYPE, LENGTH, STATUS) VALUES (?, ?, ?, ?, ?, ?, 1)", "c" + column + u,
				tableId, column, column, type, length);
		jdbcTemp1.update("INSERT INTO DP_COLUMN_VERSION_CONFIG (ID, TABLE_VERSION_CONFIG_ID, LOGIC_COLUMN_ID, IS_NULLABLE) VALUES (?, ?, ?, ?)",
				"cc" + column + u, "tc" + u, "c" + column + u, nullable);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Builds the service's request JSON. tableVersionId is always the current test's version,
	 * while the other three fields vary so that each check can be triggered.
	 */
	private String request(String tableCode, String departmentCode, String body) {
		JSONObject json = new JSONObject();
		json.put("tableCode", tableCode);
		json.put("departmentCode", departmentCode);
		json.put("tableVersionId", version);
		json.put("body", body);
		return json.toJSONString();
	}

	/**
	 * Sends the request as user gov within the given session, requires HTTP 200, and parses the
	 * response body as a JSON object.
	 */
	private JSONObject asGov(MockHttpSession session, MockHttpServletRequestBuilder request) throws Exception {
		return JSON.parseObject(mvc.perform(as("gov", request.session(session))).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
	}

	@Test
	public void uploadedRowsAreStoredCheckedAndLogged() throws Exception {
		// Three rows: ZCZB 100 and 2000 match the rule and 123456 does not. The test therefore
		// expects total 3, success 2, fail 1 and error 0, with only the 丙公司 row returned in
		// errorBody.
		String rows = "[{\"QYMC\":\"甲公司\",\"ZCZB\":\"100\"},{\"QYMC\":\"乙公司\",\"ZCZB\":\"2000\"},{\"QYMC\":\"丙公司\",\"ZCZB\":\"123456\"}]";
		String json = request(code, "1001", rows);
		JSONObject res = JSON.parseObject(client.execute(json));
		assertEquals("200 3 2 1 0", res.getString("errorCode") + " " + res.getIntValue("totalSize") + " " + res.getIntValue("successSize") + " "
				+ res.getIntValue("failSize") + " " + res.getIntValue("errorSize"));
		JSONArray errorBody = res.getJSONArray("errorBody");
		assertEquals(1, errorBody.size());
		assertEquals("丙公司", errorBody.getJSONObject(0).getString("QYMC"));

		// queryForObject needs exactly one row. This holds because tableId is new to this test,
		// and REPORT_WAY '4' marks a report made through this interface.
		String taskCode = jdbcTemp1.queryForObject("SELECT TASK_CODE FROM DP_DATA_REPORT_LOG WHERE LOGIC_TABLE_ID = ? AND REPORT_WAY = '4' AND DEPT_ID = 'dept01'",
				String.class, tableId);
		// The request's departmentCode 1001 is stored as DEPT_CODE, while the error and size rows
		// carry dept01, the department linked in setUp.
		assertEquals(2, jdbcTemp1.queryForObject("SELECT COUNT(*) FROM JC_" + code + " WHERE TASK_CODE = ? AND STATUS = 9 AND INSERT_TYPE = '4' AND DEPT_CODE = '1001'",
				Integer.class, taskCode).intValue());
		Map<String, Object> error = jdbcTemp1.queryForMap("SELECT * FROM JC_" + code + "_E WHERE TASK_CODE = ?", taskCode);
		// The failed row is stored with reason [ZCZB:须为1-4位数字] and code 40001. Its DATA_ID equals
		// the id the service returned for that row in errorBody.
		assertEquals("[ZCZB:须为1-4位数字] 40001 dept01 " + version + " " + errorBody.getJSONObject(0).getString("id"),
				error.get("ERROR_REASON") + " " + error.get("ERROR_CODE") + " " + error.get("DEPT_ID") + " " + error.get("TABLE_VERSION_ID") + " " + error.get("DATA_ID"));
		assertEquals(1, jdbcTemp1.queryForObject("SELECT COUNT(*) FROM DP_PROCESS_PROCEDURE_LOG WHERE TASK_CODE = ? AND DEAL_TYPE = '1' AND END_TIME IS NOT NULL",
				Integer.class, taskCode).intValue());
		Map<String, Object> size = jdbcTemp1.queryForMap("SELECT * FROM DP_DATA_SIZE WHERE TASK_CODE = ? AND DEPT_ID = 'dept01'", taskCode);
		assertEquals("3 2 1", size.get("ALL_SIZE") + " " + size.get("SUCCESS_SIZE") + " " + size.get("FAIL_SIZE"));
		Map<String, Object> log = jdbcTemp1.queryForMap("SELECT * FROM DP_WEBSERVICE_LOG WHERE TASK_CODE = ?", taskCode);
		// LOG_TYPE is 0 for this successful call; the failure test counts rows with LOG_TYPE 1.
		assertEquals("200 0 127.0.0.1 InterfaceUploadService", log.get("ERROR_CODE") + " " + log.get("LOG_TYPE") + " " + log.get("IP") + " " + log.get("URL"));
		assertEquals(json, log.get("JSON_BODY"));

		// 部门的数据列表有两行正确数据，疑问数据有不通过的一行及原因
		MockHttpSession session = new MockHttpSession();
		// Opens the report page for this table, department and version first. The two calls below
		// reuse the same session and pass only the table and task code.
		mvc.perform(as("gov", get("/dp/dataReport/dataReport").session(session).param("logicTableId", tableId).param("deptId", "dept01")
				.param("versionId", version).param("reportWay", "1"))).andExpect(status().isOk());
		assertEquals(2, asGov(session, get("/dp/dataReport/list").param("tableId", tableId)).getIntValue("recordsTotal"));
		JSONObject question = asGov(session, get("/dp/dataReport/showUploadError").param("taskCode", taskCode).param("tableId", tableId))
				.getJSONArray("data").getJSONObject(0);
		assertEquals("丙公司 [ZCZB:须为1-4位数字]", question.getString("QYMC") + " " + question.getString("ERROR_REASON"));
	}

	@Test
	public void repairDataEchoesTheRequest() {
		String json = request(code, "1001", "[]");
		// repairData returns the request serialised once more as a JSON string, so the expected
		// value is the quoted and escaped form of json, not json itself.
		assertEquals(JSON.toJSONString(json), client.repairData(json));
	}

	@Test
	public void requestsFailingTheChecksGetTheirErrorCodes() {
		String rows = "[{\"QYMC\":\"丁公司\"}]";
		// Cases: "{" is not JSON (5001), then empty or unknown tableCode (3001, 3002), empty or
		// unknown departmentCode (4001, 4002), empty body (6001) and a body that is an object, not
		// an array (6002).
		String[][] cases = { { "{", "5001" }, { request("", "1001", rows), "3001" }, { request("NO" + u, "1001", rows), "3002" },
				{ request(code, "", rows), "4001" }, { request(code, "NO" + u, rows), "4002" }, { request(code, "1001", ""), "6001" },
				{ request(code, "1001", "{\"QYMC\":1}"), "6002" } };
		for (String[] c : cases) {
			// Counts before and after each call because DP_WEBSERVICE_LOG keeps rows from other
			// tests and runs; each failing call must add exactly one row with its code.
			int logs = jdbcTemp1.queryForObject("SELECT COUNT(*) FROM DP_WEBSERVICE_LOG WHERE ERROR_CODE = ? AND LOG_TYPE = '1'", Integer.class, c[1]);
			JSONObject res = JSON.parseObject(client.execute(c[0]));
			assertEquals(c[1], res.getString("errorCode"));
			assertEquals(logs + 1, jdbcTemp1.queryForObject("SELECT COUNT(*) FROM DP_WEBSERVICE_LOG WHERE ERROR_CODE = ? AND LOG_TYPE = '1'", Integer.class, c[1])
					.intValue());
		}
		// 结构体不是数组（6002）时上报日志已写入
		assertEquals(1, jdbcTemp1.queryForObject("SELECT COUNT(*) FROM DP_DATA_REPORT_LOG WHERE LOGIC_TABLE_ID = ?", Integer.class, tableId).intValue());
	}

	@Test
	public void aKeyThatIsNoColumnOfTheCatalogueIsLeftOut() {
		// BZ has no DP_LOGIC_COLUMN row for this table. The row still counts as one success, and
		// its ZCZB text "10" is stored as the number 10.
		JSONObject res = JSON.parseObject(client.execute(request(code, "1001", "[{\"QYMC\":\"戊公司\",\"BZ\":\"备注\",\"ZCZB\":\"10\"}]")));
		assertEquals("1 1 0 0", res.getIntValue("totalSize") + " " + res.getIntValue("successSize") + " " + res.getIntValue("failSize") + " "
				+ res.getIntValue("errorSize"));
		assertEquals(1, jdbcTemp1.queryForObject("SELECT COUNT(*) FROM JC_" + code + " WHERE QYMC = '戊公司' AND ZCZB = 10", Integer.class).intValue());
	}
}
