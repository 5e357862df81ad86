/*
 * Collects header lines one at a time through AddLine, joining continuation lines onto the
 * previous header. Finish then splits Content-Type into type, subtype and parameters. Finish must
 * run after the last AddLine, because it resets the type and rebuilds the parameter list. Lookups
 * by name ignore case and return the first match. HeaderPair objects come from
 * HeaderPairPoolManager.
 */
package com.dorvetix.mime;

import com.dorvetix.util.Util;
import com.dorvetix.util.cache.HeaderPairPoolManager;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// the header block of one MIME part; values are kept raw (encoded words undecoded), folded lines joined
public class MimeHeader
{
	public Vector m_pSL_HeaderPair=new Vector();
	public Vector m_pSL_ContentParam=new Vector();
	public String m_pContentType="text";
	public String m_pContentSubType="plain";

	public void AddLine(String sLine)
	{
		if(sLine.length()==0)
			return;
		char c=sLine.charAt(0);
		// A line that starts with a space or tab continues the previous header, joined with one
		// space; with no previous header the line is dropped.
		if(c==' '||c=='\t')
		{
			if(m_pSL_HeaderPair.size()>0)
			{
				HeaderPair hp=(HeaderPair)m_pSL_HeaderPair.lastElement();
				hp.m_pValue=new StringBuffer(hp.m_pValue).append(" ").append(sLine.trim()).toString();
			}
			return;
		}
		int i=sLine.indexOf(':');
		// Lines without a colon, or starting with one, are ignored.
		if(i<=0)
			return;
		String sKey=sLine.substring(0,i).trim();
		// A name containing blanks marks a line that is not a header, such as "From me: x".
		if(sKey.length()==0||sKey.indexOf(' ')>=0||sKey.indexOf('\t')>=0)
			return;
		HeaderPair hp=(HeaderPair)HeaderPairPoolManager.SINGLETON.getObject();
		hp.m_pKey=sKey;
		hp.m_pValue=sLine.substring(i+1).trim();
		m_pSL_HeaderPair.add(hp);
	}

	// after the last line: split Content-Type; a part without one is text/plain (message/rfc822 in a digest)
	public void Finish(boolean bDigest)
	{
		// The defaults are set first, so a repeated Finish or a missing Content-Type still leaves
		// a type. A value without '/', such as "text", gives subtype "".
		m_pContentType=bDigest?"message":"text";
		m_pContentSubType=bDigest?"rfc822":"plain";
		m_pSL_ContentParam.clear();
		HeaderPair hp=FindHeaderPair("content-type");
		if(hp==null)
			return;
		String sType=ParseParams(hp.m_pValue,m_pSL_ContentParam);
		int i=sType.indexOf('/');
		if(i>0)
		{
			m_pContentType=sType.substring(0,i).trim();
			m_pContentSubType=sType.substring(i+1).trim();
		}
		else if(sType.length()>0)
		{
			m_pContentType=sType;
			m_pContentSubType="";
		}
	}

	public HeaderPair FindHeaderPair(String sName)
	{
		return FindPair(m_pSL_HeaderPair,sName);
	}

	public HeaderPair FindContentParam(String sName)
	{
		return FindPair(m_pSL_ContentParam,sName);
	}

	static HeaderPair FindPair(Vector vt,String sName)
	{
		Enumeration enu=vt.elements();
		while(enu.hasMoreElements())
		{
			HeaderPair hp=(HeaderPair)enu.nextElement();
			if(hp.m_pKey.equalsIgnoreCase(sName))
				return hp;
		}
		return null;
	}

