/*
 * Runs a background loop that drains the SMS spool directory. Each spooled file is opened as an
 * SMS message, and its FILTER header picks the recipients and the text. Every resulting number is
 * normalized and handed to the util-level sender over the configured port and baud rate. Messages
 * tied to a mail filter take their text from that filter's "message" action, with ^FROM, ^TIME,
 * ^SUBJECT and ^TEXT filled in from the mail; plain-text messages carry their own number list and
 * body. All settings come from the static MailMain and ServerConf state, which must be loaded
 * before run or send is called, and main does that setup for a single pass.
 */
package com.dorvetix.job;

import com.dorvetix.filter.Action;
import com.dorvetix.filter.Filter;
import com.dorvetix.filter.FilterList;
import com.dorvetix.log.Log;
import com.dorvetix.mime.HeaderPair;
import com.dorvetix.mime.Message;
import com.dorvetix.util.MailCoder;
import com.dorvetix.util.TMConfig;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.Util;
import com.dorvetix.web.EditTMConfig;
import com.dorvetix.web.FilterAdmin;
import com.dorvetix.web.MailMain;
import com.dorvetix.web.ServerConf;
import com.dorvetix.web.UserAccountAdmin;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class SendSMS extends Thread
{
	/**
	 * One sender instance is kept per thread and reused for every number sent by sendSMS; testSMS
	 * builds its own instead.
	 */
	com.dorvetix.util.SendSMS m_sms =  new com.dorvetix.util.SendSMS();
	public SendSMS()
	{
	}
	
	public void run()
	{
		MailMain.s_log.log("0", Log.LOG_LEV_MESSAGE, 1208, "start to SendSMS thread");
		// The settings are reread on every pass, so enabling SMS or changing the interval takes
		// effect once the current sleep ends. With SMS on and a positive interval it sends and
		// then sleeps that many seconds; with SMS on but the interval at zero or below it only
		// sleeps 10 seconds; with SMS off it sleeps 100 seconds.
		while(true) 
		{							 
			if(ServerConf.b_WM_SMS_ENABLE == true) 
			{
				if(ServerConf.i_WM_SMS_SEND_INTERVAL>0) 
				{
					try
					{
						// An exception from send is printed and swallowed so the loop keeps going,
						// and any spool files not yet reached stay for the next pass.
						MailMain.s_log.log("0", Log.LOG_LEV_MESSAGE, 1201, "start to send SMS");						
						send();						
						MailMain.s_log.log("0", Log.LOG_LEV_MESSAGE, 1202, "success to send SMS");
					}
					catch(Exception e){ e.printStackTrace(); }   
				}
				try
				{
					if(ServerConf.i_WM_SMS_SEND_INTERVAL>0) sleep(ServerConf.i_WM_SMS_SEND_INTERVAL * 1000); 						
					else sleep(1000*10);
				} catch(Exception e) { }
			}
			else
			{
				try
				{
					sleep(1000*100);  //do nothing					
				} catch(Exception e) { }     				
			}
		} 						
	} 		
	
	/**
	 * Standalone single pass: it builds a ServerConf rooted at a fixed local install path, copies
	 * limits and mailbox names from the TMConfig and creates the log, because send reads
	 * MailMain.s_config and logs through MailMain.s_log. A failure in setup is printed and the
	 * send is still tried.
	 */
	public static void main(String[] args)
	{
		try
		{
			MailMain.s_config = new ServerConf();
			MailMain.s_config.MailServerPath = "E:\\turbomail\\turbomail-app";
			MailMain.s_config.conf.put("server.mailserverpath", "E:\\turbomail\\turbomail-app");
			MailMain.s_config.setDefaultPath("E:\\turbomail\\turbomail-app\\web\\webapps\\ROOT");
						
			TMConfig tmc = EditTMConfig.getTMConfig();
			MailMain.s_config.i_WM_MAX_ATTACHMENT_SIZE = tmc.WM_MAX_ATTACHMENT_SIZE; 
			MailMain.s_config.i_WM_MAX_INACTIVE_INTERVAL = tmc.WM_MAX_INACTIVE_INTERVAL; 
			MailMain.s_config.SA_SPAMBOX = tmc.SA_SPAMBOX;
			MailMain.s_config.AV_VIRUSBOX = tmc.AV_VIRUSBOX; 
			MailMain.s_config.i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = tmc.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL; 
			
			MailMain.m_tmc = tmc;			
			MailMain.s_log = new Log("webmail");
			MailMain.s_log.setLevel(tmc.LOG_LEVEL);
			MailMain.s_log.init();						
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			SendSMS ss = new SendSMS();
			ss.send();						
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Each regular file in the spool is opened as MSG_SPOOLSMS and deleted after handling, whether
	 * Open returned nonzero, the FILTER header was empty or the send threw, so a handled file is
	 * never retried.
	 */
	private void send() throws Exception
	{
		String spoolpath = MailMain.s_config.getSpoolMessagePath();
		File fMsgDir = new File(spoolpath);
		// A missing spool directory means nothing is queued.
		if(fMsgDir.exists() == false) return;

		File[] fs = fMsgDir.listFiles();
		Message tempMsg = null;
		String strTempMsgFile = null;	
		String strFilter = "";
		String strAccount = "";
		String strSendOrRcpt = "";
		String strMisc = "";
		
		StringTokenizer st = null;
		int iRet = 0;
		
		for(int i=0; i<fs.length; i++)
		{
			tempMsg = null;
			if(fs[i].exists() == false) continue;
			if(fs[i].isFile() == false) continue;			
			
			strTempMsgFile = fs[i].getAbsolutePath();						
			
			tempMsg = new Message(Message.MSG_SPOOLSMS);
			iRet = tempMsg.Open(strTempMsgFile);
			
			if (iRet == 0)
			{
				// FILTER holds account#kind#id as three '#'-separated fields. The tokenizer drops
				// empty fields, so "user@d##f1" yields account "user@d", kind "f1" and an empty
				// third field.
				strFilter = (String)tempMsg.m_htSMSHeader.get("FILTER");
				if(strFilter != null && !strFilter.equals(""))
				{
					st = new StringTokenizer(strFilter, "#");
					
					// The fields are reset for each file so values from an earlier message never
					// carry into one with fewer fields.
					strAccount = "";
					strSendOrRcpt = "";
					strMisc = "";
					
					if(st.hasMoreTokens()) strAccount = st.nextToken();
					if(st.hasMoreTokens()) strSendOrRcpt = st.nextToken();
					if(st.hasMoreTokens()) strMisc = st.nextToken();
		
					try
					{
						// m_bFILTER_MAIL picks the mail-filter route, where the third field is a
						// filter id; otherwise the third field is a ';'-separated list of numbers.
						if(tempMsg.m_bFILTER_MAIL)
							sendSMSMail(strAccount, strSendOrRcpt, strMisc, tempMsg);		
						else
							sendSMSText(strAccount, strSendOrRcpt, strMisc, tempMsg);
					}
					catch(Exception esend)
					{
						// A failure for one message is logged and the loop moves on to the next
						// file.
						MailMain.s_log.log("0", Log.LOG_LEV_MESSAGE, 1213, "fail to send SMS, error:"+esend.getMessage());
					}
				}
			}
			fs[i].delete();
		}
	}

	/**
	 * Builds the SMS for a message that matched a user, domain or system filter and sends it to
	 * every mobile number in the account's profile.
	 */
	private void sendSMSMail(String strAccount, String strSendOrRcpt, String strMisc, Message tempMsg)
	{
		String strUserName = "";
		String strDomain = "";
		
		int iIndex = strAccount.indexOf('@');
		if(iIndex <= 0) return;
		
		try
		{
			strUserName = strAccount.substring(0, iIndex);
			strDomain = strAccount.substring(iIndex+1);				
		}
		catch(Exception e)
		{
			return;
		}
		
		FilterList fl = null;
		Filter fTemp = null;
		
		// For "send", the system send filters are searched before the domain ones. Any other kind
		// searches the user's own list (type 2), then the system rcpt list, then the domain rcpt
		// list, and the first list holding the id wins.
		if(strSendOrRcpt.equals("send"))
		{
			fl = FilterAdmin.getSysFilterList("send");
			fTemp = fl.findId(strMisc);
			if(fTemp == null)
			{
				fl = FilterAdmin.getDomainFilterList(strDomain, "send");
				fTemp = fl.findId(strMisc);						
			}		
		}
		else
		{
			fl = FilterAdmin.getFilterList(strDomain, strUserName, 2);
			fTemp = fl.findId(strMisc);
			if(fTemp == null)
			{
				fl = FilterAdmin.getSysFilterList("rcpt");
				fTemp = fl.findId(strMisc);
			}
			if(fTemp == null)
			{
				fl = FilterAdmin.getDomainFilterList(strDomain, "rcpt");
				fTemp = fl.findId(strMisc);						
			}					
		}
		
		if(fTemp == null) return;
		
		Action a = null;
		String strSMSText = null;
		int iSize = fTemp.alAction.size();
		// The loop does not stop at a match, so a filter with several "message" actions uses the
		// last one's content, and a filter with none sends nothing.
		for(int i=0; i<iSize; i++)
		{
			a = (Action)fTemp.alAction.get(i);
			if(a.ActionName.toLowerCase().equals("message")) //sendsms type
				strSMSText = a.ActionContent;					
		}				
		if(strSMSText == null) return;
		
		UserAccount ua = UserAccountAdmin.getUserAccount(strDomain, strUserName);
		String strMobile = ua.m_UserProfile.mobile;
		// Commas and semicolons both separate numbers, so "a,b;c" becomes three entries; an empty
		// profile field leaves the list empty and nothing is sent.
		strMobile = Util.replace(strMobile, ",", ";");
		
		StringTokenizer st = new StringTokenizer(strMobile, ";");
		ArrayList al = new ArrayList();
		while(st.hasMoreTokens())
		{
			al.add(st.nextToken());
		}
		if(al.size() == 0) return;
		
		HeaderPair pHP = null;
		byte[] bsTemp = null;
		String strTemp6 = "";

		String strFrom = "";
		String strDate = "";
		String strSubject = "";
		String strText = "";		
		
		pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("from");
		// From and Subject are run through MailCoder.ext_decode, while Date is used as the raw
		// header text.
		if(pHP != null && (!pHP.m_pValue.equals("")) )
		{
			bsTemp = pHP.m_pValue.getBytes();
			strFrom = MailCoder.ext_decode(bsTemp);
		}
		
		pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("date");
		if(pHP != null && (!pHP.m_pValue.equals("")) )
		{
			bsTemp = pHP.m_pValue.getBytes();
			strDate = new String(bsTemp);
		}
		
		pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
		if(pHP != null && (!pHP.m_pValue.equals("")) )
		{
			bsTemp = pHP.m_pValue.getBytes();
			strSubject = MailCoder.ext_decode(bsTemp);
		}	
		
		StringBuffer sbEncode = new StringBuffer();
		strText = tempMsg.GetShowMsg(null, 1, false, sbEncode);

		// Placeholders are replaced in this order, so an inserted value that contains a later
		// placeholder, such as a subject holding ^TEXT, is expanded too. Line breaks are then
		// turned into spaces so the SMS is one line.
		strSMSText = Util.replace(strSMSText, "^FROM", strFrom);
		strSMSText = Util.replace(strSMSText, "^TIME", strDate);
		strSMSText = Util.replace(strSMSText, "^SUBJECT", strSubject);
		strSMSText = Util.replace(strSMSText, "^TEXT", strText);
		strSMSText = Util.replace(strSMSText, "\r", " ");
		strSMSText = Util.replace(strSMSText, "\n", " ");
		
		sendSMS(al, strSMSText);

	}
	
	/**
	 * Plain-text route: the third FILTER field is taken as the ';'-separated number list and the
	 * message's own m_SMSText is sent unchanged; the account and kind fields are not used.
	 */
	private void sendSMSText(String strAccount, String strSendOrRcpt, String strMisc, Message tempMsg)
	{
		StringTokenizer st = new StringTokenizer(strMisc, ";");
		ArrayList al = new ArrayList();
		while(st.hasMoreTokens())
		{
			al.add(st.nextToken());
		}
		sendSMS(al, tempMsg.m_SMSText);

	}
	
	/**
	 * Normalizes a number to the +86 form: anything shorter than 11 characters gives null,
	 * otherwise one leading prefix is stripped and +86 prepended. The leading-'0' test runs first,
	 * so "01234567890" becomes "+861234567890", and "+8601234567890" loses "+860" and also becomes
	 * "+861234567890". A null input fails inside the try and is returned as null.
	 */
	private static String formatPhone(String sPhone)
	{
		String sTemp = sPhone;
		
		try
		{
			if (sPhone.length() < 11) return null;
	
			if (sPhone.indexOf('0') == 0)
			{
				sTemp = sPhone.substring(1);
			}
			else if (sPhone.indexOf("+860") == 0)
			{
				sTemp = sPhone.substring(4);
			}
			else if (sPhone.indexOf("+86") == 0)
			{
				sTemp = sPhone.substring(3);
			}
			else if (sPhone.indexOf("86") == 0)
			{
				sTemp = sPhone.substring(2);
			}
			else if (sPhone.indexOf("+") == 0)
			{
				sTemp = sPhone.substring(1);
			}
			else
			{
				sTemp = sPhone;
			}
			sTemp = new StringBuffer("+86").append(sTemp).toString();
		}
		catch(Exception e)
		{
		}
		
		return sTemp;
	}
	
	/**
	 * Sends one message to one number, with the same encoding steps as sendSMS but without the
	 * length cap. It returns the sender's result code, or 3 when anything throws.
	 */
	public static int testSMS(String sPhone, String strContent)
	{
		sPhone = formatPhone(sPhone);
		try
		{
			
			// The "unicode" charset encodes as UTF-16 with a two-byte byte-order mark in front,
			// which is cut off here: "Hi" encodes to 6 bytes and 4 are sent.
			byte[] bs = strContent.getBytes("unicode");
			int ilen = bs.length - 2;

 			com.dorvetix.util.SendSMS sendsms = new com.dorvetix.util.SendSMS();
			
			byte[] bst = new byte[ilen];
			System.arraycopy(bs, 2, bst, 0, ilen);

			String strSmsc = formatPhone(MailMain.s_config.str_WM_SMS_SMSC);

			com.dorvetix.util.SendSMS.exchangebs(bst);
			return sendsms.Send(MailMain.s_config.s_WM_SMS_PORT, MailMain.s_config.i_WM_SMS_BAUD_RATE, strSmsc, sPhone, bst);

		}
		catch(Exception e)
		{
		}
		
		return 3;
	}	
	/**
	 * Sends the content to each number in the list. It returns 1 only when the configured SMSC
	 * number fails to format (shorter than 11 characters); otherwise it returns 0 even if some
	 * numbers failed, since each outcome is only logged.
	 */
	private int sendSMS(ArrayList alPhoneID, String strContent) 
	{
		int iSize = alPhoneID.size();
		String strMobile = "";
		String strSmsc = MailMain.s_config.str_WM_SMS_SMSC;

		strSmsc = formatPhone(MailMain.s_config.str_WM_SMS_SMSC);
		
		if(strSmsc == null) return 1;
			
		for(int i=0; i<iSize; i++)
		{
			strMobile = (String)alPhoneID.get(i);
	
			strMobile = formatPhone(strMobile);
			// Numbers that formatPhone rejects are skipped without a log line.
			if(strMobile == null) continue;
		
			try
			{
				byte[] bs = strContent.getBytes("unicode");

				byte[] destbs = null; 
				// The cap counts encoded bytes including the two-byte mark, so at most
				// i_SMS_MAX_LEN - 2 content bytes are sent. With a cap of 140, 70 two-byte
				// characters encode to 142 bytes and are cut to 140, and 138 go out once the mark
				// is dropped.
				if(bs != null && bs.length > MailMain.s_config.i_SMS_MAX_LEN)
				{
					destbs = new byte[MailMain.s_config.i_SMS_MAX_LEN];
					System.arraycopy(bs, 0, destbs, 0, MailMain.s_config.i_SMS_MAX_LEN);
				}
				else
					destbs = bs;

				int ilen = destbs.length - 2;
				
				int iRet = 0;
				
				// When the encoded content is two bytes or fewer, nothing is sent and iRet stays
				// 0, so the success line below is still written.
				if(ilen > 0)
				{
					byte[]bst = new byte[ilen];
					System.arraycopy(destbs, 2, bst, 0, ilen);
					com.dorvetix.util.SendSMS.exchangebs(bst);
					iRet = m_sms.Send(MailMain.s_config.s_WM_SMS_PORT, MailMain.s_config.i_WM_SMS_BAUD_RATE, strSmsc, strMobile, bst);
				}
				
				if(iRet == 0) 
				{
					MailMain.s_log.log("0", Log.LOG_LEV_MESSAGE, 1211, "success to send SMS to "+strMobile);
				}
				else
					MailMain.s_log.log("0", Log.LOG_LEV_MESSAGE, 1212, "fail to send SMS to "+strMobile+" errcode:"+iRet);
					
			}
			catch(Exception e)
			{
				// A failure on one number is logged and the loop continues with the next.
				MailMain.s_log.log("0", Log.LOG_LEV_ERROR, 1210, e.getMessage());
			}
		}		
		
		return 0;
	}
	
}
