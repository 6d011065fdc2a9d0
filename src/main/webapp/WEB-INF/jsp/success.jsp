<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Search items</title></head><body>
<h1>Search items</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/SearchItem.do", "get", "", "criteria,searchText,siteID,from", "") %>
</body></html>
