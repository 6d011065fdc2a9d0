<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Organization</title></head><body>
<h1>Organization</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/MSPOrgDef.do", "get", "", "", "") %>
<%= form(request, "/MSPOrgDef.do", "get", "mode=edit", "", "") %>
<%= form(request, "/MSPOrgDef.do", "post", "mode=edit", "organizationName,supportMailAddress,senderName,advisoryId,advisory,enabled,logCheck,headCheck,file:headBrowse,file:logBrowse", "updateButton=Update") %>
</body></html>
