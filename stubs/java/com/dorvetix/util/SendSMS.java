/**
 * STAND-IN for the SMS modem device (a native library driving a GSM modem over a serial port).
 * The device is not rebuilt: Send appends what it was given (port, baud rate, SMSC, number and the
 * decoded text) as one line to <root>/logs/sms.txt, so a run can read what would have been sent.
 */
package com.dorvetix.util;

import com.dorvetix.web.MailMain;

import java.io.FileOutputStream;
import java.util.Date;

public class SendSMS
{
	/**
	 * bs is the text as UTF-16 with each byte pair swapped by exchangebs (little-endian).
	 * Returns 0 when written, 1 without a number or SMSC, 2 when the file cannot be written.
	 */
	public int Send(String port,int baud,String smsc,String phone,byte[] bs)
	{
		if(phone==null || phone.equals("") || smsc==null || smsc.equals(""))
			return 1;
		try
		{
			String strText = new String(bs,"UTF-16LE");
			String strFile = new StringBuffer(MailMain.s_config.getMailServerPath()).append(SysConts.FILE_SEPARATOR)
				.append("logs").append(SysConts.FILE_SEPARATOR).append("sms.txt").toString();
			String strLine = new StringBuffer().append(new Date().toString()).append("\t").append(port).append("\t")
				.append(String.valueOf(baud)).append("\t").append(smsc).append("\t").append(phone).append("\t")
				.append(strText).append("\r\n").toString();
			synchronized(SendSMS.class)
			{
				FileOutputStream fos = new FileOutputStream(strFile,true);
				fos.write(strLine.getBytes("UTF-8"));
				fos.close();
			}
			return 0;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return 2;
		}
	}

	/**
	 * Swaps the two bytes of every pair in place; an odd last byte stays.
	 */
	public static void exchangebs(byte[] bs)
	{
		byte b = 0;
		for(int i=0;i+1<bs.length;i+=2)
		{
			b = bs[i];
			bs[i] = bs[i+1];
			bs[i+1] = b;
		}
	}
}
