<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Job sheet</title></head><body>
<h1>Job sheet</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/JobSheet.do", "post", "", "jobSheetId,jobSheetName,desc", "addButton=Save") %>
<%= form(request, "/JobSheet.do", "get", "action=showJobSheetList", "", "") %>
</body></html>
