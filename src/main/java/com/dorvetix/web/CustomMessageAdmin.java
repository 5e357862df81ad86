/*
 * Edits the custom messages stored in conf/custommessage.xml under the mail server path. Each
 * handler loads a fresh CustomMessageList, changes it in memory and saves it back before
 * redirecting to a success page. Both edit and del require a userinfo attribute in the session.
 * The two footnote ids are kept as fields of the list rather than as entries.
 */
package com.dorvetix.web;

import com.dorvetix.util.CustomMessage;
import com.dorvetix.util.CustomMessageList;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CustomMessageAdmin
{
	/**
	 *===================================================
	 * 取自定義消息清單
	 ====================================================
	 */
	public static CustomMessageList getCustomMessageList()
	{
		String strFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR
			   + "conf" + SysConts.FILE_SEPARATOR
			   + "custommessage.xml";
		CustomMessageList pal = new CustomMessageList();
		pal.init(strFile);
		return pal;
			
	}		
	/**
	 *===================================================
	 * 取自定義消息
	 ====================================================
	 */
	public static CustomMessage getCustomMessage(String id)
	{
		String strFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR
			   + "conf" + SysConts.FILE_SEPARATOR
			   + "custommessage.xml";
		CustomMessageList pal = new CustomMessageList();
		pal.init(strFile);
		return pal.find(id);
			
	}	
	/**
	 *===================================================
	 * 設定消息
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
		String id = request.getParameter("id");		          
		id = Util.formatRequest(id,MailMain.s_os, SysConts.New_InCharSet);     		 						

		String subject = request.getParameter("subject");		          
		subject = Util.formatRequest(subject,MailMain.s_os, SysConts.New_InCharSet);     		 						
		
		String content = request.getParameter("content");		          
		content = Util.formatRequest(content,MailMain.s_os, SysConts.New_InCharSet);     		 						

		CustomMessageList pal = getCustomMessageList();
		CustomMessage cm = null;
		
		//處理頁腳, 如果是頁腳,忽略subject, 直接更新內容
		if (id.equals("txtfootnote"))
		{
			// Footnote ids store only the content, even when it is empty, and never delete
			// anything.
			pal.txtfootnote = content;
		}
		else if (id.equals("htmlfootnote"))
		{
			pal.htmlfootnote = content;
		}
		else if (subject.equals("") || content.equals(""))
		{
			// 這兩個欄位如果有一個沒有值, 就認為是要刪除的
			pal.del(id);
		}
		else
		{
			// An existing entry with this id is updated in place; otherwise a new one is appended.
			cm = pal.find(id);
			if (cm == null)
			{
				cm = new CustomMessage();
				cm.id = id;
				cm.subject = subject;
				cm.content = content;
				pal.alCustomMessage.add(cm);
			}
			else
			{
				cm.subject = subject;
				cm.content = content;
			}
		}
		// Saved in every branch, including the deletion of an id that was not present.
		pal.save();
		response.sendRedirect("info/cmsuccess.html");
		return;
		
	}	
	/**
	 *===================================================
	 * 刪除消息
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
		// 參數取得
		String id = request.getParameter("id");		          
		id = Util.formatRequest(id,MailMain.s_os, SysConts.New_InCharSet);     		 						
		CustomMessageList pal = getCustomMessageList();
		// The id is not checked first; the list is saved and success reported once del returns.
		pal.del(id);
		pal.save();
		response.sendRedirect("info/delcmsuccess.html");
		return;
		
	}
			
}
