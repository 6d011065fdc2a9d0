<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Remote assistance session</title></head><body>
<h1>Remote assistance session</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/ZohoMeeting.do", "get", "", "woID,wsId", "") %>
<%= form(request, "/ZohoMeeting.do", "post", "", "woID,wsId,targetEmail", "") %>
</body></html>
