<%@ page contentType="text/html;charset=UTF-8" %>
<%! static String h(Object o) { return o == null ? "" : org.springframework.web.util.HtmlUtils.htmlEscape(o.toString()); } %>
<!DOCTYPE html>
<html>
<head><title>数据上报</title></head>
<body>
<h3>数据上报</h3>
<table>
	<tr><th>上报版本</th><td id="versionId"><%= h(request.getAttribute("versionId")) %></td></tr>
	<tr><th>上报数据有效天数</th><td id="reportValidDays"><%= h(request.getAttribute("reportValidDays")) %></td></tr>
</table>
</body>
</html>
