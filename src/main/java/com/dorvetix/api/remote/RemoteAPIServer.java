/*
 * Receives API calls over HTTP and checks the caller's username and password against static
 * credentials. It then routes each call by its class and action parameters to an
 * R_UserAccount_Server handler and writes the handler's XML reply as plain text. init must run
 * before service, because the credentials start as null and auth rejects every call until both are
 * set.
 */
package com.dorvetix.api.remote;

import com.dorvetix.log.Log;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;
import com.dorvetix.web.MailMain;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoteAPIServer
{
	/**
	 * Shared by every request and written only by init.
	 */
	public static String	m_username	=null;
	public static String	m_password	=null;
	
	public static boolean auth(String username,String password)
	{
		if(
				(m_username==null)||
				(m_password==null)
				)
			return false;
		
		if(m_username.equals(username)&&
				m_password.equals(password)
				)
			return true;
		else
			return false;
	}


	/**
	 * A missing init parameter leaves the earlier value in place.
	 */
	public static void init(ServletConfig config) throws ServletException
	{
		String username=config.getInitParameter("apiusername");
		if(username!=null)
			m_username=username;
		String password=config.getInitParameter("apipassword");
		if(password!=null)
			m_password=password;
		
	}


	public static void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,IOException
	{
		// Every parameter is normalised by Util.formatRequest with the server's OS and input
		// charset before it is used.
		String username = request.getParameter("username");
		username=Util.formatRequest(username,MailMain.s_os,SysConts.New_InCharSet);
		String password= request.getParameter("password");
		password=Util.formatRequest(password,MailMain.s_os,SysConts.New_InCharSet);
		String classname = request.getParameter("class");
		classname=Util.formatRequest(classname,MailMain.s_os,SysConts.New_InCharSet);
		String actionname = request.getParameter("action");
		actionname=Util.formatRequest(actionname,MailMain.s_os,SysConts.New_InCharSet);
		String strXml = request.getParameter("xml");
		strXml=Util.formatRequest(strXml,MailMain.s_os,SysConts.New_InCharSet);

		
		
		response.setContentType("text/plain");
		// An unauthenticated call gets the fail reply and is neither logged nor dispatched.
		if(!auth(username,password))
		{
			response.getWriter().write(getGeneralFail());
			return ;
		}
		MailMain.s_ApiLog.log("0",Log.LOG_LEV_DEBUG,2000,new StringBuffer("Client(")
				.append(request.getRemoteAddr())
				.append(") call ")
				.append(classname)
				.append(":")
				.append(actionname)
				.toString());

		String strReturn = null;

		// An unknown class or action leaves strReturn null, which is answered with the general
		// fail reply below.
		if(classname.equals(R_UserAccount.m_classname))
		{
			
			if(actionname.equals(R_UserAccount.ACTION_CreateUserAccount))
			{
				strReturn=R_UserAccount_Server.doCreateUserAccount(strXml);
			}
			else if(actionname.equals(R_UserAccount.ACTION_DeleteUserAccount))
			{
				strReturn=R_UserAccount_Server.doDeleteUserAccount(strXml);
			}
			else if(actionname.equals(R_UserAccount.ACTION_ChangeUserPassword))
			{
				strReturn=R_UserAccount_Server.doChangeUserPassword(strXml);
			}
			else if(actionname.equals(R_UserAccount.ACTION_GetNewMsgNum))
			{
				strReturn=R_UserAccount_Server.doGetNewMsgNum(strXml);
			}
			

		}
		
		if(strReturn==null)
			strReturn=getGeneralFail();
		response.getWriter().write(strReturn);
	}


	public static String getGeneralFail()
	{
		return 	"<response><result>fail</result></response>";
	}
	public static String getGeneralOk()
	{
		return 	"<response><result>ok</result></response>";
	}
	
}
