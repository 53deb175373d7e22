<%@ page contentType="text/html;charset=UTF-8" import="org.apache.commons.lang3.StringEscapeUtils,java.util.Objects" %>
<!DOCTYPE html>
<html>
<head><title>数据血缘</title></head>
<body>
<h3>数据血缘</h3>
<p>目录编码：<%= StringEscapeUtils.escapeHtml4(Objects.toString(request.getAttribute("tableCode"), "")) %></p>
<p>显示执行日志：${showLog}</p>
</body>
</html>
