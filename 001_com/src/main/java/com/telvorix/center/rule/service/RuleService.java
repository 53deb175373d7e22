package com.telvorix.center.rule.service;

import com.telvorix.center.rule.model.Rule;

import java.util.List;

/**
 * @description 规则service层接口
 */
public interface RuleService {

	/** 
	 * @description  保存规则
	 */
	void saveRule(Rule rule);

	/** 
	 * @description  判断规则是否被应用
	 */
	boolean checkRuleApplied(Rule rule);

	/** 
	 * @description  删除规则
	 */
	void deleteRule(Rule rule);

	/** 
	 * @description  根据id查询规则
	 */
	Rule getRuleById(String id);
	
	/** 
	 * @description  获取所有规则
	 */
	List<Rule> getRuleList();

	/** 
	 * @description  检查规则名称是否重复
	 */
	boolean checkSameName(Rule rule);

}
