/*
 * Background thread that empties spam and virus folders on a timer. It first clears the
 * server-wide "spambox" and "virusbox" folders of postmaster@root. It then walks the mail
 * directory's domain and user folders and clears each user's "spam" and "virus" folders through
 * MessageAdmin.deleteMsg_Folder. The interval is in hours from ServerConf; when it is not positive
 * nothing is cleaned and the thread looks again hourly.
 */
package com.dorvetix.job;

import com.dorvetix.log.Log;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserProfile;
import com.dorvetix.web.MailMain;
import com.dorvetix.web.MessageAdmin;
import com.dorvetix.web.ServerConf;
import com.dorvetix.web.UserInfo;

import java.io.File;

public class CleanSpamVirusMsg extends Thread
{
	public CleanSpamVirusMsg()
	{
		
	}
	
	public void run()
	{
		while(true)
		{
			if(ServerConf.i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL>0)
			{
				try
				{
					MailMain.s_log.log("0",Log.LOG_LEV_MESSAGE,1101,"start to clean user's spam/virus message");
					// Shares one try with the user pass, so a failure here skips the per-user
					// cleaning for this round.
					cleanServerSpamVirus();
					MailMain.s_log.log("0",Log.LOG_LEV_MESSAGE,1102,"success to clean user's spam/virus message");
					
					MailMain.s_log.log("0",Log.LOG_LEV_MESSAGE,1103,"start to clean system's spam/virus message");
					cleanUserSpamVirus();
					MailMain.s_log.log("0",Log.LOG_LEV_MESSAGE,1104,"success to clean system's spam/virus message");
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
					
			try
			{
				if(ServerConf.i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL>0)
				{
					// Hours to milliseconds, e.g. 12 gives 43,200,000 ms.
					this.sleep(ServerConf.i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL*3600*1000);
				}else
				{				
					this.sleep(3600*1000);				
				}
			}catch(Exception e)
			{
				;
			}
		}
	}
	private void cleanUserSpamVirus()
	{
		String pathMaildir = MailMain.s_config.getMailDirPath();

		File fMaildir = new File(pathMaildir);
		// A missing mail directory means nothing to clean this round.
		if(!fMaildir.exists() || !fMaildir.isDirectory())
		{
			return;
		}

		File[] fsTemp = fMaildir.listFiles();
		if(fsTemp == null)
		{
			return;
		}
		for(int i=0;i<fsTemp.length;i++)
		{
			cleanUserSpamVirus_Domain(fsTemp[i].getName());
		}
	}
	
	private void cleanUserSpamVirus_Domain(String domainName)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(MailMain.s_config.getMailDirPath());
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append(domainName);

		String pathDomain = sb.toString();

		File fDomain = new File(pathDomain);
		if(!fDomain.exists() || !fDomain.isDirectory())
		{
			return;
		}

		File[] fsTemp = fDomain.listFiles();
		if(fsTemp == null)
		{
			return;
		}
		for(int i=0;i<fsTemp.length;i++)
		{
			// There is no per-user catch here, so an unchecked exception ends the walk for this
			// round at run's catch.
			cleanUserSpamVirus_User(domainName, fsTemp[i].getName());
		}
	}
	
	private void cleanUserSpamVirus_User(String domainName,String userName)
	{
		// A throwaway UserInfo with fresh account and profile, built only to carry the domain and
		// uid into deleteMsg_Folder.
		UserInfo userinfo = new UserInfo();
		userinfo.domain = domainName;
		userinfo.setUid(userName);
		userinfo.account = new UserAccount();
		userinfo.profile = new UserProfile();

		MessageAdmin.deleteMsg_Folder(domainName,userName,userinfo,"","spam");
		MessageAdmin.deleteMsg_Folder(domainName,userName,userinfo,"","virus");
	}
	
	private void cleanServerSpamVirus()
	{
		UserInfo userinfo = new UserInfo();
		// The server-wide folders belong to the fixed mailbox postmaster@root.
		userinfo.domain = "root";
		userinfo.setUid("postmaster");
		userinfo.account = new UserAccount();
		userinfo.profile = new UserProfile();

		MessageAdmin.deleteMsg_Folder("root","postmaster",userinfo,"","spambox");
		MessageAdmin.deleteMsg_Folder("root","postmaster",userinfo,"","virusbox");
	}
}
