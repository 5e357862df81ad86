/*
 * Loads, edits and deletes a user's stored message phrases, kept in messagephrase.xml inside that
 * user's directory under the mail dir. Each call builds the path from the domain and user id,
 * loads a fresh MessagePhraseList, and for changes saves the whole list back, so nothing is kept
 * between requests. edit and del first touch the caller's MailSession, then require a userinfo
 * attribute on the HTTP session, redirecting to the login-failure page when it is missing and to a
 * success page when the change is done.
 */
package com.dorvetix.web;

import com.dorvetix.util.MessagePhrase;
import com.dorvetix.util.MessagePhraseList;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MessagePhraseAdmin {

	/**
	 * With mail dir "/var/mail", domain "d1" and user "u1", the file is
	 * "/var/mail/d1/u1/messagephrase.xml".
	 */
	public static MessagePhraseList getMessagePhraseList(String strDomain,
			String strUserName) {
		String strFile = "";

		strFile = new StringBuffer(String.valueOf(MailMain.s_config
				.getMailDirPath())).append(SysConts.FILE_SEPARATOR)
				.append(strDomain).append(SysConts.FILE_SEPARATOR)
				.append(strUserName).append(SysConts.FILE_SEPARATOR)
				.append("messagephrase.xml")
				.toString();
		MessagePhraseList mpl = new MessagePhraseList();
		mpl.init(strFile);
		return mpl;
	}

	/**
	 * Returns whatever find gives; edit treats a null from find as no matching phrase.
	 */
	public static MessagePhrase getMessagePhrase(String strDomain,
			String strUserName, String id) {
		String strFile = "";

		strFile = new StringBuffer(String.valueOf(MailMain.s_config
				.getMailDirPath())).append(SysConts.FILE_SEPARATOR)
				.append(strDomain).append(SysConts.FILE_SEPARATOR)
				.append(strUserName).append(SysConts.FILE_SEPARATOR)
				.append("messagephrase.xml")
				.toString();
		MessagePhraseList mpl = new MessagePhraseList();
		mpl.init(strFile);
		return mpl.find(id);
	}

	public static void edit(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		HttpSession hs = request.getSession(true);
		MailSession ms = MailMain.s_sessionadmin.getSession(hs.getId());
		ms.update();
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return;
		}
		String id = request.getParameter("id");
		// Each parameter is converted from MailMain.s_os to SysConts.New_InCharSet before use.
		id = Util.formatRequest(id, MailMain.s_os, SysConts.New_InCharSet);
		String topic = request.getParameter("topic");
		topic = Util.formatRequest(topic, MailMain.s_os,
				SysConts.New_InCharSet);
		String content = request.getParameter("content");
		content = Util.formatRequest(content, MailMain.s_os,
				SysConts.New_InCharSet);

		MessagePhraseList mpl = MessagePhraseAdmin.getMessagePhraseList(
				userinfo.domain, userinfo.getUid());

		MessagePhrase mp = null;
		mp = mpl.find(id);
		// An unknown id adds a new phrase whose id is the current time in milliseconds, not the
		// requested id; a known id has its topic and content replaced in place.
		if (mp == null) {
			mp = new MessagePhrase();
			mp.topic = topic;
			mp.id = String.valueOf(System.currentTimeMillis());
			mp.content = content;
			mpl.alMessagePhrase.add(mp);

		} else {
			mp.topic = topic;
			mp.content = content;
		}
		mpl.save();
		response.sendRedirect("info/sesuccess.html");
	}
	
	
	public static void del(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		HttpSession hs = request.getSession(true);
		MailSession ms = MailMain.s_sessionadmin.getSession(hs.getId());
		ms.update();
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return;
		}
		
		String id = request.getParameter("id");
		
		id = Util.formatRequest(id, MailMain.s_os, SysConts.New_InCharSet);
		
		MessagePhraseList mpl = MessagePhraseAdmin.getMessagePhraseList(
				userinfo.domain, userinfo.getUid());
		
		// The deletion runs on the freshly loaded list, and the full list is then written back.
		mpl.del(id);
		mpl.save();

		response.sendRedirect("info/delsuccess.html");
	}
}
