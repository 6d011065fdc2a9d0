<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Bill rules</title></head><body>
<h1>Bill rules</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/BillRule.do", "get", "mode=list", "", "") %>
<%= form(request, "/BillRule.do", "get", "mode=add", "", "") %>
<%= form(request, "/BillRule.do", "get", "mode=edit", "BillRuleId", "") %>
<%= form(request, "/BillRule.do", "post", "copyBillRules=copyBillRules", "checkbox,copyToBillRuleName", "") %>
<%= form(request, "/BillRule.do", "post", "deleteBillRules=deleteBillRules", "checkbox", "") %>
</body></html>
