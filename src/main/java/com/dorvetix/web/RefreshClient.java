/*
 * Looks up the mail session for the request's session id, calls its update(), and replies with the
 * text "OK" under an application/xml content type.
 */
package com.dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RefreshClient
{
	public static void refresh(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
	{
		HttpSession		hs           =	request.getSession(true);		
		String			session_id	 =	hs.getId();
		MailSession 	ms			 =	MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		
		response.setContentType("application/xml");
		response.getWriter().write("OK");
	}
}
