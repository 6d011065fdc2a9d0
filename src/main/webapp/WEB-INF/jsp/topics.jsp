<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Topics</title></head><body>
<h1>Topics</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/KBTopics.do", "get", "", "topicID", "") %>
<%= form(request, "/KBTopics.do", "post", "", "topicID,parentID", "moveButton=Move solutions") %>
</body></html>
