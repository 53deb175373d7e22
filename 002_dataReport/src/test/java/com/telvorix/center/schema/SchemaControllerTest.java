/*
 * Integration test of catalogue management under /schema: classifies, catalogues together with
 * their JC_, JC__E and YX_ tables, catalogue fields, common fields, industry templates, report
 * versions, and per-version field and department settings with the template files written for
 * them. Requests are posted as admin through call, and outcomes are checked through the JSON
 * "result" and "message" fields, by querying the catalogue tables, and through USER_TABLES and
 * USER_TAB_COLUMNS for the physical tables. Codes and names carry a 10-character random suffix so
 * the uniqueness checks under test do not clash with rows already in the database.
 */
package com.telvorix.center.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.test.WebTestBase;
import com.wa.framework.common.PropertyConfigurer;

public class SchemaControllerTest extends WebTestBase {

	/**
	 * Only this prefix is compared, because the refusal message goes on past it.
	 */
	private static final String KEYWORD_TIP = "字段编码不能是以下关键字";

	@Autowired
	private JdbcTemplate jdbcTemp1;

	/** 以 admin 提交，参数成对给出，返回应答正文 */
	private String call(String url, String... params) throws Exception {
		MockHttpServletRequestBuilder request = post(url);
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mvc.perform(as("admin", request)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	private static String message(String body) {
		return JSON.parseObject(body).getString("message");
	}

	private static boolean result(String body) {
		return JSON.parseObject(body).getBooleanValue("result");
	}

	/**
	 * Upper case, so "JC_" + code matches table names as USER_TABLES stores them.
	 */
	private static String unique() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
	}

	/**
	 * Used both for COUNT(*) and for single values such as LENGTH and FIELD_SORT; the query must
	 * return exactly one row.
	 */
	private int count(String sql, Object... args) {
		return jdbcTemp1.queryForObject(sql, args, Integer.class);
	}

	private boolean tableExists(String name) {
		return count("SELECT COUNT(*) FROM USER_TABLES WHERE TABLE_NAME = ?", name) > 0;
	}

	private boolean columnExists(String table, String column) {
		return count("SELECT COUNT(*) FROM USER_TAB_COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?", table, column) > 0;
	}

	/**
	 * Sends code, then name, then the extra pairs to /schema/saveTable, requires result true (with
	 * the body as the failure message), and returns "message", which is the new catalogue id.
	 */
	private String saveTable(String code, String name, String... more) throws Exception {
		String[] params = new String[4 + more.length];
		params[0] = "code";
		params[1] = code;
		params[2] = "name";
		params[3] = name;
		System.arraycopy(more, 0, params, 4, more.length);
		String body = call("/schema/saveTable", params);
		assertTrue(body, result(body));
		return message(body);
	}

	/**
	 * Matches CODE exactly, so a field must be looked up by its stored case; a field taken from a
	 * template keeps a lower-case code here even though its physical column is upper case.
	 */
	private String columnId(String tableId, String code) {
		return jdbcTemp1.queryForObject("SELECT ID FROM DP_LOGIC_COLUMN WHERE LOGIC_TABLE_ID = ? AND CODE = ?",
				String.class, tableId, code);
	}

	/**
	 * Adds an enabled version holding this one catalogue and no classify, requires success, and
	 * reads the new id back by version name.
	 */
	private String addVersion(String name, String tableId) throws Exception {
		String body = call("/schema/allocationAdd", "fljson", "[]", "mljson", "[{\"logicTableId\":\"" + tableId + "\"}]",
				"bbmc", name, "bbms", "说明", "isqy", "1");
		assertEquals("操作成功！", message(body));
		return jdbcTemp1.queryForObject("SELECT ID FROM DP_TABLE_VERSION WHERE VERSION = ?", String.class, name);
	}

	/**
	 * The row linking a version to a catalogue; per-version field and department settings are
	 * saved against this id.
	 */
	private String configId(String versionId, String tableId) {
		return jdbcTemp1.queryForObject("SELECT ID FROM DP_TABLE_VERSION_CONFIG WHERE TABLE_VERSION_ID = ? AND LOGIC_TABLE_ID = ?",
				String.class, versionId, tableId);
	}

	// 数据分类：/schema/saveClassify、/schema/schemaSort
	@Test
	public void classifiesAreAddedRenamedSortedListedAndDeleted() throws Exception {
		String rule = UUID.randomUUID().toString();
		jdbcTemp1.update("INSERT INTO DP_RULE (ID, RULE_NAME, RULE_TYPE) VALUES (?, ?, '0')", rule, "规则" + rule);
		mvc.perform(as("admin", post("/schema/schemaList"))).andExpect(view().name("center/schema/schema_list"))
				.andExpect(model().attributeExists("ruleList"));
		String name = "分类" + unique();
		// The message carries the new classify's id; giving pid places the next one under it.
		String parent = message(call("/schema/saveClassify", "classifyName", name, "classifySort", "1"));
		String child = message(call("/schema/saveClassify", "classifyName", name + "子", "pid", parent));
		assertTrue(call("/schema/getSchemaList").contains(name + "子"));
		// With excludeId set to the parent, neither it nor its child is offered.
		String others = call("/schema/getClassifyList", "excludeId", parent);
		assertFalse(others.contains(parent) || others.contains(child));

		// Saving with an id renames in place; schemaSort with pid "0" and type "1" then moves the
		// child to the top level with sort 7, as the row check confirms.
		assertTrue(result(call("/schema/saveClassify", "id", child, "classifyName", name + "改", "pid", parent)));
		assertTrue(result(call("/schema/schemaSort", "json", "[{\"id\":\"" + child + "\",\"pid\":\"0\",\"type\":\"1\",\"sort\":7}]")));
		Map<String, Object> row = jdbcTemp1.queryForMap("SELECT * FROM DP_LOGIC_CLASSIFY WHERE ID = ?", child);
		assertEquals(name + "改", row.get("CLASSIFY_NAME"));
		assertEquals("0", row.get("PID"));
		assertEquals(7, ((Number) row.get("CLASSIFY_SORT")).intValue());

		// A new child is added because the first one has already moved out. Deleting the parent
		// with type "1" also removes the child still under it.
		String child2 = message(call("/schema/saveClassify", "classifyName", name + "子2", "pid", parent));
		assertTrue(result(call("/schema/deleteSchema", "id", parent, "type", "1")));
		assertEquals(0, count("SELECT COUNT(*) FROM DP_LOGIC_CLASSIFY WHERE ID IN (?, ?)", parent, child2));
	}

	@Test
	public void duplicateClassifyNameAndClassifyHoldingCatalogueAreRefused() throws Exception {
		String name = "分类" + unique();
		String id = message(call("/schema/saveClassify", "classifyName", name));
		assertEquals("数据分类名称重复！", message(call("/schema/saveClassify", "classifyName", name)));
		// Placing a catalogue in the classify through classifyId is what blocks the delete.
		saveTable("T" + unique(), "目录" + unique(), "classifyId", id);
		assertEquals("数据分类下存在数据目录，不能删除！", message(call("/schema/deleteSchema", "id", id, "type", "1")));
	}

	// 数据目录：/schema/saveTable
	@Test
	public void catalogueCreatesItsTablesAndIsEditedCountedAndDeleted() throws Exception {
		String code = "T" + unique(), name = "目录" + unique();
		// Passed in lower case: the three tables appear under the upper-case code, and
		// getTableInfo returns it upper-cased.
		String id = saveTable(code.toLowerCase(), name);
		for (String table : new String[] { "JC_" + code, "JC_" + code + "_E", "YX_" + code }) {
			assertTrue(table, tableExists(table));
		}
		assertEquals(code, JSON.parseObject(call("/schema/getTableInfo", "id", id)).getString("code"));

		String code2 = "T" + unique();
		// Saving with the id and a new code leaves the tables under code2, and JC_ under the old
		// code no longer exists.
		saveTable(code2, name + "改", "id", id, "days", "5");
		assertTrue(tableExists("YX_" + code2) && tableExists("JC_" + code2 + "_E") && !tableExists("JC_" + code));
		assertTrue(result(call("/schema/changeStatus", "id", id, "status", "0")));
		assertEquals("0", jdbcTemp1.queryForObject("SELECT STATUS FROM DP_LOGIC_TABLE WHERE ID = ?", String.class, id));

		// One JC_ row for version v1 and one YX_ row for v2, both with DEPT_CODE '1001'. Filtering
		// by dept01 and v1 counts 1, and with no filter the count is 2, so rows in both tables are
		// counted; dept01 pairs with code 1001 here and in the template rows further on.
		jdbcTemp1.update("INSERT INTO JC_" + code2 + " (DEPT_CODE, TABLE_VERSION_ID) VALUES ('1001', 'v1')");
		jdbcTemp1.update("INSERT INTO YX_" + code2 + " (DEPT_CODE, TABLE_VERSION_ID) VALUES ('1001', 'v2')");
		JSONObject counted = JSON.parseObject(call("/schema/getDataCount", "code", code2, "deptId", "dept01", "versionId", "v1"));
		assertEquals("1", counted.getString("message"));
		assertEquals("市场监督管理局", counted.getString("deptName"));
		assertEquals("2", message(call("/schema/getDataCount", "code", code2)));

		// Granted for v1 only, so v2 lists no department; the grant is removed again because a
		// granted catalogue cannot be deleted.
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE_DEPT (ID, DEPT_ID, LOGIC_TABLE_ID, TABLE_VERSION_ID) VALUES (?, 'dept01', ?, 'v1')",
				UUID.randomUUID().toString(), id);
		assertTrue(call("/schema/getSchemaDeptList", "tableId", id, "versionId", "v1").contains("市场监督管理局"));
		assertEquals("[]", call("/schema/getSchemaDeptList", "tableId", id, "versionId", "v2"));
		jdbcTemp1.update("DELETE FROM DP_LOGIC_TABLE_DEPT WHERE LOGIC_TABLE_ID = ?", id);

		// Type "2" deletes a catalogue along with its three tables.
		assertTrue(result(call("/schema/deleteSchema", "id", id, "type", "2")));
		assertFalse(tableExists("JC_" + code2) || tableExists("YX_" + code2) || tableExists("JC_" + code2 + "_E"));
		assertEquals(0, count("SELECT COUNT(*) FROM DP_LOGIC_TABLE WHERE ID = ?", id));
	}

