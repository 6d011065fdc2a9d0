<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Requesters</title></head><body>
<h1>Requesters</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/MSPSearchUser.do", "get", "", "searchText,emailId,userCIID", "") %>
<%= form(request, "/MSPSearchUser.do", "post", "blockButton=block", "delUserList", "") %>
<%= form(request, "/MSPSearchUser.do", "post", "unBlockButton=unblock", "delUserList", "") %>
<%= form(request, "/MSPSearchUser.do", "post", "moveButton=move", "delUserList,deptID", "") %>
</body></html>
