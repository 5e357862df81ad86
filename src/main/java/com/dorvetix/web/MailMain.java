/*
 * Boots the webmail application and routes each request to a static handler chosen by its "type"
 * parameter. init builds the shared ServerConf from the servlet init parameters, creates the logs
 * and authenticator, picks a request encoding and empties the webapp's temp directory. The first
 * service call then finishes setup from TMConfig under a class lock: paths, limits copied into
 * ServerConf statics, log levels, the session admin, i18n resources, SMS, an optional database,
 * search locks and background jobs. All of this lives in public static fields, and MailSession and
 * MessagePhraseAdmin read the config, logs, encoding and session admin through MailMain, so they
 * rely on init and that first setup having run.
 */
package com.dorvetix.web;

import com.dorvetix.api.remote.RemoteAPIServer;
import com.dorvetix.dbpool.DBInit;
import com.dorvetix.i18n.ResourceManager;
import com.dorvetix.init.ConvertFromQmail;
import com.dorvetix.init.InitTxtUser;
import com.dorvetix.job.JobManager;
import com.dorvetix.log.Log;
import com.dorvetix.mime.MimeType;
import com.dorvetix.oa.file.TFileAdmin;
import com.dorvetix.search.Engine;
import com.dorvetix.task.AllTask;
import com.dorvetix.util.SendSMS;
import com.dorvetix.util.ServerInfo;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.TMConfig;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MailMain extends HttpServlet {

	public MailMain() {
		super();
	}

	/**
	 * Shared server configuration, created fresh on each init; its conf map holds every servlet
	 * init parameter by name, and the first request's setup later fills in paths and limits.
	 */
	public static ServerConf s_config;

	/**
	 * Created and started once, by the first request's setup; MessagePhraseAdmin looks up the
	 * caller's MailSession here by HTTP session id.
	 */
	public static SessionAdmin s_sessionadmin;

	/**
	 * The webmail and API logs are created in init only while still null, so a re-initialised
	 * servlet keeps the same objects; their levels are set and their init is called later, in the
	 * first request's setup.
	 */
	public static Log s_log;
	public static Log s_ApiLog;
	public static Auth s_auth;

	/**
	 * Charset that MessagePhraseAdmin passes to Util.formatRequest when decoding parameters; init
	 * derives it from server.lang or the default locale, and the first request replaces it with
	 * the configured URI encoding.
	 */
	public static String s_os;

	/**
	 * The stream and its print stream stay null when the "log" init parameter is missing or its
	 * file can't be opened.
	 */
	public static FileOutputStream fos_log = null;

	public static PrintStream ps_log = null;
	public static Properties ads_prop = null;
	public static int s_i = 0;

	/**
	 * Assigned in the first request's setup before its resource file is loaded, so a failed load
	 * still leaves this new manager in place rather than null.
	 */
	public static ResourceManager i18n_resmgr = null;

	public static boolean bSetDefaultPath = false;

	/**
	 * Only the setup that needs the ServletConfig is done here; everything driven by TMConfig and
	 * the request's real path waits for the first call to service.
	 */
	public void init(ServletConfig config) throws ServletException {
		MessageAdmin.noop();
		FileManager.init();
		MimeType.init();
		super.init(config);

		s_config = new ServerConf();
		// Every init parameter is copied into conf under its own name; for example, a server.lang
		// parameter becomes the conf key read just below.
		Enumeration xenum = config.getInitParameterNames();
		while (xenum.hasMoreElements()) {
			String s = (String) (xenum.nextElement());
			s_config.conf.put(s, config.getInitParameter(s));
		}
		if (s_log == null) {			
			s_log = new Log("webmail");
		}
		if (s_ApiLog == null){
			s_ApiLog = new Log("api");
		}

		// A missing parameter or an unopenable file throws, and the empty catch lets init continue
		// with fos_log and ps_log still null.
		try {
			fos_log = new FileOutputStream(config.getInitParameter("log"));
			ps_log = new PrintStream(fos_log);

		} catch (Exception e) {
		}
		// A failure here is only printed, and s_auth keeps its earlier value, which is null on the
		// first start.
		try {
			s_auth = new InnerAuth();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String serverlang = (String) s_config.conf.get("server.lang");
		String str_local = Locale.getDefault().getLanguage();
		// Without server.lang, the encoding comes from the JVM's default language through
		// Util.langToEncoding; otherwise the configured string is used as given.
		if (serverlang == null) {
			s_os = Util.langToEncoding(str_local);
		} else {
			s_os = new String(serverlang);
		}

		// Builds <webapp root>/temp, adding a separator only when the real path lacks one:
		// "/srv/app/" and "/srv/app" both give "/srv/app/temp". getRealPath returns null when the
		// app isn't served from a directory, and then nothing is cleaned.
		String temp_path = config.getServletContext().getRealPath("/");
		if (temp_path != null) {
			if (temp_path.endsWith(System.getProperty("file.separator"))) {
				temp_path = new StringBuffer(String.valueOf(temp_path)).append(
						"temp").toString();
			} else {
				temp_path = new StringBuffer(String.valueOf(temp_path)).append(
						System.getProperty("file.separator")).append("temp")
						.toString();
			}
			cleanTempPath(temp_path);
		}
			// The remote API server gets the same ServletConfig and runs after the config and logs
			// exist.
			RemoteAPIServer.init(config);
			
	}
	
	/**
	 * Configuration loaded during the first request's setup; it is null until then.
	 */
	public static TMConfig m_tmc;


	public static ServerInfo m_serverinfo = new ServerInfo();


	/**
	 * The setup block runs while s_config.bSetDefaultPath is false, and it works from this
	 * request's real path. It runs under a lock, so requests that arrive together wait for the
	 * first one's setup and then find the flag set.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getRealPath("/");
		synchronized (MailMain.class) {
		if (!MailMain.s_config.bSetDefaultPath) {
			// Paths are set from this request's real path first; the temp path cleaned next and
			// every directory later built from getMailServerPath are read only after this call.
			MailMain.s_config.setDefaultPath(path);
			cleanTempPath(MailMain.s_config.getTempPath());
			TMConfig tmc = EditTMConfig.getTMConfig();
			// An empty or null SYS_MAILDIR keeps the mail dir path the config already has; one
			// trailing separator is stripped, so "/var/mail/" is stored as "/var/mail".
			if (tmc.SYS_MAILDIR != null && !tmc.SYS_MAILDIR.equals("")) {
				if (tmc.SYS_MAILDIR.endsWith(SysConts.FILE_SEPARATOR)) {
					MailMain.s_config.setMailDirPath(tmc.SYS_MAILDIR.substring(0, tmc.SYS_MAILDIR.length() - 1));
				} else {
					MailMain.s_config.setMailDirPath(tmc.SYS_MAILDIR);
				}
			}
			// These values go into static fields of ServerConf, so one copy holds for the whole
			// application.
			ServerConf.i_WM_MAX_ATTACHMENT_SIZE = tmc.WM_MAX_ATTACHMENT_SIZE;
			ServerConf.i_WM_MAX_INACTIVE_INTERVAL = tmc.WM_MAX_INACTIVE_INTERVAL;
			ServerConf.b_WM_IE_RECORD_MAC = tmc.WM_IE_RECORD_MAC;
			ServerConf.b_WM_REGUSER_DIRECT = tmc.WM_REGUSER_DIRECT;
			ServerConf.s_WM_WINDOW_SHOWTYPE = tmc.WM_WINDOW_SHOWTYPE;
			ServerConf.SA_SPAMBOX = tmc.SA_SPAMBOX;
			ServerConf.AV_VIRUSBOX = tmc.AV_VIRUSBOX;
			ServerConf.i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = tmc.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL;
			ServerConf.i_JOB_AUTO_MAKEUSERINDEX_INTERVAL = tmc.JOB_AUTO_MAKEUSERINDEX_INTERVAL;
			ServerConf.i_JOB_SENDSOMETIME = tmc.JOB_SENDSOMETIME;
			ServerConf.s_Default_Encoding = tmc.SYS_DEFAULT_ENCODING;
			// Replaces the encoding chosen in init, so later requests decode parameters with the
			// configured URI encoding.
			s_os=tmc.WM_URIENCODING;
			m_tmc = tmc;
			// Each log gets its level before its init is called.
			s_log.setLevel(tmc.LOG_LEVEL);
			s_log.init();
			s_ApiLog.setLevel(tmc.LOG_LEVEL);
			s_ApiLog.init();
			// The null check keeps a repeated setup pass from creating and starting a second
			// session admin.
			if (s_sessionadmin == null)
    {
        s_sessionadmin = new SessionAdmin();
        s_sessionadmin.start();
    }
	/***********************************************************/
	//  Lang
	/**********************************************************/
	
			String sResFilePath = new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).append(
					SysConts.FILE_SEPARATOR).append("conf").append(SysConts.FILE_SEPARATOR).append(
					"resource").toString();

			// The resource directory and its resource.conf sit under <mail server
			// path>/conf/resource; a load failure is printed and setup goes on.
			String sResFile = new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).append(
					SysConts.FILE_SEPARATOR).append("conf").append(SysConts.FILE_SEPARATOR).append(
					"resource").append(SysConts.FILE_SEPARATOR).append("resource.conf").toString();
			try {
				i18n_resmgr = new ResourceManager();
				i18n_resmgr.load(sResFilePath, sResFile);
			} 
			catch (Exception e) {
				e.printStackTrace(); 
			}
	/***********************************************************/
	//  SMS
	/**********************************************************/		
			ServerConf.i_WM_SMS_SEND_INTERVAL = tmc.WM_SMS_SEND_INTERVAL;
			ServerConf.b_WM_SMS_ENABLE = tmc.WM_SMS_ENABLE;
			MailMain.s_config.s_WM_SMS_PORT = tmc.WM_SMS_PORT;
			MailMain.s_config.i_WM_SMS_BAUD_RATE = tmc.WM_SMS_BAUD_RATE;
			MailMain.s_config.str_WM_SMS_SMSC = tmc.WM_SMS_SMSC;	
			ServerConf.i_FM_MAX_UPLOAD_FILESIZE = tmc.FM_MAX_UPLOAD_FILESIZE;
			ServerConf.b_FM_ENABLE = tmc.FM_ENABLE;
			ServerConf.i_CTRL_PORT = tmc.CTRL_PORT;
			ServerConf.s_CTRL_USERNAME = tmc.CTRL_USERNAME;
			ServerConf.s_CTRL_PASSWORD = tmc.CTRL_PASSWORD;
			ServerConf.s_CTRL_SERVER_IP = tmc.CTRL_SERVER_IP;
			// A non-positive maximum falls back to 140: 0 or -1 gives 140, while 160 stays 160.
			if (tmc.WM_SMS_MAX_LEN <= 0) {
				MailMain.s_config.i_SMS_MAX_LEN = 140;
			} else {
				MailMain.s_config.i_SMS_MAX_LEN = tmc.WM_SMS_MAX_LEN;
			}	
			// The SMS sender is constructed only when SMS is enabled and a non-empty SMSC value is
			// configured.
			if (ServerConf.b_WM_SMS_ENABLE) {
				if (!MailMain.s_config.str_WM_SMS_SMSC.equals("")) {
					new SendSMS();
				}
			}
				try {	
					// The database pool is initialised and tested only for AUTHCENTER
					// authentication; any failure is logged at error level with code 1200 and does
					// not stop the setup.
					if (m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER")) {
						DBInit.init();
						DBInit.test();
					}
				} 
				catch (Exception e) {
					s_log.log("0",Log.LOG_LEV_ERROR,1200,e.getMessage());
				}
	/****************************************************************
	 * 初始化查找引擎
	 ***************************************************************/				
				String sLockDir = new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).append(SysConts.FILE_SEPARATOR).append("locks").append(SysConts.FILE_SEPARATOR).append("search").toString();
				// The search lock directory is <mail server path>/locks/search. mkdir creates only
				// this last level, and an existing directory is emptied so that no lock files from
				// an earlier run remain.
				File flock = new File(sLockDir);

				if (!flock.exists()){
					flock.mkdir();
				}
				else{
					Util.cleanDir(flock);								
				}
				// The lock directory is published as Lucene's lockDir system property before the
				// engine cleans its lock file and the jobs start.
				System.setProperty("org.apache.lucene.lockDir", sLockDir);				
				Engine.cleanLockFile();
				// Background jobs start last, after the config, logs, database and search locks
				// are in place.
				JobManager.startAllJob();  
		}
		}
		// A missing or unmatched type falls through every branch and writes no response. "savetmc"
		// and "msavelistener" both go to EditTMConfig.save.
		String type = request.getParameter("type");
		// A null type becomes empty so the equals checks below can't throw.
		if (type == null)
			type = "";
		
		if(type.equals("login")){ Login.login(request,response); }
		else if(type.equals("logout")){ Logout.doGet(request,response); } 
		else if(type.equals("showmsg")){ ShowMsg.show(request,response); } 
		else if(type.equals("msgcontent")){ MsgContent.show(request,response); }
		else if(type.equals("sendmail")){ SendMail.doPost(request,response,SendMail.ACTION_SENDMAIL); } 
		else if(type.equals("sendsometime")){ SendMail.doPost(request,response,SendMail.ACTION_SENDSOMETIME);	} 
		else if(type.equals("savedraft")){ SendMail.doPost(request,response,SendMail.ACTION_SAVEDRAFT); } 
		else if(type.equals("preview")){ SendMail.doPost(request,response,SendMail.ACTION_PREVIEW); }
		else if(type.equals("composerindex")) { ComposerIndex.show(request,response); }
		else if(type.equals("resend")) { SendMail.resend(request,response); }
		else if(type.equals("vieworg")){ ViewOrg.show(request,response); }
		else if(type.equals("index")) { response.sendRedirect("login.jsp"); }
		else if(type.equals("gf")) { GetFile.getfile(request,response); }
		else if(type.equals("profile")) { Profile.update(request,response); }
		else if(type.equals("changepwd")) { ChangePwd.change(request,response); }
		else if(type.equals("saveaddr")) { EditAddress.edit(request,response); }
		else if(type.equals("deladdr")) { EditAddress.del(request,response); }
		else if(type.equals("deladdrfolder")) { EditAddress.delfoler(request,response); }
		else if(type.equals("addfolder")) { EditFolder.add(request,response); }
		else if(type.equals("renamefolder")) { EditFolder.rename(request,response); }
		else if(type.equals("delfolder"))  { EditFolder.del(request,response); }
		else if(type.equals("editfilter")) { EditFilter.doPost(request,response); }
		else if(type.equals("delfilter")) { EditFilter.del(request,response); }
		else if(type.equals("msaveuser")) { EditUserAccount.save(request,response); }
		else if(type.equals("msavedomain")) { EditDomain.save(request,response); }
		else if(type.equals("savetmc")) { EditTMConfig.save(request,response); }
		else if(type.equals("reguser")) { RegUser.save(request,response); }
		else if(type.equals("mnewbackup")) { BackupAdmin.save(request,response); }
		else if(type.equals("muploadbackup")) { BackupAdmin.upload(request,response); }
		else if(type.equals("mrestorebackup")) { BackupAdmin.restore(request,response); }
		else if(type.equals("msaveusergroup")) { EditUserGroup.save(request,response); }
		else if(type.equals("msavelic")) { EditLicence.save(request,response); }
		else if(type.equals("msavebwlist")) { EditBWAddress.save(request,response); }		
		else if(type.equals("savepop3agent")) { POP3AgentAdmin.edit(request,response); }
		else if(type.equals("delpop3agent")) { POP3AgentAdmin.del(request,response); }
		else if(type.equals("msavecert")) { CertAdmin.edit(request,response); }
		else if(type.equals("mdelcert")) { CertAdmin.del(request,response); }
		else if(type.equals("msavecm")) { CustomMessageAdmin.edit(request,response); }	
		else if(type.equals("mdelcm")) { CustomMessageAdmin.del(request,response); }
		else if(type.equals("msavelistener")) { EditTMConfig.save(request,response); }
		else if(type.equals("search")) { Engine.service(request,response,false); }
		else if(type.equals("adsearch")) { Engine.service(request,response,true); }
		else if(type.equals("savemailaddr")) { EditAddress.addFromMailAddress(request,response);}
		else if(type.equals("savemailbl")) { EditBWAddress.addFromMailAddress(request,response);	}	
		else if(type.equals("savemessagephrase")) { MessagePhraseAdmin.edit(request,response);	}	
		else if(type.equals("delmessagephrase")) { MessagePhraseAdmin.del(request,response); }
		else if(type.equals("file_upload")) { TFileAdmin.uploadFile(request,response); }
		else if(type.equals("printview")) { ShowMsg.printview(request,response);	}
		else if(type.equals("refreshclient")) { RefreshClient.refresh(request,response); }
		else if(type.equals("testsms")) { new TestSMS().service(request,response); }
		else if(type.equals("inittxtuser_upload")) { InitTxtUser.upload(request,response); }
		else if(type.equals("inittxtuser_create")) { InitTxtUser.create(request,response); }
		else if(type.equals("att2netdisk")) { GetFile.att2netdisk(request,response); }
		else if(type.equals("convertqmail")) { ConvertFromQmail.doConvert(request,response); }
		else if(type.equals("msavepatchuser")) { EditUserAccount.savepatch(request,response); }
		else if(type.equals("mresetuserspace")) { EditUserAccount.resetuserspace(request,response); }
		else if(type.equals("mregtaskagree")) { AllTask.regtaskagree(request,response); }
		else if(type.equals("inaddr")) { InAddr.upload(request,response); }
		else if(type.equals("init")) { response.sendRedirect("/"); }
		else if(type.equals("api")) { RemoteAPIServer.service(request,response);	}
		
	}

	public void notype(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{

	}


	/**
	 * Deletes each entry inside the directory through Util.deleteDir but keeps the directory
	 * itself. If the directory doesn't exist, listFiles returns null, the loop throws, and the
	 * empty catch turns that into no action.
	 */
	private void cleanTempPath(String temp_path) {
		File file = new File(temp_path);
		try {
			File files[] = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				Util.deleteDir(files[i]);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fills server.temppath and server.logpath in conf from rootPath, only when a key is present
	 * but blank; absent keys stay absent. rootPath is appended without a separator, so "/srv/app/"
	 * gives "/srv/app/temp" and "/srv/app/temp/log".
	 */
	private void setDefaultPath(String rootPath) {
		String strTemp = "";
		strTemp = (String)this.s_config.conf.get("server.temppath");
		if (strTemp != null) {
			strTemp = strTemp.trim();
			if (strTemp.equals("")) {
				strTemp = new StringBuffer(String.valueOf(rootPath)).append("temp").toString();
				this.s_config.conf.put("server.temppath", new String(strTemp));
			}
		}
		strTemp = (String)this.s_config.conf.get("server.logpath");
		if (strTemp != null) {
			strTemp = strTemp.trim();
			if (strTemp.equals("")) {
				strTemp = new StringBuffer(String.valueOf(rootPath)).append("temp").append(
						SysConts.FILE_SEPARATOR).append("log").toString();
				this.s_config.conf.put("server.logpath", new String(strTemp));
			}
		}
		strTemp = (String)this.s_config.conf.get("server.logpath");
		if (strTemp != null) {
			strTemp = strTemp.trim();
			if (strTemp.equals("")) {
				strTemp = new StringBuffer(String.valueOf(rootPath)).append("temp").append(
						SysConts.FILE_SEPARATOR).append("log").toString();
				this.s_config.conf.put("server.logpath", new String(strTemp));
			}
		}
	}

	/**
	 * @return servlet information.
	 */
	public String getServletInfo() {
		return "ListMail Information";
	}

}
