<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>New bill rule</title></head><body>
<h1>New bill rule</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/BillRule.do", "post", "", "billRuleName,description,criteria,condition,value,displayValue,relation,fixedCostPerRequest,fixedCostPerHour,operationalHourCost,nonOperationalHourCost,weekendHourCost,holidayHourCost", "saveButton=Save,saveAndAddNew=Save and add new,cancel=Cancel") %>
<%= form(request, "/BillRule.do", "get", "mode=list", "", "") %>
</body></html>
