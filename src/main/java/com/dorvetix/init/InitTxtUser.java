/*
 * Creates mail accounts in bulk from a text file over two requests in the same session. upload
 * saves the uploaded file and the chosen charset as session attributes, and create reads that file
 * line by line and builds a UserAccount for each line. Both need a "userinfo" session attribute,
 * and each reports its outcome by redirecting to an info page.
 */
package com.dorvetix.init;

import com.dorvetix.io.ReadLineInput;
import com.dorvetix.util.ByteBuffer;
import com.dorvetix.util.LongObj;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserModule;
import com.dorvetix.util.UserProfile;
import com.dorvetix.util.Util;
import com.dorvetix.web.MailMain;
import com.dorvetix.web.MailSession;
import com.dorvetix.web.MultipartRequest;
import com.dorvetix.web.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class InitTxtUser 
{
	
	

	/**
	 * The multipart body is saved under <server path>/temp. If several files arrive, the session
	 * keeps the canonical path and name of the last one, and any parsing error redirects to the
	 * upload-failure page.
	 */
	public static void upload(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		UserInfo userinfo = (UserInfo)hs.getAttribute("userinfo");
		if (userinfo == null)
		{
			response.sendRedirect("info/loginfail.html");
			
			return;
		}

		String strTempPath = new StringBuffer(MailMain.s_config.getMailServerPath()).append(System.getProperty("file.separator")).append("temp").toString();
		
		MultipartRequest req;
		try
		{
		
			req = new MultipartRequest(request, strTempPath, -1);
			String strCharset = req.getParameter("charset");
			hs.removeAttribute("initfilecharset");
			hs.setAttribute("initfilecharset", strCharset);
			
			
			Enumeration files = req.getFileNames();
		    while (files.hasMoreElements())
		    {
		      String name = (String)files.nextElement();
		      
		      File tempfile = req.getFile(name);
		      hs.removeAttribute("initfilename");
		      hs.removeAttribute("initshortname");
		      hs.setAttribute("initfilename", tempfile.getCanonicalPath());
		      hs.setAttribute("initshortname", tempfile.getName());
		     
		    }

			
		}
		catch (Exception e)
		{
			response.sendRedirect("info/uploadinitfail.html");
			return;
		}

		response.sendRedirect("info/uploadinitsus.html");
		
	}
	
	/**
	 * The line "a.com Bing secret 10000 500 Bob" gives domain a.com, user bing, password secret,
	 * size limit 10000, message limit 500 and first name Bob. Without the sixth token, the first
	 * name is the lowercased user name. The first failing line stops the run, and accounts made
	 * from earlier lines remain.
	 */
	public static void create(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		UserInfo userinfo = (UserInfo)hs.getAttribute("userinfo");
		if (userinfo == null)
		{
			response.sendRedirect("info/loginfail.html");
			
			return;
		}
		
		String filename = (String)hs.getAttribute("initfilename");
		if (filename == null)
		{
			response.sendRedirect("info/createinitfail.html");
			
			return;
		}
		else if (filename.equals(""))
		{
			response.sendRedirect("info/createinitfail.html");
			
			return;
		}
		
		String strCharset = (String)hs.getAttribute("initfilecharset");
		UserAccount ua = null;
		RandomAccessFile raf = null;
		try
		{
			raf = new RandomAccessFile(filename, "r");
			
			LongObj lo = new LongObj();
			byte[] bs = null;
			int iNum = 1;
			ByteBuffer bb = new ByteBuffer();
			byte[] temp_bs = new byte[1024];
			// each line: domain username password maxsize maxmsgs [first_name]
			while ((bs = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs)) != null)
			{
				// When no charset was given, the bytes are decoded with the platform default
				// charset.
				String strTemp = (strCharset == null || strCharset.trim().equals("")) ? new String(bs) : new String(bs, Util.getCharset(strCharset));
				// a blank line names no account
				if (strTemp.trim().equals(""))
					continue;
				// Leading whitespace yields an empty first token, which shifts every field one
				// place to the right.
				String[] tokenstrTemp = strTemp.split("(\\s)+");
				
				
				int i = 0;
				
				String domain = "";
				String username = "";
				String password = "";
				String maxsize = "";
				String maxmsgs = "";
				String first_name = "";
				// Tokens after the sixth are ignored.
				for (i = 0; i < tokenstrTemp.length; i ++)
				{
					if (i == 0)
					{
						domain = tokenstrTemp[i].toLowerCase();
						
					}
					else if (i == 1)
					{
						username = tokenstrTemp[i].toLowerCase();
						first_name = username;
					}
					else if (i == 2)
					{
						
						password = tokenstrTemp[i];
					}
					else if (i == 3)
					{
						maxsize = tokenstrTemp[i];
					}
					else if (i == 4)
					{
						maxmsgs = tokenstrTemp[i];
					}
					else if (i == 5)
					{
						first_name = tokenstrTemp[i];
					}
					
				}
				
				ua = new UserAccount();
				ua.username = new String(username);
				ua.password = new String(password);
				// Each account is of type "U", and every service is enabled except the
				// local-domain one.
				ua.usertype = "U";
				ua.m_domain= new String(domain);
				
				ua.m_UserProfile = new UserProfile();
				ua.m_UserModule = new UserModule();
				
				ua.m_UserProfile.first_name = first_name;
				ua.m_UserProfile.last_name = "";
				ua.m_UserProfile.organiztion = "";
				ua.m_UserProfile.department = "";
				ua.m_UserProfile.address = "";
				ua.m_UserProfile.city = "";
				ua.m_UserProfile.postalcode = "";
				ua.m_UserProfile.telephone = "";
				ua.m_UserProfile.state_province = "";
				ua.m_UserProfile.country = "";
				
				ua.m_UserProfile.items = 50;
				
				ua.enable = "true";
				ua.enable_smtp = "true";
				ua.enable_pop3 = "true";
				ua.enable_imap4 = "true";
				ua.enable_webaccess = "true";
				ua.enable_localdomain = "false";
				
				// A line with fewer than five tokens leaves maxsize or maxmsgs empty, so parseInt
				// throws and the outer handler redirects to the failure page.
				ua.max_mailbox_size = Integer.parseInt(maxsize);
				ua.max_mailbox_msgs = Integer.parseInt(maxmsgs);
				
				int iRet = 0;
				
				try
				{
					iRet = ua.makeUserAccount(MailMain.s_config.getMailDirPath(), ms.resource);
				}
				catch (Exception ec)
				{
					ec.printStackTrace();
					raf.close();
					response.sendRedirect("info/createinitfail.html");
					
					return;
				}
				// an account that already exists (2) is left as it is
				if (iRet != 0 && iRet != 2)
				{
					raf.close();
					response.sendRedirect("info/createinitfail.html");
					return;
				}
				
			}
			
			raf.close();

			
		}
		catch (Exception e)
		{
			// The file is closed before the redirect on every failure path.
			if (raf != null) raf.close();
			response.sendRedirect("info/createinitfail.html");
			
			return;
		}
		
		response.sendRedirect("info/createinitsus.html");
		
	}
	
}
