/*
 * Handles admin web requests that create or edit a mail user account, reset a user's space, and
 * push mailbox limits onto every user of a domain. Each public handler first refreshes the
 * caller's MailSession, then requires a "userinfo" session attribute, and redirects to a
 * login-failure page when it is absent. Request parameters pass through Util.formatRequest, and
 * user and domain names are also lowercased. For account edits, setValue copies the parameters
 * onto a UserAccount before it is saved. Every outcome, success or failure, ends in a redirect to
 * a static page under info/ rather than in rendered output.
 */
package com.dorvetix.web;

import com.dorvetix.util.SysConts;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserModule;
import com.dorvetix.util.UserProfile;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditUserAccount {

	/**
	 * Creates a new account when subtype is "new", and otherwise loads the existing one by domain
	 * and username. It then fills the account from the request, persists it, and redirects
	 * according to the result code.
	 */
	public static void save(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		// The session is refreshed before the login check, so even a request that ends at the
		// login-failure page updates it.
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
		// Lowercasing makes "Bob" and "bob" name the same account, both for lookup and for
		// creation.
		username = username.toLowerCase();
		String domain = request.getParameter("domain");
		domain = Util.formatRequest(domain, MailMain.s_os,
				SysConts.New_InCharSet);
		domain = domain.toLowerCase();
		
		UserAccount ua = null;
		// Only the exact value "new" creates an account; any other subtype, including an empty
		// one, takes the load path.
		if(subtype.equals("new"))
		{
			ua = new UserAccount();
			ua.username = new String(username);
			ua.m_domain = new String(domain);
			// Fresh profile and module objects are needed here because setValue writes straight
			// into their fields.
			ua.m_UserProfile = new UserProfile();
			ua.m_UserModule = new UserModule();
		}
		else
		{
			ua = UserAccountAdmin.getUserAccount(domain, username);
			// The loaded account's domain is overwritten with the lowercased request value before
			// saving.
			ua.m_domain = new String(domain);
		}
		// ModifyTime is stamped before setValue and the save, so both the create and edit paths
		// persist the current time.
		ua.ModifyTime = new Date();
		setValue(request, response, ms, ua);
		
		try
		{
			int iRet = 0;
			if(!subtype.equals("new"))
			{
				// Return codes 1, 2 and 3 each send a distinct info page and stop; any other
				// value, such as 0, falls through to the success redirect at the end.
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
				// Creation is given the mail directory root and the session's resource. Codes 1 to
				// 4 each map to their own page, with 3 sharing sufail with save exceptions, and
				// any other value counts as success.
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
			// Any exception from saving or creating lands here, and the return keeps the success
			// redirect from also being sent.
			response.sendRedirect("info/sufail.html");
			e.printStackTrace();
			return;
		}

		response.sendRedirect("info/suasuccess.html");
	}


	/**
	 * Builds a UserInfo for the named user through MailMain.s_auth and calls resetUserSpace on it.
	 * The success page follows once that call returns, with no result code to check.
	 */
	public static void resetuserspace(HttpServletRequest request,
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

		String username = request.getParameter("username");
		username = Util.formatRequest(username, MailMain.s_os,
				SysConts.New_InCharSet);
		username = username.toLowerCase();
		String domain = request.getParameter("domain");
		domain = Util.formatRequest(domain, MailMain.s_os,
				SysConts.New_InCharSet);
		domain = domain.toLowerCase();
		
		UserInfo tempuserinfo = MailMain.s_auth.createUserInfo(username,domain);
		tempuserinfo.resetUserSpace();
		
		response.sendRedirect("info/resetuserspacesus.html");
	}

	
	/**
	 * Writes one pair of mailbox limits onto every user directory under the domain's folder in the
	 * mail directory, loading and saving each account in turn.
	 */
	public static void savepatch(HttpServletRequest request,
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

		String domain = request.getParameter("domain");
		domain = Util.formatRequest(domain, MailMain.s_os,
				SysConts.New_InCharSet);
		domain = domain.toLowerCase();
		
		String max_mailbox_size = request.getParameter("max_mailbox_size");
		max_mailbox_size = Util.formatRequest(max_mailbox_size, MailMain.s_os,
				SysConts.New_InCharSet);
		int i_max_mailbox_size = 0;
		try
		{	
			// A missing or non-numeric value, such as "50MB", makes parseInt throw, and the limit
			// becomes 0; the message limit below follows the same rule.
			i_max_mailbox_size = Integer.parseInt(max_mailbox_size);
		}
		catch(Exception e)
		{
			i_max_mailbox_size = 0;
		}
		
		String max_mailbox_msgs = request.getParameter("max_mailbox_msgs");
		max_mailbox_msgs = Util.formatRequest(max_mailbox_msgs, MailMain.s_os,
				SysConts.New_InCharSet);
		int i_max_mailbox_msgs = 0;
		try
		{	
			i_max_mailbox_msgs = Integer.parseInt(max_mailbox_msgs);
		}
		catch(Exception e)
		{
			i_max_mailbox_msgs = 0;
		}

		String strAccountsPath = MailMain.s_config.getMailDirPath();
		
		File dfAccounts = new File(strAccountsPath);
		// Both the mail root and the domain folder must exist and be directories; otherwise the
		// handler redirects to patchfail before any account is touched.
		if (dfAccounts.exists() == false) 
		{
			response.sendRedirect("info/patchfail.html");
			return;
		}
		if (dfAccounts.isDirectory() == false) 
		{
			response.sendRedirect("info/patchfail.html");
			return;
		}
		
		String strDomainsPath = new StringBuffer(strAccountsPath)
				.append(SysConts.FILE_SEPARATOR).append(domain).toString();
		File df = new File(strDomainsPath);
		if (df.exists() == false) {
			response.sendRedirect("info/patchfail.html");
			return;
		}
		if (df.isDirectory() == false) {
			response.sendRedirect("info/patchfail.html");
			return;
		}

		// Each subdirectory name is taken as a username, and plain files in the domain folder are
		// skipped.
		File[] fList = df.listFiles();
		int iSize = fList.length;
		int iTotalUser = 0;
		int iCurNum = 0,iRet = 0;
		for (int i = 0; i < iSize; i++) 
		{
			if (fList[i].isDirectory()) 
			{
				String strUserName = fList[i].getName();
				if (strUserName.equals(".") || strUserName.equals("..")) 
				{
					continue;
				}

				iTotalUser++;
				UserAccount ua = UserAccountAdmin.getUserAccount(domain, strUserName);
				
				// Only the two limits and ModifyTime change; every other field keeps the value
				// loaded from storage.
				ua.max_mailbox_msgs = i_max_mailbox_msgs;
				ua.max_mailbox_size = i_max_mailbox_size;
				ua.ModifyTime = new Date();
				
				try
				{
					// Codes 1, 2 or 3, or an exception, end the loop with a redirect. Accounts
					// saved earlier in listFiles order keep the new limits, while later ones are
					// left unchanged.
					iRet = ua.saveProfile(false,false);
					if(iRet==1){
						response.sendRedirect("info/moresize.html");
						return;
					}
					else if(iRet == 2){
						response.sendRedirect("info/sufail.html");
						return;
					}
					else if(iRet == 3)
					{
						response.sendRedirect("info/moreusers.html");
						return;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					response.sendRedirect("info/patchfail.html");
					return;
				}
			}
		}

		response.sendRedirect("info/patchsus.html");
	}
	
	/**
	 * Copies every editable field from the request onto the account, overwriting loaded values.
	 * Callers must have set m_UserProfile and m_UserModule first, because fields are written into
	 * them directly.
	 */
	private static void setValue(HttpServletRequest request,HttpServletResponse response,MailSession ms,UserAccount ua) throws ServletException, IOException
	{
		String usertype = request.getParameter("usertype");
		usertype = Util.formatRequest(usertype, MailMain.s_os,SysConts.New_InCharSet);
		// usertype is stored exactly as sent, unlike the group handler, which fixes it.
		ua.usertype = new String(usertype);
		
		String first_name = request.getParameter("first_name");
		first_name = Util.formatRequest(first_name, MailMain.s_os,SysConts.New_InCharSet);
		ua.m_UserProfile.first_name = new String(first_name);

		String password = request.getParameter("password");
		password = Util.formatRequest(password, MailMain.s_os,SysConts.New_InCharSet);
		ua.password = new String(password);
		
		String country = request.getParameter("country");
		country = Util.formatRequest(country, MailMain.s_os,SysConts.New_InCharSet);
		ua.m_UserProfile.country = new String(country);

		String state_province = request.getParameter("state_province");
		state_province = Util.formatRequest(state_province, MailMain.s_os,SysConts.New_InCharSet);
		ua.m_UserProfile.state_province = new String(state_province);

		String city = request.getParameter("city");
		city = Util.formatRequest(city, MailMain.s_os,SysConts.New_InCharSet);
		ua.m_UserProfile.city = new String(city);

		String organiztion = request.getParameter("organiztion");
		organiztion = Util.formatRequest(organiztion, MailMain.s_os,SysConts.New_InCharSet);
		ua.m_UserProfile.organiztion = new String(organiztion);

		String department = request.getParameter("department");
		department = Util.formatRequest(department, MailMain.s_os,SysConts.New_InCharSet);
		ua.m_UserProfile.department = new String(department);

		String address = request.getParameter("address");
		address = Util.formatRequest(address, MailMain.s_os,SysConts.New_InCharSet);
		ua.m_UserProfile.address = new String(address);

		
		String postalcode = request.getParameter("postalcode");
		postalcode = Util.formatRequest(postalcode, MailMain.s_os,SysConts.New_InCharSet);
		ua.m_UserProfile.postalcode = new String(postalcode);

		String telephone = request.getParameter("telephone");
		telephone = Util.formatRequest(telephone, MailMain.s_os,SysConts.New_InCharSet);
		ua.m_UserProfile.telephone = new String(telephone);

		String mobile = request.getParameter("mobile");
		mobile = Util.formatRequest(mobile, MailMain.s_os,SysConts.New_InCharSet);
		ua.m_UserProfile.mobile = new String(mobile);

		String enable = request.getParameter("enable");
		enable = Util.formatRequest(enable, MailMain.s_os,SysConts.New_InCharSet);
		// Flags are normalized: only the exact string "true" stores "true", so "TRUE", "on" or an
		// empty value all store "false". Each flag below follows the same rule.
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

		String enable_sms = request.getParameter("enable_sms");
		enable_sms = Util.formatRequest(enable_sms, MailMain.s_os,SysConts.New_InCharSet);
		if(enable_sms.equals("true"))
		{
			ua.enable_sms = "true";
		}
		else
		{
			ua.enable_sms = "false";
		}

		String max_mailbox_size = request.getParameter("max_mailbox_size");
		max_mailbox_size = Util.formatRequest(max_mailbox_size, MailMain.s_os,SysConts.New_InCharSet);
		try
		{
			// An unparsable size falls back to 0, as do the message count and fm_size below.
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

		String fm_size = request.getParameter("fm_size");
		fm_size = Util.formatRequest(fm_size, MailMain.s_os,SysConts.New_InCharSet);
		
		try
		{
			ua.m_UserModule.fm_size = Integer.parseInt(fm_size);
		}
		catch(Exception e)
		{
			ua.m_UserModule.fm_size = 0;
		}

		String fm_enable = request.getParameter("fm_enable");
		fm_enable = Util.formatRequest(fm_enable, MailMain.s_os,SysConts.New_InCharSet);
		
		if(fm_enable.equals("true"))
		{
			// fm_enable and wm_viewsrc use the same exact-"true" test but are stored on the module
			// as booleans rather than strings.
			ua.m_UserModule.fm_enable = true;
		}
		else
		{
			ua.m_UserModule.fm_enable = false;
		}
		
		String wm_viewsrc = request.getParameter("wm_viewsrc");
		wm_viewsrc = Util.formatRequest(wm_viewsrc, MailMain.s_os,SysConts.New_InCharSet);
		
		if(wm_viewsrc.equals("true"))
		{
			ua.m_UserModule.wm_viewsrc = true;
		}
		else
		{
			ua.m_UserModule.wm_viewsrc = false;
		}
		
		
	}
}
