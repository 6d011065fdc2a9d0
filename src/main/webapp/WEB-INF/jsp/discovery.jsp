<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.adventnet.servicedesk.helpdesk.CommonListForm" %>
<html><head><title>Discovery</title></head><body>
<h1>Discovery</h1>
<%@ include file="common.jspf" %>
<h2>Domains</h2>
<ul id="domains">
<% for (Object domain : (List<?>) request.getAttribute("domainList")) { %><li><%= esc(((CommonListForm) domain).getName()) %></li>
<% } %></ul>
<h2>Networks</h2>
<ul id="networks">
<% for (Object network : (List<?>) request.getAttribute("networkList")) { %><li><%= esc(network) %></li>
<% } %></ul>
<%= form(request, "/Discovery.do", "get", "", "wsId,ACCOUNTID,persistentAccountId", "") %>
</body></html>
