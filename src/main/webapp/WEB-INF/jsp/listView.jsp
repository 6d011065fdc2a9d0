<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>List</title></head><body>
<%@ include file="common.jspf" %>
<%@ include file="listview.jspf" %>
<%= table(request.getAttribute("listView")) %>
</body></html>
