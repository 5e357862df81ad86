/*
 * Holds the web server's settings: a Properties map read through getters that return "" for
 * missing keys, plus static tuning values shared across the process, such as session idle seconds,
 * attachment megabytes, SMS settings and job intervals. setDefaultPath fills empty path keys from
 * a base directory and derives the domains, backup and certificate log paths from
 * server.mailserverpath. It then creates the certificate log directory and loads native libraries,
 * which sets OSType. The accounts, spool and temp path getters build their value from
 * server.mailserverpath on first call and cache it, so that key must be set before they are first
 * called.
 */
package com.dorvetix.web;

import com.dorvetix.util.SysConts;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;

public class ServerConf{
	/**
	 * Every getter casts its value to String, so only string values should be put here.
	 */
	public Properties conf = null;
	/**
	 * Overwritten with the current server.mailserverpath value each time one of the lazy path
	 * getters builds its cache.
	 */
	public String MailServerPath = "m:\\turbomail";
	public String DomainsPath = "";
	/**
	 * Cached result of getMailDirPath; null means not yet built, and setMailDirPath can preset it.
	 */
	public String MailDirPath = null;
	public String SpoolLocalPath = null;
	public String SpoolMessagePath = null;
	/**
	 * Codes returned by getOSEngian.
	 */
	private static int BIG_ENGIAN = 0;
	private static int LITTLE_ENGIAN = 1;
	public static String version = "3.4.2";
	public static String buildtime = "200509241210";
	/**
	 * Filled once by the static block below; stays "" if the local address lookup throws.
	 */
	public static String m_ServerHost = "";
	public static String s_Default_Encoding = "GBK";
	/**
	 * Megabytes; converted to bytes by getMaxAttachSize.
	 */
	public static int i_WM_MAX_ATTACHMENT_SIZE = 5;
	/**
	 * Seconds of idle time; converted to milliseconds by getSessionTimeout.
	 */
	public static int i_WM_MAX_INACTIVE_INTERVAL = 310;
	public static boolean b_WM_IE_RECORD_MAC = false;
	public static boolean b_WM_REGUSER_DIRECT = true;
	public static String s_WM_WINDOW_SHOWTYPE = "0";//显示类型

	//短信网关设置
	public static int i_WM_SMS_SEND_INTERVAL = -1;
	public static boolean b_WM_SMS_ENABLE = false;
	public String s_WM_SMS_PORT = "com1:";
	public int i_WM_SMS_BAUD_RATE = 9600;
	public String str_WM_SMS_SMSC = "";
	public int i_SMS_MAX_LEN = 140;

	//公文夹相关的参数
	public static int i_FM_MAX_UPLOAD_FILESIZE = 5;
	public static boolean b_FM_ENABLE = false;
	
	//系统后台任务间隔
	public static int i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = 1 ;
	public static int i_JOB_AUTO_MAKEUSERINDEX_INTERVAL = 1 ;
	public static int i_JOB_SENDSOMETIME = 10 ;
	
	//控制台
	public static int i_CTRL_PORT = 9870 ;
	public static String s_CTRL_USERNAME = "" ;
	public static String s_CTRL_PASSWORD = "" ;
	public static String s_CTRL_SERVER_IP = "" ;
	
	//系统设置
	public static String AV_VIRUSBOX = "postmaster@root";
	public static String SA_SPAMBOX = "postmaster@root";
	public static int UsersPerPage = 100;//每页列表的用户数
	/**
	 * Overwritten by initLibrary from the path separator: 1 when it is a backslash, else 2.
	 */
	public static int OSType = 1;//操作系统类型，1 WINDOWS, 2 LINUX
	
	static {
	    // Any exception is swallowed, so class initialisation does not fail when the host address
	    // cannot be resolved.
	    try {
	        m_ServerHost = InetAddress.getLocalHost().getHostAddress();
	    }catch(Exception e) {
	    }
	}
	
	public ServerConf(){
		conf = new Properties();
	}

	public String getTempPath(){
		String value = (String)conf.get("server.temppath");
		if (value == null)
			return "";
		return value;
	}
	
	public String getLogPath() {
		String value = (String)conf.get("server.logpath");
		if (value == null)
			return "";
		return value;
	}

	public long getSessionTimeout(){
		long temp_l = 0;
		// Zero or negative falls back to 300000 ms; otherwise seconds become milliseconds, e.g.
		// 310 gives 310000. The product is computed in int before widening, so values above
		// 2147483 wrap.
		if(i_WM_MAX_INACTIVE_INTERVAL <= 0){
		  temp_l = 300000;
		}
		else{
		  temp_l = i_WM_MAX_INACTIVE_INTERVAL*1000;
		}
		return temp_l;
	}
	
	public String getDomainsPath() {
		String value = (String)conf.get("server.domainspath");
		if (value == null)
			return "";
		return value;
	}
	
