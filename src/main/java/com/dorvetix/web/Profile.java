/*
 * Applies a profile form to the UserInfo in the session. It first parses the "items" count and
 * copies ten text fields into userinfo.profile, then saves the profile. Next it fills the
 * signatures under the keys "sign1" to "sign3" and saves the signature store. USER_AUTH_TYPE
 * "AUTHCENTER" picks mysqlSave for both stores; any other value picks save. A failed save clears
 * bSaved, and the other store is still saved.
 */
package com.dorvetix.web;

import com.dorvetix.util.Signature;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Profile
{
	/**
	 * Saves the profile fields and three signatures from one form. The two stores are saved
	 * separately.
	 */
	public static void update(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
	{
		HttpSession 	hs           =	request.getSession(true);		
		String			session_id	 =	hs.getId();
		MailSession 	ms				=	MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		
		UserInfo		userinfo		=(UserInfo)hs.getAttribute("userinfo");
		if(userinfo == null)
		{
			response.sendRedirect("info/loginfail.html");
			return;
		}

		//先更新profile
		String	str_items				=	request.getParameter("items");
		str_items = Util.formatRequest(str_items,MailMain.s_os,SysConts.New_InCharSet);
		try
		{
			// The count is set on both the profile and the UserInfo. A missing or non-numeric
			// value such as "abc" throws before either assignment, so the old count stays.
			userinfo.profile.items = Integer.parseInt(str_items);
			userinfo.setItems(Integer.parseInt(str_items));
		}
		catch(Exception e)
		{
			
		}
		
		String country=request.getParameter("country");
		country = Util.formatRequest(country,MailMain.s_os,SysConts.New_InCharSet);
		// Fields are changed on the session's objects before any save, so the session shows the
		// new values even if the save below fails.
		userinfo.profile.country = new String(country);

		String state_province=request.getParameter("state_province");
		state_province = Util.formatRequest(state_province,MailMain.s_os,SysConts.New_InCharSet);
		userinfo.profile.state_province = new String(state_province);

		String city=request.getParameter("city");
		city = Util.formatRequest(city,MailMain.s_os,SysConts.New_InCharSet);
		userinfo.profile.city = new String(city);

		String organiztion=request.getParameter("organiztion");
		organiztion = Util.formatRequest(organiztion,MailMain.s_os,SysConts.New_InCharSet);
		userinfo.profile.organiztion = new String(organiztion);

		String department=request.getParameter("department");
		department = Util.formatRequest(department,MailMain.s_os,SysConts.New_InCharSet);
		userinfo.profile.department = new String(department);

		String address=request.getParameter("address");
		address = Util.formatRequest(address,MailMain.s_os,SysConts.New_InCharSet);
		userinfo.profile.address = new String(address);

		String postalcode=request.getParameter("postalcode");
		postalcode = Util.formatRequest(postalcode,MailMain.s_os,SysConts.New_InCharSet);
		userinfo.profile.postalcode = new String(postalcode);

		String telephone=request.getParameter("telephone");
		telephone = Util.formatRequest(telephone,MailMain.s_os,SysConts.New_InCharSet);
		userinfo.profile.telephone = new String(telephone);

		String mobile=request.getParameter("mobile");
		mobile = Util.formatRequest(mobile,MailMain.s_os,SysConts.New_InCharSet);
		userinfo.profile.mobile = new String(mobile);

		String first_name=request.getParameter("first_name");
		first_name = Util.formatRequest(first_name,MailMain.s_os,SysConts.New_InCharSet);		
		userinfo.profile.first_name = new String(first_name);

		boolean bSaved = true;
		try
		{
			// The same auth-type test picks the store for the signatures further down.
			if(MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER"))
				userinfo.profile.mysqlSave();
			else
				userinfo.profile.save();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			bSaved = false;
		}
		
		
		Signature sign	=	null;
		//1
		String str_name		=	request.getParameter("signtitle1");
		str_name=Util.formatRequest(str_name,MailMain.s_os,SysConts.New_InCharSet);
		String str_content	=	request.getParameter("sign1");
		str_content=Util.formatRequest(str_content,MailMain.s_os,SysConts.New_InCharSet);

		// An existing signature is changed in place. A missing one is created and put under its
		// key, so after these three steps "sign1", "sign2" and "sign3" are all present in the map.
		sign = (Signature)userinfo.us_signature.h_signature.get("sign1");
		if(sign != null)
		{
			sign.name = str_name;
			sign.content = str_content;
		}
		else
		{
			sign = new Signature();
			sign.name = str_name;
			sign.content = str_content;
			userinfo.us_signature.h_signature.put("sign1",sign);			
		}
		//2
		str_name		=	request.getParameter("signtitle2");
		str_name=Util.formatRequest(str_name,MailMain.s_os,SysConts.New_InCharSet);
		str_content	=	request.getParameter("sign2");
		str_content=Util.formatRequest(str_content,MailMain.s_os,SysConts.New_InCharSet);

		sign = (Signature)userinfo.us_signature.h_signature.get("sign2");
		if(sign != null)
		{
			sign.name = str_name;
			sign.content = str_content;
		}
		else
		{
			sign = new Signature();
			sign.name = str_name;
			sign.content = str_content;
			userinfo.us_signature.h_signature.put("sign2",sign);
		}
		//3
		str_name		=	request.getParameter("signtitle3");
		str_name=Util.formatRequest(str_name,MailMain.s_os,SysConts.New_InCharSet);
		str_content	=	request.getParameter("sign3");
		str_content=Util.formatRequest(str_content,MailMain.s_os,SysConts.New_InCharSet);

		sign = (Signature)userinfo.us_signature.h_signature.get("sign3");
		if(sign != null)
		{
			sign.name = str_name;
			sign.content = str_content;
		}
		else
		{
			sign = new Signature();
			sign.name = str_name;
			sign.content = str_content;
			userinfo.us_signature.h_signature.put("sign3",sign);
		}

		// Runs even when the profile save failed; bSaved records a failure from either save.
		try
		{
			if(MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER"))
				userinfo.us_signature.mysqlSave();
			else
				userinfo.us_signature.save();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			bSaved = false;
		}

		// Reached also when either save failed, which the user is then told.
		response.sendRedirect(bSaved ? "info/spsuccess.html" : "info/error.html");
	}
}
