<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Associate contract</title></head><body>
<h1>Associate contract</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/AssociateContract.do", "get", "", "woId", "") %>
<%= form(request, "/AssociateContract.do", "post", "", "woId,contractId,convertWorklogs,nonBillable,markRequestAsNonBillable", "") %>
</body></html>
