<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Configuration items</title></head><body>
<h1>Configuration items</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/CI.do", "post", "", "file:importFile,nameColumn,siteColumn,siteSelect,accountId,accountName", "") %>
<%= form(request, "/CI.do", "get", "", "siteId", "") %>
<%= form(request, "/CI.do", "get", "", "accountIds", "") %>
<%= form(request, "/CI.do", "get", "", "ciId", "") %>
<%= form(request, "/CI.do", "post", "", "ciId,ciName", "") %>
</body></html>
