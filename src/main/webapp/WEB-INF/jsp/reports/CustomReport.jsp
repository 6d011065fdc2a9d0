<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Custom reports</title></head><body>
<h1>Custom reports</h1>
<%@ include file="../common.jspf" %>
<% if (request.getAttribute("errorMessage") != null) { %><p class="error"><%= esc(request.getAttribute("errorMessage")) %></p><% } %>
<%= form(request, "/CustomReport.do", "get", "", "persistentAccountId", "") %>
<%= form(request, "/CustomReport.do", "get", "module=columns", "moduleID", "") %>
<%= form(request, "/CustomReport.do", "get", "module=filter", "columnID,persistentAccountId", "") %>
<%= form(request, "/CustomReport.do", "get", "module=datapickerADVFilter", "columnID,persistentAccountId", "") %>
<%= form(request, "/CustomReport.do", "post", "module=run", "moduleID,columnIDs,filterColumnID,filterValue,reportTitle,persistentAccountId", "") %>
<%= form(request, "/CustomReport.do", "post", "module=query", "query,persistentAccountId", "") %>
</body></html>
