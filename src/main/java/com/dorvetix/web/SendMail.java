/*
 * Handles web-mail compose posts by reading and decoding the form fields and building one Message
 * with recipients, extra headers, body, signature and attachments. Depending on the action code,
 * the message is then spooled for sending, stored as a draft, written to the tmp folder for
 * preview, or filed in the user's sometime folder. Sent and scheduled mail can also be copied into
 * the send folder, with the user's space totals rewritten under the POP3 lock. resend reloads a
 * stored message and passes it to Message.Resend. Both send paths can write an SMS notification
 * file into the message spool when SMS is enabled in the config.
 */
package com.dorvetix.web;

import com.dorvetix.mime.Message;
import com.dorvetix.oa.file.TFile;
import com.dorvetix.oa.file.TFileAdmin;
import com.dorvetix.oa.file.TFileSet;
import com.dorvetix.util.FullMailAddress;
import com.dorvetix.util.MailCoder;
import com.dorvetix.util.MessagePhrase;
import com.dorvetix.util.MessagePhraseList;
import com.dorvetix.util.Signature;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.UserSpace;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Holds only static entry points; shared state comes from MailMain statics, the session's
 * MailSession and the UserInfo attribute of the HTTP session.
 */
public class SendMail
{
	/**
	 * Action codes passed as iSendType to doPost and compared with ==; a value matching none of
	 * them builds the message, stores nothing and still ends on the success page.
	 */
	public static int ACTION_SENDMAIL 		= 0;
	public static int ACTION_SAVEDRAFT 		= 1;
	public static int ACTION_PREVIEW 		= 2;
	public static int ACTION_SENDSOMETIME 	= 3;

	
	/**
	 * Runs in a fixed order: session and login checks, field decoding, message building, the
	 * action branch, an optional sent-folder copy, then one final redirect; each early exit also
	 * ends in exactly one sendRedirect.
	 */
	public static void doPost( HttpServletRequest request, HttpServletResponse response, int iSendType )
           throws ServletException, IOException
    {
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		if ( !MailMain.s_sessionadmin.hasSession(session_id) )
		{
			response.sendRedirect("info/nologin.html");
            return;
		}

		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if ( userinfo==null )
		{
			response.sendRedirect("info/loginfail.html");
			return;
		}

		//  SET ATTACH FILES TEMP_PATH
		String temp_path = ms.temp_path + SysConts.FILE_SEPARATOR + "attach";
		try
		{
			File file = new File(temp_path);
			if ( !file.exists() || file.isDirectory() )
				file.mkdir();
		}catch(Exception e)	{}


		// Each text field passes through Util.formatRequest with the server OS and
		// SysConts.New_InCharSet before it is used.
		String str_sender = request.getParameter("sender");
		str_sender = Util.formatRequest(str_sender,MailMain.s_os,SysConts.New_InCharSet);


		String str_attachfilealias = request.getParameter("attachfilealias");
		str_attachfilealias = Util.formatRequest(str_attachfilealias,MailMain.s_os, SysConts.New_InCharSet);

		String str_attachfilename = request.getParameter("attachfilename");
		str_attachfilename = Util.formatRequest(str_attachfilename,MailMain.s_os, SysConts.New_InCharSet);

		// Aliases are comma separated and names are CRLF separated, and the two lists pair by
		// index: aliases "a1,n2" with names "x.doc\r\nid|y.png" give the pairs (a1, x.doc) and
		// (n2, id|y.png).
		String[] attachFileAlias = Util.split(str_attachfilealias, ",");
		String[] attachFileName = Util.split(str_attachfilename,"\r\n");


		// optionally record the client's MAC address in a header
		String str_mac = null;
		// The MAC is read only when the config flag is set, and an empty value counts as absent so
		// no empty X-TM-MAC header is written later.
		if(MailMain.s_config.b_WM_IE_RECORD_MAC)
		{
			str_mac = request.getParameter("mac");
			if(null != str_mac && str_mac.equals(""))
				str_mac = null;
		}


		// A missing or empty charset falls back to UTF-8; the result becomes the message's send
		// charset.
		String charset = request.getParameter("charset");
		if( charset == null )
			charset = "UTF-8";
		if( charset.equals("") )
			charset = "UTF-8";

		String str_notification = request.getParameter("notification");
		if (str_notification==null)
			str_notification = "";

		String to = request.getParameter("to");
		to = Util.formatRequest(to,MailMain.s_os,SysConts.New_InCharSet);

		String cc = request.getParameter("cc");
		cc = Util.formatRequest(cc,MailMain.s_os,SysConts.New_InCharSet);

		String bcc = request.getParameter("bcc");
		bcc = Util.formatRequest(bcc,MailMain.s_os,SysConts.New_InCharSet);

		if (cc==null)
			cc ="";
		if (bcc==null)
			bcc ="";

		// Commas become semicolons so both separators split alike: "a@x, b@y;c@z" gives three
		// entries.
		to = to.replace( ',', ';' );
		cc = cc.replace( ',', ';' );
		bcc = bcc.replace( ',', ';' );

		Vector v_to = Util.splitV(to, ";" );
		Vector v_cc = Util.splitV(cc, ";" );
		Vector v_bcc =	Util.splitV(bcc, ";" );

		String str_msgid = request.getParameter("msgid");
		str_msgid = Util.formatRequest(str_msgid,MailMain.s_os,SysConts.New_InCharSet);

		String str_subject = request.getParameter("subject");
		str_subject = Util.formatRequest(str_subject,MailMain.s_os,SysConts.New_InCharSet);


		String str_cb1 = request.getParameter("cb1");
		str_cb1 = Util.formatRequest(str_cb1,MailMain.s_os,SysConts.New_InCharSet);

		String str_body = "";
		boolean bUseHtml = false;
		// Only the exact value "html" selects the htmlbody field and sets bUseHtml, which is
		// handed to every SendMsg call below; any other value uses the plain body field.
		if (str_cb1.equals("html"))
		{
			bUseHtml = true;
			str_body = request.getParameter("htmlbody");
		}
		else
		{
			str_body = request.getParameter("body");
		}
 
		str_body = Util.formatRequest(str_body,MailMain.s_os,SysConts.New_InCharSet);

		// append the chosen signature to the body
		String str_signature = request.getParameter("signature");
		str_signature = Util.formatRequest(str_signature,MailMain.s_os,SysConts.New_InCharSet);

		// The signature is looked up by name in the user's signature set; when none matches, the
		// body is left unchanged, otherwise the content follows a blank line.
		Signature signature = userinfo.us_signature.find(str_signature);
		if (signature!=null)
		{
			str_body = str_body  + "\r\n\r\n" + signature.content;
		}
		
		Enumeration xenum;

		// sRcptTo, sCc and sBcc keep each entry as typed, display names included, joined by
		// commas; sRealTo gathers only the parsed bare addresses of all three lists, in to, cc,
		// bcc order, and is set as the real recipient list.
		String sRcptTo = "";
		String sCc = "";
		String sBcc = "";
		String strTemp = "";
		String sRealTo = "";

		FullMailAddress fma = null;

		xenum = v_to.elements();

		while(xenum.hasMoreElements())
		{
		       strTemp = (String)xenum.nextElement();
		       if ( sRcptTo.equals("")) 
		              sRcptTo = strTemp;
		       else
		              sRcptTo = sRcptTo + "," + strTemp;

		       // parse to address
		       fma = MailCoder.ParseMailFullAddress(strTemp);
		       // An entry MailCoder cannot parse stays in its header string but adds nothing to
		       // sRealTo; "Ann <ann@x>" keeps its full text in the header while only m_sAddress
		       // goes into sRealTo.
		       if ( fma != null )
		       {
		              if ( sRealTo.equals("") )
		                     sRealTo = new String(fma.m_sAddress);
		              else
		                     sRealTo = sRealTo + "," + new String(fma.m_sAddress);
		       }		
		}

		
		if ( v_cc != null )
		{
		       xenum = v_cc.elements();
		       while(xenum.hasMoreElements())
		       {
		              strTemp = (String)xenum.nextElement();
		              if ( sCc.equals("") )
		                     sCc = strTemp;
		              else
		                     sCc = sCc + "," + strTemp;

		              fma = MailCoder.ParseMailFullAddress(strTemp);
		              if ( fma != null )
		              {
		                     if ( sRealTo.equals("") )
		                            sRealTo = new String(fma.m_sAddress);
		                     else
		                            sRealTo = sRealTo + "," + new String(fma.m_sAddress);
		              }							
		       }
		}

		if ( v_bcc != null )
		{
		       xenum = v_bcc.elements();
		       while(xenum.hasMoreElements())
		       {
		              strTemp = (String)xenum.nextElement();
		              if ( sBcc.equals("") )
		                     sBcc = strTemp;
		              else
		                     sBcc = sBcc + "," + strTemp;

		              fma = MailCoder.ParseMailFullAddress(strTemp);
		              if ( fma != null )
		              {
		                     if ( sRealTo.equals("") )
		                            sRealTo = new String(fma.m_sAddress);
		                     else
		                            sRealTo = sRealTo + "," + new String(fma.m_sAddress);
		              }							
		       }
		}


		Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);
		tempMsg.m_SendCharset = charset;

