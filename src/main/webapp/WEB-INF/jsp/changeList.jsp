<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Changes</title></head><body>
<h1>Changes</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/Change.do", "get", "", "siteID", "") %>
<%= form(request, "/Change.do", "get", "", "changeID", "") %>
<%= form(request, "/Change.do", "post", "", "title,siteID", "addButton=Add") %>
</body></html>
