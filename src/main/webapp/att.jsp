<%@ page contentType="text/html; charset=UTF-8" import="java.util.Hashtable,com.dorvetix.web.AttachFile" %><%!
	static String h(String s){ return com.dorvetix.util.Util.htmlspecialchars(s, false, false); }
%><%
	// rows from AttachmentShow, keyed "1".."n"
	Hashtable hsAttach = (Hashtable)request.getAttribute("hsAttach");
	if(hsAttach == null) hsAttach = new Hashtable();
	int n = hsAttach.size();
	StringBuffer sbAlias = new StringBuffer();
	StringBuffer sbName = new StringBuffer();
%><html><head><title>Attachments</title></head><body>
<form method="post" action="compose.jsp?att=1" enctype="multipart/form-data">
<input type="hidden" name="filecount" value="<%= n %>">
<% for(int i = 1; i <= n; i++){
	AttachFile af = (AttachFile)hsAttach.get(String.valueOf(i));
	if(i > 1){ sbAlias.append(","); sbName.append("\r\n"); }
	sbAlias.append(af.m_sFileAlias);
	sbName.append(af.m_sFileName);
%>
<input type="radio" name="curattachment" value="<%= h(af.m_sFileAlias) %>"<%= af.m_bSelected ? " checked" : "" %>> <%= h(af.m_sFileName) %> (<%= af.m_iFileSize %>)<br>
<input type="hidden" name="filealias<%= i %>" value="<%= h(af.m_sFileAlias) %>">
<input type="hidden" name="filename<%= i %>" value="<%= h(af.m_sFileName) %>">
<input type="hidden" name="filesize<%= i %>" value="<%= af.m_iFileSize %>">
<% } %>
File: <input type="file" name="file1">
<button type="submit" name="request" value="Add">Add</button>
<button type="submit" name="request" value="Delete">Delete selected</button>
</form>
<form method="post" action="compose.jsp">
<input type="hidden" name="attachfilealias" value="<%= h(sbAlias.toString()) %>">
<input type="hidden" name="attachfilename" value="<%= h(sbName.toString()) %>">
<input type="submit" value="Done">
</form>
</body></html>
