<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Accounts of an integrated product</title></head><body>
<h1>Accounts of an integrated product</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/IntegrationAccounts.do", "get", "", "product", "") %>
</body></html>
