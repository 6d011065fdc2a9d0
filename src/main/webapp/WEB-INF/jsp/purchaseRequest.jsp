<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Purchase request links</title></head><body>
<h1>Purchase request links</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/PurchaseRequest.do", "post", "task=detachSRsFromPR", "requestId", "") %>
<%= form(request, "/PurchaseRequest.do", "post", "task=dissociatePRsFromSR", "requestIds,workOrderId", "") %>
</body></html>
