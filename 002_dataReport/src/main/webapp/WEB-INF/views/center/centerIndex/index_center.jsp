<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>中心平台首页</title></head>
<body>
<h3>中心平台首页</h3>
</body>
</html>
