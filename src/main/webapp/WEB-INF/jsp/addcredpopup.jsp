<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Account credentials</title></head><body>
<h1>Account credentials</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/AccountView.do", "get", "mode=detailsview", "", "") %>
<%= form(request, "/AccountView.do", "get", "mode=newsite", "", "") %>
<%= form(request, "/AccountView.do", "get", "mode=accountcred", "", "") %>
<%= form(request, "/AccountView.do", "get", "mode=assignnotif", "", "") %>
<%= form(request, "/AccountView.do", "get", "mode=assignsolution", "", "") %>
</body></html>
