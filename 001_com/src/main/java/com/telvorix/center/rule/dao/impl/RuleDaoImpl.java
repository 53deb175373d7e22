/*
 * Implements the rule lookups with Hibernate Criteria plus one native count query. The name check
 * decodes and rewrites the caller's rule name before it queries.
 */
package com.telvorix.center.rule.dao.impl;

import com.telvorix.center.rule.dao.RuleDao;
import com.telvorix.center.rule.model.Rule;
import com.wa.framework.dao.BaseDaoImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/**
 * @description  规则Dao层实现类
 */
@Repository
public class RuleDaoImpl extends BaseDaoImpl implements RuleDao {

	public Rule getRuleById(String ruleId) {
		Criteria crit = this.getSession().createCriteria(Rule.class);
		crit.add(Restrictions.eq("id", ruleId));
		List<Rule> list = crit.list();
		// Returns the first row matching the id, or null when none exists.
		if(list != null && !list.isEmpty()){
			return list.get(0);
		}else{
			return null;
		}
	}

	/** 
	 * @description  检查规则是否被应用
	 */
	public boolean checkRuleApplied(Rule rule) {
		String sql = "SELECT COUNT(1) FROM DP_COLUMN_RULE WHERE RULE_ID = :ruleId";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ruleId", rule.getId());
		long count = countBySql(sql, params); 
		// For example, two referencing rows give a count of 2, which returns true.
		return count > 0;
	}

	/** 
	 * @description  检查规则名称是否重复
	 */
	public boolean checkSameName(Rule rule) {
		try {
			// Mutates the argument, so callers see the decoded name afterwards; for example, "a+b"
			// becomes "a b".
			rule.setRuleName(URLDecoder.decode(rule.getRuleName(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		Criteria crit = this.getSession().createCriteria(Rule.class);
		crit.add(Restrictions.eq("ruleName", rule.getRuleName()));
		// With a blank id (a new rule), any rule with this name is a duplicate. With an id, that
		// rule is excluded, so re-saving an existing rule under its own name passes.
		if(StringUtils.isNotBlank(rule.getId())){
			crit.add(Restrictions.ne("id", rule.getId()));
		}
		List<Rule> list = crit.list();
		if(list != null && !list.isEmpty()){
			return true;
		}else{
			return false;
		}
	}

}