		// The header table is created when the constructor left it null, so the puts below have a
		// table to write into.
		if ( tempMsg.m_hsOtherHeader==null )
			tempMsg.m_hsOtherHeader = new Hashtable();
			
		
		if ( str_notification.equals("true" ) )
		{
			// With notification "true", a read-receipt request header names the user's default
			// address.
			tempMsg.m_hsOtherHeader.put("Disposition-Notification-To",ms.userinfo.getDefaultMailAddress());
		}

		tempMsg.m_hsOtherHeader.put("X-Originating-IP",ms.Remote_addr);

		if(null != str_mac)
		{
			tempMsg.m_hsOtherHeader.put("X-TM-MAC",str_mac);
		}


		tempMsg.setBody(str_body);
		tempMsg.setFrom( ms.userinfo.getDefaultMailAddress() );
	    // The sender's display name is the profile first name when it is set and non-empty,
	    // otherwise the uid.
	    if(null != ms.userinfo.profile.first_name && !ms.userinfo.profile.first_name.equals(""))
			tempMsg.setFromUser( ms.userinfo.profile.first_name );
	   	else
	   		tempMsg.setFromUser( ms.userinfo.getUid() );
		tempMsg.setSubject(str_subject);
		tempMsg.setTo(sRcptTo);
		tempMsg.setCc( sCc);
		tempMsg.setBCc( sBcc);
		tempMsg.setRealTo( sRealTo );


