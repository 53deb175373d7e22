<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>上报时效统计</title></head>
<body>
<h3>上报时效统计</h3>
<input type="hidden" id="deptId" value="${deptId}"/>
<input type="hidden" id="isCenterDept" value="${isCenterDept}"/>
</body>
</html>
