<%@ page contentType="text/html; charset=UTF-8" %><html><body>The draft was saved. <a href="../mailbox.jsp?mbtype=draft">Drafts</a></body></html>
