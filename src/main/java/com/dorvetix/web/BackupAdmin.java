/*
 * Handles the administrator's backup pages: naming, creating, uploading, restoring and deleting
 * zip archives kept in the configured backup directory. Each request handler first refreshes the
 * mail session for the HTTP session id. It redirects to a login failure page when no userinfo
 * attribute is present, and reports every other outcome by redirecting to a static page under
 * info/. File names taken from requests are joined onto the backup path and passed through
 * isInBackupPath before save, restore or delete touch them, so a name that resolves outside that
 * directory is refused.
 */
package com.dorvetix.web;

import com.dorvetix.backup.Backup;
import com.dorvetix.backup.BackupCond;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class BackupAdmin
{
	/**
	 *===================================================
	 * 刪除備份檔
	 ====================================================
	 */
	public static void delete(String backupname)
	{
		// The name is appended to the backup path as given; the containment check below decides
		// whether it may be removed, and a missing file, a directory or an outside path is
		// silently ignored.
		String strBackupfile = MailMain.s_config.getBackupPath() + SysConts.FILE_SEPARATOR + backupname;
		File fbc = new File(strBackupfile);
		if (isInBackupPath(fbc) && fbc.isFile())
		{
			fbc.delete();
		}

	}	
	/**
	 *===================================================
	 * 檢查檔案是否位於備份目錄內
	 ====================================================
	 */
	private static boolean isInBackupPath(File f)
	{
		try
		{
			File base = new File(MailMain.s_config.getBackupPath() + SysConts.FILE_SEPARATOR).getCanonicalFile();
			// Both sides are canonicalized so "..", "." and symbolic links are resolved before
			// comparing. Only ancestors are tested, never the file itself, so the backup directory
			// itself fails while files in it or in any subfolder pass. For example, the name
			// "../x.zip" resolves to the directory above, whose parents never equal the base,
			// giving false.
			for (File p = f.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile())
			{
				if (p.equals(base))
					return true;
			}
		}
		catch (IOException e)
		{
		}
		// An IOException while canonicalizing counts as outside the directory.
		return false;
	}
	/**
	 *===================================================
	 * 取得預設備份檔名
	 ====================================================
	 */
	public static String getDefaultBackupName()
	{
		Date now = new Date();
		// Date's deprecated getters return the year minus 1900 and a zero-based month, hence the
		// two corrections; month and day go through Util.formatDateNum before being joined into
		// the tmbackup name.
		int iYear = now.getYear()+1900;
		int iMonth = now.getMonth()+1;
		int iDate  = now.getDate();

		return "tmbackup" + String.valueOf(iYear) + "-" + Util.formatDateNum(String.valueOf(iMonth))
		                           + "-" + Util.formatDateNum(String.valueOf(iDate)) + ".zip";			
		
	}	
	/**
	 *===================================================
	 * 進行備份
	 ===================================================
	 */
	public static void save(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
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
		String filename = request.getParameter("filename");
		filename = Util.formatRequest(filename,MailMain.s_os, SysConts.New_InCharSet);     		 
		String strBackupfile = MailMain.s_config.getBackupPath() + SysConts.FILE_SEPARATOR + filename;
		File fBackup = new File(strBackupfile);
		// The containment check runs before the existence check, so an outside name is reported as
		// a backup failure rather than as an existing file; an existing archive is never
		// overwritten.
		if (!isInBackupPath(fBackup))
		{
			response.sendRedirect("info/backupfail.html");
			return;
		}
		if (fBackup.exists())
		{
			response.sendRedirect("info/backupexist.html");
			return;
		}		
		boolean bAddress = true;
		boolean bMail = true;
		String strTemp = request.getParameter("address");
		strTemp = Util.formatRequest(strTemp,MailMain.s_os, SysConts.New_InCharSet);     		 						
		// Only the exact value "true" turns the option on; an empty or any other value leaves it
		// off.
		if (strTemp.equals(""))
			strTemp = "false";
		if (strTemp.equals("true"))
			bAddress = true;
		else
			bAddress = false;
		strTemp = request.getParameter("mail");
		strTemp = Util.formatRequest(strTemp,MailMain.s_os, SysConts.New_InCharSet);     		 						
		if (strTemp.equals(""))
			strTemp = "false";
		if (strTemp.equals("true"))
			bMail = true;
		else
			bMail = false;

		// Every domain read from the domains path gets its own condition: configuration is always
		// included, while mail and address books follow the two flags. An empty domain list still
		// reaches bp.backup, with no conditions.
		DomainList dl = new DomainList();
		dl.init(MailMain.s_config.getDomainsPath(), "");
		BackupCond bc = null;
		Domain tempDomain = null;	
		ArrayList alBC = new ArrayList();
		for(int i=0;i<dl.alDomain.size();i++)
		{
			tempDomain = (Domain)dl.alDomain.get(i);
			bc = new BackupCond();
			bc.domain = tempDomain.DomainName;
			bc.bConfInfo = true;
			bc.bEmail = bMail;
			bc.bAddressBook = bAddress;
			alBC.add(bc);
		}
		Backup bp = new Backup();
		try
		{
			// Any exception from the backup, not only I/O errors, ends at the failure page.
			bp.backup(alBC, strBackupfile);
		}
		catch(Exception e)
		{
			response.sendRedirect("info/backupfail.html");	
			return;
		}
		
		response.sendRedirect("info/backupsus.html");
		return;
		
	}	
	/**
	 *===================================================
	 * 上傳備份檔
	 ===================================================
	 */
	public static void upload(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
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
               	String strTempPath = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "temp";
		try
		{
			// MultipartRequest first stores uploaded files in the mail server's temp folder; each
			// is then copied into the backup directory under its own file name and the temporary
			// copy removed.
			MultipartRequest req = new MultipartRequest(request, strTempPath, -1);
			Enumeration files = req.getFileNames();
			while (files.hasMoreElements()) 
			{
				String name = (String) files.nextElement();
				File tempfile = req.getFile(name);
				
				String strBackupPath = MailMain.s_config.getBackupPath() + SysConts.FILE_SEPARATOR;
				File fbp = new File(strBackupPath + tempfile.getName());
				// A name clash stops the loop at once: that temporary copy is deleted, but files
				// copied in earlier iterations stay in the backup directory.
				if (fbp.exists())
				{
					tempfile.delete();
					response.sendRedirect("info/backupexist.html");
					return;
				}
				Util.copyFile(tempfile, fbp);
				tempfile.delete();				
			}
					
		}
		catch(Exception e)
		{
			// Failures in parsing the upload or in copying all lead to the same page.
			response.sendRedirect("info/uploadbackupfail.html");
			return;
		}
		
		
		response.sendRedirect("info/uploadbackupsus.html");
		return;		
		
	}		
	/**
	 *===================================================
	 * 恢復備份檔
	 ===================================================
	 */
	public static void restore(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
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
		String filename = request.getParameter("filename");
		filename = Util.formatRequest(filename,MailMain.s_os, SysConts.New_InCharSet);     		 						
                // The parameter is rebuilt in place into a full path, so restore receives the
                // complete archive path after the containment check.
                filename = MailMain.s_config.getBackupPath() + SysConts.FILE_SEPARATOR + filename;
		if (!isInBackupPath(new File(filename)))
		{
			response.sendRedirect("info/restorefail.html");
			return;
		}
		Backup bp = new Backup();
		try
		{
			bp.restore(filename);	
		}
		catch(Exception e)
		{
			// This handler alone prints the stack trace before redirecting.
			e.printStackTrace();
			response.sendRedirect("info/restorefail.html");	
			return;
		}
		response.sendRedirect("info/restoresus.html");
		return;
		
	}	
}
