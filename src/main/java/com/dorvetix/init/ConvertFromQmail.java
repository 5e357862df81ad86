/*
 * Copies messages from a source Maildir tree into this server's Maildir tree as a background job
 * that a web client polls. doConvert starts at most one run thread at a time and then drains the
 * result text that the thread builds up. The hand-off uses static state: m_bProcessing, m_CurSid
 * and m_bCommandEnd decide whether a run is active and who owns it, and m_responseText with
 * m_iCurConvert buffers the results under m_sycobj. run loads each domain's vpasswd file to find
 * every user's source directory, then calls convertPath on that user's "new" and "cur" folders,
 * and convertPath copies each file through convert.
 */
package com.dorvetix.init;

import com.dorvetix.mime.Message;
import com.dorvetix.util.Util;
import com.dorvetix.web.MailMain;
import com.dorvetix.web.MailSession;
import com.dorvetix.web.ServerConf;
import com.dorvetix.web.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ConvertFromQmail extends Thread
{
	
	
	
	/**
	 * Shared by every convert call and put into each target file name, so two messages copied in
	 * the same millisecond still get distinct names.
	 */
	private static int m_iSerialNum = 0;
	private static volatile boolean m_bProcessing = false;
	/**
	 * A poll carrying this sid joins the current or finished run, and any other sid is refused
	 * while a run is active.
	 */
	private static String m_CurSid = "";
	/**
	 * Maps a domain name to that domain's table of user name to source directory; run empties it
	 * at start, so vpasswd files are read again on each run.
	 */
	private static Hashtable m_hsVpasswd = null;
	private static String m_responseText = "";
	/**
	 * Counts the user lines buffered since the last drain; reaching MAX_RETURN_LINES releases a
	 * waiting poll.
	 */
	private static volatile int m_iCurConvert = 0;
	private static volatile boolean m_bCommandEnd = false;
	private static int MAX_RETURN_LINES = 10;

	/**
	 * Guards the start decision and the append and drain of m_responseText and m_iCurConvert.
	 */
	private static Object m_sycobj = new Object();
	
	
	
	public static void main(String[] args)
	{
		readVpasswd("E:\\misc\\qmail\\a.com\\vpasswd");
		
		Hashtable hs = new Hashtable();
		
		String s = (String)hs.get("dd");
		
		
		File fpath = getOrgFilePath("E:\\misc\\qmail\\a.com\\bing", "new");
		
		// convert reads the target root through MailMain.s_config, so a config must be set before
		// any conversion.
		MailMain.s_config = new ServerConf();
		MailMain.s_config.MailDirPath = "c:\\jdmail\\accounts";
		
		
		
		long lCurConvertTotalSize = 0;
		int iCurConvertTotalNum = 0;
		if (fpath != null)
		{//如有新邮件先拷贝新邮件
			UserInfo tempuserinfo = new UserInfo();
			tempuserinfo.domain = "a.com";
			tempuserinfo.setUid("bing");
			
			convertPath(tempuserinfo, fpath, false);
			lCurConvertTotalSize += m_lCurConvertTotalSize;
			iCurConvertTotalNum += m_iCurConvertTotalNum;
		}
		
	}
	
	/**
	 * Writes the message to <root>/<domain>/<uid>/Maildir/new/<millis>.<serial>.<uid>.<domain>.cq,
	 * for example "1000.3.bing.a.com.cq", as a Maildir header from Message.writeMaildirHeader
	 * followed by the source lines. It returns 0 on success and 1 after printing any exception.
	 */
	private static int convert(UserInfo userinfo, File orgmail, boolean bNew)
	{
		try
		{
			Date date = new Date();
			String msgfile = new StringBuffer(String.valueOf(date.getTime())).append(".").append(String.valueOf(m_iSerialNum)).append(".").append(userinfo.getUid()).append(".").append(userinfo.domain).append(".cq").toString();
			m_iSerialNum ++;
			String targetname = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(System.getProperty("file.separator")).append(userinfo.domain).append(System.getProperty("file.separator")).append(userinfo.getUid()).append(System.getProperty("file.separator")).append("Maildir").append(System.getProperty("file.separator")).append("new").append(System.getProperty("file.separator")).append(msgfile).toString();
			
			// Mode "rw" creates the file, but the target Maildir/new directory must already exist,
			// or the constructor throws and convert returns 1.
			RandomAccessFile raf = new RandomAccessFile(targetname, "rw");
			Message.writeMaildirHeader(userinfo, raf, bNew);
			Util.catFile_ByLine(raf, orgmail);
			raf.close();
			
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 1;
		}
	}
	
	/**
	 * Totals from the latest convertPath call; callers read them at once because the next call
	 * resets them.
	 */
	private static long m_lCurConvertTotalSize = 0;
	private static int m_iCurConvertTotalNum = 0;
	/**
	 * Each entry is checked against the user's quota with its size and a count of 1. A result of 1
	 * or 2 stops the folder at once and is returned, leaving the files already copied in place.
	 * Files that convert fails on are not counted but do not stop the loop. Any exception,
	 * including a null listing of an unreadable folder, returns 3, and otherwise the result is 0.
	 */
	private static int convertPath(UserInfo userinfo, File orgmailpath, boolean bNew)
	{
		try
		{
			m_lCurConvertTotalSize = 0;
			m_iCurConvertTotalNum = 0;
			
			File[] fsmail = orgmailpath.listFiles();
			File tempFile = null;
			String filename = null;
			for (int i = 0; i < fsmail.length; i++)
			{
				tempFile = fsmail[i];
				filename = tempFile.getName();
				if (!tempFile.exists() || filename.equals(".") || filename.equals("..")) continue;
				
				// The quota check runs before the isFile test, so subdirectories are checked as
				// well, even though they are not copied.
				int iRet = userinfo.WriteUserSpace_check(tempFile.length(), 1);
				if (iRet == 1) return 1;
				else if (iRet == 2) return 2;
				
				if (tempFile.isFile())
				{
					if (convert(userinfo, tempFile, bNew) == 0)
					{
						m_lCurConvertTotalSize += tempFile.length();
						m_iCurConvertTotalNum ++;
					}
				}
			}
			
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 3;
		}
	}
	
	/**
	 * Returns <userpath>/Maildir/<folderpath> only if it is an existing directory, and null
	 * otherwise, so callers skip users that have no such folder.
	 */
	private static File getOrgFilePath(String userpath, String folderpath)
	{
		
		String targetname = new StringBuffer(String.valueOf(userpath)).append(System.getProperty("file.separator")).append("Maildir").append(System.getProperty("file.separator")).append(folderpath).toString();
		
		File path = new File(targetname);
		if (path.exists() && path.isDirectory())
			return path;
		else
			return null;
	}
	
	/**
	 * Gives the standard source location domainspath/domain/user, which run compares with vpasswd
	 * paths when onlysub is set.
	 */
	private static String getRegOrgFilePath(String domainspath, String domain, String user)
	{
		
		return new StringBuffer(String.valueOf(domainspath)).append(System.getProperty("file.separator")).append(domain).append(System.getProperty("file.separator")).append(user).toString();
	}
	
	/**
	 * Reads colon-separated lines and maps field 0 to field 5, so "bing:x:1:0:B:/d/a.com/bing"
	 * gives bing to /d/a.com/bing. Lines with fewer than six fields are skipped, and a repeated
	 * name keeps its last directory. It returns null if the file is missing, is not a regular
	 * file, or fails to read.
	 */
	private static Hashtable readVpasswd(String vpasswdFile)
	{
		Hashtable hsRet = null;
		try
		{
			File ftemp = new File(vpasswdFile);
			if (!ftemp.exists())
				return null;
			if (!ftemp.isFile())
				return null;
			
			FileInputStream fis = new FileInputStream(vpasswdFile);
			
			byte[] bs = null;
			
			hsRet = new Hashtable();
			
			while ((bs = Util.readNewLine(fis)) != null)
			{
				String sLine = new String(bs);
				String[] sFields = sLine.split(":");
				if (sFields == null || sFields.length < 6)
					continue;
				hsRet.put(sFields[0], sFields[5]);
			}
			fis.close();
			
			return hsRet;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			hsRet = null;
		}
		
		return hsRet;
	}
	
	


	
	private String m_sid = "";
	private String m_domainspath = "";
	private String m_users = "";
	private boolean m_onlysub = false;
	/**
	 * onlysub is true only for the exact string "1", so null, "0" or anything else turns it off.
	 */
	public ConvertFromQmail(String domainspath, String users, String sid, String onlysub)
	{
		m_sid = sid;
		m_domainspath = domainspath;
		m_users = users;
		if (onlysub == null)
			m_onlysub = false;
		else if (onlysub.equals("1"))
			m_onlysub = true;
		else
			m_onlysub = false;
	}
	
	private static ConvertFromQmail m_CurCFQ = null;
	/**
	 * Polling handler that answers in text/plain. It returns "FAIL" when the session has no
	 * userinfo or when another sid owns the active run. Otherwise it may start a run, then blocks
	 * until ten user lines are buffered or the run has ended, and returns and clears the buffer. A
	 * client keeps polling with the same sid until the reply ends with a "." line.
	 */
	public static void doConvert(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		
		
		response.setContentType("text/plain");
		
		String sid = request.getParameter("sid");
		if (sid == null)
			sid = "";
		String ret = request.getParameter("ret");
		if (ret == null)
			ret = "0";
		String onlysub = request.getParameter("onlysub");
		if (onlysub == null)
			onlysub = "0";
				
		
		//check sessionid
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		UserInfo userinfo = (UserInfo)hs.getAttribute("userinfo");
		if (userinfo == null)
		{
			m_bProcessing = false;
			response.getWriter().write("FAIL");
			
			return;
		}
		
		String users = request.getParameter("users");
		users = Util.formatRequest(users, MailMain.s_os, ms.encoding);
		
		String domainspath = request.getParameter("domainspath");
		domainspath = Util.formatRequest(domainspath, MailMain.s_os, ms.encoding);
		
		synchronized (m_sycobj)
		{
			// A different client gets FAIL at once, without waiting.
			if (m_bProcessing && !m_CurSid.equals(sid))
			{
				response.getWriter().write("FAIL");
				
				return;
			}
			
			// a poll of the run that has ended takes the lines still left, and starts no new run
			if (!m_bProcessing && !(m_CurSid.equals(sid) && !m_responseText.equals("")))
			{
				m_CurSid = sid;
				m_bProcessing = true;
				m_bCommandEnd = false;
				// what an abandoned run left is not handed to this one
				m_responseText = "";
				m_iCurConvert = 0;
				
				m_CurCFQ = new ConvertFromQmail(domainspath, users, sid, onlysub);
				m_CurCFQ.start();
				
			}
		}
		
		// wait until enough result lines have been collected or the conversion has finished
		while (m_iCurConvert < MAX_RETURN_LINES && !m_bCommandEnd)
		{
			// The loop reads the volatile counters without the lock and checks them every 500 ms.
			try{Thread.sleep(500);}
			catch (Exception e){}
		}
		
		String sTemp = "";
		synchronized (m_sycobj)
		{
			// Copying and clearing inside one lock means a line appended between the two steps
			// cannot be lost.
			sTemp = new String(m_responseText);
			m_responseText = "";
			m_iCurConvert = 0;
		}
		response.getWriter().write(sTemp);
		
	}
	
	
	
	public void run()
	{
		String sid = m_sid;
		if (sid == null)
			sid = "";
		
		m_hsVpasswd = null;
		m_hsVpasswd = new Hashtable();

		
		String domainspath = m_domainspath;
		String users = m_users;
		
		String username = "";
		String domain = "";
		
		if (users.indexOf("@") != -1)
		{
			String s1 = "";
			String s2 = "";
			
			try
			{
				s1 = users.substring(0, users.indexOf("@"));
			}
			catch (Exception e)
			{
			}
			try
			{
				s2 = users.substring(users.indexOf("@") + 1);
			}
			catch (Exception e)
			{
			}
			
			username = s1;
			domain = s2;
			
		}
		else
		{
			domain = users;
		}
		
		
		File dfAccounts = null;
		File[] fsDomain = null;
		
		File fpath = null;
		long lCurConvertTotalSize = 0;
		int iCurConvertTotalNum = 0;
		int iNum = 0;
		
		
		String strAccountsPath = MailMain.s_config.getMailDirPath();
		dfAccounts = new File(strAccountsPath);
		
		
		// With no target root, "FAIL" is the run's only output and no "." line follows.
		if (!dfAccounts.exists())
		{
			m_bProcessing = false;
			ConvertFromQmail.m_responseText = "FAIL";
			m_bCommandEnd = true;
			return;
		}
		if (!dfAccounts.isDirectory())
		{
			m_bProcessing = false;
			ConvertFromQmail.m_responseText = "FAIL";
			m_bCommandEnd = true;
			return;
		}
		
		// Domains are driven by the target tree, and the source vpasswd file is looked up as
		// domainspath/<lowercased domain>/vpasswd.
		fsDomain = dfAccounts.listFiles();

		String tempDomain = "";
		Hashtable hsDomain = null;
		boolean bReturn = false;
		for (int ii = 0; ii < fsDomain.length; ii ++)
		{
			tempDomain = fsDomain[ii].getName();
			if (!domain.equals("") && !domain.equals(tempDomain))
				continue;
			String strDomainsPath = new StringBuffer(String.valueOf(strAccountsPath)).append(System.getProperty("file.separator")).append(tempDomain).toString();
			File df = new File(strDomainsPath);
			if (!df.exists() || !df.isDirectory())
				continue;

			hsDomain = (Hashtable)m_hsVpasswd.get(tempDomain);
			if (hsDomain == null)
			{
				String vpasswdfile = new StringBuffer(String.valueOf(domainspath)).append(System.getProperty("file.separator")).append(tempDomain.toLowerCase()).append(System.getProperty("file.separator")).append("vpasswd").toString();
				hsDomain = readVpasswd(vpasswdfile);
				if (hsDomain != null)
				{
					m_hsVpasswd.put(tempDomain, hsDomain);
				}
				else
				{
					// A domain whose vpasswd file cannot be read is skipped whole, without any
					// result line.
					continue;
				}
			}
			
			
			// Each subdirectory of the target domain is a candidate user, and only names listed in
			// vpasswd are converted.
			File[] fList = df.listFiles();
			int iSize = fList.length;
			int iTotalUser = 0;
			int iCurNum = 0;
			for (int i = 0; i < iSize; i ++)
			{
				if (!fList[i].isDirectory())
					continue;
				String strUserName = fList[i].getName();
				if (!strUserName.equals(".") && !strUserName.equals(".."))
				{
					iTotalUser ++;
				}
				else
				{
					continue;
				}
				
				// The requested user name is lowercased, but the directory name is compared as it
				// stands.
				if (!username.equals("") && !strUserName.equals(username.toLowerCase()))
					continue;
				
				String userpath = (String)hsDomain.get(strUserName);
				if (userpath == null)
					continue;
				
				//如果原路径和目的路径相同则跳过当前用户
				if (m_onlysub)
				{
					// With domainspath "/d", a vpasswd path of "/d/a.com/bing" starts with
					// "/d/a.com/bing", so the user is skipped, while "/d/a.com/0/bing" is
					// converted.
					String sRegOrgPath = getRegOrgFilePath(domainspath, tempDomain.toLowerCase(), strUserName);
					String userpatht = userpath.toLowerCase();
					if (userpatht.toLowerCase().indexOf(sRegOrgPath.toLowerCase()) == 0)
						continue;
				}
		
				
				try
				{
					UserInfo tempuserinfo = MailMain.s_auth.createUserInfo(strUserName, tempDomain);
					
					// Users the server cannot build account info for are skipped without a result
					// line.
					if (tempuserinfo == null)
					{
						continue;
					}
					
					//convert new
					lCurConvertTotalSize = 0;
					iCurConvertTotalNum = 0;
					fpath = getOrgFilePath(userpath, "new");
					
					int iRetConvert = 0;
					if (fpath != null)
					{//如有新邮件先拷贝新邮件
					
						// "new" is copied with bNew true, and "cur" is copied with false only if
						// "new" returned 0. A quota or error code stops that user and is shown in
						// the last column.
						iRetConvert = convertPath(tempuserinfo, fpath, true);
						lCurConvertTotalSize += m_lCurConvertTotalSize;
						iCurConvertTotalNum += m_iCurConvertTotalNum;
					}
					
					//convert cur 
					if (iRetConvert == 0)
					{
						fpath = getOrgFilePath(userpath, "cur");
						if (fpath != null)
						{
						
							iRetConvert = convertPath(tempuserinfo, fpath, false);
							lCurConvertTotalSize += m_lCurConvertTotalSize;
							iCurConvertTotalNum += m_iCurConvertTotalNum;
						}
					}
					
					iNum ++;
					synchronized (m_sycobj)
					{
						// Each converted user adds one line such as
						// "1\ta.com\tbing\t12\t<size>\t0\r\n", and iNum numbers the users across
						// all domains.
						ConvertFromQmail.m_responseText += iNum + "\t" + tempDomain + "\t" + strUserName + "\t" + iCurConvertTotalNum + "\t" + Util.formatbytesString(lCurConvertTotalSize) + "\t" + iRetConvert + "\r\n";
						ConvertFromQmail.m_iCurConvert ++;
					}
					
					
				}
				catch (Exception e)
				{
					// An exception for one user drops that user's line, and the run goes on with
					// the next user.
					e.printStackTrace();
				}
		
			}
		
			
		}
		
		synchronized (m_sycobj)
		{
			// The "." line marks the end of the run for the client.
			m_responseText += ".\r\n";
		}
		// The end flag is set only after the "." line is queued, so a poll that wakes on it also
		// drains the terminator.
		m_bCommandEnd = true;
		m_bProcessing = false;
		
	}
}
