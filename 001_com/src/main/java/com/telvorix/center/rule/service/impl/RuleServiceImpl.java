/*
 * Handles rule persistence by delegating to RuleDao. Saving and deleting run in transactions.
 * saveRule decodes the pattern and message, then updates a rule whose type is 1 or inserts any
 * other rule under a fresh random UUID. The remaining methods pass straight through to the DAO.
 */
package com.telvorix.center.rule.service.impl;

import com.telvorix.center.rule.dao.RuleDao;
import com.telvorix.center.rule.model.Rule;
import com.telvorix.center.rule.service.RuleService;
import com.wa.framework.log.ExpLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @description  规则service层实现类
 */
@Service
@ExpLog(type="规则管理")
public class RuleServiceImpl implements RuleService {

	@Autowired
	private RuleDao ruleDao;

	@Transactional
	public void saveRule(Rule rule) {
		try {
			// Both fields are URL-decoded in place on the entity that is about to be persisted, so
			// the database stores the decoded text.
			rule.setPattern(URLDecoder.decode(rule.getPattern(), "utf-8"));
			rule.setMsg(URLDecoder.decode(rule.getMsg(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// Type 1 updates the row with the rule's existing id. Any other type replaces whatever id
		// was submitted with a new UUID and inserts it, so that id is visible to the caller
		// afterwards.
		if(rule.getType() == 1){
			ruleDao.update(rule);
		}else{
			rule.setId(UUID.randomUUID().toString());
			ruleDao.save(rule);
		}
	}

	/** 
	 * @description  判断规则是否被应用
	 */
	public boolean checkRuleApplied(Rule rule) {
		return ruleDao.checkRuleApplied(rule);
	}

	/** 
	 * @description  删除规则
	 */
	@Transactional
	public void deleteRule(Rule rule) {
		ruleDao.delete(rule);
	}

	/** 
	 * @description  根据id查询规则
	 */
	public Rule getRuleById(String id) {
		return ruleDao.getRuleById(id);
	}
	
	/** 
	 * @description  获取所有规则
	 */
	public List<Rule> getRuleList() {
		return ruleDao.getAll(Rule.class);
	}

	/** 
	 * @description  检查规则名称是否重复
	 */
	public boolean checkSameName(Rule rule) {
		return ruleDao.checkSameName(rule);
	}

}