		String sFileAlias = "";
		String sFileName = "";
	    TFileSet fs = null;
		// Empty aliases are skipped; an alias starting with "n" marks a file from the user's TFile
		// store, any other alias names an upload in the session's attach folder.
		for (int i=0;i<attachFileAlias.length;i++)
		{

		   	if (!attachFileAlias[i].equals(""))
		   	{ 
	           sFileAlias = attachFileAlias[i];
	           sFileName = attachFileName[i];

	           if(!sFileAlias.startsWith("n"))//normal mail body attach file
	           {
	   	           // The alias is joined to the attach folder and checked after canonicalising, so
	   	           // an alias such as "../x" that resolves outside that folder is skipped.
	   	           sFileAlias = temp_path + SysConts.FILE_SEPARATOR + sFileAlias;
	   	           if ( !isInsideFolder(temp_path, sFileAlias) )
	   	        	   continue;
		           
		           // Only the last path segment is kept, whichever separator the client used:
		           // "C:\docs\a.txt" becomes "a.txt", and a name left empty becomes "UNKNOWN".
		           int slash = Math.max( sFileName.lastIndexOf('/'), sFileName.lastIndexOf('\\'));
	  			   if ( slash > -1 )
	         				sFileName = sFileName.substring( slash + 1 );
	     			if ( sFileName.equals("") )
	     					sFileName = "UNKNOWN";

	           		tempMsg.addAttachFile(sFileAlias, sFileName );
	           }
	           else//attach tfile wysiwyg mail body file
	           {
	        	    // The TFile set is fetched on the first stored-file attachment and reused for
	        	    // the rest of the loop.
	        	    if(fs == null)
	           	        fs = TFileAdmin.getTFileSet(request, response);
	        	    
	        	    String realAlias = "";
	        	    String realName = "";
	        	    // The name has the form "alias|..."; the part before the first "|" is looked
	        	    // up, a found file is attached from its real path under the user's domain and
	        	    // uid with its stored name, and an unknown alias is skipped.
	        	    int iSeparatorIndex = sFileName.indexOf("|");
	        	    realAlias = sFileName.substring(0, iSeparatorIndex);

	        	    
	        	    TFile tf = fs.findFile(realAlias);
	        	    if(tf != null)
	        	    {
	        	    	realAlias = tf.getRealPath(userinfo.domain, userinfo.getUid());
	        	    	realName = tf.name;
	        	    	
	        	    	tempMsg.addAttachFile(realAlias, realName);
	        	    }
	           }
		   	}
        }


