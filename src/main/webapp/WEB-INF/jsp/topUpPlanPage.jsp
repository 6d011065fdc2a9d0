<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Top-up plans</title></head><body>
<h1>Top-up plans</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/TopUpPlan.do", "get", "", "", "") %>
<%= form(request, "/TopUpPlan.do", "get", "mode=add", "", "") %>
<%= form(request, "/TopUpPlan.do", "get", "mode=edit", "topUpPlanId", "") %>
<%= form(request, "/TopUpPlan.do", "post", "mode=delete", "checkbox", "") %>
<%= form(request, "/TopUpPlan.do", "get", "mode=popUpPage&toPage=associateServicePlans", "topUpPlanId", "") %>
<%= form(request, "/TopUpPlan.do", "post", "mode=addNew", "topUpName,description,topUpPrice,reqUnits,hrUnits,mapFutureServicePlans", "addButton=Add,addAndAddNew=Add and add new") %>
<%= form(request, "/TopUpPlan.do", "post", "mode=update", "topUpPlanId,topUpName,description,topUpPrice,reqUnits,hrUnits,mapFutureServicePlans", "updateButton=Update,updateAndAddNew=Update and add new") %>
</body></html>
