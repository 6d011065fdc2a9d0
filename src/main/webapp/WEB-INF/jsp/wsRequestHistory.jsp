<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Workstation request history</title></head><body>
<h1>Workstation request history</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/MSPWsRequestHistory.do", "get", "", "wsId", "") %>
</body></html>
