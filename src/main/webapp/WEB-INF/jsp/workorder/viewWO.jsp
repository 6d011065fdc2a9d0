<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Request</title></head><body>
<h1>Request</h1>
<%@ include file="../common.jspf" %>
<%= form(request, "/WorkOrder.do", "get", "woMode=jobSheetPrintWO", "woID,jId", "") %>
<%= form(request, "/WorkOrder.do", "post", "woMode=sendJobSheetAsMail", "workOrderID,templateId,pageheight,pagewidth", "") %>
<%= form(request, "/AssociateContract.do", "get", "", "woId", "") %>
</body></html>
