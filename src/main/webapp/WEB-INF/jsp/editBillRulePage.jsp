<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Edit bill rule</title></head><body>
<h1>Edit bill rule</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/BillRule.do", "post", "", "BillRuleId,billRuleName,description,criteria,condition,value,displayValue,relation,fixedCostPerRequest,fixedCostPerHour,operationalHourCost,nonOperationalHourCost,weekendHourCost,holidayHourCost", "updateButton=Update,updateAndAddNew=Update and add new,cancel=Cancel") %>
<%= form(request, "/BillRule.do", "get", "mode=list", "", "") %>
</body></html>
