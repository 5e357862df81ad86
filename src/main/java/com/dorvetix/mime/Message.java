/*
 * Loads a stored mail file in one of six on-disk layouts, chosen by the format code given to the
 * constructor, and builds outgoing messages into a spool directory. Each open method reads the
 * layout's preamble line by line and records in m_i_MsgStart where the message itself begins. From
 * there it parses a MimePart tree, returns the remaining raw bytes, or keeps SMS text, and then
 * sets m_MessageDate. GetShowMsg, hasAttach, Resend and the header getters walk that tree, so they
 * need a prior open that parsed it. SendMsg and Resend build headers in a pooled ByteBuffer, write
 * them to a temporary file and rename it into the spool; the SENDSOMETIME preamble SendMsg writes
 * is the one ReadSendSomeTimeHead reads back.
 */
package com.dorvetix.mime;

import com.dorvetix.io.ReadLineInput;
import com.dorvetix.util.Base64Decoder;
import com.dorvetix.util.Base64Encoder;
import com.dorvetix.util.ByteBuffer;
import com.dorvetix.util.FullMailAddress;
import com.dorvetix.util.LongObj;
import com.dorvetix.util.MailCoder;
import com.dorvetix.util.QuotedPrintableDecoder;
import com.dorvetix.util.StringUtil;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;
import com.dorvetix.util.cache.ByteBufferPoolManager;
import com.dorvetix.web.MailMain;
import com.dorvetix.web.MailSession;
import com.dorvetix.web.ServerConf;
import com.dorvetix.web.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Message extends MessageBase
{
	/**
	 * Format codes passed to the constructor; the open methods compare m_iFormat against them to
	 * pick the preamble reader that runs before the message content.
	 */
	public static int MSG_MAIL=0; 
	public static int MSG_MAILDIR=1;
	public static int MSG_SPOOLLOCAL=2;
	public static int MSG_SPOOLQUEUE=3;
	public static int MSG_SPOOLSMS=4;	
	public static int MSG_SENDSOMETIME=5;	
	
	/**
	 * Source file handle; each open method assigns it and closes it again before returning
	 * normally.
	 */
	private RandomAccessFile m_Org_File=null;
	private RandomAccessFile m_To_File=null;
	private ByteBuffer m_pszMaildirHead=new ByteBuffer();
	/**
	 * Collects the raw preamble lines for the spool-local, spool-queue, SMS and send-sometime
	 * layouts alike.
	 */
	private ByteBuffer m_pszSpoolLocalHead=new ByteBuffer();
	private ByteBuffer m_pszSpoolQueueHead=new ByteBuffer();
	public int m_iFormat=0;

	public String m_iMsgid="";
	public String m_Mbtype="";
	public String m_Mbid="0";
	/**
	 * Set to 1 when the maildir flag byte is 'R'; otherwise it keeps its prior value.
	 */
	public int m_iMailFlag=0;
	/**
	 * Byte offset in the file where message content starts, after the layout preamble; it stays 0
	 * for MSG_MAIL.
	 */
	public long m_i_MsgStart=0;
	public MimePart m_MimePart=null;
	/**
	 * Charset and subtype of the last text part rendered by GetShowMsgFromPart.
	 */
	public String m_ShowCharset="";
	public long m_lMsgSize=0;
	public String m_cFromUser="";
	public String m_cFrom="";
	public String m_cTo="";
	public String m_cCc="";
    public String m_cBcc="";
    public Date m_SendSomeTimeDate=null;
	/**
	 * Envelope recipient written to the RCPT TO line, kept apart from the display To header in
	 * m_cTo.
	 */
	public String m_cRealTo="";
	public String m_cSubject="";
	public String m_cBody="";
	public String m_SendCharset=SysConts.New_InCharSet;
	public int m_iMsgUID=0;
	public String m_showContentSubType="";
	/**
	 * Attachments to send, keyed by the path read from disk, with the display file name as the
	 * value; a repeated key replaces the earlier entry.
	 */
	public Hashtable m_cFileName=new Hashtable();	
	/**
	 * Extra headers that SendMsg writes verbatim as "key: value" lines.
	 */
	public Hashtable m_hsOtherHeader=null;
	public Date m_MessageDate=new Date();
	/**
	 * Set to 1 by GetShowMsgFromPart when the rendered text is HTML.
	 */
	public int m_iShowType=0;
	
	/**
	 * Key/value pairs parsed from the SMS spool preamble.
	 */
	public Hashtable m_htSMSHeader=null;
	public Hashtable m_htSendSomeTimeHeader=null;
	/**
	 * Body text kept when an SMS spool file is not a filtered mail, so no MimePart is built.
	 */
	public String m_SMSText="";
	/**
	 * Becomes false when the SMS preamble's MESSAGE TYPE is something other than FILTER_MAIL.
	 */
	public boolean m_bFILTER_MAIL=true;
	
	/**
	 * Manual check: opens one maildir file for a profile and attachment test, then opens it again
	 * as a queue spool file and looks up its From header, printing timestamps around the second
	 * open.
	 */
	public static void main(String[] args) 
	{
		MailMain.s_config=new ServerConf();
		String strTempMsgFile="E:\\temp\\accounts\\root\\postmaster\\Maildir\\new\\146646431268_7444_ibm-d6bb88aa29a";
		Message tempMsg=new Message(MSG_MAILDIR);
		try {
			
			tempMsg.OpenProfile(strTempMsgFile);
			boolean bTemp=tempMsg.hasAttach();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			tempMsg = new Message(Message.MSG_SPOOLQUEUE);
			tempMsg.m_iMsgid="1124913585.32592.ardi";		
			tempMsg.m_Mbtype=new String("new");	
			String sAttachTempPath="e:\\temp";
			String sHrefAttachTempPath="e:\\temp";
			System.out.println("start time:"+String.valueOf(System.currentTimeMillis()));
			int iRet=tempMsg.OpenProfile(strTempMsgFile);
			HeaderPair hp=tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("from");
			hp=null;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		System.out.println("end time:"+String.valueOf(System.currentTimeMillis()));
		int x=0;
		x=4;
	}
	
	/**
	 * Reads the maildir preamble: a flag byte, the UID read in the configured byte order, then
	 * text lines up to one starting with '.'; an empty line or end of file also stops the loop.
	 */
	private int ReadMaildirHead() 
	{
		byte[] szSpoolLine=null;
		long curpos=0;
		LongObj lObj=new LongObj();
		byte bMailFlag;
		int i=1;
		try {
			// A read failure here returns before m_i_MsgStart is set, so it keeps its earlier
			// value.
			bMailFlag=m_Org_File.readByte();
			if(bMailFlag=='R')
				m_iMailFlag=1;
			m_iMsgUID = Util.ReadOSInt(m_Org_File,MailMain.s_config.getOSEngian());
						
		} catch (Exception e) {
			return 0;
		}
		// Counts the flag byte and the UID as five bytes ahead of the text lines.
		curpos+=5;
		szSpoolLine=null;
		ByteBuffer bb=new ByteBuffer();
		byte temp_bs[]=new byte[1024];
		while((szSpoolLine = ReadLineInput.ReadLine(m_Org_File,true,lObj,bb,temp_bs)) != null && szSpoolLine.length!=0)
		{
			curpos+=szSpoolLine.length;
			// The '.' line is already counted in curpos, so the body offset falls just past it,
			// matching the terminator writeMaildirHeader writes.
			if(szSpoolLine[0] == '.')
			{
				break;
			}
			m_pszMaildirHead.add(szSpoolLine,0,szSpoolLine.length);
			
			i++;			
		}
		m_i_MsgStart=curpos;
		return 0;
	}
	
	/**
	 * Reads SMS preamble lines up to the SPOOL_FILE_DATA_START marker and stores each as a
	 * key/value pair; the marker line is counted in the body offset.
	 */
	private int ReadSMSHead()
	{
		byte[] szSpoolLine=null;
		long curpos=0;
		LongObj lObj=new LongObj();
		m_htSMSHeader=new Hashtable();
		ByteBuffer bb=new ByteBuffer();
		byte temp_bs[]=new byte[1024];
		while((szSpoolLine = ReadLineInput.ReadLine(m_Org_File,true,lObj,bb,temp_bs)) != null && szSpoolLine.length!=0)
		{
			curpos+=szSpoolLine.length;
			String strTemp=new String(szSpoolLine);
			// Line ends are stripped before the marker comparison, so "marker\r\n" still matches.
			strTemp=StringUtil.supertrim(strTemp,"\r\n");
			if(strTemp.equals(SysConts.SPOOL_FILE_DATA_START))
			{
				break;
			}
			m_pszSpoolLocalHead.add(szSpoolLine,0,szSpoolLine.length);
			
			// StringTokenizer splits on every colon and skips empty tokens, so "A: b:c" gives key
			// "A" and value "b"; a line with no colon gives an empty value.
			StringTokenizer st=new StringTokenizer(strTemp,":");
			String strKey="",strValue="";
			if(st.hasMoreTokens())
			{
				strKey=st.nextToken().trim();
			}
			if(st.hasMoreTokens())
			{
				strValue=st.nextToken().trim();
			}
			
			// A repeated key overwrites the earlier value.
			m_htSMSHeader.put(strKey,strValue);
			
		}
		m_i_MsgStart=curpos;
		return 0;
	}

	/**
	 * Reads lines until one that starts with a carriage return, the blank line ending the
	 * preamble; that blank line is included in the body offset.
	 */
	private int ReadSpoolLocalHead() 
	{
		byte[] szSpoolLine=null;
		long curpos=0;
		LongObj lObj=new LongObj();
		ByteBuffer bb=new ByteBuffer();
		byte temp_bs[]=new byte[1024];
		while((szSpoolLine = ReadLineInput.ReadLine(m_Org_File,true,lObj,bb,temp_bs)) != null && szSpoolLine.length!=0)
		{
			curpos+=szSpoolLine.length;
			if(szSpoolLine[0] == 0x0D)
			{
				break;
			}
			m_pszSpoolLocalHead.add(szSpoolLine,0,szSpoolLine.length);
		}
		m_i_MsgStart=curpos;
		return 0;
	}
	
	/**
	 * Reads the send-sometime preamble up to the blank line and pulls the scheduled time and
	 * envelope addresses out of it.
	 */
	private int ReadSendSomeTimeHead()
	{
		byte[] szSpoolLine=null;
		long curpos=0;
		LongObj lObj=new LongObj();
		
		m_htSendSomeTimeHeader=new Hashtable();
		
		String strValue="";
		ByteBuffer bb=new ByteBuffer();
		byte temp_bs[]=new byte[1024];
		while((szSpoolLine = ReadLineInput.ReadLine(m_Org_File,true,lObj,bb,temp_bs)) != null && szSpoolLine.length!=0)
		{
			curpos+=szSpoolLine.length;
			if(szSpoolLine[0] == 0x0D)
			{
				break;
			}
			m_pszSpoolLocalHead.add(szSpoolLine,0,szSpoolLine.length);
			
			String strTemp=new String(szSpoolLine);
			// trim() removes the trailing CRLF from the value. "RCPT TO: <a@b>" splits into "RCPT
			// TO" and "<a@b>", and the supertrim below leaves "a@b".
			StringTokenizer st=new StringTokenizer(strTemp,":");
			String strKey="";
			strValue="";
			if(st.hasMoreTokens())
			{
				strKey=st.nextToken().trim();
			}
			if(st.hasMoreTokens())
			{
				strValue=st.nextToken().trim();
			}
			
			m_htSendSomeTimeHeader.put(strKey,strValue);
			
		}
		m_i_MsgStart=curpos;
		// SOMETIME holds epoch milliseconds as SendMsg writes it; "SOMETIME: 1000" gives a Date
		// 1000 ms after the epoch. A missing or unparsable value falls back to the current time.
		strValue=(String)m_htSendSomeTimeHeader.get("SOMETIME");
		if(strValue!=null)
		{
			try {
				m_SendSomeTimeDate=new Date(Long.parseLong(strValue));
			} catch (Exception e) {
				m_SendSomeTimeDate=new Date();
			}			
		}
		else
		{
			m_SendSomeTimeDate=new Date();
		}
		
		strValue=(String)m_htSendSomeTimeHeader.get("MAIL FROM");
		if(strValue!=null)
		{
			m_cFrom=strValue;
			m_cFrom=StringUtil.supertrim(m_cFrom,"<>");			
		}
		
		strValue=(String)m_htSendSomeTimeHeader.get("RCPT TO");
		if(strValue!=null)
		{
			m_cTo=strValue;
			m_cTo=StringUtil.supertrim(m_cTo,"<>");			
		}
		return 0;
	}
	
	/**
	 * Like ReadSMSHead but without parsing: it skips lines up to the SPOOL_FILE_DATA_START marker
	 * and keeps them in m_pszSpoolLocalHead.
	 */
	private int ReadSpoolQueueHead()
	{
		byte[] szSpoolLine=null;
		long curpos=0;
		LongObj lObj=new LongObj();
		ByteBuffer bb=new ByteBuffer();
		byte temp_bs[]=new byte[1024];
		while((szSpoolLine = ReadLineInput.ReadLine(m_Org_File,true,lObj,bb,temp_bs)) != null && szSpoolLine.length!=0)
		{
			curpos+=szSpoolLine.length;
			String strSpoolLine=new String(szSpoolLine);
			strSpoolLine=StringUtil.supertrim(strSpoolLine,"\r\n");
			if(strSpoolLine.equals(SysConts.SPOOL_FILE_DATA_START))
			{
				break;				
			}
			m_pszSpoolLocalHead.add(szSpoolLine,0,szSpoolLine.length);			
		}
		m_i_MsgStart=curpos;
		return 0;		
	}
	private void FreeHead()
	{
	}
	
	public int AddTail(MimePart pFromMP,String pszTail,int iLevel,int iMaxLevel) 
	{
		return 0;
	}
	
	/**
	 * Only the format code is taken here; the preamble buffers are fresh so each instance reads
	 * its own file.
	 */
	public Message(int iFormat)
	{
		m_iFormat=iFormat;
		m_Org_File=null;
		m_To_File=null;
		m_pszMaildirHead=new ByteBuffer();
		m_pszSpoolLocalHead=new ByteBuffer();
		m_pszSpoolQueueHead=new ByteBuffer();
	}
	
	/**
	 * Closes any open handles; the head buffers need no release.
	 */
	public void Message_Finish()
	{ 
		Close();
		FreeHead();
	}
	
	/**
	 * Returns the bytes after the layout preamble without MIME parsing; returns null for a null
	 * path, a file that cannot be opened, or a failed read.
	 */
	public byte[] OpenOrg(String pszMsgFile) throws Exception
	{
		if(pszMsgFile==null)	
			return null;
		try {
			m_Org_File=new RandomAccessFile(pszMsgFile,"r");
		} catch (IOException e) {
			return null;
		}
		m_MsgFileName=new String(pszMsgFile);
		m_lMsgSize=m_Org_File.length();
		if(m_Org_File ==null)
		{
			try {
				m_Org_File.close();
			} catch (Exception e) {
			}
			return null;
		}
		ParseType=1;
		FreeHead();
		m_To_File=null;	
		if(m_iFormat==MSG_MAIL)
		{
			m_i_MsgStart=0;
		}
		else if(m_iFormat==MSG_MAILDIR)
		{
			ReadMaildirHead();
		}
		else if(m_iFormat==MSG_SPOOLLOCAL)
		{
			ReadSpoolLocalHead();
		}
		else if(m_iFormat==MSG_SPOOLQUEUE)
		{
			ReadSpoolQueueHead();
		}
		else if(m_iFormat==MSG_SPOOLSMS)
		{
			ReadSMSHead();
		}
		else if(m_iFormat==MSG_SENDSOMETIME)	
		{				
			ReadSendSomeTimeHead();
		}
		// The preamble readers leave the pointer just past the preamble, but the seek makes the
		// read start at m_i_MsgStart for MSG_MAIL too.
		m_Org_File.seek(m_i_MsgStart);
		// The array spans from the body offset to the end of the file; the cast to int limits it
		// to files under 2 GB of body.
		byte[] bsTemp=new byte[(int)(m_lMsgSize-m_i_MsgStart)];		
		try {
			m_Org_File.read(bsTemp);
		} 
		catch (Exception e) 
		{
			bsTemp=null;
		}
		try {
			m_Org_File.close();
		} catch (Exception e) 
		{
		}
		return bsTemp;
	}
	
	/**
	 * Opens a file, skips its preamble and parses the MIME content with ParseType 1. It returns 1
	 * for a null or unopenable path, otherwise ParseMime's result.
	 */
	public int OpenProfile(String pszMsgFile)throws Exception
	{		
		if(pszMsgFile==null)
			return 1;
		try {
			m_Org_File=new RandomAccessFile(pszMsgFile,"r");
		} catch (IOException e) {
			return 1;
		}
		m_MsgFileName=new String(pszMsgFile);
		m_lMsgSize=m_Org_File.length();
		if(m_Org_File ==null)
		{
			try {
				m_Org_File.close();
			} catch (Exception e) {
			}
			return 2;
		}
		ParseType=1;
		FreeHead();
		m_To_File=null;
		if(m_iFormat==MSG_MAIL)
		{
			m_i_MsgStart=0;
		}
		else if(m_iFormat==MSG_MAILDIR)
		{
			ReadMaildirHead();
		}
		else if(m_iFormat==MSG_SPOOLLOCAL)
		{
			ReadSpoolLocalHead();
		}
		else if(m_iFormat==MSG_SPOOLQUEUE)
		{
			ReadSpoolQueueHead();
		}
		else if(m_iFormat==MSG_SPOOLSMS)
		{
			ReadSMSHead();
		}
		else if(m_iFormat==MSG_SENDSOMETIME)	
		{				
			ReadSendSomeTimeHead();
		}
		// ParseMime reads from the file's current position, which the preamble reader left at the
		// body start.
		m_MimePart=new MimePart(this);
		int iRet=m_MimePart.ParseMime(m_Org_File,1);	
		try {
			m_Org_File.close();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
//		parse date
		try
		{
			parseMailDate(pszMsgFile);
		}
		catch(Exception e)
		{
			File f=new File(pszMsgFile);
			m_MessageDate=new Date(f.lastModified());
		}		
		return iRet;
	}
	
	/**
	 * Sets m_MessageDate from the Date header through the lenient Date(String) parser; an
	 * unparsable or missing header falls back to the file's modification time, then to the current
	 * time.
	 */
	private void parseMailDate(String pszMsgFile)
	{
		HeaderPair pHP=m_MimePart.m_MimeHeader.FindHeaderPair("Date");
		m_MessageDate=null;
		if(pHP!=null)
		{
			try
			{
				m_MessageDate=new Date(pHP.m_pValue);
			}
			catch(Exception e)
			{
				
			}
		}
		if(m_MessageDate==null)
		{
			try
			{
				File f=new File(pszMsgFile);
				m_MessageDate=new Date(f.lastModified());
			}
			catch(Exception e)
			{
				m_MessageDate=new Date();
			}
		}
	}
	
	/**
	 * Same flow as OpenProfile with ParseType 0. SMS spool files whose MESSAGE TYPE is not
	 * FILTER_MAIL are read as plain text into m_SMSText instead of being parsed.
	 */
	public int Open(String pszMsgFile)throws Exception
	{		
		if(pszMsgFile==null)
			return 1;
		try {
			m_Org_File=new RandomAccessFile(pszMsgFile,"r");
		} catch (IOException e) {
			return 1;
		}
		m_MsgFileName=new String(pszMsgFile);
		m_lMsgSize=m_Org_File.length();
		if(m_Org_File ==null)
		{
			try {
				m_Org_File.close();
			} catch (Exception e) {
			}
			return 2;
		}
		ParseType=0;
		FreeHead();
		m_To_File=null;		
		boolean bParse_Mail=true;
		if(m_iFormat==MSG_MAIL)
		{
			m_i_MsgStart=0;			
		}
		else if(m_iFormat==MSG_MAILDIR)
		{
			ReadMaildirHead();
		}
		else if(m_iFormat==MSG_SPOOLLOCAL)
		{
			ReadSpoolLocalHead();
		}
		else if(m_iFormat==MSG_SPOOLQUEUE)
		{
			ReadSpoolQueueHead();
		}
		else if(m_iFormat==MSG_SPOOLSMS)
		{
			ReadSMSHead();			
			String strValue=(String)m_htSMSHeader.get("MESSAGE TYPE");
			if(!strValue.equals("FILTER_MAIL"))
			{
				bParse_Mail=false;
				m_bFILTER_MAIL=false;
			}
		}
		else if(m_iFormat==MSG_SENDSOMETIME)	
		{				
			ReadSendSomeTimeHead();
		}
		int iRet=0;
		if(bParse_Mail)
		{
			m_MimePart=new MimePart(this);
			iRet=m_MimePart.ParseMime(m_Org_File,1);	
			try {
				m_Org_File.close();
			} catch (Exception e) {				
			}
		}
		else
		{
			// The array covers the file length minus the preamble, and the read starts where
			// ReadSMSHead stopped, so it takes exactly the text after the marker.
			File fTemp=new File(pszMsgFile);
			int iLen=(int)fTemp.length();
			byte[] bs=new byte[iLen-(int)m_i_MsgStart];
			m_Org_File.read(bs);
			m_SMSText=new String(bs,ServerConf.s_Default_Encoding);
			try {
				m_Org_File.close();
			} catch (Exception e) {				
			}
		}
		
//		parse date
		try
		{
			parseMailDate(pszMsgFile);
			
		}
		catch(Exception e)
		{
			File f=new File(pszMsgFile);
			m_MessageDate=new Date(f.lastModified());
		}
		return iRet;
	}	
	
	/**
	 * Like Open, but with ParseType 2 and the directory given for temporary attachment files
	 * stored in m_TempAttachPath before parsing.
	 */
	public int OpenWhole(String pszMsgFile,String sTempAttachPath)throws Exception
	{		
		if(pszMsgFile==null)
			return 1;
		try {
			m_Org_File=new RandomAccessFile(pszMsgFile,"r");
		} catch (IOException e) {
			return 1;
		}
		m_TempAttachPath=new String(sTempAttachPath);
		m_MsgFileName=new String(pszMsgFile);
		m_lMsgSize=m_Org_File.length();
		if(m_Org_File ==null)
		{
			try {
				m_Org_File.close();
			} catch (Exception e) {
			}
			return 2;
		}
		ParseType=2;
		FreeHead();
		m_To_File=null;	
		boolean bParse_Mail=true;
		if(m_iFormat==MSG_MAIL)
		{
			m_i_MsgStart=0;
		}
		else if(m_iFormat==MSG_MAILDIR)
		{
			ReadMaildirHead();
		}
		else if(m_iFormat==MSG_SPOOLLOCAL)
		{
			ReadSpoolLocalHead();
		}
		else if(m_iFormat==MSG_SPOOLQUEUE)
		{
			ReadSpoolQueueHead();
		}
		else if(m_iFormat==MSG_SPOOLSMS)
		{
			ReadSMSHead();
			String strValue=(String)m_htSMSHeader.get("MESSAGE TYPE");
			if(!strValue.equals("FILTER_MAIL"))
			{
				bParse_Mail=false;
				m_bFILTER_MAIL=false;
			}
		}
		else if(m_iFormat==MSG_SENDSOMETIME)	
		{				
			ReadSendSomeTimeHead();
		}
		int iRet=0;
		
		if(bParse_Mail)
		{
			m_MimePart=new MimePart(this);
			iRet=m_MimePart.ParseMime(m_Org_File,1);	
			try {
				m_Org_File.close();
			} catch (Exception e) {				
			}
		}
		else
		{
			File fTemp=new File(pszMsgFile);
			int iLen=(int)fTemp.length();
			byte[] bs=new byte[iLen-(int)m_i_MsgStart];
			m_Org_File.read(bs);
			m_SMSText=new String(bs,ServerConf.s_Default_Encoding);
			try {
				m_Org_File.close();
			} catch (Exception e) {				
			}
		}
		
//		parse date
		try
		{
			parseMailDate(pszMsgFile);
		}
		catch(Exception e)
		{
			File f=new File(pszMsgFile);
			m_MessageDate=new Date(f.lastModified());
		}
		return iRet;
	}	
	
	/**
	 * Like OpenWhole, and also records the path used in links to those attachment files; SMS files
	 * are always MIME-parsed here.
	 */
	public int OpenWholeHref(String pszMsgFile,String sTempAttachPath,String sHrefTempAttachPath)throws Exception
	{		
		if(pszMsgFile==null)
			return 1;
		try {
			m_Org_File=new RandomAccessFile(pszMsgFile,"r");
		} catch (IOException e) {
			return 1;
		}
		m_TempAttachPath=new String(sTempAttachPath);
		m_HrefTempAttachPath=new String(sHrefTempAttachPath);
		m_MsgFileName=new String(pszMsgFile);
		m_lMsgSize=m_Org_File.length();
		if(m_Org_File ==null)
		{
			try {
				m_Org_File.close();
			} catch (Exception e) {
			}
			return 2;
		}
		ParseType=2;
		FreeHead();
		m_To_File=null;
		
		if(m_iFormat==MSG_MAIL)
		{
			m_i_MsgStart=0;
		}
		else if(m_iFormat==MSG_MAILDIR)
		{
			ReadMaildirHead();
		}
		else if(m_iFormat==MSG_SPOOLLOCAL)
		{
			ReadSpoolLocalHead();
		}
		else if(m_iFormat==MSG_SPOOLQUEUE)
		{
			ReadSpoolQueueHead();
		}
		else if(m_iFormat==MSG_SPOOLSMS)
		{
			ReadSMSHead();
		}
		else if(m_iFormat==MSG_SENDSOMETIME)	
		{				
			ReadSendSomeTimeHead();
		}
		m_MimePart=new MimePart(this);
		int iRet=m_MimePart.ParseMime(m_Org_File,1);	
		try {
			m_Org_File.close();
		} catch (Exception e) {
			
		}	
//		parse date
		try
		{
			parseMailDate(pszMsgFile);
		}
		catch(Exception e)
		{
			File f=new File(pszMsgFile);
			m_MessageDate=new Date(f.lastModified());
		}
		return iRet;
	}	
	
	/**
	 * Closes both handles; close errors are ignored and the result is always 0.
	 */
	public int Close()
	{		
		try {
			if(m_Org_File!=null)
				m_Org_File.close();
			if(m_To_File!=null)
				m_To_File.close();
		} catch (Exception e) {
		}
		return 0;
	}
	
	int WriteTo(String pszToMsg)
	{
		return 0;
	}
	
	int AddTail(String pszTail)
	{
		return 0;
	}
	
	public int ComposeMail(String pszFromName,String pszFrom,String pszTo,String pszSubject,String pszMsg)
	{
		return 0;
	}
	
	public String GetMsg(String pszFromDomain,String pszMessageID)
	{
		return null;
	}
	
	/**
	 * Finds display text recursively. Attachment parts yield "", text parts are decoded into a
	 * String, and multipart parts yield the text from one chosen subpart. The charset used is
	 * written into sbEncode.
	 */
	private String GetShowMsgFromPart(String tmpPath,MimePart tempMP,int iType,boolean bFormatContent,StringBuffer sbEncode)
	{
		HeaderPair hp=null;
		String strContent="";
		String strCharSet=ServerConf.s_Default_Encoding;
		byte[] bsBody=null;
		try
		{
			boolean bAttach=false;			
			HeaderPair pHP=tempMP.m_MimeHeader.FindHeaderPair("content-disposition");
			if(pHP!=null)
			{
				// A part counts as an attachment when its disposition mentions "attachment", or
				// "inline" together with a filename, and it contributes no text.
				if(pHP.m_pValue.toLowerCase().indexOf("attachment")!=-1||(pHP.m_pValue.toLowerCase().indexOf("inline")!=-1&&pHP.m_pValue.toLowerCase().indexOf("filename")!=-1))
					return "";
			}
			if(!bAttach)
			{				
				if(tempMP.m_MimeHeader.m_pContentType.toLowerCase().equals("text"))
				{
					hp=tempMP.m_MimeHeader.FindContentParam("charset");
					if(hp==null)
					{
						strCharSet=ServerConf.s_Default_Encoding;
					}
					else
					{
						strCharSet=new String(hp.m_pValue);
					}					
					// The charset comes from the Content-Type charset parameter or the server
					// default and is then normalised by Util.getCharset before decoding.
					strCharSet=Util.getCharset(strCharSet);
					m_ShowCharset=strCharSet;
					hp=tempMP.m_MimeHeader.FindHeaderPair("Content-Transfer-Encoding");					
					m_showContentSubType=tempMP.m_MimeHeader.m_pContentSubType.toLowerCase();
					if(hp!=null)
					{						
						if(hp.m_pValue.toLowerCase().equals("quoted-printable"))
						{	
							QuotedPrintableDecoder qd=new QuotedPrintableDecoder();
							bsBody=tempMP.getBody();								
							try {
								strContent=new String(qd.decode(bsBody),strCharSet);
							} catch (Exception e) {
								return "";
							}							
						}
						else if(hp.m_pValue.toLowerCase().equals("base64"))
						{
							Base64Decoder b64d=new Base64Decoder();
							bsBody=tempMP.getBody();
							try {
								strContent=new String(b64d.decode(bsBody),strCharSet);
							} catch (Exception e) {
								return "";
							}							
						}
						else
						{							
							bsBody=tempMP.getBody();
							strContent=new String(bsBody,strCharSet);							
						}
						
						// For HTML and other non-plain text, each inline "cid:" reference found in
						// the inherited content-ID map is replaced. For example, "cid:abc" mapped
						// to an attachment whose RealFileName is x.dat becomes
						// "viewfile/x.dat?type=vf&mbid=0&mbtype=new&msgid=…".
						if(!tempMP.m_MimeHeader.m_pContentSubType.toLowerCase().equals("plain"))
						{		
							if(m_showContentSubType.equals("html"))
							{		
								m_iShowType=1;
							}
							// point inline "cid:" references at the viewfile URL of the stored attachment
							MimeAttach ma=null;
							Enumeration enumKey=m_hsContentID.keys();
							String sAttachID=null,sContentID=null,sEncodeFileName=null;
							while(enumKey.hasMoreElements())
							{
								sContentID=(String)enumKey.nextElement();
								sAttachID=(String)m_hsContentID.get(sContentID);
								ma=(MimeAttach)m_hsMimeAttach.get(sAttachID);
								sEncodeFileName=URLEncoder.encode(ma.FileName);
								strContent=Util.replace(strContent,"cid:"+sContentID,"viewfile/"+ma.RealFileName+"?type=vf&mbid="+m_Mbid+"&mbtype="+m_Mbtype+"&msgid="+m_iMsgid);
							}
						}						
						else if(bFormatContent && !m_showContentSubType.equals("html"))
						{															
							strContent=Util.formatTextPlain(strContent,false);							
						}						
						
						// This branch returns at once, so sbEncode receives the decoded part's
						// charset.
						sbEncode.setLength(0);
						sbEncode.append(strCharSet);
						return strContent;
					}
					else
					{	
						// With no transfer-encoding header the body is taken as it is; the code
						// then falls through, and sbEncode is set below because a leaf has no
						// subparts.
						strContent=new String(tempMP.getBody(),strCharSet);
						if(bFormatContent && !m_showContentSubType.equals("html"))
						{							
							strContent=Util.formatTextPlain(strContent,false);
						}
						if(m_showContentSubType.equals("html"))
						{
							m_iShowType=1;
						}
					}											
				}
			}
			
			MimePart submp=null;
			// For multipart/alternative, iType 1 asks for the text/plain subpart, and any other
			// value takes the last subpart.
			if(tempMP.m_MimeHeader.m_pContentType.toLowerCase().equals("multipart")&&tempMP.m_MimeHeader.m_pContentSubType.toLowerCase().equals("alternative"))
			{
				if(iType==1)
				{					
					submp=tempMP.getTheSubPart("text","plain");
				}
				else
				{
					submp=(MimePart)tempMP.m_pSL_SubMimePart.lastElement();					
				}
				strContent=GetShowMsgFromPart(tmpPath,submp,iType,bFormatContent,sbEncode);
			}
			else
			{
				// For other containers, the first subpart that yields non-empty text wins, so
				// attachments ahead of the body are skipped.
				Enumeration enu=tempMP.m_pSL_SubMimePart.elements();
				while(enu.hasMoreElements())
				{
					submp=(MimePart)enu.nextElement();
					strContent=GetShowMsgFromPart(tmpPath,submp,iType,bFormatContent,sbEncode);
					if(!strContent.equals(""))
					{
						break;
					}
				}
			}
			
			if(tempMP.m_pSL_SubMimePart.size()==0)
			{
				sbEncode.setLength(0);
				sbEncode.append(strCharSet);
			}
			return strContent;			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "";
		}
		
	}
	
	/**
	 * Renders the parsed message's main text from the root MimePart, which an earlier open call
	 * must have built.
	 */
	public String GetShowMsg(String tmpPath,int iType,boolean bFormatContent,StringBuffer sbEncode)	
	{
		return GetShowMsgFromPart(tmpPath,m_MimePart,iType,bFormatContent,sbEncode);		
	}
	
	public void setFromUser(String sFromUser)
	{
		m_cFromUser=new String(sFromUser);		
	}
	
	public void setFrom(String sFrom)
	{
		m_cFrom=new String(sFrom);
	}	
	
	public void setTo(String sTo)
	{
		m_cTo=new String(sTo);
	}
	
	public void setCc(String sCc)
	{
		m_cCc=new String(sCc);		
	}
	
	public void setBCc(String sBcc)
	{		
		m_cBcc=new String(sBcc);		
	}
	
	public void setRealTo(String sTo)
	{
		m_cRealTo=new String(sTo);	
	}
	
	public void setSubject(String sSubject)
	{
		m_cSubject=new String(sSubject);
	}
	
	public void setBody(String sBody)
	{
		m_cBody=new String(sBody);		
	}
	
	/**
	 * The alias is used as the file path when the attachment is encoded and sized; the file name
	 * is only used in the headers.
	 */
	public void addAttachFile(String sFileAlias,String sFileName)
	{
		m_cFileName.put(sFileAlias,sFileName);	
	}

	// maildir header: flag byte ('N' new, 'R' read), message UID, then the fixed header lines
	public static void writeMaildirHeader(UserInfo userinfo,RandomAccessFile rfMsg,boolean bNew) throws Exception
	{
		// The flag byte is 'N' for new and 'R' for read; setRead later overwrites this same byte.
		if(bNew)
		{
			rfMsg.writeByte('N');			
		}
		else
		{
			rfMsg.writeByte('R');
		}
		// Takes the next UID from the user's counter and writes it with the configured byte order,
		// which ReadMaildirHead reads back.
		int j=userinfo.GetNextMSGID(0);
		Util.WriteOSInt(rfMsg,MailMain.s_config.getOSEngian(),j);
		// The fixed lines end with ".", the terminator ReadMaildirHead stops at.
		rfMsg.write("\r\nR\r\n-----\r\n--------\r\n.\r\n".getBytes());
	}
	
	/**
	 * Send modes for SendMsg: relay with an envelope, save directly into maildir, or queue for
	 * later delivery with a SOMETIME line.
	 */
	public static int SENDTYPE_SENDMAIL=0,SENDTYPE_SAVEMAIL=1,SENDTYPE_SENDSOMETIME=2;

	/**
	 * Writes the message to a temp file, then renames it into spoolpath. It returns 0 when the
	 * rename succeeds and 1 when the temp file cannot be created, a write fails, or the rename
	 * fails.
	 */
	public int SendMsg(MailSession ms,String temppath,String spoolpath,String DomainName,int iType,boolean useHtml)
	{
		RandomAccessFile rfMsg=null;
		Date date=new Date();
		if(m_cFrom==null)
		{
			m_cFrom="";
		}
		
		String msgfile=String.valueOf(date.getTime())+"."+m_cFrom.replace('@','.')+".wm";		
		if(iType==SENDTYPE_SENDSOMETIME)
		{
			msgfile="sendmail."+msgfile;			
		}
		m_iMsgid= msgfile;
		String filename=temppath+SysConts.FILE_SEPARATOR+msgfile;
		try {
			rfMsg=new RandomAccessFile(filename,"rw");
		} catch (IOException e) {
			return 1;
		}
		byte[] bsTemp=null;
		
		ByteBuffer bbMsg=(ByteBuffer)ByteBufferPoolManager.SINGLETON.getObject();
				
		// The envelope lines end with a blank line, so they form the preamble that the spool
		// readers skip.
		if(iType==SENDTYPE_SENDMAIL)
		{
			bbMsg.append("MAIL FROM: <"+m_cFrom+">\r\n");
			bbMsg.append("RCPT TO: <"+m_cRealTo+">\r\n\r\n");
			bbMsg.append("X-TM: "+ms.Remote_addr+";"+DomainName+";"+ServerConf.m_ServerHost+";"+DomainName+";"+m_cFrom+";"+m_cTo+";"+"webmail\r\n");	
		}
		else if(iType==SENDTYPE_SAVEMAIL)
		{
			bbMsg.append("X-TM: "+ms.Remote_addr+";"+DomainName+";"+ServerConf.m_ServerHost+";"+DomainName+";"+m_cFrom+";"+m_cTo+";"+"direct\r\n");	
		}
		else if(iType==SENDTYPE_SENDSOMETIME)
		{
			// A missing schedule falls back to now, and the time is written as epoch milliseconds
			// for ReadSendSomeTimeHead to parse.
			if(m_SendSomeTimeDate==null)
			{
				m_SendSomeTimeDate=new Date();
			}
			long lSometime=m_SendSomeTimeDate.getTime();
			bbMsg.append("SOMETIME: "+String.valueOf(lSometime)+"\r\n");
			bbMsg.append("MAIL FROM: <"+m_cFrom+">\r\n");
			bbMsg.append("RCPT TO: <"+m_cRealTo+">\r\n\r\n");
			bbMsg.append("X-TM: "+ms.Remote_addr+";"+DomainName+";"+ServerConf.m_ServerHost+";"+DomainName+";"+m_cFrom+";"+m_cTo+";"+"webmail\r\n");	
		}
		try {
			// The display name is passed through MailCoder.ext_encode in m_SendCharset, while
			// To/Cc/Bcc are written as raw bytes in the server default encoding.
			bsTemp=MailCoder.ext_encode(m_cFromUser.getBytes(m_SendCharset),m_SendCharset);	
		} catch (Exception e) 
		{
		}
		bbMsg.append("From: \"");
		bbMsg.append(bsTemp);
		bbMsg.append("\" <");
		bbMsg.append(m_cFrom);
		bbMsg.append(">\r\n");
		bbMsg.append("To: ");		
		try {
			bbMsg.append(m_cTo.getBytes(ServerConf.s_Default_Encoding));
		} catch (Exception ce) {
			bbMsg.append(m_cTo);
		}
		bbMsg.append("\r\n");
		if(!m_cCc.equals(""))
		{
			bbMsg.append("Cc: ");
			try {
				bbMsg.append(m_cCc.getBytes(ServerConf.s_Default_Encoding));
			} catch (Exception ce) {
				bbMsg.append(m_cCc);
			}
			bbMsg.append("\r\n");
		}
		if(!m_cBcc.equals(""))
		{			
			bbMsg.append("Bcc: ");
			try {
				bbMsg.append(m_cBcc.getBytes(ServerConf.s_Default_Encoding));
			} catch (Exception ce) {
				bbMsg.append(m_cBcc);
			}
			bbMsg.append("\r\n");
		}
		
		try {
			bsTemp=MailCoder.ext_encode(m_cSubject.getBytes(m_SendCharset),m_SendCharset);
			bbMsg.append("Subject: ");
			if(bsTemp!=null && bsTemp.length>0)
			{
				bbMsg.append(bsTemp);
			}
			bbMsg.append("\r\n");
		} catch (Exception e) {
			bbMsg.append("Subject: ");
			bbMsg.append("\r\n");
		}
		
		// The Message-ID and Date both come from the same timestamp used in the file name.
		String msgid=String.valueOf(date.getTime())+"@"+DomainName;
		bbMsg.append("Message-ID: <");
		bbMsg.append(msgid);
		bbMsg.append(">\r\n");
		bbMsg.append("Date: ");
		bbMsg.append(date.toGMTString());
		bbMsg.append("\r\n");			
		
		if(m_hsOtherHeader!=null)
		{
			String sKey="",sValue="";
			Enumeration enum_otherkey=m_hsOtherHeader.keys();
			while(enum_otherkey.hasMoreElements())
			{
				sKey=(String)enum_otherkey.nextElement();
				sValue=(String)m_hsOtherHeader.get(sKey);
				bbMsg.append(sKey+": ");
				bbMsg.append(sValue);
				bbMsg.append("\r\n");
			}
		}
		
		
		bbMsg.append("MIME-Version: 1.0\r\n");
				
		Base64Encoder b64en=new Base64Encoder();
		b64en.setMaxLineLen(512*3+1);
		b64en.setSuppressFinalNewline(true);
		
		String boundary="";				
		// With no attachments the body is sent as one base64 part; otherwise it becomes the first
		// part of a multipart/mixed message.
		if(m_cFileName.isEmpty())
		{
			if(!useHtml)
			{
				bbMsg.append("Content-Type: text/plain;\r\n\tcharset=\""+m_SendCharset+"\"\r\n");
				bbMsg.append("Content-Transfer-Encoding: base64\r\n\r\n");
			}
			else
			{
				bbMsg.append("Content-Type: text/html;\r\n\tcharset=\""+m_SendCharset+"\"\r\n");
				bbMsg.append("Content-Transfer-Encoding: base64\r\n\r\n");
			}
			
			try {
				bsTemp=b64en.encode(m_cBody.getBytes(m_SendCharset));
				bbMsg.append(bsTemp);				
				bbMsg.append("\r\n");
			}
			catch (Exception e) {
				bbMsg.append("\r\n");
			}
			try {	
				// For saved mail the binary maildir header has to go in front of the buffered
				// headers, so it is written before the buffer.
				if(iType==SENDTYPE_SAVEMAIL)
				{
					writeMaildirHeader(ms.userinfo,rfMsg,true);
				}
				rfMsg.write(bbMsg.getBuffer());
			} catch (Exception e) {
				try {
					rfMsg.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
				return 1;
			}
			try {
				rfMsg.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}			
		}
		else
		{
			String boundary_1="";
			// Boundaries take the send timestamp, so they stay fixed for this one message.
			boundary_1="----=_NextPart_001_"+String.valueOf(date.getTime());
				
			String boundary_2="";
			boundary_2="----=_NextPart_002_"+String.valueOf(date.getTime());
			
			bbMsg.append("Content-Type: multipart/mixed;\r\n\tboundary=\""+boundary_1+"\"\r\n\r\n");
			
			bbMsg.append("--"+boundary_1+"\r\n");
			if(!useHtml)
			{
				bbMsg.append("Content-Type: text/plain;\r\n\tcharset=\""+m_SendCharset+"\"\r\n");
			}
			else
			{
				bbMsg.append("Content-Type: text/html;\r\n\tcharset=\""+m_SendCharset+"\"\r\n");
			}
			bbMsg.append("Content-Transfer-Encoding: base64\r\n\r\n");
			try {
				bsTemp=b64en.encode(m_cBody.getBytes(m_SendCharset));
			}
			catch (Exception e) {
				
			}
			bbMsg.append(bsTemp);
			bbMsg.append("\r\n\r\n");
			
			Enumeration xenum=m_cFileName.keys();
			String sFileName=null;
			String sFileAlias=null;
			String filepathname="";			
			int f_len=0;
			int i=0;
			try {
				if(iType==SENDTYPE_SAVEMAIL)
				{
					writeMaildirHeader(ms.userinfo,rfMsg,true);
				}				
				// The buffer is flushed and cleared before each attachment, so large files are
				// never held in memory alongside the headers.
				rfMsg.write(bbMsg.getBuffer());				
				bbMsg.clear();
				while(xenum.hasMoreElements())
				{
					sFileAlias=(String)xenum.nextElement();
					sFileName=(String)m_cFileName.get(sFileAlias);
					filepathname=sFileAlias;
					bbMsg.append("--"+boundary_1+"\r\n");					
					try {
						bsTemp=MailCoder.ext_encode(sFileName.getBytes(m_SendCharset),m_SendCharset);
					}catch (Exception e) {					
					}
					// The extension keeps its dot: "report.pdf" passes ".pdf" to
					// MimeType.getMimeType, and a name without a dot passes "".
					i=sFileName.lastIndexOf(".");
					String strExt="";
					String strMimeType="";
					if(i>=0)
					{
						strExt=sFileName.substring(i);						
					}
					strMimeType=MimeType.getMimeType(strExt);
					bbMsg.append("Content-Type: "+strMimeType+";\r\n\tname=\"");
					bbMsg.append(bsTemp);
					bbMsg.append("\"\r\n");
					bbMsg.append("Content-Transfer-Encoding: base64\r\n");
					bbMsg.append("Content-Disposition: attachment;\r\n\tfilename=\"");
					bbMsg.append(bsTemp);
					bbMsg.append("\"\r\n\r\n");	
					bsTemp=new byte[0];					
					rfMsg.write(bbMsg.getBuffer());
					bbMsg.clear();					
					// If encoding fails, the stack trace is printed and this part's body is left
					// empty, but the rest of the message is still written.
					try {
						// encode the attachment into a server temp file, then append it to the message
						String midfile=MailMain.s_config.getServerTempFile();
						if(midfile!=null)
						{
							File fmid=new File(midfile);
							fmid.createNewFile();
							RandomAccessFile raf=new RandomAccessFile(filepathname,"r");
							RandomAccessFile raf1=new RandomAccessFile(midfile,"rw");
							Base64Encoder b64e=new Base64Encoder();
							b64e.encode_file_buf(raf,raf1);
							raf.close();
							raf1.close();
							Util.catFile(rfMsg,fmid);
							fmid.delete();
						}
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
					bbMsg.append("\r\n\r\n");
				}	
				bbMsg.append("--"+boundary_1+"--\r\n");
				rfMsg.write(bbMsg.getBuffer());				
				bbMsg.clear();
			} catch (Exception e) {
				try {
					rfMsg.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
				return 1;
			}
			try {
				rfMsg.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}		
		// The size is taken from the finished temp file before the rename.
		m_lMsgSize=new File(filename).length();
		
		String targetname=spoolpath+System.getProperty("file.separator")+msgfile;		
		File fTarget=new File(targetname);
		File fOrg=new File(filename);
		boolean bMoved=fOrg.renameTo(fTarget);
		ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
		return bMoved?0:1;
	}
	
	
	/**
	 * Estimates the sent size from the body and attachment bytes. For 1000 bytes: ((1000+2)/3)*4 =
	 * 1336, 1336/512 = 2 line breaks adding 4 bytes, plus 200 gives 1540.
	 */
	public int getFutureSize()
	{
		int iBodyLength=0;
		try {
			// The body is counted in the server default encoding, and attachments by the length of
			// the file at each alias path.
			iBodyLength=m_cBody.getBytes(ServerConf.s_Default_Encoding).length;
		}
		catch (Exception e) {
		}
		Enumeration xenum=m_cFileName.keys();
		String sFileName=null;
		String sFileAlias=null;
		while(xenum.hasMoreElements())
		{
			sFileAlias=(String)xenum.nextElement();
			sFileName=(String)m_cFileName.get(sFileAlias);				
			try {
				File f=new File(sFileAlias);
				iBodyLength+=f.length();
			} catch (Exception e) {					
			}			
		}
		// base64 size estimate plus line breaks and header allowance
		int nSize=((iBodyLength+2)/3)*4;
		int nCR=(nSize/512);
		nSize+=nCR*2;		
		return nSize+200;
	}
	/**
	 * Re-sends an opened message: collects recipients from its To, Cc and Bcc headers, writes a
	 * new envelope, Message-ID and Date, copies the other headers and the original body, then
	 * renames the file into spoolpath. It returns 0 on success and 1 on failure.
	 */
	public int Resend(MailSession ms,String temppath,String spoolpath,String DomainName)
	{		
		RandomAccessFile rfMsg=null;
		HeaderPair pHP=m_MimePart.m_MimeHeader.FindHeaderPair("from");
		String from="";
		if(pHP!=null)
		{
			from=pHP.m_pValue;
		}
		else
		{
			from="";
		}
		
		from=MailCoder.getAddressAddr(from);
				
		
		//to cc bcc
		pHP=m_MimePart.m_MimeHeader.FindHeaderPair("to");
		String to="",cc="",bcc="";
		if(pHP!=null)
		{
			to=pHP.m_pValue;
		}
		else
		{
			to="";
		}
		pHP=m_MimePart.m_MimeHeader.FindHeaderPair("cc");
		if(pHP!=null)
		{
			cc=pHP.m_pValue;
		}
		else
		{
			cc="";
		}
		pHP=m_MimePart.m_MimeHeader.FindHeaderPair("bcc");
		if(pHP!=null)
		{
			bcc=pHP.m_pValue;
		}
		else
		{
			bcc="";
		}
		
		// Commas become semicolons, so lists joined with either separator split the same way.
		to=to.replace(',',';');
		cc=cc.replace(',',';');
		bcc=bcc.replace(',',';');
		
		Vector v_to=Util.splitV(to,";");
		Vector v_cc=Util.splitV(cc,";");
		Vector v_bcc=Util.splitV(bcc,";");
		
		Enumeration xenum=v_to.elements();
		String sRcptTo="",sCc="",sBcc="";
		String strTemp="",sRealTo="";
		FullMailAddress fma=null;
		while(xenum.hasMoreElements())
		{
			strTemp=(String)xenum.nextElement();
			if(sRcptTo.equals(""))
			{
				sRcptTo=strTemp;
			}
			else
			{
				sRcptTo+=","+strTemp;
			}
			
			// Only the bare address from each parsed entry goes into the envelope; "A <a@x>, b@y"
			// adds the addresses of both entries to sRealTo, joined by a comma.
			fma=MailCoder.ParseMailFullAddress(strTemp);
			if(fma!=null)
			{
				if(sRealTo.equals(""))
				{
						sRealTo=new String(fma.m_sAddress);
				}
				else
				{
					sRealTo+=","+new String(fma.m_sAddress);
				}
			}
		}
		
		if(v_cc!=null)
		{
			xenum=v_cc.elements();
			while(xenum.hasMoreElements())
			{
				strTemp=(String)xenum.nextElement();
				if(sCc.equals(""))
				{
					sCc=strTemp;
				}
				else
				{
					sCc+=","+strTemp;
				}
				fma=MailCoder.ParseMailFullAddress(strTemp);
				if(fma!=null)
				{
					if(sRealTo.equals(""))
					{
							sRealTo=new String(fma.m_sAddress);
					}
					else
					{
						sRealTo+=","+new String(fma.m_sAddress);
					}
				}
			}				
		}
		
		if(v_bcc!=null)
		{
			xenum=v_bcc.elements();
			while(xenum.hasMoreElements())
			{
				strTemp=(String)xenum.nextElement();
				if(sBcc.equals(""))
				{
					sBcc=strTemp;
				}
				else
				{
					sBcc+=","+strTemp;
				}
				fma=MailCoder.ParseMailFullAddress(strTemp);
				if(fma!=null)
				{
					if(sRealTo.equals(""))
					{
							sRealTo=new String(fma.m_sAddress);
					}
					else
					{
						sRealTo+=","+new String(fma.m_sAddress);
					}
				}
			}				
		}		
		
		
		Date date=new Date();
		
		String msgfile=String.valueOf(date.getTime())+"."+ms.userinfo.getUid()+"."+ms.userinfo.domain+".wm";
		String filename=temppath+System.getProperty("file.separator")+msgfile;
		try {
			rfMsg=new RandomAccessFile(filename,"rw");
		} catch (IOException e) {
			return 1;
		}
		byte[] bsTemp=null;
		
		ByteBuffer bbMsg=(ByteBuffer)ByteBufferPoolManager.SINGLETON.getObject();
		
		bbMsg.append("MAIL FROM: <"+from+">\r\n");
		bbMsg.append("RCPT TO: <"+sRealTo+">\r\n\r\n");
		bbMsg.append("X-TM: "+ms.Remote_addr+";"+DomainName+";"+ServerConf.m_ServerHost+";"+DomainName+";"+from+";"+to+";"+"webmail\r\n");
		
		String msgid=String.valueOf(date.getTime())+"@"+DomainName;
		bbMsg.append("Message-ID: <");
		bbMsg.append(msgid);
		bbMsg.append(">\r\n");
		bbMsg.append("Date: ");
		bbMsg.append(date.toGMTString());
		bbMsg.append("\r\n");
		
		// copy the original headers, except the Date and Message-ID replaced above
		xenum=m_MimePart.m_MimeHeader.m_pSL_HeaderPair.elements();
		while(xenum.hasMoreElements())
		{
			pHP=(HeaderPair)xenum.nextElement();	
			if(!pHP.m_pKey.toLowerCase().equals("date")&&!pHP.m_pKey.toLowerCase().equals("message-id"))
			{
				bbMsg.append(pHP.m_pKey);
				bbMsg.append(": ");
				bbMsg.append(pHP.m_pValue);
				bbMsg.append("\r\n");
			}
		}
		bbMsg.append("\r\n");
		
		try {
			rfMsg.write(bbMsg.getBuffer());
			// Copies the original file from the parsed body offset, so the body bytes go out
			// unchanged after the new header block.
			Util.copyFile(m_MsgFileName,rfMsg,m_MimePart.m_i_BodyStart);
			rfMsg.close();
		} catch (Exception e) {
			ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
			return 1;
		}
		
		String targetname=spoolpath+System.getProperty("file.separator")+msgfile;
		File fOrg=new File(filename);		
		File fTarget=new File(targetname);		
		
		boolean bMoved=fOrg.renameTo(fTarget);
		ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
		return bMoved?0:1;
	}
	
	/**
	 * Reports an attachment when the inherited profile flag is set, or when a top-level part or
	 * one of its direct children has a disposition of attachment or inline that also names a
	 * filename.
	 */
	public boolean hasAttach()
	{
		MimePart temp_part=null;
		HeaderPair pHP=null;
		
		if(m_bProfileAttach)
			return true;
		Enumeration xenum=m_MimePart.m_pSL_SubMimePart.elements();
		while(xenum.hasMoreElements())
		{
			temp_part=(MimePart)xenum.nextElement();
			pHP=temp_part.m_MimeHeader.FindHeaderPair("content-disposition");
			// A top-level part that has a disposition header is never descended into, even when
			// that header does not qualify.
			if(pHP!=null)
			{
				if(pHP.m_pValue.toLowerCase().indexOf("attachment")==-1 && pHP.m_pValue.toLowerCase().indexOf("inline")==-1)				
				{
					continue;
				}
				if(pHP.m_pValue.toLowerCase().indexOf("filename")==-1)
				{
					continue;
				}
				return true;
			}
			Enumeration subsubenum=temp_part.m_pSL_SubMimePart.elements();
			while(subsubenum.hasMoreElements())
			{
				temp_part=(MimePart)subsubenum.nextElement();
				pHP=temp_part.m_MimeHeader.FindHeaderPair("content-disposition");
				if(pHP!=null)
				{
					if(pHP.m_pValue.toLowerCase().indexOf("attachment")==-1 && pHP.m_pValue.toLowerCase().indexOf("inline")==-1)				
					{
						continue;
					}
					if(pHP.m_pValue.toLowerCase().indexOf("filename")==-1)
					{
						continue;
					}
					return true;
				}
			}
		}
		return false;
	}
	
	//转变msg的状态
	public void setRead(){
		RandomAccessFile rfMsg;
		try {
			rfMsg = new RandomAccessFile(m_MsgFileName,"rw");
			
			byte[] bs=new byte[1];
			bs[0]='R';
			
			rfMsg.write(bs);
			rfMsg.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns null when the header is missing or empty; otherwise decodes encoded words from the
	 * platform-default bytes of the stored value.
	 */
	public String getSubject(){
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("subject");
		if(pHP == null) return null;
			
			if(pHP.m_pValue.equals("")) return null;
			byte[] bsTemp=pHP.m_pValue.getBytes();
			return MailCoder.ext_decode(bsTemp);
	}
	
	/**
	 * Same lookup and decoding as getSubject, applied to the From header.
	 */
	public String getFrom(){
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("from");
		if(pHP == null) return null;
			
			if(pHP.m_pValue.equals("")) return null;
			byte[] bsTemp=pHP.m_pValue.getBytes();
			return MailCoder.ext_decode(bsTemp);		
	}
	
	/**
	 * Same lookup and decoding as getSubject, applied to the To header.
	 */
	public String getTo(){
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("to");
		if(pHP == null) return null;
			
			if(pHP.m_pValue.equals("")) return null;
			byte[] bsTemp=pHP.m_pValue.getBytes();
			return MailCoder.ext_decode(bsTemp);		
	}
	
	/**
	 * Returns the directory holding the file most recently opened by this instance.
	 */
	public File getPath(){
		File f = new File(m_MsgFileName);		
		return f.getParentFile();
	}
}
