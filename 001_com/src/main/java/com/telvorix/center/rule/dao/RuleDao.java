/*
 * Adds three rule operations to BaseDao: find by id, test whether a rule is in use, and detect a
 * duplicate name.
 */
package com.telvorix.center.rule.dao;

import com.telvorix.center.rule.model.Rule;
import com.wa.framework.dao.BaseDao;

/**
 * @description  规则Dao层接口
 */
public interface RuleDao extends BaseDao {
	Rule getRuleById(String ruleId);

	boolean checkRuleApplied(Rule rule);
	
	boolean checkSameName(Rule rule);
}
