<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Software license</title></head><body>
<h1>Software license</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/MSPSoftwareLicense.do", "get", "", "licenseID,operation,site", "") %>
<%= form(request, "/MSPSoftwareLicense.do", "post", "", "licenseName,productID,licenseTypeID,installationsCount,site", "saveButton=Save") %>
</body></html>
