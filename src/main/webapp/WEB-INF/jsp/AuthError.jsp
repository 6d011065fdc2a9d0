<%@ page contentType="text/html;charset=UTF-8" %>
<% response.setStatus(403); %>
<html><head><title>Not permitted</title></head>
<body><h1>Not permitted</h1><p>You are not permitted to do this.</p></body></html>
