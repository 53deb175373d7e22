<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>征集记录</title></head>
<body>
<h3>征集记录</h3>
</body>
</html>
