<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Job sheets</title></head><body>
<h1>Job sheets</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/JobSheet.do", "get", "action=showJobSheetList", "", "") %>
<%= form(request, "/JobSheet.do", "get", "action=addNewJobSheet", "", "") %>
<%= form(request, "/JobSheet.do", "get", "action=editJobSheet", "id", "") %>
<%= form(request, "/JobSheet.do", "post", "action=enableJobSheet", "id", "") %>
<%= form(request, "/JobSheet.do", "post", "action=disableJobSheet", "id", "") %>
<%= form(request, "/JobSheet.do", "post", "action=setDefaultJobSheet", "id", "") %>
<%= form(request, "/JobSheet.do", "post", "action=deleteJobSheet", "id", "") %>
</body></html>
