<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Change settings</title></head><body>
<h1>Change settings</h1>
<%@ include file="common.jspf" %>
<% com.calvodex.servicedesk.change.form.ChangeConfigurationForm f = (com.calvodex.servicedesk.change.form.ChangeConfigurationForm) request.getAttribute("form"); %>
<form method="post" action="<%= esc(request.getContextPath() + "/ChangeConfigurations.do") %>">
<input type="checkbox" name="allowMSPCabs" value="true"<%= f.getAllowMSPCabs() ? " checked" : "" %>> allowMSPCabs<br>
<input type="checkbox" name="allowMSPRequestsForChangeAssociation" value="true"<%= f.getAllowMSPRequestsForChangeAssociation() ? " checked" : "" %>> allowMSPRequestsForChangeAssociation<br>
<input type="submit" name="saveButton" value="Save">
</form>
</body></html>
