<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,java.util.Map,org.apache.commons.lang.StringEscapeUtils,org.apache.commons.lang.ObjectUtils" %>
<%!
	String h(Object o) {
		return StringEscapeUtils.escapeHtml(ObjectUtils.toString(o));
	}
%>
<!DOCTYPE html>
<html>
<head><title>未关联数据</title></head>
<body>
<h3>未关联数据：<%= h(request.getAttribute("reportName")) %></h3>
<p>目录：<%= h(request.getAttribute("logicTableId")) %></p>
<p>部门：<%= h(request.getAttribute("deptId")) %></p>
<p>业务表：<%= h(request.getAttribute("tableCode")) %></p>
<p>上报批次：<%= h(request.getAttribute("taskCode")) %></p>
<p>上报方式：<%= h(request.getAttribute("reportWayName")) %>（<%= h(request.getAttribute("reportWay")) %>）</p>
<p>主体类型：<%= h(request.getAttribute("personType")) %></p>
<p>页面类型：<%= h(request.getAttribute("pageType")) %></p>
<p>字段编码：<%= h(request.getAttribute("codeList")) %></p>
<table border="1">
<tr><th>字段</th><th>名称</th></tr>
<% for (Map<?, ?> c : (List<Map<?, ?>>) request.getAttribute("tableColumList")) { %>
<tr><td><%= h(c.get("COLUMN_NAME")) %></td><td><%= h(c.get("COLUMN_ALIAS")) %></td></tr>
<% } %>
</table>
</body>
</html>
