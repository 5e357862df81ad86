/*
 * Carries out actions on one mailbox. The mailbox is found from "mbid", which defaults to "0".
 * When "subtype" is "del" or "move", the selected message numbers are passed to MessageAdmin. Any
 * other subtype, or none, does nothing, and on success no body or redirect is written.
 */
package com.dorvetix.web;

import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MsgList
{
	public static void list(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
	{
		HttpSession 	hs           =	request.getSession(true);		
		String			session_id	 =	hs.getId();

		if(!MailMain.s_sessionadmin.hasSession(session_id))
		{
			response.sendRedirect("info/nologin.html");
			return;
		}
		
		MailSession 	ms				=	MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		
		//处理用户请求
		String id = request.getParameter("mbid");
		if(id == null)
		{
			id = "0";
		}
		
		// An id the user has no mailbox for redirects to the nomb page.
		Mailbox mb = ms.userinfo.getMailbox(id);
		if(mb == null)
		{
			response.sendRedirect("info/nomb.html");
			return;
		}
		
		//子类型，要么del、要么move
		String str_subtype = request.getParameter("subtype");
		if(str_subtype != null)
		{
			//del子类型
			if(str_subtype.equals("del"))
			{
				//删除此文件夹下的邮件
				String[] str_values = request.getParameterValues("msgnum");
				String mbtype = request.getParameter("mbtype");
				
				String delnum = request.getParameter("delnum");
				if(delnum == null)
				{
					delnum = "";
				}
				
				delnum = delnum.trim();
				// A non-blank delnum wins over the checked msgnum boxes and deletes just that
				// message, e.g. " 5 " becomes {"5"}.
				if(!delnum.equals(""))
				{
					str_values = new String[1];
					str_values[0] = delnum;
					deleteMsg(ms,mb,mbtype,str_values);
				}
				else
				{
					// With no delnum and no boxes checked, nothing is deleted.
					if(str_values != null)
					{
						deleteMsg(ms,mb,mbtype,str_values);
					}
				}
			}
			else if(str_subtype.equals("move"))
			{
				//移动邮件到别的文件夹
				String[] str_values = request.getParameterValues("msgnum");
				String org_mbtype = request.getParameter("mbtype");
				String new_mbtype = request.getParameter("move");
				
				// Only the target folder name goes through charset conversion; the source mbtype
				// is passed as sent.
				new_mbtype = Util.formatRequest(new_mbtype,MailMain.s_os,SysConts.New_InCharSet);
				
				moveMsg(ms, mb, org_mbtype,new_mbtype, str_values);				
			}
		}

		return;
	}	
	
	/**
	 * Does nothing for a null or blank target folder or an empty selection. Otherwise it passes
	 * the trimmed target to MessageAdmin.
	 */
	private static void moveMsg(MailSession ms,Mailbox mb,String org_mbtype,String new_mbtype,String[] msgnums)
	{
		//检查新文件夹的合法性
		if(new_mbtype == null)
		{
			return;
		}
		new_mbtype = new_mbtype.trim();
		if(new_mbtype.equals(""))
		{
			return;
		}
		
		if(msgnums == null)
		{
			return;
		}
		MessageAdmin.moveMsg(ms.userinfo.domain,ms.userinfo.getUid(),ms,mb.id,org_mbtype,new_mbtype,msgnums);
	}
	
	/**
	 * Unlike moveMsg it makes no checks of its own; both callers pass a non-null array.
	 */
	private static void deleteMsg(MailSession ms,Mailbox mb,String mbtype,String[] msgnums)
	{
		MessageAdmin.deleteMsg(ms.userinfo.domain,ms.userinfo.getUid(),ms,mb.id,mbtype,msgnums);
	}
		
}
