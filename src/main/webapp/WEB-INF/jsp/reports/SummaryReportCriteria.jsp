<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="org.apache.commons.lang3.StringEscapeUtils" %>
<%!
	private static String v(Object value) {
		return value == null ? "" : StringEscapeUtils.escapeHtml4(value.toString());
	}
%>
<html><head><title>Summary report</title></head>
<body>
<h1>Summary report</h1>
<% if (request.getAttribute("errorMessage") != null) { %>
<p class="error"><%= v(request.getAttribute("errorMessage")) %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/SummaryReportHandler.do">
<input type="hidden" name="module" value="show_report_page">
<%-- The account the report is for: the request's, else the session's, else "0" (all accounts). --%>
<% Object accountId = request.getParameter("persistentAccountId") != null ? request.getParameter("persistentAccountId") : session.getAttribute("persistentAccountId"); %>
<input type="hidden" name="persistentAccountId" value="<%= v(accountId == null ? "0" : accountId) %>">
<p>Module id: <input type="text" name="moduleID" value="<%= v(request.getAttribute("moduleID")) %>"></p>
<p>Report title: <input type="text" name="reportTitle" value="<%= v(request.getAttribute("reportTitle")) %>"></p>
<p>Format: <select name="reportType">
<option value="HTML">HTML</option><option value="PDF">PDF</option><option value="CSV">CSV</option><option value="XLS">XLS</option>
</select></p>
<p>Contract id: <input type="text" name="contractId" value="<%= v(request.getAttribute("contractId")) %>"></p>
<p>Bill id (regenerate a bill): <input type="text" name="billId" value="<%= v(request.getAttribute("billId")) %>"></p>
<p>From date (yyyy-MM-dd): <input type="text" name="preFromDate" value="<%= v(request.getAttribute("preFromDate")) %>"></p>
<p>To date (yyyy-MM-dd): <input type="text" name="preToDate" value="<%= v(request.getAttribute("preToDate")) %>"></p>
<p><input type="submit" value="Generate"></p>
</form>
</body></html>
