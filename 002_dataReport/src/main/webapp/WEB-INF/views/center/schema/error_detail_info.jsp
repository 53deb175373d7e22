<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,java.util.Map" %>
<%! static String h(Object o) { return o == null ? "" : org.springframework.web.util.HtmlUtils.htmlEscape(o.toString()); } %>
<!DOCTYPE html>
<html>
<head><title>疑问数据</title></head>
<body>
<h3>疑问数据：<%= h(request.getAttribute("reportName")) %></h3>
<table>
<% for (String key : new String[] { "tableId", "logicTableId", "versionId", "deptId", "confirmStatus", "validDay", "codeList", "nameList",
		"typeList" }) { %>
	<tr><th><%= key %></th><td id="<%= key %>"><%= h(request.getAttribute(key)) %></td></tr>
<% } %>
</table>
<table border="1">
	<tr><th>字段编码</th><th>字段名称</th><th>类型</th><th>长度</th></tr>
<% for (Map<?, ?> c : (List<Map<?, ?>>) request.getAttribute("tableColumList")) { %>
	<tr><td><%= h(c.get("CODE")) %></td><td><%= h(c.get("NAME")) %></td><td><%= h(c.get("TYPE")) %></td><td><%= h(c.get("LENGTH")) %></td></tr>
<% } %>
</table>
</body>
</html>
