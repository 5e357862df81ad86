/*
 * Creates or updates the licence entry for one domain from a form. It loads the whole licence
 * list, finds the entry by domain or makes a new one, overwrites reg, domainnum and usernum, and
 * checks the result with BeLicence. It saves only when that check returns 0; a new entry is
 * appended just before the save.
 */
package com.dorvetix.web;

import com.dorvetix.util.Licence;
import com.dorvetix.util.LicenceList;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditLicence
{
	public EditLicence()
	{
	}

	public static void save(HttpServletRequest request, HttpServletResponse response)
		 throws ServletException, IOException
	{
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null)
		{
			response.sendRedirect("info/loginfail.html");
			return;
		}

		LicenceList liclist = new LicenceList();
		liclist.init();

		Licence lic = null;
		
		String domain = request.getParameter("domain");
		domain = Util.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);
		boolean bAddNew = false;
		
		lic = liclist.findLicence(domain);
		if(lic == null)
		{
			bAddNew = true;
			lic = new Licence();
		}

		lic.domain = domain;

		String reg = request.getParameter("reg");
		lic.reg = Util.formatRequest(reg, MailMain.s_os, SysConts.New_InCharSet);

		// A missing or non-numeric count leaves the field unchanged: the stored value for an
		// existing entry, or the constructor's value for a new one.
		String sTemp = request.getParameter("domainnum");
		try
		{
			lic.domainnum = Integer.parseInt(sTemp);
		}
		catch (Exception e) { }

		sTemp = request.getParameter("usernum");
		try
		{
			lic.usernum = Integer.parseInt(sTemp);
		}
		catch (Exception e) { }


		// Any nonzero result refuses the entry. For an existing entry the changed fields stay in
		// memory only, because the list is not saved.
		if (lic.BeLicence() != 0)
		{
			response.sendRedirect("info/licnotallowed.html");
			return;
		}

		try
		{
			if(bAddNew)
				liclist.alLicence.add(lic);
			
			liclist.save();
			response.sendRedirect("info/licsus.html");
		}
		catch(Exception e)
		{
			// Any exception while saving redirects to licfail.html; the exception itself is
			// dropped.
			response.sendRedirect("info/licfail.html");
		}
	}
}