		if ( iSendType == ACTION_SENDMAIL )
		{
			// Sending writes into the local spool path, using the server temp path as the working
			// folder for SendMsg.
			temp_path = MailMain.s_config.getSpoolLocalPath();
			String temppath = MailMain.s_config.getServerTempPath();
			// a mail not moved into the spool is not sent
			if ( tempMsg.SendMsg(ms, temppath, temp_path, ms.userinfo.domain, Message.SENDTYPE_SENDMAIL, bUseHtml) != 0 )
			{
				response.sendRedirect("info/sendfail.html");
				return;
			}

	    		// The SMS file is written only after the mail reached the spool.
	    		if(MailMain.s_config.b_WM_SMS_ENABLE)
	    		{
				    sendToSpoolMessage(ms, userinfo, request, response);
				}
		}
		else if( iSendType == ACTION_SAVEDRAFT )
		{
		
			// Drafts live in Maildir/draft under the user's domain and uid.
			temp_path = MailMain.s_config.getMailDirPath() + SysConts.FILE_SEPARATOR + ms.userinfo.domain + SysConts.FILE_SEPARATOR +
				ms.userinfo.getUid() + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR
				+ "draft";
			// a draft id that leads out of the draft folder names no old draft: the draft is saved as new
			if ( !isInsideFolder(temp_path, temp_path + SysConts.FILE_SEPARATOR + str_msgid) )
				str_msgid = "";
			// After the id is cleared, this path names the draft folder itself, which fails the
			// isFile test below so no file is deleted.
			String oldMsgFile = temp_path + SysConts.FILE_SEPARATOR + str_msgid;

			UserSpace us = ms.userinfo.getUserSpace();
			// us.iUsedSize is in kilobytes and is turned into bytes here; the totals start from
			// the stored values.
			int iSize = us.iUsedSize*1024;
			int iNum = us.iMsgNum;

			File file = new File(oldMsgFile);
			// Estimated bytes after saving are current use plus the new message minus the old
			// draft: with 2000 KB used, 30000 new bytes and a 10000-byte old draft,
			// 2048000+30000-10000=2068000 bytes, so 2019 KB go to judgeMore.
			int iFutureSize = us.iUsedSize*1024+tempMsg.getFutureSize()-(int)file.length();
			int iFutureNum = us.iMsgNum+1;
							// judgeMore expects kilobytes
			if( us.judgeMore(iFutureSize/1024, iFutureNum) != 0 )
			{
				response.sendRedirect("info/moresize.html");
				return;
			}

			// Logs removal of the old draft id from the draft folder, paired with the "+" entry
			// for the new id once the save succeeds.
			MessageAdmin.inoutMsg( ms.userinfo.domain, ms.userinfo.getUid(), "-", "mail", "draft", str_msgid );

			// An existing old draft has its length and one message removed from the totals and is
			// deleted before the new draft is written.
			if ( file.exists() && file.isFile() )
			{
				iSize -= (int) file.length();
				iNum -= 1;
				file.delete();	
			}
			String temppath = MailMain.s_config.getServerTempPath();	
			// a draft not moved into the draft folder is not saved
			if ( tempMsg.SendMsg(ms, temppath, temp_path, ms.userinfo.domain, Message.SENDTYPE_SAVEMAIL, bUseHtml ) != 0 )
			{
				response.sendRedirect("info/error.html");
				return;
			}

			// The saved size is added back, and WriteUserSpace runs between LockUserPop3 and
			// UnLockUserPop3 so the totals are written while the lock is held.
			iSize += (int)tempMsg.m_lMsgSize;
			iNum += 1;
			ms.userinfo.LockUserPop3();
			ms.userinfo.WriteUserSpace( iSize, iNum );
			ms.userinfo.UnLockUserPop3();

			MessageAdmin.inoutMsg( ms.userinfo.domain, ms.userinfo.getUid(), "+", "mail", "draft", tempMsg.m_iMsgid );

		}
		else if( iSendType == ACTION_PREVIEW )
		{
			// A preview is saved in Maildir/tmp, and its file path is kept in ms.hsTempfile under
			// the new message id, which the showmsg redirect uses together with mbtype=tmp and
			// preview=1.
			temp_path = MailMain.s_config.getMailDirPath() + SysConts.FILE_SEPARATOR + ms.userinfo.domain + SysConts.FILE_SEPARATOR +
				ms.userinfo.getUid() + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR
					+ "tmp";
			String temppath = MailMain.s_config.getServerTempPath();	
			tempMsg.SendMsg(ms, temppath, temp_path, ms.userinfo.domain, Message.SENDTYPE_SAVEMAIL, bUseHtml );

			String previewmsgfile = temp_path + SysConts.FILE_SEPARATOR + tempMsg.m_iMsgid;
			ms.hsTempfile.put( tempMsg.m_iMsgid, previewmsgfile );

			response.sendRedirect("mailmain?type=showmsg&mbid=0&msgid=" + tempMsg.m_iMsgid + "&mbtype=tmp&page=0&preview=1");
			return;
		}
		else if ( iSendType == ACTION_SENDSOMETIME )
		{
			String sYear = request.getParameter( "year" );
			String sMonth = request.getParameter( "month" );
			String sDate = request.getParameter( "datex" );
			String sHour = request.getParameter( "hour" );
			String sMinute = request.getParameter( "minute" );
			// Each date field is turned into an int by Util.getInt4String before it is set on the
			// Date.
			int iYear = Util.getInt4String(sYear);
			int iMonth = Util.getInt4String(sMonth);
			int iDate = Util.getInt4String(sDate);
			int iHour = Util.getInt4String(sHour);
			int iMinute = Util.getInt4String(sMinute);

			tempMsg.m_SendSomeTimeDate = new Date();
			// start from the first day so changing year and month never rolls over
			tempMsg.m_SendSomeTimeDate.setDate( 1 );
			tempMsg.m_SendSomeTimeDate.setYear( iYear -1900 );
			tempMsg.m_SendSomeTimeDate.setMonth( iMonth - 1 ); // Date months are zero-based
			tempMsg.m_SendSomeTimeDate.setDate( iDate );
			// The Date setters work in the JVM's default time zone, and seconds are zeroed so the
			// send time falls on the whole minute.
			tempMsg.m_SendSomeTimeDate.setHours( iHour );
			tempMsg.m_SendSomeTimeDate.setMinutes( iMinute );
			tempMsg.m_SendSomeTimeDate.setSeconds(0);

			// Scheduled mail goes to a sometime folder directly under the user's domain and uid
			// folder, outside Maildir, created when missing.
			temp_path = MailMain.s_config.getMailDirPath() + SysConts.FILE_SEPARATOR + ms.userinfo.domain + SysConts.FILE_SEPARATOR +
				ms.userinfo.getUid() + SysConts.FILE_SEPARATOR + "sometime";

			File fSometime = new File(temp_path);
			if (!fSometime.exists())
				fSometime.mkdir();

			String temppath = MailMain.s_config.getServerTempPath();	
			// a mail not moved into the sometime folder is never sent
			if ( tempMsg.SendMsg(ms, temppath, temp_path, ms.userinfo.domain, Message.SENDTYPE_SENDSOMETIME, bUseHtml ) != 0 )
			{
				response.sendRedirect("info/sendfail.html");
				return;
			}

		}

		
		String str_savesend = request.getParameter("savesend");
		if (str_savesend==null)
				str_savesend = "";

