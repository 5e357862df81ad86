/*
 * Handles the web forms that create, change and delete mail filter rules. doPost sends "add"
 * requests to add and every other subtype to edit, while del is called on its own. Each handler
 * needs a logged-in UserInfo in the HTTP session, checks rights with mayEdit, picks one FilterList
 * by systype, changes it, saves it and redirects to a result page. setValue rebuilds a filter's
 * name, conditions, action and flags from the form. The monitor and autoforward/autoreply steps
 * run after setValue because they overwrite the name or conditions it has just set.
 */
package com.dorvetix.web;

import com.dorvetix.filter.Action;
import com.dorvetix.filter.Cond;
import com.dorvetix.filter.Filter;
import com.dorvetix.filter.FilterList;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditFilter
{
	public EditFilter()
	{
	}

	/**
	 * Any subtype other than exactly "add", including a misspelled one, goes to edit, which then
	 * expects a filterid parameter; add and edit each do their own login check.
	 */
	public static void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		HttpSession hs = request.getSession( true );
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession( session_id );
		ms.update();

		String subtype = request.getParameter( "subtype" );
		subtype = Util.formatRequest( subtype , MailMain.s_os , SysConts.New_InCharSet );
		if ( subtype.equals( "add" ) )
		{
			add( request , response );
		}
		else
		{
			edit( request , response );
		}
	}

	/**
	 * Appends a new filter to the end of the chosen list and saves it. With 3 filters present, the
	 * new one gets FilterIndex 4 and an Id equal to the current time in milliseconds.
	 */
	public static void add( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		HttpSession hs = request.getSession( true );
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession( session_id );
		ms.update();
		
		UserInfo userinfo = ( UserInfo ) hs.getAttribute( "userinfo" );
		if ( userinfo == null )
		{
			response.sendRedirect( "info/loginfail.html" );
			return;
		}
		
		String filtertype = request.getParameter( "filtertype" );
		filtertype = Util.formatRequest( filtertype , MailMain.s_os , SysConts.New_InCharSet );
		String systype = request.getParameter( "systype" );
		systype = Util.formatRequest( systype , MailMain.s_os , SysConts.New_InCharSet );
		// A missing or blank systype means the caller's own filter list, so personal filter pages
		// need not send it.
		if ( systype == null || systype.equals( "" ) )
			systype = "user";
		String domain = request.getParameter( "domain" );
		domain = Util.formatRequest( domain , MailMain.s_os , SysConts.New_InCharSet );
		// Rights are checked before any list is loaded, so a refused request reads and writes
		// nothing.
		if ( !mayEdit( userinfo , systype , domain ) )
		{
			response.sendRedirect( "info/error.html" );
			return;
		}
		FilterList fl = null;
		// The user, autoforward and autoreply lists are keyed by the logged-in user's domain and
		// uid, not by request parameters. The sys and monitor lists are picked by filtertype, and
		// the domain list by both the domain parameter and filtertype.
		if ( systype.equals( "user" ) )
			fl = FilterAdmin.getFilterList( userinfo.domain , userinfo.getUid() , 2 );
		else if ( systype.equals( "sys" ) )
			fl = FilterAdmin.getSysFilterList( filtertype );
		else if ( systype.equals( "domain" ) )
			fl = FilterAdmin.getDomainFilterList( domain , filtertype );
		else if ( systype.equals( "monitor" ) )
			fl = FilterAdmin.getMonitorList( filtertype );
		else if ( systype.equals( "autoforward" ) )
			fl = FilterAdmin.getAutoForwardList( userinfo.domain , userinfo.getUid() );
		else if ( systype.equals( "autoreply" ) )
			fl = FilterAdmin.getAutoReplyList( userinfo.domain , userinfo.getUid() );

		Filter filter = new Filter();
		filter.FilterIndex = fl.alFilter.size() +1;
		Date date = new Date();
		filter.Id = String.valueOf( date.getTime() );
		filter.ModifyTime = new Date();
		// ModifyTime and the identity fields are set first; setValue leaves FilterIndex, Id and
		// ModifyTime alone.
		setValue( request , response , ms , filter );

		// For monitor rules the name typed in the form is replaced: filtertype "send" takes the
		// "from" parameter and "rcpt" takes the "rcpt" parameter. Any other filtertype keeps the
		// "name" value.
		if ( systype.equals( "monitor" ) )
		{
			if ( filtertype.equals( "send" ) )
			{
				String from = request.getParameter( "from" );
				from = Util.formatRequest( from , MailMain.s_os , SysConts.New_InCharSet );
				filter.Name = from;
			}
			else if ( filtertype.equals( "rcpt" ) )
			{
				String rcpt = request.getParameter( "rcpt" );
				rcpt = Util.formatRequest( rcpt , MailMain.s_os , SysConts.New_InCharSet );
				filter.Name = rcpt;
			}
		}
		
		// Autoforward and autoreply rules drop whatever conditions setValue built and keep one
		// "all" condition, so they match every message whatever the condition fields held.
		if ( systype.equals( "autoforward" ) || systype.equals( "autoreply" ) )
		{
			filter.alCond.clear();
			Cond tempCond = new Cond();
			tempCond.CondType = "all";
			filter.alCond.add( tempCond );
		}

		// The filter is added to the in-memory list first; the redirect to the success page comes
		// only after save returns.
		fl.alFilter.add( filter );
		fl.save();

		response.sendRedirect( "info/sfsuccess.html" );
	}

	/**
	 * Changes an existing filter in place, found by filterid in the list chosen by systype.
	 * FilterIndex and Id stay as they were, and ModifyTime is set to now.
	 */
	public static void edit( HttpServletRequest request , HttpServletResponse response ) throws ServletException, IOException
	{
		HttpSession hs = request.getSession( true );
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession( session_id );
		ms.update();
		
		UserInfo userinfo = ( UserInfo ) hs.getAttribute( "userinfo" );
		if ( userinfo == null )
		{
			response.sendRedirect( "info/loginfail.html" );
			return;
		}

		String filterid = request.getParameter( "filterid" );
		filterid = Util.formatRequest( filterid , MailMain.s_os , SysConts.New_InCharSet );
		String filtertype = request.getParameter( "filtertype" );
		filtertype = Util.formatRequest( filtertype , MailMain.s_os , SysConts.New_InCharSet );
		String systype = request.getParameter( "systype" );
		systype = Util.formatRequest( systype , MailMain.s_os , SysConts.New_InCharSet );
		if ( systype == null || systype.equals( "" ) )
			systype = "user";
		String domain = request.getParameter( "domain" );
		domain = Util.formatRequest( domain , MailMain.s_os , SysConts.New_InCharSet );
		if ( !mayEdit( userinfo , systype , domain ) )
		{
			response.sendRedirect( "info/error.html" );
			return;
		}
		FilterList fl = null;
		if ( systype.equals( "user" ) )
			fl = FilterAdmin.getFilterList( userinfo.domain , userinfo.getUid() , 2 );
		else if ( systype.equals( "sys" ) )
			fl = FilterAdmin.getSysFilterList( filtertype );
		else if ( systype.equals( "domain" ) )
			fl = FilterAdmin.getDomainFilterList( domain , filtertype );
		else if ( systype.equals( "monitor" ) )
			fl = FilterAdmin.getMonitorList( filtertype );
		else if ( systype.equals( "autoforward" ) )
			fl = FilterAdmin.getAutoForwardList( userinfo.domain , userinfo.getUid() );
		else if ( systype.equals( "autoreply" ) )
			fl = FilterAdmin.getAutoReplyList( userinfo.domain , userinfo.getUid() );

		// An unknown id sends the user to sfempty.html before anything is changed or saved.
		Filter filter = fl.findId( filterid );
		if ( filter == null )
		{
			response.sendRedirect( "info/sfempty.html" );
			return;
		}
		filter.ModifyTime = new Date();
		setValue( request , response , ms , filter );

		if ( systype.equals( "monitor" ) )
		{
			if ( filtertype.equals( "send" ) )
			{
				String from = request.getParameter( "from" );
				from = Util.formatRequest( from , MailMain.s_os , SysConts.New_InCharSet );
				filter.Name = from;
			}
			else if ( filtertype.equals( "rcpt" ) )
			{
				String rcpt = request.getParameter( "rcpt" );
				rcpt = Util.formatRequest( rcpt , MailMain.s_os , SysConts.New_InCharSet );
				filter.Name = rcpt;
			}
		}
		
		if ( systype.equals( "autoforward" ) || systype.equals( "autoreply" ) )
		{
			filter.alCond.clear();
			Cond tempCond = new Cond();
			tempCond.CondType = "all";
			filter.alCond.add( tempCond );
		}

		// The filter object edited above is still an element of fl.alFilter, so saving the list
		// stores the changes.
		fl.save();
		response.sendRedirect( "info/sfsuccess.html" );
	}

	/**
	 * Fills a filter from the form. If "all" is exactly "true", the filter gets a single "all"
	 * condition. Otherwise it gets one Cond for each non-blank field, in this order: from, rcpt,
	 * subject, attachment, content, size, sendtime, rcpttime. For example, sender "a@b" plus
	 * subject "hi" gives two conditions, "from" then "subject".
	 */
	private static void setValue( HttpServletRequest request , HttpServletResponse response , MailSession ms , Filter filter )
		 throws ServletException, IOException
	{
		String name = request.getParameter( "name" );
		name = Util.formatRequest( name , MailMain.s_os , SysConts.New_InCharSet );
		filter.Name = new String( name );
		
		filter.alCond.clear();
		String strTemp = request.getParameter( "all" );
		strTemp = Util.formatRequest( strTemp , MailMain.s_os , SysConts.New_InCharSet );

		Cond tempCond = null;
		filter.alCond.clear();
		// String.equals is case-sensitive, so "True" or "on" falls into the per-field branch.
		if ( strTemp.equals( "true" ) )
		{
			tempCond = new Cond();
			tempCond.CondType = "all";
			filter.alCond.add( tempCond );
		}
		else
		{
			strTemp = request.getParameter( "sender" );
			strTemp = Util.formatRequest( strTemp , MailMain.s_os , SysConts.New_InCharSet );
			// Values are trimmed before the blank test, so whitespace-only fields add no
			// condition. The stored content is the trimmed text, while the state field (the match
			// mode) is stored as received.
			strTemp = strTemp.trim();
			if ( !strTemp.equals( "" ) )
			{
				String strTemp1 = request.getParameter( "statesender" );
				strTemp1 = Util.formatRequest( strTemp1 , MailMain.s_os , SysConts.New_InCharSet );
				tempCond = new Cond();
				tempCond.CondType = "from";
				tempCond.CondCond = new String( strTemp1 );
				tempCond.CondContent = new String( strTemp );
				filter.alCond.add( tempCond );
			}

			strTemp = request.getParameter( "rcpt" );
			strTemp = Util.formatRequest( strTemp , MailMain.s_os , SysConts.New_InCharSet );
			strTemp = strTemp.trim();
			if ( !strTemp.equals( "" ) )
			{
				String strTemp1 = request.getParameter( "statercpt" );
				strTemp1 = Util.formatRequest( strTemp1 , MailMain.s_os , SysConts.New_InCharSet );
				tempCond = new Cond();
				tempCond.CondType = "rcpt";
				tempCond.CondCond = new String( strTemp1 );
				tempCond.CondContent = new String( strTemp );
				filter.alCond.add( tempCond );
			}

			strTemp = request.getParameter( "subject" );
			strTemp = Util.formatRequest( strTemp , MailMain.s_os , SysConts.New_InCharSet );
			strTemp = strTemp.trim();
			if ( !strTemp.equals( "" ) )
			{
				String strTemp1 = request.getParameter( "statesubject" );
				strTemp1 = Util.formatRequest( strTemp1 , MailMain.s_os , SysConts.New_InCharSet );
				tempCond = new Cond();
				tempCond.CondType = "subject";
				tempCond.CondCond = new String( strTemp1 );
				tempCond.CondContent = new String( strTemp );
				filter.alCond.add( tempCond );
			}

			strTemp = request.getParameter( "attachment" );
			strTemp = Util.formatRequest( strTemp , MailMain.s_os , SysConts.New_InCharSet );
			strTemp = strTemp.trim();
			if ( !strTemp.equals( "" ) )
			{
				String strTemp1 = request.getParameter( "stateattachment" );
				strTemp1 = Util.formatRequest( strTemp1 , MailMain.s_os , SysConts.New_InCharSet );
				tempCond = new Cond();
				tempCond.CondType = "attachment";
				tempCond.CondCond = new String( strTemp1 );
				tempCond.CondContent = new String( strTemp );
				filter.alCond.add( tempCond );
			}

			strTemp = request.getParameter( "content" );
			strTemp = Util.formatRequest( strTemp , MailMain.s_os , SysConts.New_InCharSet );
			strTemp = strTemp.trim();
			if ( !strTemp.equals( "" ) )
			{
				String strTemp1 = request.getParameter( "statecontent" );
				strTemp1 = Util.formatRequest( strTemp1 , MailMain.s_os , SysConts.New_InCharSet );
				tempCond = new Cond();
				tempCond.CondType = "content";
				tempCond.CondCond = new String( strTemp1 );
				tempCond.CondContent = new String( strTemp );
				filter.alCond.add( tempCond );
			}

			// Size and the two time fields have no mode in the form. The mode is fixed here:
			// "more" for size and "equal" for sendtime and rcpttime. The size text is stored
			// without being parsed as a number.
			strTemp = request.getParameter( "size" );
			strTemp = Util.formatRequest( strTemp , MailMain.s_os , SysConts.New_InCharSet );
			strTemp = strTemp.trim();
			if ( !strTemp.equals( "" ) )
			{
				String strTemp1 = "more";
				tempCond = new Cond();
				tempCond.CondType = "size";
				tempCond.CondCond = new String( strTemp1 );
				tempCond.CondContent = new String( strTemp );
				filter.alCond.add( tempCond );
			}

			strTemp = request.getParameter( "sendtime" );
			strTemp = Util.formatRequest( strTemp , MailMain.s_os , SysConts.New_InCharSet );
			strTemp = strTemp.trim();
			if ( !strTemp.equals( "" ) )
			{
				String strTemp1 = "equal";
				tempCond = new Cond();
				tempCond.CondType = "sendtime";
				tempCond.CondCond = new String( strTemp1 );
				tempCond.CondContent = new String( strTemp );
				filter.alCond.add( tempCond );
			}

			strTemp = request.getParameter( "rcpttime" );
			strTemp = Util.formatRequest( strTemp , MailMain.s_os , SysConts.New_InCharSet );
			strTemp = strTemp.trim();
			if ( !strTemp.equals( "" ) )
			{
				String strTemp1 = "equal";
				tempCond = new Cond();
				tempCond.CondType = "rcpttime";
				tempCond.CondCond = new String( strTemp1 );
				tempCond.CondContent = new String( strTemp );
				filter.alCond.add( tempCond );
			}
		}

		// Action
		strTemp = request.getParameter( "action" );
		strTemp = Util.formatRequest( strTemp , MailMain.s_os , SysConts.New_InCharSet );
		// Existing actions are cleared and at most one is added. An action value outside the six
		// handled here leaves the filter with no action. "reject" carries no content. The others
		// read their content from the parameter of the same name, except "moveto", which reads
		// "folder".
		filter.alAction.clear();
		Action action = null;
		if ( strTemp.equals( "reject" ) )
		{
			action = new Action();
			action.ActionName = "reject";
			filter.alAction.add( action );
		}
		else if ( strTemp.equals( "moveto" ) )
		{
			action = new Action();
			action.ActionName = "moveto";
			String strTemp1 = request.getParameter( "folder" );
			strTemp1 = Util.formatRequest( strTemp1 , MailMain.s_os , SysConts.New_InCharSet );
			action.ActionContent = new String( strTemp1 );
			filter.alAction.add( action );
		}
		else if ( strTemp.equals( "forward" ) )
		{
			action = new Action();
			action.ActionName = "forward";
			String strTemp1 = request.getParameter( "forward" );
			strTemp1 = Util.formatRequest( strTemp1 , MailMain.s_os , SysConts.New_InCharSet );
			action.ActionContent = new String( strTemp1 );
			filter.alAction.add( action );
		}
		else if ( strTemp.equals( "plugin" ) )
		{
			action = new Action();
			action.ActionName = "plugin";
			String strTemp1 = request.getParameter( "plugin" );
			strTemp1 = Util.formatRequest( strTemp1 , MailMain.s_os , SysConts.New_InCharSet );
			action.ActionContent = new String( strTemp1 );
			filter.alAction.add( action );
		}
		else if ( strTemp.equals( "reply" ) )
		{
			action = new Action();
			action.ActionName = "reply";
			String strTemp1 = request.getParameter( "reply" );
			strTemp1 = Util.formatRequest( strTemp1 , MailMain.s_os , SysConts.New_InCharSet );
			action.ActionContent = new String( strTemp1 );
			filter.alAction.add( action );
		}
		else if ( strTemp.equals( "message" ) )
		{
			action = new Action();
			action.ActionName = "message";
			String strTemp1 = request.getParameter( "message" );
			strTemp1 = Util.formatRequest( strTemp1 , MailMain.s_os , SysConts.New_InCharSet );
			action.ActionContent = new String( strTemp1 );
			filter.alAction.add( action );
		}
		
		// Only the exact value "true" turns continue on; any other value turns it off.
		String strTemp1 = request.getParameter( "continue" );
		strTemp1 = Util.formatRequest( strTemp1 , MailMain.s_os , SysConts.New_InCharSet );
		if ( strTemp1.equals( "true" ) )
			filter.bContinue = true;
		else
			filter.bContinue = false;
				

		// benable follows the same rule: only "true" enables the filter.
		String strTemp2 = request.getParameter("benable");
		strTemp2 = Util.formatRequest(strTemp2, MailMain.s_os, SysConts.New_InCharSet);
		if(strTemp2.equals("true"))
			filter.bEnable = true;
		else
			filter.bEnable = false;
	}

	/**
	 * Deletes the filter whose id comes in the "delid" parameter, not "filterid". It uses the same
	 * login, rights and list-selection steps as add and edit.
	 */
	public static void del( HttpServletRequest request , HttpServletResponse response ) throws ServletException, IOException
	{
		HttpSession hs = request.getSession( true );
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession( session_id );
		ms.update();
		
		UserInfo userinfo = ( UserInfo ) hs.getAttribute( "userinfo" );
		if ( userinfo == null )
		{
			response.sendRedirect( "info/loginfail.html" );
			return;
		}

		String filterid = request.getParameter( "delid" );
		filterid = Util.formatRequest( filterid , MailMain.s_os , SysConts.New_InCharSet );
		
		String filtertype = request.getParameter( "filtertype" );
		filtertype = Util.formatRequest( filtertype , MailMain.s_os , SysConts.New_InCharSet );
		String systype = request.getParameter( "systype" );
		systype = Util.formatRequest( systype , MailMain.s_os , SysConts.New_InCharSet );
		if ( systype == null || systype.equals( "" ) )
			systype = "user";
		String domain = request.getParameter( "domain" );
		domain = Util.formatRequest( domain , MailMain.s_os , SysConts.New_InCharSet );
		if ( !mayEdit( userinfo , systype , domain ) )
		{
			response.sendRedirect( "info/error.html" );
			return;
		}
		FilterList fl = null;
		if ( systype.equals( "user" ) )
			fl = FilterAdmin.getFilterList( userinfo.domain , userinfo.getUid() , 2 );
		else if ( systype.equals( "sys" ) )
			fl = FilterAdmin.getSysFilterList( filtertype );
		else if ( systype.equals( "domain" ) )
			fl = FilterAdmin.getDomainFilterList( domain , filtertype );
		else if ( systype.equals( "monitor" ) )
			fl = FilterAdmin.getMonitorList( filtertype );
		else if ( systype.equals( "autoforward" ) )
			fl = FilterAdmin.getAutoForwardList( userinfo.domain , userinfo.getUid() );
		else if ( systype.equals( "autoreply" ) )
			fl = FilterAdmin.getAutoReplyList( userinfo.domain , userinfo.getUid() );

		Filter filter = fl.findId( filterid );
		if ( filter == null )
		{
			response.sendRedirect( "info/sfempty.html" );
			return;
		}
		// findId returns an element of this same list, so remove takes out that object before the
		// list is saved.
		fl.alFilter.remove( filter );
		fl.save();
		response.sendRedirect( "info/dfsuccess.html" );
	}

	/**
	 * The system and monitor lists are postmaster@root's, a domain's list also its administrators'
	 * (usertype D); the other lists are the user's own.
	 */
	private static boolean mayEdit( UserInfo userinfo , String systype , String domain )
	{
		// Both parts must match. A postmaster in any domain other than "root" is not a system
		// administrator.
		boolean bSysAdmin = userinfo.getUid().equals( "postmaster" ) && userinfo.domain.equals( "root" );
		if ( systype.equals( "sys" ) || systype.equals( "monitor" ) )
			return bSysAdmin;
		if ( systype.equals( "domain" ) )
			return bSysAdmin || ( userinfo.account.usertype.equals( "D" ) && userinfo.domain.equals( domain ) );
		// The user, autoforward and autoreply lists are loaded from the caller's own domain and
		// uid, so any logged-in user may edit them.
		return true;
	}
}