	@Test
	public void duplicateCatalogueAndDeletingGrantedOneAreRefused() throws Exception {
		String code = "T" + unique(), name = "目录" + unique();
		String id = saveTable(code, name);
		// A new code under an existing name is refused, and so is an existing code under a new
		// name.
		assertEquals("目录名称重复，请重新输入！", message(call("/schema/saveTable", "code", "T" + unique(), "name", name)));
		assertEquals("目录编码重复，请重新输入！", message(call("/schema/saveTable", "code", code, "name", "目录" + unique())));
		assertEquals("数据目录不存在！", message(call("/schema/changeStatus", "id", "none", "status", "0")));

		// Once both a version and a department grant exist, the department message wins, so that
		// check comes before the version check; the refused delete leaves the tables in place.
		addVersion("版本" + unique(), id);
		assertEquals("数据目录已授权给版本，不能删除！", message(call("/schema/deleteSchema", "id", id, "type", "2")));
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE_DEPT (ID, DEPT_ID, LOGIC_TABLE_ID) VALUES (?, 'dept01', ?)",
				UUID.randomUUID().toString(), id);
		assertEquals("数据目录已授权给部门，不能删除！", message(call("/schema/deleteSchema", "id", id, "type", "2")));
		assertTrue(tableExists("JC_" + code));
	}

	@Test
	public void newCatalogueTablesCommentTheInsertTypeAndVersionColumns() throws Exception {
		String code = "T" + unique();
		saveTable(code, "目录" + unique());
		for (String table : new String[] { "JC_" + code, "YX_" + code }) {
			// Read through INFORMATION_SCHEMA.COLUMNS REMARKS: the TABLE_VERSION_ID and
			// INSERT_TYPE columns of both new tables carry their comments.
			assertEquals("DP_TABLE_VERSION表主键ID", jdbcTemp1.queryForObject("SELECT REMARKS FROM INFORMATION_SCHEMA.COLUMNS"
					+ " WHERE TABLE_NAME = ? AND COLUMN_NAME = 'TABLE_VERSION_ID'", String.class, table));
			assertTrue(jdbcTemp1.queryForObject("SELECT REMARKS FROM INFORMATION_SCHEMA.COLUMNS"
					+ " WHERE TABLE_NAME = ? AND COLUMN_NAME = 'INSERT_TYPE'", String.class, table).startsWith("上报方式"));
		}
	}

	/**
	 * Builds an industry template with a single column of the given code, type and length (null
	 * for CLOB) and returns the template id for saveTable's templateId.
	 */
	private String template(String code, String type, Integer length) {
		String template = UUID.randomUUID().toString();
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE_TEMPLATE (ID, CODE, NAME) VALUES (?, ?, ?)", template, "M" + unique(), "模板" + unique());
		jdbcTemp1.update("INSERT INTO DP_LOGIC_COLUMN_TEMPLATE (ID, LOGIC_TABLE_ID, CODE, NAME, TYPE, LENGTH, IS_CORE, IS_NULLABLE,"
				+ " IS_REPEAT, IS_UPDATE, IS_SEARCH, FIELD_SORT) VALUES (?, ?, ?, '备注', ?, ?, 0, 1, 1, 1, 0, 1)",
				UUID.randomUUID().toString(), template, code, type, length);
		return template;
	}

	@Test
	public void templateClobColumnIsCreatedWithItsType() throws Exception {
		String code = "T" + unique();
		// A CLOB column with no length is still created in both tables.
		saveTable(code, "目录" + unique(), "templateId", template("BZ", "CLOB", null));
		assertTrue(columnExists("JC_" + code, "BZ") && columnExists("YX_" + code, "BZ"));
	}

	@Test
	public void templateFieldWithLowerCaseCodeIsDroppedFromTheTables() throws Exception {
		String code = "T" + unique();
		// The template code "bz" becomes physical column BZ, while the field row keeps "bz";
		// deleting it through delList still drops BZ from both tables.
		String id = saveTable(code, "目录" + unique(), "templateId", template("bz", "VARCHAR2", 10));
		assertTrue(columnExists("JC_" + code, "BZ"));
		assertTrue(result(call("/schema/saveFieldList", "id", id, "delList", "[{\"id\":\"" + columnId(id, "bz") + "\"}]")));
		assertFalse(columnExists("JC_" + code, "BZ") || columnExists("YX_" + code, "BZ"));
	}

	// 目录字段：/schema/saveFieldList
	@Test
	public void fieldsAreAddedModifiedRenamedAndDroppedWithTheirColumns() throws Exception {
		String code = "T" + unique();
		String id = saveTable(code, "目录" + unique());
		String rule = UUID.randomUUID().toString();
		jdbcTemp1.update("INSERT INTO DP_RULE (ID, RULE_NAME, RULE_TYPE) VALUES (?, ?, '0')", rule, "规则" + rule);
		// The lower-case qymc is stored as QYMC with one rule attached; CLRQ is a DATE with no
		// length.
		assertTrue(result(call("/schema/saveFieldList", "id", id, "addList",
				"[{\"code\":\"qymc\",\"name\":\"企业名称\",\"type\":\"VARCHAR2\",\"len\":100,\"ruleIdList\":[\"" + rule + "\"]},"
						+ "{\"code\":\"CLRQ\",\"name\":\"成立日期\",\"type\":\"DATE\"}]")));
		assertTrue(columnExists("JC_" + code, "QYMC") && columnExists("YX_" + code, "CLRQ"));
		String fields = call("/schema/getFieldList", "id", id);
		assertTrue(fields.contains("企业名称") && fields.contains(rule));

		String qymc = columnId(id, "QYMC"), clrq = columnId(id, "CLRQ");
		// In one call, modList widens QYMC from 100 to 200 and sends no ruleIdList, after which it
		// has no rule rows; codeList renames CLRQ to CLSJ, so CLSJ is in JC_ and CLRQ is gone from
		// YX_.
		assertTrue(result(call("/schema/saveFieldList", "id", id,
				"modList", "[{\"id\":\"" + qymc + "\",\"code\":\"QYMC\",\"name\":\"企业全称\",\"type\":\"VARCHAR2\",\"len\":200}]",
				"codeList", "[{\"id\":\"" + clrq + "\",\"code\":\"CLSJ\",\"name\":\"成立日期\"}]")));
		assertEquals(200, count("SELECT LENGTH FROM DP_LOGIC_COLUMN WHERE ID = ?", qymc));
		assertEquals(0, count("SELECT COUNT(*) FROM DP_COLUMN_RULE WHERE COLUMN_ID = ?", qymc));
		assertTrue(columnExists("JC_" + code, "CLSJ") && !columnExists("YX_" + code, "CLRQ"));

		// Deleting the renamed field drops CLSJ from both tables and removes its field row.
		assertTrue(result(call("/schema/saveFieldList", "id", id, "delList", "[{\"id\":\"" + clrq + "\"}]")));
		assertFalse(columnExists("JC_" + code, "CLSJ") || columnExists("YX_" + code, "CLSJ"));
		assertEquals(0, count("SELECT COUNT(*) FROM DP_LOGIC_COLUMN WHERE ID = ?", clrq));
	}

	@Test
	public void reservedAndDuplicateFieldCodesAndRetypingFilledTableAreRefused() throws Exception {
		String code = "T" + unique();
		String id = saveTable(code, "目录" + unique());
		assertTrue(message(call("/schema/saveFieldList", "id", id, "addList", "[{\"code\":\"status\",\"name\":\"状态\"}]"))
				.startsWith(KEYWORD_TIP));
		assertEquals("数据目录不存在！", message(call("/schema/saveFieldList", "id", "none")));
		call("/schema/saveFieldList", "id", id, "addList", "[{\"code\":\"MC\",\"name\":\"名称\",\"type\":\"VARCHAR2\",\"len\":10}]");
		// The duplicate check ignores case: "mc" is refused against the existing MC.
		assertEquals("字段编码重复：MC", message(call("/schema/saveFieldList", "id", id, "addList",
				"[{\"code\":\"mc\",\"name\":\"名称\",\"type\":\"VARCHAR2\",\"len\":10}]")));

		// Once JC_ holds a row, widening MC from 10 to 20 is refused and the row is kept.
		jdbcTemp1.update("INSERT INTO JC_" + code + " (MC) VALUES ('x')");
		assertEquals("数据目录已有上报数据，不能修改字段类型或长度！", message(call("/schema/saveFieldList", "id", id, "modList",
				"[{\"id\":\"" + columnId(id, "MC") + "\",\"code\":\"MC\",\"name\":\"名称\",\"type\":\"VARCHAR2\",\"len\":20}]")));
		assertEquals(1, count("SELECT COUNT(*) FROM JC_" + code + " WHERE MC = 'x'"));
	}

	// 公共指标：/schema/saveCommonField
	@Test
	public void commonFieldsAreSavedSortedAndKeptUnique() throws Exception {
		String name = "指标" + unique(), code = "F" + unique();
		// The message carries the new id; the second field is saved with no type or length.
		String id = message(call("/schema/saveCommonField", "name", name, "code", code, "type", "VARCHAR2", "len", "50"));
		String id2 = message(call("/schema/saveCommonField", "name", name + "2", "code", code + "2"));
		assertTrue(call("/schema/getCommonFieldList").contains(name + "2"));
		assertEquals("指标名称重复！", message(call("/schema/saveCommonField", "name", name, "code", "F" + unique())));
		// Giving id2 the code of the first field is refused, while the first field keeps its own
		// code through its rename in the next line.
		assertEquals("指标编码重复！", message(call("/schema/saveCommonField", "id", id2, "name", name + "2", "code", code)));
		assertTrue(result(call("/schema/saveCommonField", "id", id, "name", name + "改", "code", code)));

		// Sort numbers are stored as given: 9 for the first, 8 for the second.
		assertTrue(result(call("/schema/fieldSort", "json", "[{\"id\":\"" + id + "\",\"sort\":9},{\"id\":\"" + id2 + "\",\"sort\":8}]")));
		assertEquals(9, count("SELECT FIELD_SORT FROM DP_LOGIC_COMMON_COLUMN WHERE ID = ?", id));
		assertEquals(name + "改", jdbcTemp1.queryForObject("SELECT NAME FROM DP_LOGIC_COMMON_COLUMN WHERE ID = ?", String.class, id));
	}

	// 行业模板：/schema/templateList
	@Test
	public void industryTemplatesAreListedAndGiveNewCataloguesTheirColumnsAndRules() throws Exception {
		String template = UUID.randomUUID().toString(), name = "模板" + unique(), column = UUID.randomUUID().toString();
		String rule = UUID.randomUUID().toString();
		jdbcTemp1.update("INSERT INTO DP_LOGIC_TABLE_TEMPLATE (ID, CODE, NAME) VALUES (?, ?, ?)", template, "M" + unique(), name);
		jdbcTemp1.update("INSERT INTO DP_LOGIC_COLUMN_TEMPLATE (ID, LOGIC_TABLE_ID, CODE, NAME, TYPE, LENGTH, IS_CORE, IS_NULLABLE,"
				+ " IS_REPEAT, IS_UPDATE, IS_SEARCH, FIELD_SORT) VALUES (?, ?, 'TYSHXYDM', '统一社会信用代码', 'VARCHAR2', 18, 1, 0, 0, 0, 1, 1)",
				column, template);
		// The rule id also serves as the link row's id; the link is what the new catalogue's
		// column should copy.
		jdbcTemp1.update("INSERT INTO DP_COLUMN_RULE_TEMPLATE (ID, COLUMN_ID, RULE_ID) VALUES (?, ?, ?)", rule, column, rule);

		JSONObject page = JSON.parseObject(call("/schema/templateList", "selectLogicName", name, "start", "0", "length", "10"));
		assertEquals(1, page.getIntValue("recordsTotal"));
		assertTrue(call("/schema/templateColumn", "id", template).contains("统一社会信用代码"));
		assertEquals(name, JSON.parseObject(call("/schema/getTemplateTableInfo", "id", template)).getString("name"));
		// Only checks that the response parses as a JSON array.
		JSON.parseArray(call("/schema/getTemplateFile"));

		String code = "T" + unique();
		// The new catalogue gets TYSHXYDM in both tables, and its field row takes the template's
		// rule.
		String id = saveTable(code, "目录" + unique(), "templateId", template);
		assertTrue(columnExists("JC_" + code, "TYSHXYDM") && columnExists("YX_" + code, "TYSHXYDM"));
		assertEquals(1, count("SELECT COUNT(*) FROM DP_COLUMN_RULE WHERE COLUMN_ID = ? AND RULE_ID = ?", columnId(id, "TYSHXYDM"), rule));
	}

	// 上报版本：/schema/allocationAdd、/schema/allocationUpdate
	@Test
	public void versionsAreAddedListedUpdatedEnabledCopiedCheckedAndDeleted() throws Exception {
		mvc.perform(as("admin", post("/schema/allocationList"))).andExpect(view().name("center/schema/allocation_list"));
		String classify = message(call("/schema/saveClassify", "classifyName", "分类" + unique()));
		String code = "T" + unique(), code2 = "T" + unique();
		String t1 = saveTable(code, "目录" + unique(), "classifyId", classify), t2 = saveTable(code2, "目录" + unique(), "classifyId", classify);
		String name = "版本" + unique();
		// A name not yet used answers "版本名称不重复！".
		assertEquals("版本名称不重复！", message(call("/schema/checkBbmc", "bbmc", name)));
		String body = call("/schema/allocationAdd", "fljson", "[{\"logicClassifyId\":\"" + classify + "\"}]",
				"mljson", "[{\"logicTableId\":\"" + t1 + "\"},{\"logicTableId\":\"" + t2 + "\"}]", "bbmc", name, "bbms", "说明", "isqy", "1");
		assertEquals("操作成功！", message(body));
		String version = jdbcTemp1.queryForObject("SELECT ID FROM DP_TABLE_VERSION WHERE VERSION = ?", String.class, name);
		assertEquals("版本名称已存在！", message(call("/schema/checkBbmc", "bbmc", name)));

		// Each version in the status-1 list carries CHILDREN, and the new version's subtree must
		// name the classify and both catalogues.
		List<Map> versions = JSON.parseArray(call("/schema/getAllocationList", "status", "1"), Map.class);
		String tree = null;
		for (Map v : versions) {
			if (version.equals(v.get("ID"))) {
				tree = JSON.toJSONString(v.get("CHILDREN"));
			}
		}
		assertTrue(tree, tree.contains(classify) && tree.contains(t1) && tree.contains(t2));

		String kept = configId(version, t1);
		// Updating to t1 alone keeps t1's config row with the same id and removes t2's;
		// getBbMlBdSj is then called with that config id under the parameter versionId.
		assertEquals("操作成功！", message(call("/schema/allocationUpdate", "fljson", "[]", "mljson", "[{\"logicTableId\":\"" + t1 + "\"}]",
				"bbid", version, "bbmc", name + "改", "bbms", "", "isqy", "1")));
		assertEquals(kept, configId(version, t1));
		assertEquals(0, count("SELECT COUNT(*) FROM DP_TABLE_VERSION_CONFIG WHERE TABLE_VERSION_ID = ? AND LOGIC_TABLE_ID = ?", version, t2));
		assertEquals(t1, JSON.parseObject(call("/schema/getBbMlBdSj", "versionId", kept)).getString("logicTableId"));

		// Status "0" takes the version out of the status-1 list.
		assertEquals("操作成功！", message(call("/schema/changeBbqy", "id", version, "status", "0")));
		assertFalse(call("/schema/getAllocationList", "status", "1").contains(version));

		// Answers "2" while no JC_ table holds rows for the version, and "1" once a JC_ row
		// carries its id.
		assertEquals("2", message(call("/schema/checkIsBssj", "bbId", version)));
		jdbcTemp1.update("INSERT INTO JC_" + code + " (TABLE_VERSION_ID) VALUES (?)", version);
		assertEquals("1", message(call("/schema/checkIsBssj", "bbId", version)));

		String copy = name + "副本";
		// The copy gets one config row, the only catalogue left after the update; copying again
		// under the same name fails, and deleteBb removes the version and its config rows.
		assertEquals("操作成功！", message(call("/schema/copyBb", "id", version, "codeCopy", copy)));
		String copied = jdbcTemp1.queryForObject("SELECT ID FROM DP_TABLE_VERSION WHERE VERSION = ?", String.class, copy);
		assertEquals(1, count("SELECT COUNT(*) FROM DP_TABLE_VERSION_CONFIG WHERE TABLE_VERSION_ID = ?", copied));
		assertEquals("操作失败！", message(call("/schema/copyBb", "id", version, "codeCopy", copy)));

		assertEquals("操作成功！", message(call("/schema/deleteBb", "id", copied)));
		assertEquals(0, count("SELECT COUNT(*) FROM DP_TABLE_VERSION_CONFIG WHERE TABLE_VERSION_ID = ?", copied)
				+ count("SELECT COUNT(*) FROM DP_TABLE_VERSION WHERE ID = ?", copied));
	}

	// 上报版本与模板下载：改名后授权部门的模板按新名称下载，旧名称的不留
	@Test
	public void renamedVersionKeepsItsTemplatesUnderTheNewName() throws Exception {
		String tableName = "目录" + unique(), name = "版本" + unique();
		String id = saveTable("T" + unique(), tableName), version = addVersion(name, id);
		// Saving departments with an empty checkedList writes the template files for dept01, named
		// <version>-<department>-<catalogue>.
		assertTrue(result(call("/schema/saveBbFieldList", "dp_table_version_config_id", configId(version, id), "deptId", "dept01",
				"checkedList", "[]")));
		assertEquals("操作成功！", message(call("/schema/allocationUpdate", "fljson", "[]", "mljson", "[{\"logicTableId\":\"" + id + "\"}]",
				"bbid", version, "bbmc", name + "改", "bbms", "", "isqy", "1")));
		// After the rename, checkFile finds the template under the new name, the downloaded xls
		// has the catalogue name in row 1, cell 1, and none of the four files remains under the
		// old name.
		String template = name + "改-市场监督管理局-" + tableName;
		assertTrue(result(mvc.perform(as("gov", post("/dp/dataReport/checkFile").param("filePath", template))).andReturn().getResponse()
				.getContentAsString()));
		byte[] xls = mvc.perform(as("gov", post("/dp/dataReport/downLoadFile").param("filePath", template + ".xls")))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		assertEquals(tableName, new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
		for (String type : new String[] { ".xls", ".xlsx", ".txt", ".xml" }) {
			assertFalse(type, new File(PropertyConfigurer.getValue("template.file.path") + name + "-市场监督管理局-" + tableName + type).exists());
		}
	}

	@Test
	public void versionClassifyListLeavesOutTheEditedClassifyAndItsChildren() throws Exception {
		String name = "分类" + unique();
		String parent = message(call("/schema/saveClassify", "classifyName", name));
		String child = message(call("/schema/saveClassify", "classifyName", name + "子", "pid", parent));
		String other = message(call("/schema/saveClassify", "classifyName", name + "他"));
		// Both the edited classify and its child are left out, while another new classify and one
		// already in the database are listed.
		String list = call("/schema/getAlClassifyList", "excludeId", parent);
		assertTrue(list, list.contains(other) && list.contains("2018年上报配置"));
		assertFalse(list, list.contains(parent) || list.contains(child));
	}

	@Test
	public void duplicateVersionNameIsRefused() throws Exception {
		String t = saveTable("T" + unique(), "目录" + unique()), name = "版本" + unique();
		addVersion(name, t);
		// A taken name makes allocationAdd answer "操作失败！" and adds no row; renaming another
		// version to it fails the same way.
		assertEquals("操作失败！", message(call("/schema/allocationAdd", "fljson", "[]", "mljson", "[]", "bbmc", name, "bbms", "", "isqy", "1")));
		assertEquals(1, count("SELECT COUNT(*) FROM DP_TABLE_VERSION WHERE VERSION = ?", name));
		String other = addVersion("版本" + unique(), t);
		assertEquals("操作失败！", message(call("/schema/allocationUpdate", "fljson", "[]", "mljson", "[]", "bbid", other, "bbmc", name,
				"bbms", "", "isqy", "1")));
	}

	// 版本中的目录字段与部门：/schema/saveBbFieldList
	@Test
	public void versionFieldsAndDepartmentsAreSavedAndTheTemplatesWritten() throws Exception {
		String code = "T" + unique(), tableName = "目录" + unique();
		String id = saveTable(code, tableName);
		// Three fields: A1 VARCHAR2(10), A2 DATE and A3 NUMBER.
		call("/schema/saveFieldList", "id", id, "addList", "[{\"code\":\"A1\",\"name\":\"甲\",\"type\":\"VARCHAR2\",\"len\":10},"
				+ "{\"code\":\"A2\",\"name\":\"乙\",\"type\":\"DATE\"},{\"code\":\"A3\",\"name\":\"丙\",\"type\":\"NUMBER\"}]");
		String versionName = "版本" + unique();
		String config = configId(addVersion(versionName, id), id);
		List<Map> fields = JSON.parseObject(call("/schema/getBbFieldList", "id", id, "dp_table_version_config_id", config))
				.getJSONArray("list").toJavaList(Map.class);
		assertEquals(3, fields.size());
		// Before any version settings are saved, all three fields are listed, and the first
		// reports fieldSort 999.
		assertEquals(999, fields.get(0).get("fieldSort"));

		String a1 = columnId(id, "A1"), a2 = columnId(id, "A2");
		String rule = UUID.randomUUID().toString();
		// Checks A2 (nullable, sort 2) and A1 (not nullable, sort 1, with a rule), grants dept01,
		// and turns on the date check with beginDateCode A2.
		assertTrue(result(call("/schema/saveBbFieldList", "dp_table_version_config_id", config, "deptId", "dept01",
				"isCheckDate", "1", "beginDateCode", "A2", "checkedList", "[{\"id\":\"" + a2 + "\",\"isNullable\":1,\"fieldSort\":2},"
						+ "{\"id\":\"" + a1 + "\",\"isNullable\":0,\"fieldSort\":1,\"ruleIdList\":[\"" + rule + "\"]}]")));
		String configured = call("/schema/getBbFieldList", "id", id, "dp_table_version_config_id", config);
		assertTrue(configured.contains(rule));
		assertEquals("A2", JSON.parseObject(call("/schema/getBbMlBdSj", "versionId", config)).getString("beginDateCode"));
		assertTrue(call("/schema/getBbDeptList", "table_version_config_id", config).contains("市场监督管理局"));
		assertTrue(call("/schema/getCfsjList", "tableId", id, "dp_table_version_config_id", config, "date", "1").contains("A2"));
		// With A1 in checkedList, 2 of the 3 fields come back, and with none, all 3, so the list
		// is the fields outside checkedList.
		assertEquals(2, JSON.parseObject(call("/schema/getBbFieldYdList", "id", id, "dp_table_version_config_id", config,
				"checkedList", "[{\"id\":\"" + a1 + "\"}]")).getJSONArray("list").size());
		assertEquals(3, JSON.parseObject(call("/schema/getBbFieldYdList", "id", id, "dp_table_version_config_id", config,
				"checkedList", "[]")).getJSONArray("list").size());

		// 模板：版本名称-部门名称-目录名称，四种扩展名；前四行为标题行、目录与部门、字段编码、字段名称
		String base = PropertyConfigurer.getValue("template.file.path") + versionName + "-市场监督管理局-" + tableName;
		for (String type : new String[] { ".xls", ".xlsx", ".txt", ".xml" }) {
			assertTrue(type, new File(base + type).exists());
		}
		HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(base + ".xls"));
		Sheet sheet = wb.getSheetAt(0);
		assertEquals("TABLECODE|TABLENAME|DEPARTMENTCODE|DEPARTMENTNAME", row(sheet.getRow(0)));
		assertEquals(code + "|" + tableName + "|1001|市场监督管理局", row(sheet.getRow(1)));
		assertEquals("A1|A2", row(sheet.getRow(2)));
		assertEquals("甲|乙", row(sheet.getRow(3)));
		wb.close();
		assertTrue(call("/schema/getTemplateFile").contains(versionName + "-市场监督管理局-" + tableName + ".xls"));
	}

	@Test
	public void reservedCodeInVersionFieldsIsRefused() throws Exception {
		String id = saveTable("T" + unique(), "目录" + unique());
		String config = configId(addVersion("版本" + unique(), id), id);
		// An entry coded DEPT_CODE is refused with the keyword message, and nothing is saved for
		// the config.
		assertTrue(message(call("/schema/saveBbFieldList", "dp_table_version_config_id", config, "checkedList",
				"[{\"id\":\"x\",\"code\":\"DEPT_CODE\"}]")).startsWith(KEYWORD_TIP));
		assertEquals(0, count("SELECT COUNT(*) FROM DP_COLUMN_VERSION_CONFIG WHERE TABLE_VERSION_CONFIG_ID = ?", config));
	}

	/**
	 * Joins cells 0 to getLastCellNum() - 1 with "|"; getLastCellNum is one past the last cell,
	 * and each cell must exist and hold text, or getCell returns null or getStringCellValue
	 * throws.
	 */
	private static String row(Row row) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < row.getLastCellNum(); i++) {
			sb.append(i > 0 ? "|" : "").append(row.getCell(i).getStringCellValue());
		}
		return sb.toString();
	}
}
