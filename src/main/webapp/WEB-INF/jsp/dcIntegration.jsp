<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Desktop-management integration</title></head><body>
<h1>Desktop-management integration</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/DCIntegration.do", "post", "", "apiKey,bundling", "saveSettings=Save") %>
<%= form(request, "/DCIntegration.do", "post", "", "", "syncAccounts=Sync all accounts,syncSites=Sync all sites,mailSettings=Send mail server settings,resetAssociations=Remove the associations") %>
<%= form(request, "/DCIntegration.do", "post", "", "siteId", "deleteMapping=Delete the site's mapping") %>
<%= form(request, "/DCIntegration.do", "get", "", "requestId,sdpStatus", "") %>
</body></html>
