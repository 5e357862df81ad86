/*
 * Edits the user's folder list held in the HTTP session under "folderlist". The rename, add and
 * del methods each need a logged-in user and that cached list. Each one changes the Folder objects
 * in the list in place, writes the whole list with FolderAdmin.save, then calls the matching
 * FolderAdmin storage operation, and only then redirects. Because the session list is changed
 * directly, later pages in the same session see the edit without reloading.
 */
package com.dorvetix.web;

import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditFolder
{
	public EditFolder()
	{
	}

	/**
	 * Gives an existing folder a new display name. The folder keeps its FolderName, so
	 * FolderAdmin.rename receives the requested old name and the unchanged FolderName.
	 */
	public static void rename( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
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
		ArrayList alFolder = ( ArrayList ) hs.getAttribute( "folderlist" );
		if ( alFolder == null )
		{
			response.sendRedirect( "info/noineditfolder.html" );
			return;
		}

		String renamefolder = request.getParameter( "renamefolder" );
		renamefolder = Util.formatRequest( renamefolder , MailMain.s_os , SysConts.New_InCharSet );
		// The new name is trimmed only for the blank test; the value stored is the one received.
		if ( renamefolder.trim().equals( "" ) )
		{
			response.sendRedirect( "info/newnameempty.html" );
			return;
		}

		String old_foldername = request.getParameter( "folder" );
		old_foldername = Util.formatRequest( old_foldername , MailMain.s_os , SysConts.New_InCharSet );
		if ( old_foldername.equals( "" ) )
		{
			response.sendRedirect( "info/nameempty.html" );
			return;
		}

		// Names for which Folder.beBL returns true cannot be renamed.
		if ( Folder.beBL( old_foldername ) )
		{
			response.sendRedirect( "info/bebl.html" );
			return;
		}

		Folder tempFolder = MessageAdmin.findFolder( alFolder , old_foldername );
		if ( tempFolder == null )
		{
			response.sendRedirect( "info/notfoundfolder.html" );
			return;
		}
		tempFolder.FolderDesc = new String( renamefolder );
		// The folder whose FolderName is "new" changes only its description. Every other folder
		// also gets the new ImapName and is marked Sub.
		if ( !tempFolder.FolderName.equals( "new" ) )
		{
			tempFolder.ImapName = new String( renamefolder );
			tempFolder.Sub = true;
		}


		FolderAdmin.save( userinfo.domain , userinfo.getUid() , alFolder );

		FolderAdmin.rename( userinfo.domain , userinfo.getUid() , old_foldername , tempFolder.FolderName );

		response.sendRedirect( "info/efsuccess.html" );
	}

	/**
	 * Adds a folder whose internal FolderName is the current time in milliseconds and whose
	 * description and ImapName are the typed name. With 5 folders cached, it gets FolderIndex 6.
	 */
	public static void add( HttpServletRequest request , HttpServletResponse response ) throws ServletException, IOException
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
		ArrayList alFolder = ( ArrayList ) hs.getAttribute( "folderlist" );
		if ( alFolder == null )
		{
			response.sendRedirect( "info/noineditfolder.html" );
			return;
		}

		String newfolder = request.getParameter( "newfolder" );
		newfolder = Util.formatRequest( newfolder , MailMain.s_os , SysConts.New_InCharSet );
		// Only an empty string is refused; unlike rename, the value is not trimmed first.
		if ( newfolder.equals( "" ) )
		{
			response.sendRedirect( "info/newnameempty.html" );
			return;
		}

		// A name that findFolder already resolves is refused, so two folders cannot share a lookup
		// name.
		Folder tempFolder = MessageAdmin.findFolder( alFolder , newfolder );
		if ( tempFolder != null )
		{
			response.sendRedirect( "info/folderexist.html" );
			return;
		}

		tempFolder = new Folder();
		tempFolder.FolderDesc = new String( newfolder );
		tempFolder.FolderIndex = alFolder.size() + 1;
		Date date = new Date();
		String folderName = String.valueOf( date.getTime() );
		tempFolder.FolderName = folderName;
		tempFolder.ImapName = tempFolder.FolderDesc;
		tempFolder.Sub = true;
		alFolder.add( tempFolder );

		// The list is saved with the new entry before FolderAdmin.add is told the internal name.
		FolderAdmin.save(userinfo.domain, userinfo.getUid(), alFolder);

		FolderAdmin.add( userinfo.domain , userinfo.getUid() , folderName );

		response.sendRedirect( "info/efsuccess.html" );
	}

	/**
	 * Removes a folder from the cached list, saves the list, then has FolderAdmin.del remove it
	 * using the name from the request.
	 */
	public static void del( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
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
		ArrayList alFolder = ( ArrayList ) hs.getAttribute( "folderlist" );
		if ( alFolder == null )
		{
			response.sendRedirect( "info/noineditfolder.html" );
			return;
		}

		String delfolder = request.getParameter( "folder" );
		delfolder = Util.formatRequest( delfolder , MailMain.s_os , SysConts.New_InCharSet );
		// Names for which Folder.beBL returns true cannot be deleted.
		if ( Folder.beBL( delfolder ) )
		{
			response.sendRedirect( "info/bebl.html" );
			return;
		}

		Folder tempFolder = MessageAdmin.findFolder( alFolder , delfolder );
		if ( tempFolder == null )
		{
			response.sendRedirect( "info/foldernotexist.html" );
			return;
		}

		alFolder.remove( tempFolder );
		FolderAdmin.save(userinfo.domain, userinfo.getUid(), alFolder);
		
		FolderAdmin.del( userinfo , userinfo.domain , userinfo.getUid() , delfolder );

		response.sendRedirect( "info/efsuccess.html" );
	}
}
