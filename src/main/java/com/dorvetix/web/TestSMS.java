/*
 * Sends a test SMS for a logged-in user: the phone number and text from the request are converted
 * with Util.formatRequest using the session's encoding and passed to SendSMS.testSMS. No response
 * body is written; only a missing userinfo triggers a redirect.
 */
package com.dorvetix.web;

import com.dorvetix.job.SendSMS;
import com.dorvetix.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TestSMS {
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if(userinfo == null){
			  response.sendRedirect("info/loginfail.html");
			  return;
		}
	
		String testmobile = request.getParameter("testmobile");
		testmobile = Util.formatRequest(testmobile, MailMain.s_os, ms.encoding);
		String testcontent = request.getParameter("testcontent");
		testcontent = Util.formatRequest(testcontent, MailMain.s_os, ms.encoding);
		// Both values come from formatRequest, with the mail session's encoding applied.
		SendSMS.testSMS(testmobile, testcontent);
	}
}
