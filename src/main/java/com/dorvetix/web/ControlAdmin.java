/*
 * Queries the control server configured in MailMain.s_config. Both methods follow the same
 * sequence: open a Session, send a LoginRequest, then execute one command and return its text.
 * They return an empty string if opening, login or the command returns nonzero.
 */
package com.dorvetix.web;

import com.dorvetix.control.GetQueue;
import com.dorvetix.control.GetSmartSpamIP;
import com.dorvetix.control.LoginRequest;
import com.dorvetix.control.Session;

public class ControlAdmin
{
	public static String getQueue(int iQueueType)
	{

		Session ses = new Session();
		int iRet = ses.open(MailMain.s_config.s_CTRL_SERVER_IP,
							MailMain.s_config.i_CTRL_PORT,
							MailMain.s_config.s_CTRL_USERNAME,
							MailMain.s_config.s_CTRL_PASSWORD);

		if (iRet != 0)
			return "";
		StringBuffer sbReturn = new StringBuffer();
		LoginRequest lr = new LoginRequest();
		// The same buffer receives the login reply and then the command output; whatever it holds
		// after the second call is returned.
		iRet = ses.execute(lr,sbReturn);
		String strReturn = "";
		if (iRet == 0)
		{   
			GetQueue gq = new GetQueue(iQueueType);
			iRet = ses.execute(gq, sbReturn);
			if (iRet == 0)
			    strReturn = sbReturn.toString();
		}
		// close is reached after the login attempt whether it succeeded or not, but not when open
		// itself failed.
		ses.close();
		return strReturn;
		
	}
	
	public static String getSmartSpamIP()
	{
		Session ses = new Session();
		int iRet = ses.open(MailMain.s_config.s_CTRL_SERVER_IP,
							MailMain.s_config.i_CTRL_PORT,
							MailMain.s_config.s_CTRL_USERNAME,
							MailMain.s_config.s_CTRL_PASSWORD);

		if (iRet != 0)
			return "";
		StringBuffer sbReturn = new StringBuffer();
		LoginRequest lr = new LoginRequest();
		iRet = ses.execute(lr,sbReturn);
		String strReturn = "";
		if (iRet == 0)
		{   
			GetSmartSpamIP gssip = new GetSmartSpamIP();
			iRet = ses.execute(gssip, sbReturn);
			if (iRet == 0)
			    strReturn = sbReturn.toString();
		}
		ses.close();
		return strReturn;
		
	}	
}
