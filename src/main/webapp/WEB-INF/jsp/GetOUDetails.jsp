<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Organizational units</title></head><body>
<h1>Organizational units</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/MSPImportADUser.do", "get", "operation=view", "accId,msp", "") %>
<%= form(request, "/MSPImportADUser.do", "get", "", "organization,domainName", "") %>
<%= form(request, "/MSPImportADUser.do", "post", "", "organization,domainName,selectOUs", "importUser=Import") %>
</body></html>
