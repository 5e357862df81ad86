<%@ page contentType="text/html; charset=UTF-8" import="java.util.ArrayList,java.net.URLEncoder,com.dorvetix.web.*,com.dorvetix.mime.Message" %><%!
	static String h(String s){ return com.dorvetix.util.Util.htmlspecialchars(s, false, false); }
%><%
	MailSession ms = MailMain.s_sessionadmin == null ? null : MailMain.s_sessionadmin.getSession(session.getId());
	if(ms == null){ response.sendRedirect("info/nologin.html"); return; }
	UserInfo ui = ms.userinfo;
	// the user's own mailbox, the first one made, is what MsgList.list looks up by mbid
	Mailbox mb = ui.getMailbox("1");
	if(mb == null) mb = ui.newMailbox(ui.str_cn);
	String mbid = mb.id;
	String mbtype = request.getParameter("mbtype");
	if(mbtype == null || mbtype.equals("")) mbtype = "new";
	if(request.getParameter("subtype") != null){
		MsgList.list(request, response);
		if(response.isCommitted()) return;
	}
	ArrayList alFolder = MessageAdmin.getFolderList(ui.domain, ui.getUid(), 1);
	session.setAttribute("folderlist", alFolder);
	int iPage = 0;
	try{ iPage = Integer.parseInt(request.getParameter("page")); }catch(Exception e){}
	int iItems = ui.getItems();
	int iTotal = MessageAdmin.getMsgCount(ui.domain, ui.getUid(), mbtype);
	ArrayList alMsg = MessageAdmin.getMsgList(ui.domain, ui.getUid(), mbtype, iTotal - 1 - iPage * iItems, iItems, 0);
%><html><head><title>Mailbox</title></head><body>
<a href="compose.jsp">Compose</a> | <a href="mailmain?type=logout">Logout</a>
<h3>Folders</h3>
<ul>
<% for(int i = 0; i < alFolder.size(); i++){ Folder f = (Folder)alFolder.get(i); %>
<li><a href="mailbox.jsp?mbtype=<%= URLEncoder.encode(f.FolderName, "UTF-8") %>"><%= h(f.FolderDesc) %></a> (<%= f.iNewMsg %>/<%= f.iTotalMsg %>)</li>
<% } %>
</ul>
<form method="post" action="mailmain?type=addfolder">New folder: <input type="text" name="newfolder"> <input type="submit" value="Add"></form>
<form method="post" action="mailmain?type=renamefolder">Folder code: <input type="text" name="folder"> new name: <input type="text" name="renamefolder"> <input type="submit" value="Rename"></form>
<form method="post" action="mailmain?type=delfolder">Folder code: <input type="text" name="folder"> <input type="submit" value="Delete folder"></form>
<h3><%= h(mbtype) %> (<%= iTotal %>)</h3>
<form method="post" action="mailbox.jsp">
<input type="hidden" name="mbid" value="<%= h(mbid) %>">
<input type="hidden" name="mbtype" value="<%= h(mbtype) %>">
<table>
<% for(int i = 0; i < alMsg.size(); i++){ Message m = (Message)alMsg.get(i); %>
<tr><td><input type="checkbox" name="msgnum" value="<%= h(m.m_iMsgid) %>"></td>
<td><%= h(m.getFrom()) %></td>
<td><a href="mailmain?type=showmsg&amp;mbid=<%= h(mbid) %>&amp;mbtype=<%= URLEncoder.encode(mbtype, "UTF-8") %>&amp;msgid=<%= URLEncoder.encode(m.m_iMsgid, "UTF-8") %>"><%= h(m.getSubject()) %></a></td>
<td><%= m.m_MessageDate %></td></tr>
<% } %>
</table>
<button type="submit" name="subtype" value="del">Delete</button>
<select name="move">
<% for(int i = 0; i < alFolder.size(); i++){ Folder f = (Folder)alFolder.get(i); if(f.FolderName.equals(mbtype)) continue; %><option value="<%= h(f.FolderName) %>"><%= h(f.FolderDesc) %></option><% } %>
</select>
<button type="submit" name="subtype" value="move">Move</button>
</form>
<% if(iTotal - (iPage + 1) * iItems > 0){ %><a href="mailbox.jsp?mbtype=<%= URLEncoder.encode(mbtype, "UTF-8") %>&amp;page=<%= iPage + 1 %>">Next page</a><% } %>
<% if(iPage > 0){ %><a href="mailbox.jsp?mbtype=<%= URLEncoder.encode(mbtype, "UTF-8") %>&amp;page=<%= iPage - 1 %>">Previous page</a><% } %>
</body></html>
