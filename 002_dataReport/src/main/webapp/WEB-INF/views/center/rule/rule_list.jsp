<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>规则管理</title></head>
<body>
<h3>规则管理</h3>
</body>
</html>
