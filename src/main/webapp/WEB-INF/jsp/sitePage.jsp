<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Sites</title></head><body>
<h1>Sites</h1>
<%@ include file="common.jspf" %>
<%@ include file="listview.jspf" %>
<%= table(request.getAttribute("siteList")) %>
<%= form(request, "/MSPSiteDef.do", "get", "msp=true", "", "") %>
<%= form(request, "/MSPSiteDef.do", "get", "mode=add", "", "") %>
<%= form(request, "/MSPSiteDef.do", "get", "mode=edit", "id", "") %>
<%= form(request, "/MSPSiteDef.do", "post", "mode=delete", "checkbox", "") %>
<%= form(request, "/MSPSiteDef.do", "post", "", "siteName,accountName,description,region,doorNumber,street,landmark,city,postalCode,state,country,organizationEmail,organizationPhone,organizationFax,organizationUrl,operationalHoursSetting,siteReferOper,holidaysSetting,siteReferHoli,departmentsSetting,groupsSetting,slaSetting,assocTechSetting,relatedSettings,fromAccTab", "addButton=Add,addAndAddNew=Add and add new") %>
<%= form(request, "/MSPSiteDef.do", "post", "", "itemID,siteName,accountName,description,region,doorNumber,street,landmark,city,postalCode,state,country,organizationEmail,organizationPhone,organizationFax,organizationUrl,operationalHoursSetting,siteReferOper,holidaysSetting,siteReferHoli,departmentsSetting,groupsSetting,slaSetting,assocTechSetting,relatedSettings,fromAccTab", "updateButton=Update,updateAndAddNew=Update and add new") %>
</body></html>