		// A sent-folder copy is made only for sending and scheduling; the draft branch never makes
		// one, and preview has already returned.
		if ( str_savesend.equals("true") && (iSendType==ACTION_SENDMAIL || iSendType==ACTION_SENDSOMETIME) )
		{
			// keep a copy in the sent folder
			temp_path = MailMain.s_config.getMailDirPath() + SysConts.FILE_SEPARATOR + ms.userinfo.domain + SysConts.FILE_SEPARATOR +
				ms.userinfo.getUid() + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR
								+ "send";

			UserSpace us = ms.userinfo.getUserSpace();
			// Same kilobyte quota check as for drafts, with nothing subtracted because no earlier
			// copy is replaced.
			int iFutureSize = us.iUsedSize*1024+tempMsg.getFutureSize();
			int iFutureNum = us.iMsgNum+1;
							// judgeMore expects kilobytes
			if( us.judgeMore(iFutureSize/1024, iFutureNum) != 0 )
			{
				response.sendRedirect("info/moresize.html");
				return;
			}

			String temppath = MailMain.s_config.getServerTempPath();
			tempMsg.SendMsg(ms, temppath, temp_path, ms.userinfo.domain, Message.SENDTYPE_SAVEMAIL, bUseHtml);

			// The new totals build on the UserSpace values read before saving, are written under
			// the POP3 lock, and the new id is logged into the send folder.
			int iSize = us.iUsedSize*1024+(int)tempMsg.m_lMsgSize;
			int iNum = us.iMsgNum+1;
			ms.userinfo.LockUserPop3();
			ms.userinfo.WriteUserSpace( iSize, iNum );
			ms.userinfo.UnLockUserPop3();

			MessageAdmin.inoutMsg( ms.userinfo.domain, ms.userinfo.getUid(), "+", "mail", "send", tempMsg.m_iMsgid );

		}


