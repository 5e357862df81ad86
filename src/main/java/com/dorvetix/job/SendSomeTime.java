/*
 * Runs a background loop that releases scheduled messages. It walks every domain and user under
 * the mail directory and reads the first line of each file in the user's SOMETIME_BOX as a send
 * time in milliseconds. Once that time has passed, it moves the rest of the file into the local
 * spool. The body is copied to a temporary file and then renamed into the spool, and the source is
 * deleted only after the rename succeeds. The interval setting is reread on each pass and counted
 * in minutes.
 */
package com.dorvetix.job;

import com.dorvetix.io.ReadLineInput;
import com.dorvetix.log.Log;
import com.dorvetix.util.ByteBuffer;
import com.dorvetix.util.LongObj;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;
import com.dorvetix.web.Folder;
import com.dorvetix.web.MailMain;
import com.dorvetix.web.ServerConf;

import java.io.File;
import java.io.RandomAccessFile;

public class SendSomeTime extends Thread
{
	public SendSomeTime()
	{
	}
	
	public void run()
	{
		while(true)
		{
			// With a positive interval it scans and then sleeps that many minutes; at zero or
			// below it skips the scan and checks the setting again after 3 minutes.
			if(ServerConf.i_JOB_SENDSOMETIME > 0)
			{
				try
				{					
					MailMain.s_log.log("0", Log.LOG_LEV_MESSAGE, 1300, "start to send sometime message");
					autosend();
					MailMain.s_log.log("0", Log.LOG_LEV_MESSAGE, 1301, "success to send sometime message");
				}
				catch(Exception e){ e.printStackTrace(); } 
			}
		
			try
			{									
				if(ServerConf.i_JOB_SENDSOMETIME>0) sleep(ServerConf.i_JOB_SENDSOMETIME*1000*60); 						
				else sleep(1000*60*3);
			} catch(Exception e) {     }   
		} 
	}
	
	private void autosend()
	{
		String pathMaildir = MailMain.s_config.getMailDirPath();
		File fMaildir = new File(pathMaildir);
		if((fMaildir.exists()==false) || (fMaildir.isDirectory()==false)) return;
		
		File[] fsTemp = fMaildir.listFiles();
		if(fsTemp == null) return;	
		
		for(int i=0; i<fsTemp.length; i++)
			autosend_domain(fsTemp[i].getName());
	}

	private void autosend_domain(String domainName)
	{
		String pathDomain = new StringBuffer(MailMain.s_config.getMailDirPath()).append(SysConts.FILE_SEPARATOR).append(domainName).toString();
		File fDomain = new File(pathDomain);
		if((fDomain.exists()==false) || (fDomain.isDirectory()==false)) return;
				
		File[] fsTemp = fDomain.listFiles();
		if(fsTemp == null) return;
			
		for(int i=0; i<fsTemp.length; i++)
			try
			{
				// Exceptions are caught per user so one unreadable mailbox does not stop the scan
				// of the rest of the domain.
				autosend_user(domainName, fsTemp[i].getName());
			} catch (Exception e){}
	}

	private void autosend_user(String domainName, String userName)
	{
		String strMailFolderPath = new StringBuffer(MailMain.s_config.getMailDirPath()).append(SysConts.FILE_SEPARATOR)
				.append(domainName).append(SysConts.FILE_SEPARATOR).append(userName).append(SysConts.FILE_SEPARATOR).append(Folder.SOMETIME_BOX).toString();
						
		File fMsgs = new File(strMailFolderPath);
		if((fMsgs.exists()==false) || (fMsgs.isDirectory()==false)) return;
			
		File[] fsTemp = fMsgs.listFiles();
		if(fsTemp == null) return;
				
		for(int i=0; i<fsTemp.length; i++) sendmsg(domainName, userName, fsTemp[i]);	
	}
	
	/**
	 * Reads the schedule line and closes the file before copying and deleting, so the file is not
	 * held open while it is moved.
	 */
	private void sendmsg(String domainName, String userName, File fMsg)
	{
		long lNow = System.currentTimeMillis();
		RandomAccessFile raf = null;
		try
		{
			raf = new RandomAccessFile(fMsg,"r");
								
			byte[] szSpoolLine = null;
			long curpos = 0;
			LongObj lObj = new LongObj();
			String strValue = "";
			String[] sPairs = null;
			ByteBuffer bb = new ByteBuffer();
			byte[] temp_bs = new byte[1024];
			if((szSpoolLine = ReadLineInput.ReadLine(raf, false, lObj, bb, temp_bs)) != null)
			{
				strValue = new String(szSpoolLine);
				// The line must split on ':' into exactly two parts. "at: 12345" gives lSend
				// 12345, a time long past, so the file goes on the next pass. A value holding
				// another ':', an unparsable number or an empty file leaves lSend at 0 and the
				// file is kept unsent.
				sPairs = strValue.split(":");	
			}
			long lSend = 0;
			if(sPairs!=null && sPairs.length == 2)
			{
				lSend = 0;
				try
				{
					String sL = sPairs[1];
					sL = sL.trim();
					lSend = Long.parseLong(sL);
				}
				catch(Exception e) {e.printStackTrace();}
			}
			// The copy starts at the offset where reading the first line left the file, so the
			// schedule line is not copied into the spool.
			long lBegin = raf.getFilePointer();
			raf.close();
			
			// A send time of 0 or below never fires. A file is released on the first pass at or
			// after its time, so delivery can lag by up to one interval.
			if((lSend > 0) && (lNow >= lSend))
			{
				String fName = fMsg.getName();
				String temp_target = MailMain.s_config.getServerTempFile();
				String localspool_path = MailMain.s_config.getSpoolLocalPath();				
				
				String sourceName = fMsg.getAbsolutePath();				
				String targetName = new StringBuffer(localspool_path).append(SysConts.FILE_SEPARATOR).append(fName).toString();
				boolean bMoved = Util.copyFile(sourceName, temp_target, lBegin);
				
				File fTempTarget = new File(temp_target);
				if(bMoved)
				{
					File fTarget = new File(targetName);
					bMoved = fTempTarget.renameTo(fTarget);
				}
				// The source is removed only once its copy is in the spool; else it stays for the
				// next run.
				if(!bMoved)
				{
					fTempTarget.delete();
					return;
				}
				fMsg.delete();
				
				MailMain.s_log.log("0", Log.LOG_LEV_MESSAGE, 1308, 
					"success send sometime message("+userName+"@"+domainName+" file:"+fMsg.getAbsolutePath()+")");
			}
		} catch (Exception e){e.printStackTrace();}
	}
}
