package com.dorvetix.util;

import com.dorvetix.log.Log;

/**
 * The server settings, read by EditTMConfig from the settings file under <root>/conf. The field
 * names are the keys of that file; the values here are the defaults for keys it lacks.
 */
public class TMConfig {
	//系统设置
	public String SYS_MAILDIR = "";
	public String SYS_DEFAULT_ENCODING = "UTF-8";
	// "AUTHCENTER" keeps accounts and domains in the database, "TXT" in the files
	public String USER_AUTH_TYPE = "TXT";
	public int LOG_LEVEL = Log.LOG_LEV_MESSAGE;
	public String SA_SPAMBOX = "postmaster@root";
	public String AV_VIRUSBOX = "postmaster@root";

	//webmail
	public String WM_URIENCODING = "UTF-8";
	public int WM_MAX_ATTACHMENT_SIZE = 5;
	public int WM_MAX_INACTIVE_INTERVAL = 310;
	public boolean WM_IE_RECORD_MAC = false;
	public boolean WM_REGUSER_DIRECT = true;
	public String WM_WINDOW_SHOWTYPE = "0";

	//短信网关设置
	public boolean WM_SMS_ENABLE = false;
	public int WM_SMS_SEND_INTERVAL = -1;
	public String WM_SMS_PORT = "com1:";
	public int WM_SMS_BAUD_RATE = 9600;
	public String WM_SMS_SMSC = "";
	public int WM_SMS_MAX_LEN = 140;

	//公文夹
	public boolean FM_ENABLE = false;
	public int FM_MAX_UPLOAD_FILESIZE = 5;

	//系统后台任务间隔
	public int JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = 1;
	public int JOB_AUTO_MAKEUSERINDEX_INTERVAL = 1;
	public int JOB_SENDSOMETIME = 10;

	//控制台
	public String CTRL_SERVER_IP = "127.0.0.1";
	public int CTRL_PORT = 9870;
	public String CTRL_USERNAME = "";
	public String CTRL_PASSWORD = "";
}
