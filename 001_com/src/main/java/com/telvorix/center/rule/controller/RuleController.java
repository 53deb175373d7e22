/*
 * Serves the rule management requests under /rule: one renders the list page, and the others write
 * a JSON result to the response writer with content type text/html;charset=UTF-8. Saving first
 * runs the duplicate-name check. That check URL-decodes the rule name in place on the bound Rule
 * object, so every later step sees the decoded name. It then either copies the edits onto the
 * stored entity or hands the submitted rule to the service. Deleting is refused while any column
 * still references the rule.
 */
package com.telvorix.center.rule.controller;

import com.telvorix.center.rule.model.Rule;
import com.telvorix.center.rule.service.RuleService;
import com.telvorix.common.controller.SuperController;
import com.wa.framework.log.MethodDescription;
import com.wa.framework.util.easyui.ResponseUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * @description  规则管理
 */
@Controller
@RequestMapping("/rule")
public class RuleController extends SuperController {

	@Autowired
	private RuleService ruleService;

	/**
	 * @description  显示规则管理列表页
	 */
	@RequestMapping("/ruleList")
	@MethodDescription(desc="查看字段规则管理")
	@RequiresPermissions("rule.list")
	public String ruleList(){
		return "/center/rule/rule_list";
	}
	
	/**
	 * @description  保存规则
	 */
	@RequestMapping("/saveRule")
	@MethodDescription(desc="保存规则")
	@RequiresPermissions("rule.list")
	public void saveRule(Rule rule, HttpServletRequest request, HttpServletResponse response, Writer out) throws IOException{
		if(ruleService.checkSameName(rule)){
			String json = ResponseUtils.buildResultJson(false, "规则名称重复！"); 
			response.setContentType("text/html;charset=UTF-8");
			out.write(json);
			return;
		}
		// Looked up before branching so an edit is applied to the persisted entity rather than to
		// the partially bound request object.
		Rule old = ruleService.getRuleById(rule.getId());
		if(rule.getType() == 1 && old != null){
			// The name is already decoded here by the duplicate check. Pattern and message are
			// still raw request values, and the service decodes them on save.
			old.setRuleName(rule.getRuleName());
			old.setPattern(rule.getPattern());
			old.setMsg(rule.getMsg());
			old.setUpdateId(getUserId());
			old.setUpdateTime(new Date());
			// Forces type 1 on the loaded entity so that RuleServiceImpl.saveRule takes its update
			// path instead of assigning a new id.
			old.setType(1);
			ruleService.saveRule(old);
		}else{
			// This branch runs for any type other than 1, or when no stored rule has this id. The
			// service then chooses between update and insert from the rule's type.
			rule.setCreateId(getUserId());
			rule.setCreateTime(new Date());
			ruleService.saveRule(rule);
		}
		// On the insert path the service has already set a fresh UUID on this object, so the
		// client receives the new id. On the update path it echoes the submitted id.
		String json = ResponseUtils.buildResultJson(true, rule.getId()); 
		response.setContentType("text/html;charset=UTF-8");
		out.write(json);
	}
	
	/**
	 * @description  删除规则
	 */
	@RequestMapping("/deleteRule")
	@MethodDescription(desc="删除规则")
	@RequiresPermissions("rule.list")
	public void deleteRule(Rule rule, HttpServletRequest request, HttpServletResponse response, Writer out) throws IOException{
		// Applied means at least one DP_COLUMN_RULE row references this rule's id.
		if(ruleService.checkRuleApplied(rule)){
			String json = ResponseUtils.buildResultJson(false, "规则被应用，无法删除！"); 
			response.setContentType("text/html;charset=UTF-8");
			out.write(json);
			return;
		}
		ruleService.deleteRule(rule);
		String json = ResponseUtils.buildResultJson(true, rule.getId()); 
		response.setContentType("text/html;charset=UTF-8");
		out.write(json);
	}
	
	/**
	 * @description  查询所有规则
	 */
	@RequestMapping("/getRuleList")
	@RequiresPermissions("rule.list")
	public void getRuleList(Rule rule, HttpServletRequest request, HttpServletResponse response, Writer out) throws IOException{
		List<Rule> ruleList = ruleService.getRuleList();
		String json = ResponseUtils.toJSONString(ruleList);
		response.setContentType("text/html;charset=UTF-8");
		out.write(json);
	}
	
}
