/*
 * Deletes user accounts and their home directories under the configured mail directory, loads a
 * user's account settings, and reads stored mailbox usage. Home directories follow the layout
 * mailDir/domain/user. Every delete path checks the resolved directory with isUserDir before
 * calling Util.deleteDir. When USER_AUTH_TYPE is "AUTHCENTER", accounts live in the database:
 * getUserAccount uses mysqlInit, and both public delete methods then call mysqlDeleteUser, which
 * removes the user's rows and repeats the directory removal. Otherwise the account, profile and
 * module XML files in the user directory are the source.
 */
package com.dorvetix.web;

import com.dorvetix.util.SysConts;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserSpace;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class UserAccountAdmin {
	/**
	 * If loading throws, the stack trace is printed and null is returned. module.xml is used in
	 * both modes, while account.xml and profile.xml are read only outside AUTHCENTER mode.
	 */
	public static UserAccount getUserAccount(String strDomain,String strUserName){
		UserAccount ua = new UserAccount();
		String strModulePath = 
			new StringBuffer(MailMain.s_config.getMailDirPath())
			.append(System.getProperty("file.separator"))
			.append(strDomain)
			.append(System.getProperty("file.separator"))
			.append(strUserName)
			.append(System.getProperty("file.separator"))
			.append("module.xml").toString();
			
		try{
			if (MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER")){			
				ua.mysqlInit(strDomain,strUserName,true,strModulePath);
			}else{
				String strAccountPath = new StringBuffer(MailMain.s_config.getMailDirPath())
								.append(System.getProperty("file.separator"))
								.append(strDomain)
								.append(System.getProperty("file.separator"))
								.append(strUserName)
								.append(System.getProperty("file.separator"))
								.append("account.xml").toString();
				String strProfilePath = new StringBuffer(MailMain.s_config.getMailDirPath())
								.append(System.getProperty("file.separator"))
								.append(strDomain)
								.append(SysConts.FILE_SEPARATOR)
								.append(strUserName)
								.append(SysConts.FILE_SEPARATOR)
								.append("profile.xml").toString();
				ua.m_domain = strDomain;
				ua.username = strUserName;
				ua.init(strAccountPath,strProfilePath,strModulePath);
			}
			return ua;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	public static void deleteUser(String strDomain, String[] strUserNames){
		if (strUserNames == null)
			return;
			
		String strDomainPathBase=
			new StringBuffer(MailMain.s_config.getMailDirPath())
				.append(SysConts.FILE_SEPARATOR).toString();
			
		String strUserPath = "";
		File f = null;
		int iIndex = -1;
		String strTempUser = "";
		String strTempDomain = "";
		
		for(int i=0;i<strUserNames.length;i++){
			iIndex = strUserNames[i].indexOf("@");
			if (iIndex == -1 || (iIndex +1) == strUserNames[i].length())
				continue;
			strTempUser = strUserNames[i].substring(0,iIndex);
			strTempDomain = strUserNames[i].substring(iIndex + 1);
			if (strTempUser.equals("") || strTempDomain.equals(""))
				continue;
								
			strUserPath =
				new StringBuffer(strDomainPathBase)
						.append(strTempDomain)
						.append(SysConts.FILE_SEPARATOR)
						.append(strTempUser).toString();
			f = new File(strUserPath);				
			try
			{
				// The directory is removed only if its canonical path lies under mailDir/domain,
				// which must itself lie under mailDir. For example, a user of "../other" resolves
				// to mailDir/other and is skipped.
				if (isUserDir(strDomainPathBase, strTempDomain, f))
					Util.deleteDir(f);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// Database rows are removed only after all directories, and a database error is printed
		// rather than thrown.
		if (MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER")){ 
			try{
				mysqlDeleteUser(strDomain,strUserNames);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Both checks compare canonical paths, so ".." segments are resolved before the prefix test.
	 */
	private static boolean isUserDir(String strBase, String strDomain, File fUser) throws IOException {
		File fDomain = new File(new StringBuffer(strBase).append(strDomain).toString());
		return isWithin(new File(strBase), fDomain) && isWithin(fDomain, fUser);
	}
	
	private static boolean isWithin(File fBase, File f) throws IOException {
		String strBase = fBase.getCanonicalPath();
		// The trailing separator stops a sibling that shares a prefix from matching. With base
		// "/mail/ex", the path "/mail/example" fails because it does not start with "/mail/ex/",
		// and the base directory itself fails too.
		if (!strBase.endsWith(File.separator))
			strBase = strBase + File.separator;
		return f.getCanonicalPath().startsWith(strBase);
	}
	
	/**
	 * Entries here are bare user names within strDomain; mysqlDeleteUser gets them as name@domain.
	 */
	public static void deleteUserFromName(String strDomain, String[] strUserNames){
		if (strUserNames == null)
			return;
			
		String strDomainPathBase=
			new StringBuffer(MailMain.s_config.getMailDirPath())
				.append(SysConts.FILE_SEPARATOR).toString();
			
		String strUserPath = "";
		File f = null;
		int iIndex = -1;
		String strTempUser = "";
		String strTempDomain = "";
		
		for(int i=0;i<strUserNames.length;i++){
			// Each entry is taken whole as a user name within strDomain. An empty entry, or an
			// empty strDomain, skips it.
			strTempUser = strUserNames[i];
			strTempDomain = strDomain;
			if (strTempUser.equals("") || strTempDomain.equals(""))
				continue;
								
			strUserPath =
				new StringBuffer(strDomainPathBase)
						.append(strTempDomain)
						.append(SysConts.FILE_SEPARATOR)
						.append(strTempUser).toString();
			f = new File(strUserPath);				
			try
			{
				if (isUserDir(strDomainPathBase, strTempDomain, f))
					Util.deleteDir(f);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if (MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER")){ 
			try{
				String[] strFullNames = new String[strUserNames.length];
				for(int i=0;i<strUserNames.length;i++)
					strFullNames[i] = new StringBuffer(strUserNames[i]).append("@").append(strDomain).toString();
				mysqlDeleteUser(strDomain,strFullNames);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}	
	/**
	 * Deletes each user's rows from account, profile, signature and tgroup, then the home
	 * directory. A SQL exception stops the loop and propagates, and users already processed stay
	 * deleted; the connection is closed either way. Directory errors are ignored.
	 */
	private static void mysqlDeleteUser(String strDomain,
		String[] strUserNames) throws Exception{
		if (strUserNames == null)
			return;
		String strDomainPathBase=
			new StringBuffer(MailMain.s_config.getMailDirPath())
				.append(SysConts.FILE_SEPARATOR).toString();
		Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
		PreparedStatement stm = null;
		long l_lasttime = 0; 
		String sql = "";
		String strDomainPath = "";
		File f = null;
		
		int iIndex = -1;
		String strTempUser = "";
		String strTempDomain = "";
		String strUserPath = "";
		try{
			// Entries are parsed as in deleteUser, and malformed ones are skipped without touching
			// the database.
			for (int i=0;i<strUserNames.length;i++){
				iIndex = strUserNames[i].indexOf("@");
				if (iIndex == -1 || (iIndex +1) == strUserNames[i].length())
					continue;
				strTempUser = strUserNames[i].substring(0,iIndex);
				strTempDomain = strUserNames[i].substring(iIndex + 1);
				if (strTempUser.equals("") || strTempDomain.equals(""))
					continue;
								
				strUserPath =
					new StringBuffer(strDomainPathBase)
							.append(strTempDomain)
							.append(SysConts.FILE_SEPARATOR)
							.append(strTempUser).toString();
							
				sql = "delete from account where domain=? and username=?";
				stm = conn.prepareStatement(sql);
				stm.setString(1,strTempDomain);
				stm.setString(2,strTempUser);
				stm.executeUpdate();
				stm.close();
		
				sql = "delete from profile where domain=? and username=?";
				stm = conn.prepareStatement(sql);
				stm.setString(1,strTempDomain);
				stm.setString(2,strTempUser);
				stm.executeUpdate();
				stm.close();
			
				sql = "delete from signature where domain=? and username=?";
				stm = conn.prepareStatement(sql);
				stm.setString(1,strTempDomain);
				stm.setString(2,strTempUser);
				stm.executeUpdate();
				stm.close();
			
				sql = "delete from tgroup where domain=? and username=?";
				stm = conn.prepareStatement(sql);
				stm.setString(1,strTempDomain);
				stm.setString(2,strTempUser);
				stm.executeUpdate();
				stm.close();
			
					///////delete user home directory/////////
				f = new File(strUserPath);				
				try
				{
					if (isUserDir(strDomainPathBase, strTempDomain, f))
						Util.deleteDir(f);
				}catch(Exception e){
				
				}												
			}
		}finally{
			conn.close();
		}
	}	
	/**
	 * Reads two integers in the configured byte order: the byte count, kept in kilobytes by
	 * integer division (5000 bytes gives 4), and the message count. If the file is missing or
	 * short, the exception is swallowed and the defaults stand: zero sizes and 100 percent unused.
	 * The total size stays 0 here and is not taken from an account limit.
	 */
	public static UserSpace getUserSpace(String strCFPath){
		UserSpace us = new UserSpace();
		
		us.iTotalSize = 0;
		us.iUnusedSize = 0;
		us.iUsedSize = 0;
		us.iPrecUnusedSize = 100;
		us.iPrecUsedSize = 0;
	
		try{
			RandomAccessFile raf = new RandomAccessFile(strCFPath,"r");
			int iTemp = Util.ReadOSInt(raf,MailMain.s_config.getOSEngian());
			us.iUsedSize = iTemp /1024;
			iTemp = Util.ReadOSInt(raf,MailMain.s_config.getOSEngian());
			us.iMsgNum = iTemp;
			raf.close();
		}catch (Exception e){
			
		}
		return us;			
	}


	
}
