<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Account fields on the request form</title></head><body>
<h1>Account fields on the request form</h1>
<%@ include file="common.jspf" %>
<form method="post" action="<%= esc(request.getContextPath() + "/AccountFieldsForRequest.do") %>">
<% Object configured = request.getAttribute("configuredFields");
   Map groups = (Map) request.getAttribute("accountFields");
   for (Object group : groups.values()) {
     for (Object field : (Collection) group) { %>
<input type="checkbox" name="fields" value="<%= esc(field) %>"<%= configured instanceof Collection && ((Collection) configured).contains(field) ? " checked" : "" %>> <%= esc(field) %><br>
<%   }
   } %>
<input type="submit" name="saveButton" value="Save">
</form>
</body></html>
