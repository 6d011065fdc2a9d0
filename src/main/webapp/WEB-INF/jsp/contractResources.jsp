<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Contract resources</title></head><body>
<h1>Contract resources</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/MSPContractResources.do", "get", "", "contractID,searchString", "") %>
</body></html>
