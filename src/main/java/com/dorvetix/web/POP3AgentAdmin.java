/*
 * Keeps a user's POP3 fetch agents in a pop3agent.xml file under <mail dir>/<domain>/<user>. Each
 * lookup builds that path, creates a new POP3AgentList and loads it with init. edit and del each
 * load the list, change it, call save and redirect to a result page. No list is kept between
 * calls, so every request starts from what is in the file.
 */
package com.dorvetix.web;

import com.dorvetix.util.POP3Agent;
import com.dorvetix.util.POP3AgentList;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class POP3AgentAdmin
{
	/**
	 * Returns the whole loaded list, which edit and del change and then save.
	 */
	public static POP3AgentList getPOP3AgentList(String strDomain,String strUserName)
	{
		String strFile	=	"";

		strFile	=	new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath()))		
							.append(System.getProperty("file.separator"))
							.append(strDomain)
							.append(System.getProperty("file.separator"))
							.append(strUserName)
							.append(System.getProperty("file.separator"))
							.append("pop3agent.xml")
							.toString();

		POP3AgentList pal=new POP3AgentList();

		pal.init(strFile);

		return pal;
	}

	/**
	 * Loads the same file as getPOP3AgentList and returns only find(id); edit treats a null from
	 * find as "no such agent".
	 */
	public static POP3Agent getPOP3Agent(String strDomain,String strUserName,String id)
	{
		String strFile	=	"";

		strFile	=	new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath()))		
							.append(SysConts.FILE_SEPARATOR)
							.append(strDomain)
							.append(SysConts.FILE_SEPARATOR)
							.append(strUserName)
							.append(SysConts.FILE_SEPARATOR)
							.append("pop3agent.xml")
							.toString();

		POP3AgentList pal=new POP3AgentList();

		pal.init(strFile);

		return pal.find(id);
	}

	/**
	 * Inserts or updates an agent. An id that finds an agent updates its fields in place;
	 * otherwise a new agent is appended with its own fresh id.
	 */
	public static void edit(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
	{	
		HttpSession 	hs           =	request.getSession(true);		
		String				session_id	 =	hs.getId();

		MailSession 	ms				=	MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		
		UserInfo		userinfo		=(UserInfo)hs.getAttribute("userinfo");
		if(userinfo == null)
		{
			response.sendRedirect("info/loginfail.html");
			return;
		}		

		String id=request.getParameter("id");
		id= Util.formatRequest(id,MailMain.s_os,SysConts.New_InCharSet);

		String server=request.getParameter("server");				
		server= Util.formatRequest(server,MailMain.s_os,SysConts.New_InCharSet);

		String username=request.getParameter("username");
		username= Util.formatRequest(username,MailMain.s_os,SysConts.New_InCharSet);

		String password=request.getParameter("password");
		password= Util.formatRequest(password,MailMain.s_os,SysConts.New_InCharSet);

		String port=request.getParameter("port");
		port= Util.formatRequest(port,MailMain.s_os,SysConts.New_InCharSet);

		String removemessage=request.getParameter("removemessage");
		removemessage= Util.formatRequest(removemessage,MailMain.s_os,SysConts.New_InCharSet);

		String moveto=request.getParameter("moveto");
		moveto= Util.formatRequest(moveto,MailMain.s_os,SysConts.New_InCharSet);

		boolean bRemovemessage=false;

		// Only the exact text "true" turns message removal on; any other value turns it off.
		if(removemessage.equals("true"))
		{
			bRemovemessage=true;
		}
		else
		{
			bRemovemessage=false;
		}

		POP3AgentList pal=getPOP3AgentList(userinfo.domain,userinfo.getUid());

		POP3Agent agent=null;

		agent=pal.find(id);

		if(agent==null)
		{
			agent=new POP3Agent();
			agent.server=server;
			// A new agent's id is the current time in milliseconds as decimal text, so the id sent
			// by the form is not kept.
			agent.id=String.valueOf(System.currentTimeMillis());
			agent.username=username;
			agent.password=password;
			agent.moveto=moveto;
			agent.removemessage=bRemovemessage;

			try
			{
				agent.port=Integer.parseInt(port);
			}
			catch(Exception e)
			{
				// A port that is missing or not a number falls back to 110, the standard POP3
				// port.
				agent.port=110;
			}

			pal.alPOP3Agent.add(agent);
		}
		else
		{
			agent.server=server;			
			agent.username=username;
			agent.password=password;
			agent.removemessage=bRemovemessage;

			agent.moveto=moveto;
			try
			{
				agent.port=Integer.parseInt(port);
			}
			catch(Exception e)
			{
				agent.port=110;
			}			
		}

		// Runs after either branch, so an insert and an update are both written with the rest of
		// the list.
		pal.save();
	
		response.sendRedirect("info/sesuccess.html");
	}
	
	public static void del(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
	{
		HttpSession 	hs           =	request.getSession(true);		
		String				session_id	 =	hs.getId();

		MailSession 	ms				=	MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		
		UserInfo		userinfo		=(UserInfo)hs.getAttribute("userinfo");
		if(userinfo == null)
		{
			response.sendRedirect("info/loginfail.html");
			return;
		}		

		String id=request.getParameter("id");	
		id= Util.formatRequest(id,MailMain.s_os,SysConts.New_InCharSet);

		POP3AgentList pal=getPOP3AgentList(userinfo.domain,userinfo.getUid());	
		
		// The list is saved and the success page shown whatever del did with the id.
		pal.del(id);

		pal.save();
	
		response.sendRedirect("info/delsuccess.html");
	}
}
