<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Tax types</title></head><body>
<h1>Tax types</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/TaxType.do", "post", "", "taxName,taxRate", "addButton=Add") %>
</body></html>
