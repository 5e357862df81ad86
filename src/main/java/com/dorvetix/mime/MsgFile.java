package com.dorvetix.mime;

import com.dorvetix.util.Util;
import com.dorvetix.web.MailMain;

import java.io.File;
import java.io.RandomAccessFile;

// a message file of a folder listing, with what the list is sorted by
public class MsgFile
{
	public String m_FileName="";
	public String m_FileShortName="";
	public long m_lSize=0;
	// the message UID of the Maildir head; files without that head use the first number in their name
	public long m_lID=0;

	public void init(String sFileName)
	{
		m_FileName=sFileName;
		File f=new File(sFileName);
		m_FileShortName=f.getName();
		m_lSize=f.length();
		m_lID=-1;
		RandomAccessFile raf=null;
		try {
			raf=new RandomAccessFile(f,"r");
			byte b=raf.readByte();
			if(b=='N'||b=='R')
				m_lID=Util.ReadOSInt(raf,MailMain.s_config.getOSEngian());
		} catch (Exception e) {
		}
		try {
			if(raf!=null)
				raf.close();
		} catch (Exception e) {
		}
		if(m_lID<0)
		{
			StringBuffer sb=new StringBuffer();
			for(int i=0;i<m_FileShortName.length()&&sb.length()<18;i++)
			{
				char c=m_FileShortName.charAt(i);
				if(c>='0'&&c<='9')
					sb.append(c);
				else if(sb.length()>0)
					break;
			}
			m_lID=sb.length()==0?0:Long.parseLong(sb.toString());
		}
	}
}
