package com.dorvetix.mime;

import com.dorvetix.util.Base64Decoder;
import com.dorvetix.util.MailCoder;
import com.dorvetix.util.QuotedPrintableDecoder;
import com.dorvetix.util.SysConts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

// one MIME part of a stored message: its header, its sub parts, and where its body lies in the file
public class MimePart
{
	public MessageBase m_Message=null;
	public MimeHeader m_MimeHeader=new MimeHeader();
	public Vector m_pSL_SubMimePart=new Vector();
	public int m_iLevel=1;
	// absolute offsets in the message file: first byte of the body, and the end of the body
	public long m_i_BodyStart=0;
	public long m_i_BodyEnd=0;

	public MimePart(MessageBase msg)
	{
		m_Message=msg;
	}

	// parses from the current file position (the message start); returns 0 ok, the file is left at the start
	public int ParseMime(RandomAccessFile raf,int iLevel)
	{
		m_iLevel=iLevel;
		if(iLevel<=1)
		{
			m_Message.m_hsMimeAttach.clear();
			m_Message.m_hsContentID.clear();
			m_Message.m_bProfileAttach=false;
		}
		try {
			long lStart=raf.getFilePointer();
			Parse(new LineIn(raf),new Vector(),false);
			raf.seek(lStart);
		} catch (IOException e) {
			return 1;
		}
		return 0;
	}

	// reads this part; returns -1 at end of file, else 2*index of the enclosing boundary met, +1 when it is the closing one
	private int Parse(LineIn in,Vector vtBoundary,boolean bDigest) throws IOException
	{
		byte[] bsLine=null;
		int iRet=-1;
		while((bsLine=in.ReadLine())!=null)
		{
			if((iRet=MatchBoundary(bsLine,vtBoundary))>=0)
				break;
			int iLen=bsLine.length-in.m_iEol;
			if(iLen==0)
				break;
			m_MimeHeader.AddLine(new String(bsLine,0,iLen));
		}
		m_MimeHeader.Finish(bDigest);
		m_i_BodyStart=in.m_lLineStart+(bsLine==null?0:bsLine.length);
		if(iRet>=0||bsLine==null)
		{
			m_i_BodyStart=bsLine==null?in.Pos():in.m_lLineStart;
			m_i_BodyEnd=m_i_BodyStart;
			MakeAttach();
			return iRet;
		}
		HeaderPair hp=m_MimeHeader.FindContentParam("boundary");
		if(m_MimeHeader.m_pContentType.equalsIgnoreCase("multipart")&&hp!=null&&hp.m_pValue.length()>0)
		{
			vtBoundary.add("--"+hp.m_pValue);
			int iOwn=vtBoundary.size()-1;
			iRet=SkipTo(in,vtBoundary);
			boolean bSubDigest=m_MimeHeader.m_pContentSubType.equalsIgnoreCase("digest");
			while(iRet==(iOwn<<1))
			{
				MimePart mp=new MimePart(m_Message);
				mp.m_iLevel=m_iLevel+1;
				m_pSL_SubMimePart.add(mp);
				iRet=mp.Parse(in,vtBoundary,bSubDigest);
			}
			vtBoundary.remove(iOwn);
			// after the closing delimiter comes the epilogue, up to an outer boundary
			if(iRet==((iOwn<<1)|1))
				iRet=SkipTo(in,vtBoundary);
			m_i_BodyEnd=Math.max(m_i_BodyStart,in.m_lEnd);
			return iRet;
		}
		iRet=SkipTo(in,vtBoundary);
		m_i_BodyEnd=Math.max(m_i_BodyStart,in.m_lEnd);
		MakeAttach();
		return iRet;
	}

	private static int SkipTo(LineIn in,Vector vtBoundary) throws IOException
	{
		byte[] bs=null;
		while((bs=in.ReadLine())!=null)
		{
			int i=MatchBoundary(bs,vtBoundary);
			if(i>=0)
			{
				// the line break before a delimiter belongs to the delimiter
				in.m_lEnd=in.m_lLineStart-in.m_iPrevEol;
				return i;
			}
		}
		in.m_lEnd=in.Pos();
		return -1;
	}

