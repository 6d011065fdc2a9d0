<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Software license</title></head><body>
<h1>Software license</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/MSPSoftwareLicense.do", "get", "", "licenseID,operation,site", "") %>
</body></html>
