<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Technician</title></head><body>
<h1>Technician</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/TechnicianDef.do", "get", "", "id", "") %>
<%= form(request, "/TechnicianDef.do", "get", "mode=list", "role", "") %>
<%= form(request, "/TechnicianDef.do", "post", "", "userName,loginName,emailList,techSites,techGroups,roles,description", "addButton=Add") %>
<%= form(request, "/TechnicianDef.do", "post", "", "userID,userName,loginName,emailList,techSites,techGroups,roles,description", "updateButton=Update") %>
</body></html>
