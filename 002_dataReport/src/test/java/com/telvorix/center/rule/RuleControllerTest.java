/*
 * Integration test of the validation-rule endpoints under /rule: saving, listing, refusing a
 * duplicate name, and refusing to delete a rule a column still uses. Rule names get a random UUID
 * suffix so runs do not clash with existing rows.
 */
package com.telvorix.center.rule;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.URLEncoder;
import java.util.UUID;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.telvorix.test.WebTestBase;

public class RuleControllerTest extends WebTestBase {

	@Autowired
	private JdbcTemplate jdbcTemp1;

	/**
	 * Posts name, the pattern "^\d+$" and a message as admin, each URL-encoded as UTF-8, and
	 * returns the "message" field: the new rule's id on success, or the error text on a duplicate.
	 */
	private String save(String name) throws Exception {
		String body = mvc.perform(as("admin", post("/rule/saveRule").param("ruleName", URLEncoder.encode(name, "utf-8"))
				.param("pattern", URLEncoder.encode("^\\d+$", "utf-8")).param("msg", URLEncoder.encode("须为数字", "utf-8"))))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		return JSON.parseObject(body).getString("message");
	}

	@Test
	public void rulesAreSavedListedAndNamesKeptUnique() throws Exception {
		// Without as(...) the request carries no logged-in user and must get 401.
		mvc.perform(get("/rule/ruleList")).andExpect(status().isUnauthorized());
		mvc.perform(as("admin", get("/rule/ruleList"))).andExpect(status().isOk());

		String name1 = "数字规则" + UUID.randomUUID(), name2 = "数字规则" + UUID.randomUUID();
		String id1 = save(name1);
		save(name2);
		mvc.perform(as("admin", get("/rule/getRuleList"))).andExpect(content().string(containsString(name1)))
				.andExpect(content().string(containsString(name2))).andExpect(content().string(containsString("^\\\\d+$")));
		// A saved id is 36 characters long, the length of a UUID string.
		org.junit.Assert.assertEquals(36, id1.length());
		org.junit.Assert.assertEquals("规则名称重复！", save(name1));
	}

	@Test
	public void appliedRuleIsNotDeleted() throws Exception {
		String applied = save("已应用" + UUID.randomUUID()), free = save("未应用" + UUID.randomUUID());
		// This DP_COLUMN_RULE row ties the first rule to column "c1"; that link is what makes the
		// delete below fail.
		jdbcTemp1.update("INSERT INTO DP_COLUMN_RULE (ID, COLUMN_ID, RULE_ID) VALUES (?, ?, ?)", UUID.randomUUID().toString(), "c1", applied);

		mvc.perform(as("admin", post("/rule/deleteRule").param("id", applied)))
				.andExpect(content().string(containsString("规则被应用，无法删除！")));
		mvc.perform(as("admin", post("/rule/deleteRule").param("id", free))).andExpect(content().string(containsString("true")));
		mvc.perform(as("admin", get("/rule/getRuleList"))).andExpect(content().string(containsString(applied)))
				.andExpect(content().string(not(containsString(free))));
	}
}
