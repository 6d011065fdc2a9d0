<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Requester details</title></head><body>
<h1>Requester details</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/MSPRequesterDef.do", "get", "", "", "") %>
<%= form(request, "/MSPRequesterDef.do", "get", "mode=edit", "id", "") %>
<%= form(request, "/MSPRequesterDef.do", "get", "mode=showDetails", "id", "") %>
<%= form(request, "/MSPRequesterDef.do", "get", "mode=showAssociationDetails", "id", "") %>
<%= form(request, "/MSPRequesterDef.do", "post", "", "userName,loginName,site,siteID,deptName,description,accountID,accountName,ciSite,emailList,isPOC,isAccountManager,viewWorkLog,viewProblem,viewChanges,viewAssets,viewReports", "addButton=Add,addAndAddNew=Add and add new,addReqButton=Add requester") %>
<%= form(request, "/MSPRequesterDef.do", "post", "mode=edit", "userID,userName,loginName,site,siteID,deptName,description,accountID,accountName,ciSite,emailList,isPOC,isAccountManager,viewWorkLog,viewProblem,viewChanges,viewAssets,viewReports", "updateButton=Update,updateAndAddNew=Update and add new,updateMyDetails=Update my details") %>
</body></html>
