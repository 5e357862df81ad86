package com.dorvetix.mime;

import java.util.Hashtable;

// what MimePart reads and fills while a Message is parsed
public class MessageBase
{
	public String m_MsgFileName="";
	// 0 structure and attachment list, 1 profile only (headers, attach flag), 2 attachments written to m_TempAttachPath
	public int ParseType=0;
	public String m_TempAttachPath="";
	public String m_HrefTempAttachPath="";
	public boolean m_bProfileAttach=false;
	// Content-ID (without <>) -> key of m_hsMimeAttach
	public Hashtable m_hsContentID=new Hashtable();
	// MimeAttach.RealFileName -> MimeAttach
	public Hashtable m_hsMimeAttach=new Hashtable();
}
