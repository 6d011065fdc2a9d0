<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Mail server settings</title></head><body>
<h1>Mail server settings</h1>
<%@ include file="common.jspf" %>
<%= form(request, "/MailServerSettings.do", "post", "saveOutgoing=save", "host,port,protocol,tls,fromAddress,senderName,loginName,password", "") %>
<%= form(request, "/MailServerSettings.do", "post", "saveIncoming=save", "incomingHost,incomingPort,incomingProtocol,incomingEmail,incomingLogin,incomingPassword", "") %>
</body></html>
