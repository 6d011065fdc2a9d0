<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Technicians</title></head><body>
<h1>Technicians</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/TechnicianDef.do", "get", "", "id", "") %>
<%= form(request, "/TechnicianDef.do", "get", "mode=list", "role", "") %>
</body></html>
