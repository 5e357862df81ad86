/*
 * Opens the message composer. A request whose HTTP session id has no mail session goes to the
 * not-logged-in page; otherwise the mail session is refreshed and the browser redirected to
 * composerindex.html.
 */
package com.dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ComposerIndex
{
	public static void show(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String session_id;
		MailSession ms;
		HttpSession hs = request.getSession(true);		
		session_id = hs.getId();    	        
		// Unlike the admin handlers, this checks for a registered mail session rather than a
		// userinfo attribute.
		if (!MailMain.s_sessionadmin.hasSession(session_id))
		{
			response.sendRedirect("info/nologin.html");
			return;
		}								
        	ms = MailMain.s_sessionadmin.getSession(session_id);
        	ms.update();					
		response.sendRedirect("composerindex.html");
		return;
		
	}	
}
