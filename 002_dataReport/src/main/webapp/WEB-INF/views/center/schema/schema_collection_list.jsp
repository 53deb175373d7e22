<%@ page contentType="text/html;charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils,org.apache.commons.lang.ObjectUtils" %>
<!DOCTYPE html>
<html>
<head><title>数据征集</title></head>
<body>
<h3>数据征集</h3>
<p>版本：<%= StringEscapeUtils.escapeHtml(ObjectUtils.toString(request.getAttribute("versionId"))) %></p>
</body>
</html>
