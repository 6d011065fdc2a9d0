<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Holidays</title></head><body>
<h1>Holidays</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/Holidays.do", "post", "", "holidayDate,description,siteId", "addButton=Add") %>
</body></html>
