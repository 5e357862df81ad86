/*
 * Background thread that rebuilds the mail search index for every user. It walks the mail
 * directory's domain folders, then each domain's user folders, and builds a UserInfo for each
 * user. It prepares a temp folder "<temp>/<uid>@<domain>/search", takes the user lock, calls
 * Engine.makeIndex, unlocks and passes the temp folder to Util.deleteDir. The interval is in
 * hours, from ServerConf; when it is not positive no index is built and the thread looks again
 * every hour.
 */
package com.dorvetix.job;

import com.dorvetix.log.Log;
import com.dorvetix.search.Engine;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserProfile;
import com.dorvetix.util.Util;
import com.dorvetix.web.MailMain;
import com.dorvetix.web.ServerConf;
import com.dorvetix.web.UserInfo;

import java.io.File;

public class AutoMakeUserIndex extends Thread
{
	public AutoMakeUserIndex()
	{
		
	}
	
	public void run()
	{
		while(true)
		{
			// The interval is read on every pass, so a changed setting applies after the next
			// wake-up.
			if(ServerConf.i_JOB_AUTO_MAKEUSERINDEX_INTERVAL>0)
			{
				try
				{
					MailMain.s_log.log("0",Log.LOG_LEV_MESSAGE,1110,"start to make user's mail search index");
					MailMain.s_log.log("0",Log.LOG_LEV_MESSAGE,1112,"success to make user's mail search indexe");
					MailMain.s_log.log("0",Log.LOG_LEV_MESSAGE,1113,"start to make user's mail search indexe");
					makeUserIndex();
					MailMain.s_log.log("0",Log.LOG_LEV_MESSAGE,1114,"success to make user's mail search index");
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
					
			try
			{
				if(ServerConf.i_JOB_AUTO_MAKEUSERINDEX_INTERVAL>0)
				{
					// Hours to milliseconds, e.g. 24 gives 24*3600*1000 = 86,400,000 ms.
					this.sleep(ServerConf.i_JOB_AUTO_MAKEUSERINDEX_INTERVAL*3600*1000);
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
	
	
	private void makeUserIndex()
	{
		String pathMaildir = MailMain.s_config.getMailDirPath();

		File fMaildir = new File(pathMaildir);
		// A missing mail directory just ends this pass.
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
			// Each entry name is taken as a domain; entries that are not directories are dropped
			// in makeUserIndex_Domain.
			makeUserIndex_Domain(fsTemp[i].getName());
		}
	}
	
	private void makeUserIndex_Domain(String domainName)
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
			// A failure for one user is ignored so the remaining users are still indexed.
			try
			{
				makeUserIndex_User(domainName, fsTemp[i].getName());
			}catch(Exception e)
			{
				;
			}
		}
	}
	
	private void makeUserIndex_User(String domainName,String userName) throws Exception
	{
		UserInfo userinfo = new UserInfo();
		userinfo.domain = domainName;
		userinfo.setUid(userName);
		userinfo.account = new UserAccount();
		userinfo.profile = new UserProfile();
		
		String prefix = MailMain.s_config.getServerTempPath();		
		StringBuffer sbPath = new StringBuffer(String.valueOf(prefix));
		sbPath.append(SysConts.FILE_SEPARATOR).append(userinfo.getUid()).append("@").append(userinfo.domain);
		String tempBase = sbPath.toString();
	
		File tempfilepath = new File(tempBase);		
		// mkdir creates only the last level, so the server temp path must already exist.
		if(!tempfilepath.exists() || !tempfilepath.isDirectory())
		{
			tempfilepath.mkdir();
		}
		
		sbPath = new StringBuffer(tempBase);
		sbPath.append(SysConts.FILE_SEPARATOR).append("search");
		tempBase = sbPath.toString();
		File file = new File(tempBase);
		if(!file.exists() || !file.isDirectory())
		{
			file.mkdir();
		}
		// Without the lock the user is skipped until the next pass; only the temp folder is
		// removed.
		boolean bLock = userinfo.LockUserInout();
		if(bLock)
		{
			try
			{
				Engine.makeIndex(userinfo,tempBase);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			// Reached even when makeIndex throws, because that exception is caught above, so the
			// lock is not left held.
			userinfo.UnLockUserInout();
			Util.deleteDir(tempfilepath);
		}else
		{
			Util.deleteDir(tempfilepath);
		}
	}
}
