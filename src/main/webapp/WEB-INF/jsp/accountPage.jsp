<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Account</title></head><body>
<h1>Account</h1>
<%@ include file="common.jspf" %>
<% Object accountID = request.getAttribute("accountID"); %>
<%= form(request, "/AccountDef.do", "post", "", "accountName,description,defaultSiteName,loginURL,supportMailAddress,senderName,mailDomain1,mailDomain2", "addButton=Add") %>
<% if (accountID != null) { %>
<%= form(request, "/AccountDef.do", "post", "accountID=" + accountID, "accountName,description,loginURL,supportMailAddress,senderName,mailDomain1,mailDomain2,defaultSite,DCServiceEnabled", "updateButton=Update") %>
<%= form(request, "/AccountDef.do", "post", "mode=delete&accountID=" + accountID, "", "") %>
<% } %>
</body></html>