	private static int MatchBoundary(byte[] bs,Vector vtBoundary)
	{
		if(bs.length<3||bs[0]!='-'||bs[1]!='-'||vtBoundary.isEmpty())
			return -1;
		String s="";
		try {
			s=new String(bs,"ISO-8859-1").trim();
		} catch (Exception e) {
		}
		for(int i=vtBoundary.size()-1;i>=0;i--)
		{
			String b=(String)vtBoundary.get(i);
			if(!s.startsWith(b))
				continue;
			if(s.length()==b.length())
				return i<<1;
			if(s.length()==b.length()+2&&s.endsWith("--"))
				return (i<<1)|1;
		}
		return -1;
	}

	// a non-multipart part with a file name, an attachment disposition, a Content-ID or a non-text type becomes a MimeAttach
	private void MakeAttach()
	{
		if(m_MimeHeader.m_pContentType.equalsIgnoreCase("multipart"))
			return;
		HeaderPair hp=m_MimeHeader.FindHeaderPair("content-disposition");
		Vector vtDisp=new Vector();
		String sDisp=hp==null?"":MimeHeader.ParseParams(hp.m_pValue,vtDisp).toLowerCase();
		hp=MimeHeader.FindPair(vtDisp,"filename");
		if(hp==null)
			hp=m_MimeHeader.FindContentParam("name");
		String sName=hp==null?"":hp.m_pValue.trim();
		hp=m_MimeHeader.FindHeaderPair("content-id");
		String sCid=hp==null?"":hp.m_pValue.trim();
		if(sCid.startsWith("<")&&sCid.endsWith(">"))
			sCid=sCid.substring(1,sCid.length()-1).trim();
		if(!sDisp.equals("attachment")&&sName.length()==0&&sCid.length()==0&&m_MimeHeader.m_pContentType.equalsIgnoreCase("text"))
			return;
		MimeAttach ma=new MimeAttach();
		ma.IsAttachment=sCid.length()==0||sDisp.equals("attachment");
		if(ma.IsAttachment)
			m_Message.m_bProfileAttach=true;
		if(m_Message.ParseType==1)
			return;
		int n=m_Message.m_hsMimeAttach.size()+1;
		if(sName.indexOf("=?")>=0)
			sName=MailCoder.ext_decode(sName.getBytes());
		sName=sName.substring(Math.max(sName.lastIndexOf('/'),sName.lastIndexOf('\\'))+1).trim();
		String sExt="";
		int i=sName.lastIndexOf('.');
		if(i>=0&&sName.length()-i<=10&&sName.substring(i+1).matches("[A-Za-z0-9]+"))
			sExt=sName.substring(i);
		else
			sExt=MimeType.getExtension(m_MimeHeader.m_pContentType+"/"+m_MimeHeader.m_pContentSubType);
		if(sName.length()==0)
			sName="attach"+n+sExt;
		ma.FileName=sName;
		ma.RealFileName="att"+n+sExt;
		if(m_Message.ParseType==2)
		{
			byte[] bs=getDecodedBody();
			ma.Size=bs.length;
			File fDir=new File(m_Message.m_TempAttachPath);
			fDir.mkdirs();
			String sFile=m_Message.m_TempAttachPath+SysConts.FILE_SEPARATOR+ma.RealFileName;
			RandomAccessFile raf=null;
			try {
				new File(sFile).delete();
				raf=new RandomAccessFile(sFile,"rw");
				raf.write(bs);
				ma.WholeFileName=sFile;
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if(raf!=null)
					raf.close();
			} catch (IOException e) {
			}
		}
		else
		{
			long lSize=m_i_BodyEnd-m_i_BodyStart;
			HeaderPair hpEnc=m_MimeHeader.FindHeaderPair("content-transfer-encoding");
			if(hpEnc!=null&&hpEnc.m_pValue.trim().equalsIgnoreCase("base64"))
				lSize=lSize*3/4;
			ma.Size=(int)lSize;
		}
		m_Message.m_hsMimeAttach.put(ma.RealFileName,ma);
		if(sCid.length()>0)
			m_Message.m_hsContentID.put(sCid,ma.RealFileName);
	}

