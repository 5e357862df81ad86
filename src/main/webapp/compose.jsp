<%@ page contentType="text/html; charset=UTF-8" import="java.util.Enumeration,com.dorvetix.web.*,com.dorvetix.mime.Message,com.dorvetix.util.Signature" %><%!
	static String h(String s){ return com.dorvetix.util.Util.htmlspecialchars(s, false, false); }
%><%
	MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
	if(ms == null){ response.sendRedirect("info/nologin.html"); return; }
	// compose.jsp?att=1 is the attachment step: AttAction.doAction answers with att.jsp
	if(request.getParameter("att") != null){
		AttAction.doAction(request, response);
		return;
	}
	String sAlias = request.getParameter("attachfilealias");
	String sNames = request.getParameter("attachfilename");
	if(sAlias == null){
		// a new message; forward, reply and draft work on the message last shown
		String subtype = request.getParameter("subtype");
		if(subtype == null) subtype = "";
		session.setAttribute("subtype", subtype);
		session.setAttribute("attsubtype", "new");
		Message shown = (Message)session.getAttribute("showmsg");
		if(shown != null && !subtype.equals("")) session.setAttribute("msg", shown);
		else session.removeAttribute("msg");
		sAlias = "";
	}
	if(sNames == null) sNames = "";
	String subtype = String.valueOf(session.getAttribute("subtype"));
	Message msg = (Message)session.getAttribute("msg");
	String to = "", subject = "", body = "", msgid = "";
	if(msg != null){
		String s = msg.getSubject();
		if(s == null) s = "";
		if(subtype.equals("reply")){
			to = msg.getFrom();
			subject = "Re: " + s;
		}else if(subtype.equals("composedraft")){
			to = msg.getTo();
			subject = s;
			body = msg.GetShowMsg("", 0, false, new StringBuffer());
			if("draft".equals(session.getAttribute("mbtype"))) msgid = msg.m_iMsgid;
		}else{
			subject = "Fw: " + s;
			if(subtype.equals("forward")) body = msg.GetShowMsg("", 0, false, new StringBuffer());
		}
	}
	String[] aAlias = sAlias.equals("") ? new String[0] : sAlias.split(",");
	String[] aNames = sNames.split("\r\n");
%><html><head><title>Compose</title></head><body>
<a href="mailbox.jsp">Mailbox</a>
<form method="post" action="mailmain">
<input type="hidden" name="charset" value="UTF-8">
<input type="hidden" name="cb1" value="text">
<input type="hidden" name="msgid" value="<%= h(msgid) %>">
<input type="hidden" name="attachfilealias" value="<%= h(sAlias) %>">
<input type="hidden" name="attachfilename" value="<%= h(sNames) %>">
To: <input type="text" name="to" value="<%= h(to) %>"><br>
Cc: <input type="text" name="cc"><br>
Bcc: <input type="text" name="bcc"><br>
Subject: <input type="text" name="subject" value="<%= h(subject) %>"><br>
<textarea name="body" rows="15" cols="70"><%= h(body) %></textarea><br>
Signature: <select name="signature"><option value="">-</option>
<% for(Enumeration en = ms.userinfo.us_signature.h_signature.elements(); en.hasMoreElements();){ Signature sg = (Signature)en.nextElement(); %><option value="<%= h(sg.name) %>"><%= h(sg.name) %></option><% } %>
</select>
<input type="checkbox" name="savesend" value="true" checked> Save a copy
<input type="checkbox" name="notification" value="true"> Ask for a receipt<br>
Send at: <input type="text" name="year" size="4">-<input type="text" name="month" size="2">-<input type="text" name="datex" size="2">
<input type="text" name="hour" size="2">:<input type="text" name="minute" size="2"><br>
SMS to: <input type="text" name="mobile"> text: <input type="text" name="selfmessage"> or phrase id: <input type="text" name="messagephrase"><br>
<button type="submit" name="type" value="sendmail">Send</button>
<button type="submit" name="type" value="sendsometime">Send later</button>
<button type="submit" name="type" value="savedraft">Save draft</button>
<button type="submit" name="type" value="preview">Preview</button>
</form>
<form method="post" action="compose.jsp?att=1" enctype="multipart/form-data">
<input type="hidden" name="filecount" value="<%= aAlias.length %>">
<% for(int i = 0; i < aAlias.length; i++){ %>
<%= h(i < aNames.length ? aNames[i] : "") %>
<input type="hidden" name="filealias<%= i + 1 %>" value="<%= h(aAlias[i]) %>">
<input type="hidden" name="filename<%= i + 1 %>" value="<%= h(i < aNames.length ? aNames[i] : "") %>">
<input type="hidden" name="filesize<%= i + 1 %>" value="0">
<% } %>
<button type="submit" name="request" value="Edit">Attachments</button>
</form>
</body></html>
