<%@ page contentType="text/html;charset=UTF-8" import="org.apache.commons.lang3.StringEscapeUtils,java.util.Objects" %>
<!DOCTYPE html>
<html>
<head><title>数据追溯</title></head>
<body>
<h3>数据追溯</h3>
<p>企业名称：<%= StringEscapeUtils.escapeHtml4(Objects.toString(request.getAttribute("qymc"), "")) %></p>
<p>企业ID：<%= StringEscapeUtils.escapeHtml4(Objects.toString(request.getAttribute("qyid"), "")) %></p>
</body>
</html>