	// the body as it stands in the file (still transfer-encoded)
	public byte[] getBody()
	{
		RandomAccessFile raf=null;
		byte[] bs=new byte[0];
		try {
			raf=new RandomAccessFile(m_Message.m_MsgFileName,"r");
			bs=new byte[(int)(m_i_BodyEnd-m_i_BodyStart)];
			raf.seek(m_i_BodyStart);
			raf.readFully(bs);
		} catch (IOException e) {
			bs=new byte[0];
		}
		try {
			if(raf!=null)
				raf.close();
		} catch (IOException e) {
		}
		return bs;
	}

	// the body with its Content-Transfer-Encoding undone
	public byte[] getDecodedBody()
	{
		byte[] bs=getBody();
		HeaderPair hp=m_MimeHeader.FindHeaderPair("content-transfer-encoding");
		String sEnc=hp==null?"":hp.m_pValue.trim().toLowerCase();
		try {
			if(sEnc.equals("base64"))
				return new Base64Decoder().decode(bs);
			if(sEnc.equals("quoted-printable"))
				return new QuotedPrintableDecoder().decode(bs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bs;
	}

	// first part below this one of the given type/subtype (children first, then deeper), null if none
	public MimePart getTheSubPart(String sType,String sSubType)
	{
		for(int i=0;i<m_pSL_SubMimePart.size();i++)
		{
			MimePart mp=(MimePart)m_pSL_SubMimePart.get(i);
			if(mp.m_MimeHeader.m_pContentType.equalsIgnoreCase(sType)&&mp.m_MimeHeader.m_pContentSubType.equalsIgnoreCase(sSubType))
				return mp;
		}
		for(int i=0;i<m_pSL_SubMimePart.size();i++)
		{
			MimePart mp=((MimePart)m_pSL_SubMimePart.get(i)).getTheSubPart(sType,sSubType);
			if(mp!=null)
				return mp;
		}
		return null;
	}

	// buffered line source over the message file that knows the absolute offset of each line
	static class LineIn
	{
		RandomAccessFile m_raf;
		byte[] m_bs=new byte[8192];
		int m_iPos=0,m_iLen=0;
		long m_lBufStart=0;
		// start of the last line read, its line break length, the one of the line before, end of a body
		long m_lLineStart=0,m_lEnd=0;
		int m_iEol=0,m_iPrevEol=0;
		ByteArrayOutputStream m_bo=new ByteArrayOutputStream();

		LineIn(RandomAccessFile raf) throws IOException
		{
			m_raf=raf;
			m_lBufStart=raf.getFilePointer();
		}

		long Pos()
		{
			return m_lBufStart+m_iPos;
		}

		byte[] ReadLine() throws IOException
		{
			m_bo.reset();
			m_lLineStart=Pos();
			m_iPrevEol=m_iEol;
			while(true)
			{
				if(m_iPos>=m_iLen)
				{
					m_lBufStart+=m_iLen;
					m_iPos=0;
					m_iLen=Math.max(0,m_raf.read(m_bs));
					if(m_iLen==0)
					{
						m_iEol=0;
						return m_bo.size()==0?null:m_bo.toByteArray();
					}
				}
				int i=m_iPos;
				while(i<m_iLen&&m_bs[i]!='\n')
					i++;
				if(i<m_iLen)
				{
					m_bo.write(m_bs,m_iPos,i+1-m_iPos);
					m_iPos=i+1;
					byte[] bs=m_bo.toByteArray();
					m_iEol=(bs.length>1&&bs[bs.length-2]=='\r')?2:1;
					return bs;
				}
				m_bo.write(m_bs,m_iPos,m_iLen-m_iPos);
				m_iPos=m_iLen;
			}
		}
	}
}
