<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Admin</title></head><body>
<h1>Admin</h1>
<%@ include file="common.jspf" %>
</body></html>
