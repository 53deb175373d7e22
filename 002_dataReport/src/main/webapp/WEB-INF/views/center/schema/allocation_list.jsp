<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,com.telvorix.center.rule.model.Rule,org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>版本配置</title></head>
<body>
<h3>版本配置</h3>
<p>业务规则：</p>
<ul>
<% List<Rule> ruleList = (List<Rule>) request.getAttribute("ruleList"); // 没有规则时控制器不放这一项
if (ruleList != null) for (Rule rule : ruleList) { %>
<li><%= StringEscapeUtils.escapeHtml(rule.getRuleName()) %></li>
<% } %>
</ul>
</body>
</html>
