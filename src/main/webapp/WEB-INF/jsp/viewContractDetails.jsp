<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Contract details</title></head><body>
<h1>Contract details</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/AccountContract.do", "get", "mode=viewContractDetails", "contractId", "") %>
<%= form(request, "/AccountContract.do", "get", "", "contractId", "") %>
<%= form(request, "/AccountContract.do", "get", "mode=renew", "contractId", "") %>
<%= form(request, "/AccountContract.do", "get", "mode=printPreview", "contractId", "") %>
<%= form(request, "/AccountContract.do", "get", "mode=topUpPage", "contractId", "") %>
<%= form(request, "/AccountContract.do", "post", "mode=terminateContract", "contractId", "") %>
<%= form(request, "/AccountContract.do", "get", "mode=listView", "", "") %>
</body></html>
