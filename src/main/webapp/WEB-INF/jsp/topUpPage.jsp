<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Contract top-up</title></head><body>
<h1>Contract top-up</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/AccountContract.do", "get", "mode=viewContractDetails", "contractId", "") %>
<%= form(request, "/AccountContract.do", "get", "mode=listView", "", "") %>
</body></html>
