<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Service plans of a top-up plan</title></head><body>
<h1>Service plans of a top-up plan</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/TopUpPlan.do", "get", "mode=popUpPage&toPage=associateServicePlans", "topUpPlanId", "") %>
<%= form(request, "/TopUpPlan.do", "get", "", "", "") %>
</body></html>
