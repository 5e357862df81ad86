<%@ page contentType="text/html; charset=UTF-8" import="com.dorvetix.mime.Message" %><%!
	static String h(String s){ return com.dorvetix.util.Util.htmlspecialchars(s, false, false); }
%><%
	Message msg = (Message)session.getAttribute("printmsg");
	if(msg == null){ response.sendRedirect("info/notfindmsg.html"); return; }
%><html><head><title><%= h(msg.getSubject()) %></title></head><body>
<p>From: <%= h(msg.getFrom()) %><br>
To: <%= h(msg.getTo()) %><br>
Subject: <%= h(msg.getSubject()) %><br>
Date: <%= msg.m_MessageDate %></p>
<div><%= session.getAttribute("printcontent") %></div>
</body></html>
