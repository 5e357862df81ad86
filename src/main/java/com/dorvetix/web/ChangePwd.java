/*
 * Changes the logged-in user's password. The submitted old password must equal the one held in the
 * session's account, and the two new entries must match, before the account is persisted. Storage
 * depends on the configured authentication type: AUTHCENTER uses mysqlSave, any other value the
 * account's own save.
 */
package com.dorvetix.web;

import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ChangePwd
{
	/**
	 *===================================================
	 * 改變密碼
	 ===================================================
	 */
	public static void change(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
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
		String oldpassword = request.getParameter("oldpassword");
		oldpassword = Util.formatRequest(oldpassword,MailMain.s_os, SysConts.New_InCharSet);               	
		// Compared with equals after formatRequest, so differences in case count as a mismatch.
		if (!oldpassword.equals(userinfo.account.password))
		{
			response.sendRedirect("info/oldpwdnr.html");
			return;
		}
		String newpassword1 = request.getParameter("newpassword1");
		newpassword1 = Util.formatRequest(newpassword1,MailMain.s_os, SysConts.New_InCharSet);
		String newpassword2 = request.getParameter("newpassword2");
		newpassword2 = Util.formatRequest(newpassword2,MailMain.s_os, SysConts.New_InCharSet);
		if (!newpassword1.equals(newpassword2))
		{
			response.sendRedirect("info/newpwdnr.html");
			return;
		}
		// The new password is set on the session's account object itself, so later requests in
		// this session see it.
		userinfo.account.password = new String(newpassword1);
		try
		{
			if (MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER"))
			{
				userinfo.account.mysqlSave();
			}
			else
			{
				userinfo.account.save(false, true);
			}
		}
		catch(Exception e)
		{
			response.sendRedirect("info/error.html");
			return;
		}
		response.sendRedirect("info/cpsuccess.html");
		return;
		
	}	
}
