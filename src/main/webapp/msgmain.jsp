<%@ page contentType="text/html; charset=UTF-8" import="java.util.Enumeration,java.net.URLEncoder,com.dorvetix.web.*,com.dorvetix.mime.Message,com.dorvetix.mime.MimeAttach" %><%!
	static String h(String s){ return com.dorvetix.util.Util.htmlspecialchars(s, false, false); }
%><%
	MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
	if(ms == null){ response.sendRedirect("info/nologin.html"); return; }
	Message msg = (Message)session.getAttribute("showmsg");
	if(msg == null){ response.sendRedirect("info/notfindmsg.html"); return; }
	String mbid = String.valueOf(session.getAttribute("mbid"));
	String mbtype = String.valueOf(session.getAttribute("mbtype"));
	String msgid = String.valueOf(session.getAttribute("msgid"));
	String from = msg.getFrom();
	// savemailbl reads the sender back from the session under this key
	String sFromKey = new StringBuffer("from").append(ms.hsAtts.size() + 1).toString();
	if(from != null) ms.hsAtts.put(sFromKey, from);
	String q = new StringBuffer("mbid=").append(URLEncoder.encode(mbid, "UTF-8")).append("&amp;mbtype=").append(URLEncoder.encode(mbtype, "UTF-8"))
		.append("&amp;msgid=").append(URLEncoder.encode(msgid, "UTF-8")).toString();
%><html><head><title><%= h(msg.getSubject()) %></title></head><body>
<a href="mailbox.jsp?mbtype=<%= URLEncoder.encode(mbtype, "UTF-8") %>">Back</a> |
<a href="mailmain?type=showmsg&amp;<%= q %>&amp;next=2">Previous</a> |
<a href="mailmain?type=showmsg&amp;<%= q %>&amp;next=1">Next</a> |
<a href="compose.jsp?subtype=reply">Reply</a> |
<a href="compose.jsp?subtype=forward">Forward</a> |
<a href="compose.jsp?subtype=forwardattach">Forward as attachment</a> |
<a href="compose.jsp?subtype=composedraft">Edit as new</a> |
<a href="mailmain?type=resend&amp;<%= q %>">Resend</a> |
<a href="mailmain?type=printview">Print</a> |
<a href="mailmain?type=vieworg">Source</a> |
<a href="mailmain?type=msgcontent">Content</a> |
<a href="mailbox.jsp?subtype=del&amp;mbid=<%= URLEncoder.encode(mbid, "UTF-8") %>&amp;mbtype=<%= URLEncoder.encode(mbtype, "UTF-8") %>&amp;delnum=<%= URLEncoder.encode(msgid, "UTF-8") %>">Delete</a>
<p>From: <%= h(from) %>
<% if(from != null){ %>
 <a href="mailmain?type=savemailaddr&amp;mailaddr=<%= URLEncoder.encode(from, "UTF-8") %>">Add to address book</a>
 <a href="mailmain?type=savemailbl&amp;mailaddr=<%= URLEncoder.encode(sFromKey, "UTF-8") %>">Add to black list</a>
<% } %><br>
To: <%= h(msg.getTo()) %><br>
Subject: <%= h(msg.getSubject()) %><br>
Date: <%= msg.m_MessageDate %></p>
<div><%= msg.GetShowMsg("", 0, true, new StringBuffer()) %></div>
<ul>
<% for(Enumeration en = msg.m_hsMimeAttach.elements(); en.hasMoreElements();){ MimeAttach ma = (MimeAttach)en.nextElement(); if(!ma.IsAttachment) continue; %>
<li><a href="viewfile/<%= URLEncoder.encode(ma.RealFileName, "UTF-8").replace("+", "%20") %>?type=vf&amp;<%= q %>"><%= h(ma.FileName) %></a> (<%= ma.Size %>)</li>
<% } %>
</ul>
</body></html>
