/*
 * Creates or edits a group account, which is a UserAccount whose usertype is forced to "G" and
 * which carries a Group holding the group settings and member list. The save handler follows the
 * same sequence as the single-user handler: session check, lookup or create, time stamp, persist.
 * It differs only in the fields setValue copies and the success page it redirects to.
 */
package com.dorvetix.web;

import com.dorvetix.util.Group;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserModule;
import com.dorvetix.util.UserProfile;
import com.dorvetix.util.Util;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditUserGroup {

	/**
	 * Result codes from saving or creating map to info pages the same way as for a plain user
	 * account, and codes outside those handled reach the sgasuccess page.
	 */
	public static void save(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return;
		}

		String subtype = request.getParameter("subtype");
		subtype = Util.formatRequest(subtype, MailMain.s_os,
				SysConts.New_InCharSet);

		String username = request.getParameter("username");
		username = Util.formatRequest(username, MailMain.s_os,
				SysConts.New_InCharSet);
		username = username.toLowerCase();
		String domain = request.getParameter("domain");
		domain = Util.formatRequest(domain, MailMain.s_os,
				SysConts.New_InCharSet);
		domain = domain.toLowerCase();
		
		UserAccount ua = null;
		// Only the exact value "new" creates a group account; any other subtype loads the existing
		// one by domain and username.
		if(subtype.equals("new"))
		{
			ua = new UserAccount();
			ua.username = new String(username);
			ua.m_domain = new String(domain);
			ua.m_UserProfile = new UserProfile();
			ua.m_UserModule = new UserModule();
		}
		else
		{
			ua = UserAccountAdmin.getUserAccount(domain, username);
			ua.m_domain = new String(domain);
		}
		ua.ModifyTime = new Date();
		setValue(request, response, ms, ua);
		
		try
		{
			int iRet = 0;
			if(!subtype.equals("new"))
			{
				iRet = ua.saveProfile(false,false);
				if(iRet==1)
				{
					response.sendRedirect("info/moresize.html");
					return;
				}
				else if(iRet == 2)
				{
					response.sendRedirect("info/sufail.html");
					return;
				}
				else if(iRet == 3)
				{
					response.sendRedirect("info/moreusers.html");
					return;
				}
			}
			else
			{
				// Creation gets the mail directory root and the session's resource, just as for a
				// single user.
				iRet = ua.makeUserAccount(MailMain.s_config.getMailDirPath(),ms.resource);
				if(iRet == 3)
				{
					response.sendRedirect("info/sufail.html");
					return;
				}
				else if(iRet==2)
				{
					response.sendRedirect("info/userexist.html");
					return;
				}

				else if(iRet==1)
				{
					response.sendRedirect("info/moresize.html");
					return;
				}
				else if(iRet==4)
				{
					response.sendRedirect("info/moreusers.html");
					return;
				}
			}
		}
		catch(Exception e)
		{
			response.sendRedirect("info/sufail.html");
			e.printStackTrace();
			return;
		}
		
		response.sendRedirect("info/sgasuccess.html");
	}
	
	
	/**
	 * Fills the group account from the request. Unlike the user form, no address, phone, SMS or
	 * module fields are read, so a new group keeps its fresh UserModule as constructed.
	 */
	private static void setValue(HttpServletRequest request,HttpServletResponse response,MailSession ms,UserAccount ua) throws ServletException, IOException
	{
		// usertype is fixed to "G" regardless of any usertype parameter in the request.
		ua.usertype = "G";
		String first_name = request.getParameter("first_name");
		first_name = Util.formatRequest(first_name, MailMain.s_os,SysConts.New_InCharSet);
		ua.m_UserProfile.first_name = new String(first_name);

		String password = request.getParameter("password");
		password = Util.formatRequest(password, MailMain.s_os,SysConts.New_InCharSet);
		ua.password = new String(password);

		String enable = request.getParameter("enable");
		enable = Util.formatRequest(enable, MailMain.s_os,SysConts.New_InCharSet);
		if(enable.equals("true"))
		{
			ua.enable = "true";
		}
		else
		{
			ua.enable = "false";
		}

		String enable_smtp = request.getParameter("enable_smtp");
		enable_smtp = Util.formatRequest(enable_smtp, MailMain.s_os,SysConts.New_InCharSet);
		if(enable_smtp.equals("true"))
		{
			ua.enable_smtp = "true";
		}
		else
		{
			ua.enable_smtp = "false";
		}

		String enable_pop3 = request.getParameter("enable_pop3");
		enable_pop3 = Util.formatRequest(enable_pop3, MailMain.s_os,SysConts.New_InCharSet);
		if(enable_pop3.equals("true"))
		{
			ua.enable_pop3 = "true";
		}
		else
		{
			ua.enable_pop3 = "false";
		}

		String enable_imap4 = request.getParameter("enable_imap4");
		enable_imap4 = Util.formatRequest(enable_imap4, MailMain.s_os,SysConts.New_InCharSet);
		if(enable_imap4.equals("true"))
		{
			ua.enable_imap4 = "true";
		}
		else
		{
			ua.enable_imap4 = "false";
		}

		String enable_webaccess = request.getParameter("enable_webaccess");
		enable_webaccess = Util.formatRequest(enable_webaccess, MailMain.s_os,SysConts.New_InCharSet);
		if(enable_webaccess.equals("true"))
		{
			ua.enable_webaccess = "true";
		}
		else
		{
			ua.enable_webaccess = "false";
		}

		String enable_localdomain = request.getParameter("enable_localdomain");
		enable_localdomain = Util.formatRequest(enable_localdomain, MailMain.s_os,SysConts.New_InCharSet);
		if(enable_localdomain.equals("true"))
		{
			ua.enable_localdomain = "true";
		}
		else
		{
			ua.enable_localdomain = "false";
		}

		String max_mailbox_size = request.getParameter("max_mailbox_size");
		max_mailbox_size = Util.formatRequest(max_mailbox_size, MailMain.s_os,SysConts.New_InCharSet);
		try
		{
			// An unparsable size or message limit falls back to 0.
			ua.max_mailbox_size = Integer.parseInt(max_mailbox_size);
		}
		catch(Exception e)
		{
			ua.max_mailbox_size = 0;
		}

		String max_mailbox_msgs = request.getParameter("max_mailbox_msgs");
		max_mailbox_msgs = Util.formatRequest(max_mailbox_msgs, MailMain.s_os,SysConts.New_InCharSet);
		try
		{
			ua.max_mailbox_msgs = Integer.parseInt(max_mailbox_msgs);
		}
		catch(Exception e)
		{
			ua.max_mailbox_msgs = 0;
		}

		// A new Group replaces whatever m_Group the loaded account held, so each group field comes
		// from this request or from Group's own defaults.
		ua.m_Group = new Group();
		// The group file path is the account's user path with "group.xml" appended. It is built
		// after save has set username and m_domain, which are also copied into the group below.
		ua.m_Group.groupfile = new StringBuffer(String.valueOf(ua.getUserPath())).append("group.xml").toString();
		ua.m_Group.username = ua.username;
		ua.m_Group.domain = ua.m_domain;
		
		String realname = request.getParameter("realname");
		realname = Util.formatRequest(realname, MailMain.s_os,SysConts.New_InCharSet);
		// realname and receivecond are stored as formatted, with no normalization, unlike the
		// flags.
		ua.m_Group.realname = realname;
		
		String receivecond = request.getParameter("receivecond");
		receivecond = Util.formatRequest(receivecond, MailMain.s_os,SysConts.New_InCharSet);
		ua.m_Group.receivecond = receivecond;

		String remaincopy = request.getParameter("remaincopy");
		remaincopy = Util.formatRequest(remaincopy, MailMain.s_os,SysConts.New_InCharSet);
		// remaincopy and replacercpt store "true" only for the exact string "true", and "false"
		// otherwise.
		if(remaincopy.equals("true"))
		{
			ua.m_Group.remaincopy = "true";
		}
		else
		{
			ua.m_Group.remaincopy = "false";
		}

		String replacercpt = request.getParameter("replacercpt");
		replacercpt = Util.formatRequest(replacercpt, MailMain.s_os,SysConts.New_InCharSet);
		if(replacercpt.equals("true"))
		{
			ua.m_Group.replacercpt = "true";
		}
		else
		{
			ua.m_Group.replacercpt = "false";
		}

		String users = request.getParameter("users");
		users = Util.formatRequest(users, MailMain.s_os,SysConts.New_InCharSet);
		// The member list is kept as a single string exactly as sent, and this code does not parse
		// or check it.
		ua.m_Group.users = users;	
	}
}
