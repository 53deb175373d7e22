/*
 * Integration test for the home-page counting endpoints under /center/index. Each test reads a
 * count endpoint as admin, inserts rows straight into the database, reads the endpoint again and
 * compares the differences. Because it checks differences rather than absolute values, it can run
 * on a database that already holds data, as long as nothing else writes the same tables in
 * between. Row ids are random UUIDs, so repeated runs do not collide.
 */
package com.telvorix.center.centerIndex;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.Calendar;
import java.util.UUID;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telvorix.test.WebTestBase;

public class CenterIndexControllerTest extends WebTestBase {

	/**
	 * Writes fixture rows directly, without going through any controller.
	 */
	@Autowired
	private JdbcTemplate jdbcTemp1;

	private static String uid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Runs a GET on /center/index/<endpoint> as admin, requires status 200 and parses the body as
	 * a JSON object.
	 */
	private JSONObject count(String endpoint) throws Exception {
		return JSON.parseObject(mvc.perform(as("admin", get("/center/index/" + endpoint))).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsString());
	}

	/** after 与 before 中各键之差，按 keys 的顺序 */
	private static String delta(JSONObject before, JSONObject after, String... keys) {
		// With before {a:3,b:5}, after {a:4,b:5} and keys a, b the result is "1,0"; a key missing
		// on either side counts as 0 through getIntValue.
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			sb.append(sb.length() == 0 ? "" : ",").append(after.getIntValue(key) - before.getIntValue(key));
		}
		return sb.toString();
	}

	private void insert(String sql, Object... args) {
		jdbcTemp1.update(sql, args);
	}

	@Test
	public void homePageCountsApplicationsExaminationsAndRepairs() throws Exception {
		mvc.perform(as("admin", get("/center/index/toCenterIndex"))).andExpect(view().name("center/centerIndex/index_center"));
		JSONObject before = count("getTrafficCount");

		// The enterprise apply row is from today with status '0'; the person row is 13 months old
		// with status '1' and is expected to raise only allOfApply, not ExamineOfApplyPerson or
		// monthOfApply.
		insert("INSERT INTO DT_ENTERPRISE_REPORT_APPLY (ID, CREATE_DATE, STATUS) VALUES (?, SYSDATE, '0')", uid());
		insert("INSERT INTO DT_PERSON_REPORT_APPLY (ID, CREATE_DATE, STATUS) VALUES (?, ADD_MONTHS(SYSDATE, -13), '1')", uid());
		insert("INSERT INTO DT_CREDIT_EXAMINE_P (ID, APPLY_DATE, STATUS) VALUES (?, SYSDATE, '0')", uid());
		// The repair id is also used as BUSINESS_ID of the credit row with STATUS '2'; together
		// they add one to repairRepair, monthOfRepair and allOfRepair and nothing to repairExamine
		// or the objection counts.
		String repair = uid();
		insert("INSERT INTO DT_ENTERPRISE_REPAIR (ID, CREATE_DATE) VALUES (?, SYSDATE)", repair);
		insert("INSERT INTO DT_ENTERPRISE_CREDIT (ID, BUSINESS_ID, STATUS) VALUES (?, ?, '2')", uid(), repair);

		// Each assertion fetches the endpoint again and compares it with the same before snapshot;
		// the DT_CREDIT_EXAMINE_P row shows up only on the person side of the examine counts.
		assertEquals("1,0,1,2", delta(before, count("getTrafficCount"), "ExamineOfApplyEnterprise", "ExamineOfApplyPerson", "monthOfApply", "allOfApply"));
		assertEquals("0,1,1,1", delta(before, count("getTrafficCount"), "ExamineOfExamineEnterprise", "ExamineOfExaminePerson", "monthOfExamine", "allOfExamine"));
		assertEquals("0,1,1,1,0,0", delta(before, count("getTrafficCount"), "repairExamine", "repairRepair", "monthOfRepair", "allOfRepair", "monthOfObjection",
				"allOfObjection"));
	}

	@Test
	public void topicsLinkageAndCollectionCountOnlyTheirRows() throws Exception {
		// Three snapshots are taken before any insert, one for each endpoint checked below.
		JSONObject topic = count("getTopicCount"), unite = count("getUniteCount"), collect = count("getCollectCount");

		// 黑名单：状态 2、3 不计；上月的只进总数
		insert("INSERT INTO YW_L_HEIMINGDAN (ID, STATUS, CREATE_TIME) VALUES (?, 1, SYSDATE)", uid());
		insert("INSERT INTO YW_L_HEIMINGDAN (ID, STATUS, CREATE_TIME) VALUES (?, 3, SYSDATE)", uid());
		insert("INSERT INTO YW_L_HEIMINGDAN (ID, STATUS, CREATE_TIME) VALUES (?, 0, ADD_MONTHS(SYSDATE, -1))", uid());
		// 承诺：有有效期的另计
		insert("INSERT INTO CN_CREDIT_COMMITMENT_QY (ID, CREATE_TIME, YXQ) VALUES (?, SYSDATE, '2030-01-01')", uid());
		// Both commitment rows add to monthOfCreditCommint (+2), but only the one with YXQ set
		// adds to monthOfCreditCommintWithBlack (+1).
		insert("INSERT INTO CN_CREDIT_COMMITMENT_QY (ID, CREATE_TIME) VALUES (?, SYSDATE)", uid());
		assertEquals("1,2,2,1", delta(topic, count("getTopicCount"), "monthOfheimingdan", "allOfheimingdan", "monthOfCreditCommint",
				"monthOfCreditCommintWithBlack"));

		// 联动：状态 2 的激励发往一个企业；惩戒未发送（状态 1）不计；舆情反馈按监管对象
		String reward = uid(), punish = uid();
		insert("INSERT INTO LD_JGZT (ID, STATUS, TYPE) VALUES (?, 2, '0')", reward);
		insert("INSERT INTO LD_JGQY (ID, JGZT_ID) VALUES (?, ?)", uid(), reward);
		insert("INSERT INTO LD_JGZT (ID, STATUS, TYPE) VALUES (?, 1, '1')", punish);
		// This LD_JGQYJGCS row carries only a JGZRR_ID, and the expected +1 lands on
		// personFeedback, not enterpriseFeedback.
		insert("INSERT INTO LD_JGQYJGCS (ID, JGZRR_ID) VALUES (?, ?)", uid(), uid());
		assertEquals("1,0,1,0,1,0", delta(unite, count("getUniteCount"), "rewardsCount", "personRewards", "enterpriseRewards", "punishmentCount",
				"personFeedback", "enterpriseFeedback"));

		// 汇聚量只加有效库入库（TYPE 1、ETL_TYPE 1）的处理量
		insert("INSERT INTO DP_PROCESS_RESULT (ID, TYPE, ETL_TYPE, PROCESS_SIZE, PROCESS_TIME) VALUES (?, 1, '1', 7, SYSDATE)", uid());
		// allCreditCount must rise by 7, not 12, so this row with ETL_TYPE '0' is left out; the
		// YW_P_GRJBXX row shows up as allPersonCount +1.
		insert("INSERT INTO DP_PROCESS_RESULT (ID, TYPE, ETL_TYPE, PROCESS_SIZE, PROCESS_TIME) VALUES (?, 1, '0', 5, SYSDATE)", uid());
		insert("INSERT INTO YW_P_GRJBXX (ID) VALUES (?)", uid());
		assertEquals("7,0,1", delta(collect, count("getCollectCount"), "allCreditCount", "allEnterpriseCount", "allPersonCount"));
	}

	@Test
	public void dataSizeIsCountedPerMonthForTwelveMonths() throws Exception {
		JSONObject before = count("getDataSizeCount");
		// The same batch code ties the size row to the three process rows below; the 11-month-old
		// size row gets a code of its own.
		String task = "T" + uid().substring(0, 12);
		insert("INSERT INTO DP_DATA_SIZE (ID, DEPT_ID, LOGIC_TABLE_ID, SUCCESS_SIZE, FAIL_SIZE, ALL_SIZE, TASK_CODE, CREATE_TIME) VALUES (?, 'dept01', 't', 4, 1, 5, ?, SYSDATE)",
				uid(), task);
		insert("INSERT INTO DP_DATA_SIZE (ID, DEPT_ID, LOGIC_TABLE_ID, SUCCESS_SIZE, FAIL_SIZE, ALL_SIZE, TASK_CODE, CREATE_TIME) VALUES (?, 'dept01', 't', 9, 0, 9, ?, ADD_MONTHS(SYSDATE, -11))",
				uid(), "T" + uid().substring(0, 12));
		// Process rows of TYPE 1, 2 and 3 feed rukuCount (+3), yiwenCount together with FAIL_SIZE
		// (1 + 2 = 3) and updateCount (+1) for the current month, at array index 11.
		insert("INSERT INTO DP_PROCESS_RESULT (ID, TASK_CODE, TYPE, ETL_TYPE, PROCESS_SIZE, PROCESS_TIME) VALUES (?, ?, 1, '1', 3, SYSDATE)", uid(), task);
		insert("INSERT INTO DP_PROCESS_RESULT (ID, TASK_CODE, TYPE, ETL_TYPE, PROCESS_SIZE, PROCESS_TIME) VALUES (?, ?, 2, '1', 2, SYSDATE)", uid(), task);
		insert("INSERT INTO DP_PROCESS_RESULT (ID, TASK_CODE, TYPE, ETL_TYPE, PROCESS_SIZE, PROCESS_TIME) VALUES (?, ?, 3, '1', 1, SYSDATE)", uid(), task);
		JSONObject after = count("getDataSizeCount");

		// 本月（最后一项）：上报 5，入库 3，失败 1 + 2，更新 1；11 个月前（第一项）上报 9
		assertEquals("5,3,3,1,9", diff(before, after, "shangbaoCount", 11) + "," + diff(before, after, "rukuCount", 11) + ","
				+ diff(before, after, "yiwenCount", 11) + "," + diff(before, after, "updateCount", 11) + "," + diff(before, after, "shangbaoCount", 0));
		JSONArray months = after.getJSONArray("yuefeng");
		assertEquals(12, months.size());
		// Calendar.MONTH counts from 0, hence the +1; the last of the 12 labels must be the
		// current month.
		assertEquals((Calendar.getInstance().get(Calendar.MONTH) + 1) + "月", months.getString(11));
	}

	@Test
	public void processingOfATaskWithSeveralSizeRowsIsCountedOnce() throws Exception {
		JSONObject before = count("getDataSizeCount");
		String task = "T" + uid().substring(0, 12);
		insert("INSERT INTO DP_DATA_SIZE (ID, DEPT_ID, LOGIC_TABLE_ID, SUCCESS_SIZE, FAIL_SIZE, ALL_SIZE, TASK_CODE, CREATE_TIME) VALUES (?, 'dept01', 't', 4, 1, 5, ?, SYSDATE)",
				uid(), task);
		insert("INSERT INTO DP_DATA_SIZE (ID, DEPT_ID, LOGIC_TABLE_ID, SUCCESS_SIZE, FAIL_SIZE, ALL_SIZE, TASK_CODE, CREATE_TIME) VALUES (?, 'dept01', 't2', 2, 0, 2, ?, SYSDATE)",
				uid(), task);
		// Two size rows share this batch, yet rukuCount must rise by 3 and not once per size row
		// (6); shangbaoCount still adds both sizes (5 + 2).
		insert("INSERT INTO DP_PROCESS_RESULT (ID, TASK_CODE, TYPE, ETL_TYPE, PROCESS_SIZE, PROCESS_TIME) VALUES (?, ?, 1, '1', 3, SYSDATE)", uid(), task);
		insert("INSERT INTO DP_PROCESS_RESULT (ID, TASK_CODE, TYPE, ETL_TYPE, PROCESS_SIZE, PROCESS_TIME) VALUES (?, ?, 2, '1', 2, SYSDATE)", uid(), task);
		insert("INSERT INTO DP_PROCESS_RESULT (ID, TASK_CODE, TYPE, ETL_TYPE, PROCESS_SIZE, PROCESS_TIME) VALUES (?, ?, 3, '1', 1, SYSDATE)", uid(), task);
		JSONObject after = count("getDataSizeCount");

		// 一个批次两行数据量（两个目录）：上报 5 + 2，处理结果只计一次：入库 3，失败 1 + 2，更新 1
		assertEquals("7,3,3,1", diff(before, after, "shangbaoCount", 11) + "," + diff(before, after, "rukuCount", 11) + ","
				+ diff(before, after, "yiwenCount", 11) + "," + diff(before, after, "updateCount", 11));
	}

	/**
	 * Difference at position i of the named array: index 11 is the current month and index 0 is 11
	 * months back.
	 */
	private static int diff(JSONObject before, JSONObject after, String key, int i) {
		return after.getJSONArray(key).getIntValue(i) - before.getJSONArray(key).getIntValue(i);
	}
}
