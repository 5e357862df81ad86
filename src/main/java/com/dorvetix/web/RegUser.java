/*
 * Handles self-registration of a mail account. The "randomnumber" code sent with the form must
 * equal the one in the session and is then removed. The domain must be listed in domains.xml with
 * registration enabled, and the username must name a direct child directory of the domain's mail
 * directory. The new UserAccount takes the form's profile fields and the domain's switches and
 * quotas. Depending on ServerConf.b_WM_REGUSER_DIRECT, it is either queued as a RegTask or created
 * at once, and every path ends in a redirect to an info page.
 */
package com.dorvetix.web;

import com.dorvetix.task.AllTask;
import com.dorvetix.task.RegTask;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserModule;
import com.dorvetix.util.UserProfile;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RegUser
{
	public static void save(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
	{
		String str_browser		=	request.getHeader("ACCEPT-LANGUAGE");		
		Util.langToEncoding(str_browser);	
		
		String subtype			=	"U";
		


		HttpSession session		=	request.getSession(true);

		String      rand		=	(String)session.getAttribute("randomnumber");
		String      input		=	request.getParameter("randomnumber");

		// A code missing from either the session or the form counts as a mismatch.
		if(rand == null || input == null)
		{
			response.sendRedirect("info/randnomatch.html");
			return;
		}
		
		if(!rand.equals(input))
		{
			response.sendRedirect("info/randnomatch.html");
			return;
		}
		// a code serves one registration only
		session.removeAttribute("randomnumber");
		
		String agree			=	request.getParameter("agree");
		if(agree == null)
		{
			agree	=	"";
		}

		String username			=	request.getParameter("username");		
		username=Util.formatRequest(username,MailMain.s_os,SysConts.New_InCharSet);
		// Lower-casing makes "Ann" and "ann" the same account name and directory.
		username	=	username.toLowerCase();

		String domain			=	request.getParameter("domain");
		domain=Util.formatRequest(domain,MailMain.s_os,SysConts.New_InCharSet);	
		domain		=	domain.toLowerCase();
		
		if(domain == null)
		{
			response.sendRedirect("info/nodomain.html");
			return;
		}
		
		// the domain name is placed inside a quoted filter expression
		if(domain.indexOf('\'') >= 0)
		{
			response.sendRedirect("info/nodomain.html");
			return;
		}
		
		String strDomainsPath = MailMain.s_config.getMailDirPath();
		strDomainsPath = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR+"domains.xml";		
		DomainList dl = new DomainList();
		
		// The filter takes the form name='<domain>', e.g. name='ex.org'; when several entries
		// match, only the first is used.
		dl.init(strDomainsPath,new StringBuffer("name='").append(domain).append("'").toString());
		if(dl.alDomain.size() == 0)
		{
			response.sendRedirect("info/nodomain.html");
			return;
		}
		Domain tempDomain = (Domain)dl.alDomain.get(0);
					
		// A listed domain whose bEnableReg is false refuses registration.
		if(tempDomain.bEnableReg == false)
		{
			response.sendRedirect("info/notallowreg.html");
			return;
		}		
		
		// the account directory is created as <mail dir>/<domain>/<username>
		if(!isAccountDirName(MailMain.s_config.getMailDirPath(),domain,username))
		{
			response.sendRedirect("info/sufail.html");
			return;
		}
		
		
		String first_name		=	request.getParameter("first_name");
		first_name=Util.formatRequest(first_name,MailMain.s_os,SysConts.New_InCharSet);	
		String password			=	request.getParameter("password");
		password=Util.formatRequest(password,MailMain.s_os,SysConts.New_InCharSet);	
		String last_name		=	request.getParameter("last_name");
		last_name=Util.formatRequest(last_name,MailMain.s_os,SysConts.New_InCharSet);	
		String organiztion		=	request.getParameter("organiztion");
		organiztion=Util.formatRequest(organiztion,MailMain.s_os,SysConts.New_InCharSet);	
		String department		=	request.getParameter("department");
		department=Util.formatRequest(department,MailMain.s_os,SysConts.New_InCharSet);
		String address			=	request.getParameter("address");
		address=Util.formatRequest(address,MailMain.s_os,SysConts.New_InCharSet);
		String city				=	request.getParameter("city");
		city=Util.formatRequest(city,MailMain.s_os,SysConts.New_InCharSet);
		String postalcode		=	request.getParameter("postalcode");
		postalcode=Util.formatRequest(postalcode,MailMain.s_os,SysConts.New_InCharSet);
		String telephone		=	request.getParameter("telephone");	
		telephone=Util.formatRequest(telephone,MailMain.s_os,SysConts.New_InCharSet);
		String state_province	=	request.getParameter("state_province");
		state_province=Util.formatRequest(state_province,MailMain.s_os,SysConts.New_InCharSet);	
		String country			=	request.getParameter("country");
		country=Util.formatRequest(country,MailMain.s_os,SysConts.New_InCharSet);	


		UserAccount ua = null;
		ua= new UserAccount();

		ua.username 			= new String(username);
		ua.password 			= new String(password);
		ua.usertype	 			= "U";
		ua.m_domain             = new String(domain); 
		ua.m_UserProfile 		= new UserProfile();
		ua.m_UserModule 		= new UserModule();
		ua.m_UserProfile.first_name			= first_name;
		ua.m_UserProfile.last_name			= last_name;
		ua.m_UserProfile.organiztion		= organiztion;
		ua.m_UserProfile.department			= department;
		ua.m_UserProfile.address			= address;
		ua.m_UserProfile.city				= city;
		ua.m_UserProfile.postalcode			= postalcode;
		ua.m_UserProfile.telephone			= telephone;
		ua.m_UserProfile.state_province		= state_province;
		ua.m_UserProfile.country			= country;
		
		// new accounts inherit the domain's settings
		ua.enable					= tempDomain.enable;
		ua.enable_smtp				= tempDomain.enable_smtp;
		ua.enable_pop3				= tempDomain.enable_pop3;
		ua.enable_imap4				= tempDomain.enable_imap4;
		
		ua.enable_webaccess			= tempDomain.enable_webaccess;
		ua.enable_localdomain		= tempDomain.enable_localdomain;

		ua.max_mailbox_size			= tempDomain.max_mailbox_size;
		ua.max_mailbox_msgs			= tempDomain.max_mailbox_msgs;

		// either queue the registration or create the account right away
		if(!ServerConf.b_WM_REGUSER_DIRECT)
		{
			RegTask rt = new RegTask();
			rt.m_ua = ua;
			// the list is changed by approvals too, under the manager's lock
			synchronized(AllTask.m_TMReg)
			{
				AllTask.m_TMReg.m_alTask.add(rt);
			}
		}
		else
		{
			try
			{
				int iRet = ua.makeUserAccount(MailMain.s_config.getMailDirPath(),MailMain.i18n_resmgr.m_DefResource);
				// Return codes map to pages: 3 to sufail, 2 to userexist, 1 to moresize and 4 to
				// moreusers. Any other value, 0 included, goes on to the success page.
				if(iRet==3)
				{
					response.sendRedirect("info/sufail.html");
					return;
				}	
				else if(iRet==2)
				{
					response.sendRedirect("info/userexist.html");
					return;
				}	
				else if (iRet==1)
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
			catch(Exception e)
			{
				// An exception during creation also goes to the sufail page.
				response.sendRedirect("info/sufail.html");
				e.printStackTrace();
				return;
			}					
		}
						
		response.sendRedirect("info/regsus.html");
	}

	/**
	 * Both paths are made canonical, and the result is true only when the user directory's parent
	 * is the domain directory. So "a/b" (parent base/a), "../x" (parent is the mail directory),
	 * "." and "" (both resolve to base) are all refused.
	 */
	private static boolean isAccountDirName(String mailDir,String domain,String username) throws IOException
	{
		File base = new File(new File(String.valueOf(mailDir)),domain).getCanonicalFile();
		File dir = new File(base,username).getCanonicalFile();
		return base.equals(dir.getParentFile());
	}
}