	// "a/b; x=1; y=\"2\"" -> returns "a/b", adds x, y to vt; RFC 2231 (name*=cs''%XX, name*0, name*1...) is joined
	static String ParseParams(String sValue,Vector vt)
	{
		Vector vtPiece=new Vector();
		StringBuffer sb=new StringBuffer();
		boolean bQuote=false;
		for(int i=0;i<sValue.length();i++)
		{
			char c=sValue.charAt(i);
			// Inside quotes a backslash takes the next character literally. Quote marks are
			// dropped, and ';' splits pieces only outside quotes.
			if(c=='\\'&&bQuote&&i+1<sValue.length())
			{
				sb.append(sValue.charAt(++i));
				continue;
			}
			if(c=='"')
				bQuote=!bQuote;
			else if(c==';'&&!bQuote)
			{
				vtPiece.add(sb.toString());
				sb.setLength(0);
			}
			else
				sb.append(c);
		}
		vtPiece.add(sb.toString());
		Hashtable hsBytes=new Hashtable(),hsCharset=new Hashtable();
		for(int i=1;i<vtPiece.size();i++)
		{
			String sPiece=(String)vtPiece.get(i);
			int j=sPiece.indexOf('=');
			if(j<=0)
				continue;
			String sName=sPiece.substring(0,j).trim();
			String sVal=sPiece.substring(j+1).trim();
			int iStar=sName.indexOf('*');
			// For a plain parameter only the first occurrence of a name is kept; later duplicates
			// are skipped.
			if(iStar<=0)
			{
				HeaderPair hp=FindPair(vt,sName);
				if(hp!=null)
					continue;
				hp=(HeaderPair)HeaderPairPoolManager.SINGLETON.getObject();
				hp.m_pKey=sName;
				hp.m_pValue=sVal;
				vt.add(hp);
				continue;
			}
			// Starred names are collected under the lower-cased base name. Sections such as name*0
			// and name*1 are appended in the order they appear, not by number, and sections ending
			// in '*' are percent-decoded.
			String sBase=sName.substring(0,iStar).toLowerCase();
			String sSect=sName.substring(iStar);
			ByteArrayOutputStream bo=(ByteArrayOutputStream)hsBytes.get(sBase);
			if(bo==null)
			{
				bo=new ByteArrayOutputStream();
				hsBytes.put(sBase,bo);
			}
			if(!sSect.endsWith("*"))
			{
				bo.write(sVal.getBytes(),0,sVal.getBytes().length);
				continue;
			}
			if(sSect.equals("*")||sSect.equals("*0*"))
			{
				// The charset'language' prefix is looked for only on "*" and "*0*". For example,
				// title*=utf-8''a%20b gives the bytes "a b" with charset utf-8.
				int q1=sVal.indexOf('\''),q2=q1<0?-1:sVal.indexOf('\'',q1+1);
				if(q2>0)
				{
					hsCharset.put(sBase,sVal.substring(0,q1));
					sVal=sVal.substring(q2+1);
				}
			}
			for(int k=0;k<sVal.length();k++)
			{
				char c=sVal.charAt(k);
				if(c=='%'&&k+2<sVal.length()&&Character.digit(sVal.charAt(k+1),16)>=0&&Character.digit(sVal.charAt(k+2),16)>=0)
				{
					bo.write(Integer.parseInt(sVal.substring(k+1,k+3),16));
					k+=2;
				}
				else
					bo.write((byte)c);
			}
		}
		Enumeration enu=hsBytes.keys();
		while(enu.hasMoreElements())
		{
			String sBase=(String)enu.nextElement();
			byte[] bs=((ByteArrayOutputStream)hsBytes.get(sBase)).toByteArray();
			// The bytes are decoded with the declared charset when Util.getCharset accepts it;
			// otherwise the platform default is kept.
			String sText=new String(bs);
			String sCharset=(String)hsCharset.get(sBase);
			if(sCharset!=null&&sCharset.length()>0)
			{
				try {
					sText=new String(bs,Util.getCharset(sCharset));
				} catch (Exception e) {
				}
			}
			// A joined value overwrites a plain parameter of the same name, so filename* takes
			// precedence over filename.
			HeaderPair hp=FindPair(vt,sBase);
			if(hp==null)
			{
				hp=(HeaderPair)HeaderPairPoolManager.SINGLETON.getObject();
				hp.m_pKey=sBase;
				vt.add(hp);
			}
			hp.m_pValue=sText;
		}
		return ((String)vtPiece.get(0)).trim();
	}
}