	public String getBackupPath() {
		String value = (String)conf.get("server.backuppath");
		if (value == null)
			return "";
		return value;
	}
	
	public String getCertManagerLog() {
		String value = (String)conf.get("server.certmanagerlog");
		if (value == null)
			return "";
		return value;
	}
	
	public String getMailServerPath() {
		String value = (String)conf.get("server.mailserverpath");
		if (value == null)
			return "";
		return value;
	}

	/**
	 * The match ignores case; a missing key or any value other than BIG_ENGIAN yields
	 * LITTLE_ENGIAN (1).
	 */
	public int getOSEngian() {
		String value = (String)conf.get("server.osengian");
		if (value == null) 
			value = "LITTLE_ENGIAN";
		if (value.toUpperCase().equals("BIG_ENGIAN"))
			return BIG_ENGIAN;
		return LITTLE_ENGIAN;
	}
	
	public void setMailDirPath(String newMaildir) {
		MailDirPath = newMaildir;
	}
	
	public String getMailDirPath() {
		if(MailDirPath != null) {
			return MailDirPath;
		}
		// Once built, the result is reused even if server.mailserverpath later changes.
		MailServerPath = (String)conf.get("server.mailserverpath");
		MailDirPath = new StringBuffer(String.valueOf(MailServerPath)).append(SysConts.FILE_SEPARATOR).append("accounts").toString();
		return MailDirPath;
	}
	public String getSpoolLocalPath() {
		if(SpoolLocalPath != null) {
			return SpoolLocalPath;
		}
		MailServerPath = (String)conf.get("server.mailserverpath");
		// Yields <mailserverpath>/spool/local, cached like getMailDirPath.
		SpoolLocalPath = new StringBuffer(String.valueOf(MailServerPath)).append(SysConts.FILE_SEPARATOR).append("spool").append(SysConts.FILE_SEPARATOR).append("local").toString();
		return SpoolLocalPath;
	}
	public String getSpoolMessagePath() {
		if(SpoolMessagePath != null) {
			return SpoolMessagePath;
		}
		MailServerPath = (String)conf.get("server.mailserverpath");
		SpoolMessagePath = new StringBuffer(String.valueOf(MailServerPath)).append(SysConts.FILE_SEPARATOR).append("spool").append(SysConts.FILE_SEPARATOR).append("message").toString();
		return SpoolMessagePath;
	}
	
	/**
	 * Cache for getServerTempPath, built on first call.
	 */
	private String ServerTempPath = null;
	
	public String getServerTempPath(){
		if(ServerTempPath != null) {
			return ServerTempPath;
		}
		MailServerPath = (String)conf.get("server.mailserverpath");
		ServerTempPath = new StringBuffer(String.valueOf(MailServerPath)).append(SysConts.FILE_SEPARATOR).append("temp").toString();
		return ServerTempPath;
	}
	
	/**
	 * Serial appended to temp file names; read and changed only inside the synchronized block
	 * below.
	 */
	private int m_iSerail = 0;
	
	public String getServerTempFile(){
		String strPath = getServerTempPath();
		if(strPath == null){
			return null;
		}
		
		String filename = "";
		
		synchronized (this)
        {
          // Wraps the serial back to 0 once it passes 20000000.
          if (m_iSerail > 20000000)
            m_iSerail = 0;

          // Millis and serial are joined with no separator, e.g. millis 1000 and serial 7 give
          // "wm.10007". The lock keeps two calls in the same millisecond from getting the same
          // serial.
          filename = new StringBuffer("wm.").append(String.valueOf(System.currentTimeMillis())).append(m_iSerail).toString();
          m_iSerail += 1;
        }
		strPath = new StringBuffer(strPath).append(SysConts.FILE_SEPARATOR).append(filename).toString();
		return strPath;
	}
	
	public int getMaxAttachSize(){
		int iTemp = 0;
		// Zero or negative returns -1; otherwise megabytes become bytes, e.g. 5 gives 5242880.
		// Values above 2047 overflow int.
		if(i_WM_MAX_ATTACHMENT_SIZE <= 0){
		  return -1;
		}
		iTemp = i_WM_MAX_ATTACHMENT_SIZE*1024*1024;
		return iTemp;
	}
	
	/**
	 * Set to true by setDefaultPath.
	 */
	public boolean bSetDefaultPath = false;
	
