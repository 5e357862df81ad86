/*
 * Renders the message held in the session attribute "showmsg" as an HTML page. The session must be
 * known to the session admin and must hold a UserInfo. After that, the code makes sure a directory
 * chain uid@domain, then mailbox type, then message id exists under the mail session's temp path.
 * Message.GetShowMsg builds the HTML with links under a matching web prefix and reports its
 * charset through a StringBuffer. The page is written as bytes in that charset.
 */
package com.dorvetix.web;

import com.dorvetix.mime.Message;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MsgContent
{
	public static void show(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
	{
		HttpSession session		=	request.getSession(true);
		String		session_id	=	session.getId();
		
		// The session admin is checked before the HttpSession's user data, so an id it does not
		// know goes to the nologin page even when "userinfo" is set.
		if(!MailMain.s_sessionadmin.hasSession(session_id))
		{
			response.sendRedirect("info/nologin.html");
			return;
		}
		
		UserInfo		userinfo		=(UserInfo)session.getAttribute("userinfo");
		if(userinfo == null)
		{
			response.sendRedirect("info/loginfail.html");
			return;
		}
		MailSession 	ms				=	MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		
		String mbtype = (String)session.getAttribute("mbtype");
		// A missing type becomes "new" and a blank one such as "  " becomes "noname", so the
		// directory level below never gets an empty name.
		if(mbtype == null)
		{	
			mbtype = "new";
		}
		else
		{
			mbtype = mbtype.trim();
			if(mbtype.equals(""))
			{
				mbtype = "noname";
			}
		}
		
		String mbid = (String)session.getAttribute("mbid");
		if(mbtype == null)
		{
			mbtype = "0";
		}
		
		String strMsgid      = (String)session.getAttribute("msgid");
		// With no message id the last directory level is named "0".
		if(strMsgid == null)
		{
			strMsgid = "0";
		}

		//此处处理路径问题
		
		String path = ms.temp_path + SysConts.FILE_SEPARATOR + userinfo.getUid()+"@"+userinfo.domain;
		File file = new File(path);
		if(file.exists() && file.isDirectory())
		{
		}
		else
		{
			// mkdir creates one level only, so the three levels must be made in this order, each
			// under the one made before.
			file.mkdir();
		}
		
		// The same GBToISO conversion is used for the href below, so the link path and the
		// directory name match.
		path = path + SysConts.FILE_SEPARATOR + Util.GBToISO(mbtype,ms.encoding,MailMain.s_os);
		file = new File(path);
		if(file.exists() && file.isDirectory())
		{
		}
		else
		{
			file.mkdir();
		}

		path = path + SysConts.FILE_SEPARATOR + strMsgid;
		file = new File(path);
		if(file.exists() && file.isDirectory())
		{
		}
		else
		{
			file.mkdir();
		}

		Message msg =null;
		msg = (Message) session.getAttribute("showmsg");
		if(msg == null)
		{
			// With no message in the session the method returns without writing a body.
			return;
		}
		
		String href_prefix = new StringBuffer("temp/")
								.append(ms.session_id)
								.append("/")
								.append(userinfo.getUid()).append("@").append(userinfo.domain)
								.append("/")
								.append(Util.GBToISO(mbtype,ms.encoding,MailMain.s_os))
								.append("/")
								.append(strMsgid).append("/").toString();
		StringBuffer sbEncode = new StringBuffer();
		String strContent = msg.GetShowMsg(href_prefix,0,true,sbEncode);		
		
		try
		{
			// An empty buffer from GetShowMsg falls back to the server's default encoding.
			String sEncoding = sbEncode.toString();
			if(sEncoding == null)
			{
				sEncoding = ServerConf.s_Default_Encoding;
			}
			else if(sEncoding.equals("") )
			{
				sEncoding = ServerConf.s_Default_Encoding;
			}
			// The mapped name is used for both the content-type header and getBytes, so the
			// declared charset matches the bytes sent.
			sEncoding = Util.getCharset(sEncoding);
			response.setContentType(new StringBuffer("text/html;charset=").append(sEncoding).toString());
			OutputStream os = response.getOutputStream();

			os.write(strContent.getBytes(sEncoding));

			os.close();

		}
		catch(Exception e)
		{
			e.printStackTrace();
			response.sendRedirect("info/failparse.html");
		}
		
		return;
				
	}	
	
}
