<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Purchase order</title></head><body>
<h1>Purchase order</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/PurchaseOrder.do", "get", "", "purchaseOrderId", "") %>
<%= form(request, "/PurchaseOrder.do", "post", "", "purchaseOrderId", "approveButton=Approve") %>
</body></html>