	/**
	 * curPath is concatenated as is, so it must end with a separator; "/app/" gives a default temp
	 * path of "/app/temp". Temp, log path, log file and mail server path are filled only when
	 * empty, each default built on the value before it. The domains, backup and certificate log
	 * keys are set on every call.
	 */
	public void setDefaultPath(String curPath){
		String dp = "";
		String strTemp = (String)conf.get("server.temppath");
		if (strTemp == null)
			strTemp = "";
		if (strTemp.equals("")) {
			dp = new StringBuffer(String.valueOf(curPath)).append("temp").toString();
			conf.put("server.temppath", dp);
		}
		// Reads the key back, so a configured temp path rather than the default is the base for
		// the log default.
		dp = getTempPath();
		
		//log path
		strTemp = (String)conf.get("server.logpath");
		if (strTemp == null)
			strTemp = "";
		if (strTemp.equals("")) {
			dp = new StringBuffer(dp).append(SysConts.FILE_SEPARATOR).append("log").toString();
			conf.put("server.logpath", dp);
		}
		dp = getLogPath();
		//log file
		strTemp = (String)conf.get("log");
		if (strTemp == null)
			strTemp = "";
		
		if (strTemp.equals("")) {
			dp = new StringBuffer(dp).append(SysConts.FILE_SEPARATOR).append("webmail.log").toString();
			conf.put("log", dp);
		}

		strTemp = (String)conf.get("server.mailserverpath");
		if (strTemp == null)
			strTemp = "";
		if (strTemp.equals("")) {
			// Defaults to three directory levels above curPath.
			dp = new StringBuffer(String.valueOf(curPath)).append("..").append(SysConts.FILE_SEPARATOR).append("..").append(SysConts.FILE_SEPARATOR).append("..").toString();
			conf.put("server.mailserverpath", dp);
		}
		dp = getMailServerPath();
		//Domains Path
		String strDomainsPath = new StringBuffer(dp).append(SysConts.FILE_SEPARATOR).append("conf").append(SysConts.FILE_SEPARATOR).append("domains.xml").toString();
		conf.put("server.domainspath", strDomainsPath);
		
		//Backup Path
		String strBackupPath = new StringBuffer(dp).append(SysConts.FILE_SEPARATOR).append("backup").toString();
		conf.put("server.backuppath", strBackupPath);
		
		//Certificate Manager Log File
		bSetDefaultPath = true;
		String CertManagerLog = new StringBuffer(dp).append(SysConts.FILE_SEPARATOR).append("logs").append(SysConts.FILE_SEPARATOR).append("cert").toString();
		File filePath = new File(CertManagerLog);
		// A plain file at this name is replaced by a directory. mkdir creates only the last level,
		// so <mailserverpath>/logs must already exist.
		if(filePath.exists()){
			if(filePath.isFile()){
				filePath.delete();
				filePath.mkdir();
			}
		}else{
			filePath.mkdir();
		}
		
		CertManagerLog = new StringBuffer(CertManagerLog).append(SysConts.FILE_SEPARATOR).append("CertManager.log").toString();
		conf.put("server.certmanagerlog", CertManagerLog);
		
		// Must run after server.mailserverpath is set, because every library is resolved relative
		// to it.
		initLibrary();
	}
	
	private void initLibrary(){
		String mailroot = getMailServerPath();
		File testFile = null;
		String dllPath = null;
		// The separator decides the platform: a backslash loads the .dll set, anything else the
		// .so set.
		if( SysConts.FILE_SEPARATOR.equals("\\") ){//windows
			dllPath = new StringBuffer(mailroot).append("\\libeay32.dll").toString();
			testFile = new File(dllPath);
			// Each library is loaded in turn and skipped when absent; System.load throws
			// UnsatisfiedLinkError on a file that cannot be loaded, and nothing here catches it.
			if(testFile.exists() && testFile.isFile()){
				System.load(dllPath);
			}
			
			dllPath = new StringBuffer(mailroot).append("\\ssleay32.dll").toString();
			testFile = new File(dllPath);
			if(testFile.exists() && testFile.isFile()){
				System.load(dllPath);
			}
			
			dllPath = new StringBuffer(mailroot).append("\\CertManager.dll").toString();
			testFile = new File(dllPath);
			if(testFile.exists() && testFile.isFile()){
				System.load(dllPath);
			}
			
			dllPath = new StringBuffer(mailroot).append("\\libgnokii.dll").toString();
			testFile = new File(dllPath);
			if(testFile.exists() && testFile.isFile()){
				System.load(dllPath);
			}
			
			dllPath = new StringBuffer(mailroot).append("\\SendSMS.dll").toString();
			testFile = new File(dllPath);
			if(testFile.exists() && testFile.isFile()){
				System.load(dllPath);
			}
			OSType = 1;
		}else{
			dllPath = new StringBuffer(mailroot).append("/certmanager.so").toString();
			testFile = new File(dllPath);
			if(testFile.exists() && testFile.isFile()){
				System.load(dllPath);
			}
			
			dllPath = new StringBuffer(mailroot).append("/SendSMS.so").toString();
			testFile = new File(dllPath);
			if(testFile.exists() && testFile.isFile()){
				System.load(dllPath);
			}
			OSType = 2;
		}
	}
	
}
