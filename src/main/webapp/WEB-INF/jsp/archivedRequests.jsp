<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Archived requests</title></head><body>
<h1>Archived requests</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/ArchivedRequests.do", "get", "", "viewName", "") %>
<%= form(request, "/ArchivedRequests.do", "get", "", "id", "") %>
<%= form(request, "/ArchivedRequests.do", "post", "", "archiveRule", "archiveButton=Archive") %>
</body></html>
