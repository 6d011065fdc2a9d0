<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Service plan details</title></head><body>
<h1>Service plan details</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/ServicePlan.do", "get", "", "", "") %>
<%= form(request, "/ServicePlan.do", "get", "mode=edit", "servicePlanId", "") %>
<%= form(request, "/ServicePlan.do", "get", "mode=copy", "servicePlanId", "") %>
<%= form(request, "/ServicePlan.do", "get", "mode=showServicePlanDetails", "servicePlanId", "") %>
<%= form(request, "/ServicePlan.do", "post", "mode=delete", "checkbox", "") %>
<%= form(request, "/ServicePlan.do", "post", "", "itemID,name,planType,billingMode,timePeriod,fixedMonthlyUnits,fixedMonthlyCharges,blockRequests,fixedCost,operationalHourCost,nonOperationalHourCost,weekendHourCost,holidayHourCost,diffrentialPricing,rollOverUnits,allowTechAddCharges,allowTechOverwriteTime,deductOnlyOperAllowance,billRule,operationalHourCostBR,nonOperationalHourCostBR,weekendHourCostBR,holidayHourCostBR,topupplanselect", "addButton=Add,addAndAddNew=Add and add new,updateButton=Update,updateAndAddNew=Update and add new") %>
</body></html>
