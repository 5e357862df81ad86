/*
 * Holds one instance of each background job thread and starts them all on the first call. m_start
 * blocks repeat calls, since a Thread object can be started only once.
 */
package com.dorvetix.job;

public class JobManager
{
	private static CleanSpamVirusMsg m_csvm = new CleanSpamVirusMsg();
	private static AutoMakeUserIndex amui = new AutoMakeUserIndex();
	private static SendDomainNote sdn = new SendDomainNote();
	private static SendSMS m_sms = new SendSMS();
	private static SendSomeTime m_sendsometime = new SendSomeTime();
	private static boolean m_start = false;
	
	public static void startAllJob()
	{
		try
		{
			if(!m_start)
			{
				m_csvm.start();
				m_sms.start();
				
				amui.start();
				sdn.start();
				m_sendsometime.start();
				m_start = true;
			}
		}catch(Exception e)
		{
			// If a start throws, m_start stays false and the error is ignored.
			;
		}
	}
}
