<%@ page contentType="text/html; charset=UTF-8" %><html><body>The message was sent. <a href="../mailbox.jsp">Mailbox</a></body></html>
