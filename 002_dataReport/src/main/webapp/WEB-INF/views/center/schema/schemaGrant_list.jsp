<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>部门目录管理</title></head>
<body>
<h3>部门目录管理</h3>
</body>
</html>
