package com.dorvetix.mime;

public class MimeAttach
{
	// name shown to the user (decoded)
	public String FileName="";
	// name of the extracted file under the message's temp attach path; also the key in m_hsMimeAttach
	public String RealFileName="";
	// full path of the extracted file ("" when the parse did not write it)
	public String WholeFileName="";
	// false for inline parts referenced by Content-ID
	public boolean IsAttachment=true;
	public int Size=0;
}
