/*
 * Reads a user's phrase list from the file given to init and keeps it in alMessagePhrase, where
 * phrases can be found and removed by id, and save writes it back. init records the file name that
 * save later rewrites, so init must come first; init does not clear the list, so calling it twice
 * duplicates the entries.
 */
package com.dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A user's stored SMS texts, kept in <maildir>/<domain>/<user>/messagephrase.xml.
 */
public class MessagePhraseList
{
	public String m_File = "";
	public ArrayList alMessagePhrase = new ArrayList();

	public void init(String filename)
	{
		m_File = new String(filename);
		ConfParam tempCF = new ConfParam();
		// An Open result of 1 leaves the list empty, but m_File is already set, so a later save
		// creates the file.
		if(tempCF.Open(filename)==1)
			return;

		Vector v = tempCF.GetParamVt("messagephrase.phrase");
		Enumeration xenum = v.elements();
		Param tempParam = null;
		Param subParam = null;
		MessagePhrase mp = null;
		String sTemp = null;
		while(xenum.hasMoreElements())
		{
			tempParam = (Param)xenum.nextElement();
			mp = new MessagePhrase();
			sTemp = tempParam.getAttribte("id");
			if(sTemp!=null)
				mp.id = sTemp;
			// Child elements named topic or content fill the phrase; a later one of the same name
			// overwrites an earlier one, and other names are ignored.
			for(int k=0;k<tempParam.alSubParam.size();k++)
			{
				subParam = (Param)tempParam.alSubParam.get(k);
				if(subParam.ElementName.equals("topic"))
					mp.topic = subParam.ParamValue;
				else if(subParam.ElementName.equals("content"))
					mp.content = subParam.ParamValue;
			}
			alMessagePhrase.add(mp);
		}
	}

	public MessagePhrase find(String id)
	{
		MessagePhrase mp = null;
		for(int k=0;k<alMessagePhrase.size();k++)
		{
			mp = (MessagePhrase)alMessagePhrase.get(k);
			// Exact match on id; the first of any duplicate ids is returned, and null when none
			// matches.
			if(mp.id.equals(id))
				return mp;
		}
		return null;
	}

	public void del(String id)
	{
		// Removes only the first phrase with this id.
		MessagePhrase mp = find(id);
		if(mp!=null)
			alMessagePhrase.remove(mp);
	}

	public void save()
	{
		// Rewrites the whole file from the list; any failure is printed and swallowed, so the
		// caller cannot tell whether the write happened.
		try
		{
			File f = new File(m_File);
			f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(m_File,"rw");
			StringBuffer sbContent = new StringBuffer();
			sbContent.append("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
			sbContent.append("<messagephrase>\r\n");
			MessagePhrase mp = null;
			for(int k=0;k<alMessagePhrase.size();k++)
			{
				mp = (MessagePhrase)alMessagePhrase.get(k);
				sbContent.append("   <phrase id=\"").append(Util.htmlspecialchars(mp.id,false,false)).append("\">\r\n");
				sbContent.append("      <topic>").append(Util.htmlspecialchars(mp.topic,false,false)).append("</topic>\r\n");
				sbContent.append("      <content>").append(Util.htmlspecialchars(mp.content,false,false)).append("</content>\r\n");
				sbContent.append("   </phrase>\r\n");
			}
			sbContent.append("</messagephrase>\r\n");
			raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
			raf.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
