<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Change</title></head><body>
<h1>Change</h1>
<%@ include file="common.jspf" %>
<% Map details = (Map) request.getAttribute("changeDetails"); %>
<p>Initiator: <%= details.get("INITIATOR") %></p>
</body></html>
