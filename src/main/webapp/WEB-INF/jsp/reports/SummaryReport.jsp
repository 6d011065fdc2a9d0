<%@ page contentType="text/html;charset=UTF-8" %>
<%-- The report's own HTML (made by the report designer) is shown as it is. --%>
<html><head><title>Summary report</title></head>
<body>
<%= request.getAttribute("reportContent") == null ? "" : request.getAttribute("reportContent") %>
</body></html>