		// Success redirect: the draft page for drafts, the general success page for every other
		// action.
		if ( iSendType == ACTION_SAVEDRAFT)
			response.sendRedirect("info/savedraftsuccess.jsp");
		else
			response.sendRedirect("info/success.jsp");
	}


	/**
	 * Checks the session and login the same way as doPost, then reloads one stored message and
	 * sends it again through the spool.
	 */
	public static void resend( HttpServletRequest request, HttpServletResponse response )
		throws ServletException, IOException
	{
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		if ( !MailMain.s_sessionadmin.hasSession(session_id) )
		{
			response.sendRedirect("info/nologin.html");
            return;
		}

		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		String mbid = request.getParameter("mbid");
		// Missing mbid and msgid default to "0".
		if ( mbid==null)
			mbid="0";
		
		String strMsgid = request.getParameter("msgid");
		if ( strMsgid==null )
			strMsgid="0";

		String mbtype = request.getParameter("mbtype");

		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if ( userinfo==null )
		{
			response.sendRedirect("info/loginfail.html");
			return;
		}



		// folder and message id name directories under the session's temp path, so each is one name
		if ( !MessageAdmin.isFileName(mbtype) || !MessageAdmin.isFileName(strMsgid) )
		{
			response.sendRedirect("info/notfindmsg.html");
			return;
		}

		// Builds temp/uid@domain/mbtype/msgid one level at a time because mkdir creates a single
		// level, and href_prefix mirrors the same path under temp/<session id>/ for links to the
		// message's parts.
		String prefix = ms.temp_path;
		String path = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid() + "@" + userinfo.domain;
		File file = new File(path);
		if ( !file.exists() || !file.isDirectory())
			file.mkdir();
		path = path + SysConts.FILE_SEPARATOR + mbtype;
		file = new File(path);
		if ( !file.exists() || !file.isDirectory())
			file.mkdir();
		path = path + SysConts.FILE_SEPARATOR + strMsgid;
		file = new File(path);
		if ( !file.exists() || !file.isDirectory())
			file.mkdir();
		String href_prefix = "temp/" + ms.session_id + "/" + userinfo.getUid() + "@" + userinfo.domain + "/" + mbtype
					+ "/" + strMsgid + "/";


		// getMsgWhole loads the message and unpacks it into that folder; null means the message
		// was not found.
		Message msg = MessageAdmin.getMsgWhole( userinfo.domain, userinfo.getUid(), mbtype,
					strMsgid, path, href_prefix );
		if ( msg == null )
		{
			response.sendRedirect("info/notfindmsg.html");
			return;
		}

		String temp_path = MailMain.s_config.getSpoolLocalPath();
		String temppath = MailMain.s_config.getServerTempPath();	
		// The SMS step runs before iRet is checked, so it runs whether or not the resend
		// succeeded.
		int iRet = msg.Resend(ms, temppath, temp_path, ms.userinfo.domain);

    		if(MailMain.s_config.b_WM_SMS_ENABLE)
    		{
			    sendToSpoolMessage(ms, userinfo, request, response);
			}

		if ( iRet == 0 )
			response.sendRedirect("info/success.jsp");
		else
			response.sendRedirect("info/sendfail.html");

	}

	/**
	 * Canonical paths resolve ".", ".." and symlinks before comparing; base /t/attach with path
	 * /t/attach/../x gives /t/x and false, /t/attach/f1 gives true, and the appended separator
	 * keeps /t/attachX/f and the base itself outside.
	 */
	private static boolean isInsideFolder(String base, String path) throws IOException
	{
		String basePath = new File(base).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(basePath + File.separator);
	}

	/*
	 *  Writes an SMS notification file for the given mobile number into the message spool.
	 */
	public static void sendToSpoolMessage(MailSession ms, UserInfo userinfo, HttpServletRequest request, HttpServletResponse response) 
	                                                                  throws ServletException, IOException
	{
	        // With an empty mobile number nothing is written.
	        String str_mobile = request.getParameter("mobile");
	       	str_mobile = Util.formatRequest(str_mobile,MailMain.s_os,SysConts.New_InCharSet);        
	        				
	        if( str_mobile.equals("") )
	        	return;
	        	
		// The file is named "<milliseconds>.<uid>.<domain>.wm", so files written for different
		// users or at different milliseconds get distinct names.
		Date date = new Date();
		String msgfile = date.getTime() + ".";
		msgfile += userinfo.getUid();
		msgfile += ".";
		msgfile += userinfo.domain;
		msgfile += ".wm";


		String temppath = MailMain.s_config.getServerTempPath();
		String filename = temppath + SysConts.FILE_SEPARATOR + msgfile;
		File fMsg = new File(filename);
		// The file is built in the server temp path, then copied into the spool message path and
		// the temp copy deleted, so the spool folder only receives it after all content is
		// written.
		RandomAccessFile rfMsg = new RandomAccessFile( filename, "rw" );
		
		// Layout: a type line, a FILTER line of the form uid@domain#send#mobile, the spool
		// data-start marker and CRLF, then the text; these lines use the platform default charset,
		// while the text is encoded in New_InCharSet.
		rfMsg.write("MESSAGE TYPE: WEB_MAIL\r\n".getBytes());
		rfMsg.write("FILTER:".getBytes());
		rfMsg.write(userinfo.getUid().getBytes());
		rfMsg.write("@".getBytes());
		rfMsg.write(userinfo.domain.getBytes());
		rfMsg.write(("#send#" + str_mobile + "\r\n").getBytes());
		rfMsg.write(SysConts.SPOOL_FILE_DATA_START.getBytes());
		rfMsg.write("\r\n".getBytes());

		
		String selfmessage = request.getParameter("selfmessage");
	       	selfmessage = Util.formatRequest(selfmessage,MailMain.s_os,SysConts.New_InCharSet);        				

		String messagephrase = request.getParameter("messagephrase");
	       	messagephrase = Util.formatRequest(messagephrase,MailMain.s_os,SysConts.New_InCharSet);        							
		if( selfmessage.equals("") )// no own text: use the selected stored phrase
		{
			MessagePhraseList mpl = MessagePhraseAdmin.getMessagePhraseList( userinfo.domain, userinfo.getUid() );
			MessagePhrase tempMP = null;
			tempMP = mpl.find( messagephrase );
			// An unknown phrase closes and deletes the partly written temp file, so nothing
			// reaches the spool.
			if( tempMP == null )
			{
				rfMsg.close();
				fMsg.delete();
				return;
			}
			rfMsg.write(tempMP.content.getBytes(SysConts.New_InCharSet));
			
		}else{
			rfMsg.write(selfmessage.getBytes(SysConts.New_InCharSet));
		}
		
		rfMsg.close();

		String spoolpath = MailMain.s_config.getSpoolMessagePath();
		String targetname = spoolpath + SysConts.FILE_SEPARATOR + msgfile;
		Util.copyFile(filename, targetname);
		fMsg.delete();
	        
	}

}
