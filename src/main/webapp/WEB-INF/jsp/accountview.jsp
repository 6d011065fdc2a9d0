<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Accounts</title></head><body>
<h1>Accounts</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/AccountView.do", "get", "mode=detailsview", "", "") %>
<%= form(request, "/AccountView.do", "get", "mode=newsite", "", "") %>
<%= form(request, "/AccountView.do", "get", "mode=accountcred", "", "") %>
<%= form(request, "/AccountView.do", "get", "mode=assignnotif", "", "") %>
<%= form(request, "/AccountView.do", "get", "mode=assignsolution", "", "") %>
<%= form(request, "/AccountView.do", "post", "mode=assignSolutionsToAccount", "accid,itemId", "") %>
<%= form(request, "/AccountView.do", "post", "mode=assignTopicGroupsToAccount", "accid,itemId,tgIds,fromAccTab", "") %>
</body></html>
