/*
 * Thread that re-reads the domain list from conf/domains.xml every hour. For each enabled domain
 * whose NoteTime has passed and that has a NoteAddress, it sends a notice from postmaster@root to
 * that address. The notice uses the "domainnote" custom message, or default English text when that
 * message is null. When bNoteSetDisable is set, the domain is then marked disabled and saved. A
 * domain that stays enabled past its date gets a new notice on each hourly pass.
 */
package com.dorvetix.job;

import com.dorvetix.log.Log;
import com.dorvetix.mime.Message;
import com.dorvetix.util.CustomMessage;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.TMConfig;
import com.dorvetix.util.Util;
import com.dorvetix.web.CustomMessageAdmin;
import com.dorvetix.web.Domain;
import com.dorvetix.web.DomainList;
import com.dorvetix.web.EditTMConfig;
import com.dorvetix.web.MailMain;
import com.dorvetix.web.MailSession;
import com.dorvetix.web.ServerConf;
import com.dorvetix.web.UserInfo;

import java.util.Date;

public class SendDomainNote extends Thread
{
	/**
	 * Standalone launcher: sets the server path and TMConfig on MailMain, then starts the thread.
	 */
	public static void main(String[] args)
	{		
		String ss="";
		try
		{
			Date date = Util.getDateFromString("2006-2-9");
			Date curDate = new Date();
			if(curDate.compareTo(date)>0)
			{
				int i=0;
			}
			MailMain.s_config = new ServerConf();
			MailMain.s_config.conf.put("server.mailserverpath","c:\\jdmail");
			TMConfig tmc = EditTMConfig.getTMConfig();
			MailMain.m_tmc  = tmc;
			SendDomainNote sdn = new SendDomainNote();
			sdn.start();
		}catch(Exception e)
		{
			;
		}
	}
	
	/**
	 * Reset at the start of each pass and set once a notice is sent.
	 */
	private boolean m_SetDomainDisable = false;
	
	public void run()
	{
		MailMain.s_log.log("0",Log.LOG_LEV_MESSAGE,11031,"start the domain note thread");
		
		while(true)
		{
			m_SetDomainDisable = false;
			// Fetched on every pass so that template edits apply; null selects the default text in
			// DomainNote.
			CustomMessage cm = CustomMessageAdmin.getCustomMessage("domainnote");
			try
			{
				allDomainNote(cm);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
					
			try
			{
				this.sleep(3600*1000);
			}catch(Exception e)
			{
				;
			}
		}
	}
	
	private void allDomainNote(CustomMessage cm)
	{
		try
		{
			Domain tempDomain = null;
			DomainList dl = null;
			
			StringBuffer sb = new StringBuffer();
			sb.append(MailMain.s_config.getMailServerPath()).append(SysConts.FILE_SEPARATOR).append("conf");
			sb.append(SysConts.FILE_SEPARATOR).append("domains.xml");

			String strDomainsPath = sb.toString();
			dl = new DomainList();
			// The list is rebuilt from the file on each pass, so a saved disable shows up on the
			// next pass.
			dl.init(strDomainsPath,"");
	
			for(int i=0;i<dl.alDomain.size();i++)
			{
				tempDomain = (Domain) dl.alDomain.get(i);
				// Disabled domains are skipped, so a domain disabled after its notice gets no
				// further notices.
				if(tempDomain.iState==Domain.STATE_ENABLE)
				{
					DomainNote(cm,tempDomain,dl);
				}
			}
		}catch(Exception _e)
		{
			;
		}
	}
	
	private void DomainNote(CustomMessage cm,Domain tempDomain,DomainList dl)
	{
		try
		{
			// A domain needs both a non-empty NoteTime and a non-empty NoteAddress to be noticed.
			if(tempDomain.NoteTime==null)
			{
				return;
			}
			if(tempDomain.NoteTime.equals(""))
			{
				return;
			}
			if(tempDomain.NoteAddress==null)
			{
				return;
			}
			if(tempDomain.NoteAddress.equals(""))
			{
				return;
			}
			
			Date date = Util.getDateFromString(tempDomain.NoteTime);
			Date curDate = new Date();
			// Strictly after the parsed NoteTime; a NoteTime that fails to parse lands in the
			// silent catch below.
			if(curDate.compareTo(date)>0)
			{
				String strSubject = "";
				String strContent= "";
				if(cm==null)
				{
					// Default text, e.g. subject "the domain(D) was expired(T)" with ", please
					// contact with the postmaster." added for the body.
					strSubject = new StringBuffer().append("the domain(").append(tempDomain.DomainName).append(") was expired(").append(tempDomain.NoteTime).append(")").toString();
					strContent = new StringBuffer().append(strSubject).append(", please contact with the postmaster.").toString();
				}else
				{
					strSubject = new String(cm.subject);
					strContent = new String(cm.content);
					
					// The ^domain and ^time markers in the subject and body are passed to
					// Util.replace with the domain name and NoteTime.
					strSubject = Util.replace(strSubject,"^domain",tempDomain.DomainName);
					strSubject = Util.replace(strSubject,"^time",tempDomain.NoteTime);
					
					strContent = Util.replace(strContent,"^domain",tempDomain.DomainName);
					strContent = Util.replace(strContent,"^time",tempDomain.NoteTime);
				}
				UserInfo userinfo = new UserInfo();
				userinfo.domain = "root";
				userinfo.setUid("postmaster");
				
				MailSession ms = new MailSession("0",userinfo);
				com.dorvetix.mime.Message tempMsg = new com.dorvetix.mime.Message(Message.MSG_SPOOLLOCAL);
				tempMsg.setFrom("postmaster@root");
				tempMsg.setFromUser("postmaster");
				tempMsg.setSubject(strSubject);
				tempMsg.setBody(strContent);
				tempMsg.setTo(tempDomain.NoteAddress);
				tempMsg.setRealTo(tempDomain.NoteAddress);
				
				String temppath = MailMain.s_config.getTempPath();
				String temp_path = MailMain.s_config.getSpoolLocalPath();
				// Sent through the local spool as the session's domain, "root".
				tempMsg.SendMsg(ms,temppath,temp_path,ms.userinfo.domain,Message.SENDTYPE_SENDMAIL,false);
				m_SetDomainDisable = true;
				if(tempDomain.bNoteSetDisable)
				{
					// Changed in memory first; if save throws, the change is lost silently and the
					// domain stays enabled on the next pass.
					tempDomain.iState = Domain.STATE_DISABLE;
					try
					{
						dl.save(tempDomain,"edit");
					}catch(Exception _e)
					{
						;
					}

				}
				MailMain.s_log.log("0",Log.LOG_LEV_MESSAGE,11030,new StringBuffer().append("success to send note to domain(").append(tempDomain.DomainName).append(")").toString());
			}
		}catch(Exception e)
		{
			// Errors for one domain are swallowed so that allDomainNote goes on to the next
			// domain.
			;
		}
	}
}
