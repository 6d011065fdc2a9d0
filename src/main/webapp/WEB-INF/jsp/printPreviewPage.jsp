<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Contract print preview</title></head><body>
<h1>Contract print preview</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/AccountContract.do", "get", "mode=viewContractDetails", "contractId", "") %>
</body></html>
