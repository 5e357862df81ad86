/*
 * Manages the SSL certificates listed in conf/sslcert.xml under the mail server path, with the PEM
 * files kept in conf/cert. getCertList loads that list for the edit and delete handlers, which
 * change it and write it back with save. The edit handler validates the form and builds a Cert
 * named after the domain. It asks CertManager to create the PEM file and records the entry only
 * when creation returns 0. Both handlers require a userinfo attribute in the session and answer by
 * redirecting to pages under info/.
 */
package com.dorvetix.web;

import com.dorvetix.util.Cert;
import com.dorvetix.util.CertList;
import com.dorvetix.util.CertManager;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CertAdmin
{
	/**
	 *===================================================
	 * 取憑證清單
	 ====================================================
	 */
	public static CertList getCertList()
	{
		// Both paths are derived from the mail server path on each call, and a new CertList is
		// initialised every time.
		String strFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR
			   + "conf" + SysConts.FILE_SEPARATOR
			   + "sslcert.xml";
		String certpath = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR
			   + "conf" + SysConts.FILE_SEPARATOR
			   + "cert";
		CertList pal = new CertList();
		pal.init(certpath, strFile);
		return pal;
			
	}		
	/**
	 *===================================================
	 * 取憑證
	 *
	 ===================================================
	 */
	public static Cert getCert(String strDomain)
	{
		String strFile = "";
	
		strFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR
			   + "conf" + SysConts.FILE_SEPARATOR
			   + "sslcert.xml";
		CertList pal = new CertList();
		// Loaded with an empty certificate folder since only the lookup is needed; find can yield
		// null when no entry matches, as edit's check on the same method shows.
		pal.init("", strFile);
		return pal.find(strDomain);
			
	}
	/**
	 *===================================================
	 * 刪除某域名的憑證
	 *
	 ===================================================
	 */
	public static void del(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// 更新 session.
		HttpSession hs = request.getSession(true);	
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		// session 檢查				
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null)
		{
			response.sendRedirect("info/loginfail.html");
			return;
		}		
		
		String domain = request.getParameter("domain");
		domain = Util.formatRequest(domain,MailMain.s_os, SysConts.New_InCharSet);     		 						

		CertList cl = getCertList();
		// No check precedes del, so the success page follows whether or not the domain had an
		// entry, provided del and save return normally.
		cl.del(domain);
		cl.save();
		
		response.sendRedirect("info/delsuccess.html");
		return;
		
	}

	/**
	 *===================================================
	 * 為某域名產生新憑證
	 ===================================================
	 */
	public static void edit(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// 更新 session.
		HttpSession hs = request.getSession(true);	
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		// session 檢查				
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null)
		{
			response.sendRedirect("info/loginfail.html");
			return;
		}		
		// 參數取得
		String domain = request.getParameter("domain");
		domain = Util.formatRequest(domain,MailMain.s_os, SysConts.New_InCharSet);     		 						
		
		CertList cl = getCertList();
		Cert tempCert = cl.find(domain);
		// A domain holds at most one certificate here; replacing one requires deleting it first.
		if (tempCert != null)
		{
			response.sendRedirect("info/certexist.html");
			return;
		}

		String PrivateKeyLen = request.getParameter("PrivateKeyLen");		          
		PrivateKeyLen = Util.formatRequest(PrivateKeyLen,MailMain.s_os, SysConts.New_InCharSet);    
		
		String days = request.getParameter("days");		          
		days = Util.formatRequest(days,MailMain.s_os, SysConts.New_InCharSet);    
		// Days and every subject field must be non-empty, while the key length may be blank and
		// then falls back to its default below.
		if (days.equals(""))
		{
			response.sendRedirect("info/savecertfail.html");
			return;
		}
		
		String countryName = request.getParameter("countryName");		          
		countryName = Util.formatRequest(countryName,MailMain.s_os, SysConts.New_InCharSet);    
		if (countryName.equals(""))
		{
			response.sendRedirect("info/savecertfail.html");
			return;
		}
		
		String stateOrProvinceName = request.getParameter("stateOrProvinceName");		          
		stateOrProvinceName = Util.formatRequest(stateOrProvinceName,MailMain.s_os, SysConts.New_InCharSet);    
		if (stateOrProvinceName.equals(""))
		{
			response.sendRedirect("info/savecertfail.html");
			return;
		}
		
		String localityName = request.getParameter("localityName");		          
		localityName = Util.formatRequest(localityName,MailMain.s_os, SysConts.New_InCharSet);    
		if (localityName.equals(""))
		{
			response.sendRedirect("info/savecertfail.html");
			return;
		}
		
		String organizationName = request.getParameter("organizationName");		          
		organizationName = Util.formatRequest(organizationName,MailMain.s_os, SysConts.New_InCharSet);    
		if (organizationName.equals(""))
		{
			response.sendRedirect("info/savecertfail.html");
			return;
		}
		
		String organizationalUnitName = request.getParameter("organizationalUnitName");		          
		organizationalUnitName = Util.formatRequest(organizationalUnitName,MailMain.s_os, SysConts.New_InCharSet);    
		if (organizationalUnitName.equals(""))
		{
			response.sendRedirect("info/savecertfail.html");
			return;
		}
		tempCert = new Cert();
		tempCert.commonName = domain;
		tempCert.DomainName = domain;
		tempCert.x509pem = domain + ".pem";
		try
		{
		    // A value that is present but not a number, such as "abc", falls back to 365 days; the
		    // key length likewise falls back to 1024.
		    tempCert.days = Integer.parseInt(days);
		}
		catch(Exception e)
		{
		    tempCert.days = 365;
		}
		try
		{
			tempCert.PrivateKeyLen = Integer.parseInt(PrivateKeyLen);
		}
		catch(Exception e)
		{
		    tempCert.PrivateKeyLen = 1024;
		}		
		tempCert.countryName = countryName;
		tempCert.localityName = localityName;
		tempCert.stateOrProvinceName = stateOrProvinceName;
		tempCert.organizationName = organizationName;
		tempCert.organizationalUnitName = organizationalUnitName;
		try
		{
			CertManager cm = new CertManager();
			String certpath = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR
					   + "conf" + SysConts.FILE_SEPARATOR
					   + "cert";
			String certfile = certpath + SysConts.FILE_SEPARATOR + tempCert.x509pem;
			File f = new File(certfile);
			// the domain names the file, which must stay in the cert folder
			if (!f.getCanonicalFile().getParentFile().equals(new File(certpath).getCanonicalFile()))
			{
				response.sendRedirect("info/savecertfail.html");
				return;
			}
			// A PEM file already present under this name is removed so CreateCert starts without
			// one.
			if (f.exists())
				f.delete();
			int iRet = cm.CreateCert(certfile,
						MailMain.s_config.getCertManagerLog(),
						tempCert);
			// A nonzero result means creation failed: the redirect is sent, any partial PEM is
			// removed and the list is not saved.
			if (iRet != 0)
			{
				response.sendRedirect("info/savecertfail.html");
				f.delete();
				return;
			}
			// The entry joins the list only after the file was created, and save below runs only
			// when this block finished without exception.
			cl.alCert.add(tempCert);
		
		}
		catch(Exception e)
		{
			response.sendRedirect("info/savecertfail.html");
			return;
		}
		
		cl.save();
		response.sendRedirect("info/certsuccess.html");
		return;		

	}	
}
