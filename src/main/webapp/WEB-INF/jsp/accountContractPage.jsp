<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Account contract</title></head><body>
<h1>Account contract</h1>
<%@ include file="common.jspf" %>
<% if ("renew".equals(request.getParameter("mode"))) { request.setAttribute("contRenew", "true"); } %>
<%-- The tax types field starts with the contract's chosen ones (the form's selectedTax). --%>
<% Object contractForm = request.getAttribute("form");
   if (contractForm instanceof com.adventnet.servicedesk.setup.form.AccountContractForm) { request.setAttribute("taxTypes", ((com.adventnet.servicedesk.setup.form.AccountContractForm) contractForm).getSelectedTax()); } %>
<%= form(request, "/AccountContract.do", "post", "", "persistentAccountId,itemID,accountId,accountName,contractName,contractNo,description,servicePlanId,startDate,expiryDate,nextBillingDate,billingDate,payBeforeDays,dateFormat,currency,defaultContract,overrideSPCost,allowance,baseCharge,fixedCost,operationalHourCost,nonOperationalHourCost,weekendHourCost,holidayHourCost,billRule,operationalHourCostBR,nonOperationalHourCostBR,weekendHourCostBR,holidayHourCostBR,discountRate,usageLimit,billingReportType,billUnclosed,roundOffTimeSpent,roundOffValue,taxTypes,preExpiryDays,postExpiryDays,preExpiryEmail,postExpiryEmail,usageNotifyEmail,billingEmail,preExpiryTechniciansList,postExpiryTechniciansList,usageNotifyTechniciansList,billingMailTechniciansList,contRenew,renewedContractId", "addButton=Save").replace("name=\"billingReportType\"", "name=\"billingReportType\" list=\"billingReportTypes\"") %>
<datalist id="billingReportTypes"><option value="HTML"><option value="CSV"><option value="PDF"><option value="XLS"></datalist>
<%= form(request, "/AccountContract.do", "get", "mode=listView", "", "") %>
</body></html>
