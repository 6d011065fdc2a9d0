<%@ page contentType="text/html;charset=UTF-8" %><%-- The job sheet as its template laid it out (HTML), its variables replaced. --%>
<html><head><title>Job sheet</title></head><body>
<%= request.getAttribute("jobSheet") %>
</body></html>
