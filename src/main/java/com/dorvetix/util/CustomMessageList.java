/*
 * Loads the text and HTML footers and the id-keyed messages of an XML file, lets callers find or
 * drop a message by id, and rewrites the whole file with save. init sets m_File, which save writes
 * to; when the file cannot be read, every field keeps its empty default.
 */
package com.dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The custom messages and the text/HTML footers of <root>/conf/custommessage.xml.
 */
public class CustomMessageList
{
	public String m_File = "";
	public ArrayList alCustomMessage = new ArrayList();
	public String txtfootnote = "";
	public String htmlfootnote = "";

	public void init(String filename)
	{
		m_File = new String(filename);
		ConfParam tempCF = new ConfParam();
		if(tempCF.Open(filename)==1)
			return;

		// A missing footer element keeps the empty default rather than becoming null.
		String sTemp = tempCF.GetParamString("custommessage.txtfootnote");
		if(sTemp!=null)
			txtfootnote = sTemp;
		sTemp = tempCF.GetParamString("custommessage.htmlfootnote");
		if(sTemp!=null)
			htmlfootnote = sTemp;

		Vector v = tempCF.GetParamVt("custommessage.message");
		Enumeration xenum = v.elements();
		Param tempParam = null;
		Param subParam = null;
		CustomMessage cm = null;
		while(xenum.hasMoreElements())
		{
			tempParam = (Param)xenum.nextElement();
			cm = new CustomMessage();
			// Messages without an id attribute get "" as their id, so find("") returns the first
			// of them.
			sTemp = tempParam.getAttribte("id");
			if(sTemp!=null)
				cm.id = sTemp;
			for(int k=0;k<tempParam.alSubParam.size();k++)
			{
				subParam = (Param)tempParam.alSubParam.get(k);
				// Other child elements are ignored; when subject or content repeats, the last one
				// wins.
				if(subParam.ElementName.equals("subject"))
					cm.subject = subParam.ParamValue;
				else if(subParam.ElementName.equals("content"))
					cm.content = subParam.ParamValue;
			}
			alCustomMessage.add(cm);
		}
	}

	public CustomMessage find(String id)
	{
		CustomMessage cm = null;
		for(int k=0;k<alCustomMessage.size();k++)
		{
			cm = (CustomMessage)alCustomMessage.get(k);
			// First exact match; ids are not kept unique, and del removes only the match that find
			// returns.
			if(cm.id.equals(id))
				return cm;
		}
		return null;
	}

	public void del(String id)
	{
		CustomMessage cm = find(id);
		if(cm!=null)
			alCustomMessage.remove(cm);
	}

	public void save()
	{
		try
		{
			File f = new File(m_File);
			f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(m_File,"rw");
			StringBuffer sbContent = new StringBuffer();
			sbContent.append("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
			sbContent.append("<custommessage>\r\n");
			// Footers are written ahead of the messages, and each value, the id attribute
			// included, passes through Util.htmlspecialchars.
			sbContent.append("   <txtfootnote>").append(Util.htmlspecialchars(txtfootnote,false,false)).append("</txtfootnote>\r\n");
			sbContent.append("   <htmlfootnote>").append(Util.htmlspecialchars(htmlfootnote,false,false)).append("</htmlfootnote>\r\n");
			CustomMessage cm = null;
			for(int k=0;k<alCustomMessage.size();k++)
			{
				cm = (CustomMessage)alCustomMessage.get(k);
				sbContent.append("   <message id=\"").append(Util.htmlspecialchars(cm.id,false,false)).append("\">\r\n");
				sbContent.append("      <subject>").append(Util.htmlspecialchars(cm.subject,false,false)).append("</subject>\r\n");
				sbContent.append("      <content>").append(Util.htmlspecialchars(cm.content,false,false)).append("</content>\r\n");
				sbContent.append("   </message>\r\n");
			}
			sbContent.append("</custommessage>\r\n");
			// Uses the charset named in the declaration, so ConfParam.Open decodes the bytes with
			// the same one.
			raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
			raf.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
