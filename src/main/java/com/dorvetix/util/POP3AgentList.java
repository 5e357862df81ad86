/*
 * Reads a user's POP3 agents from the file given to init into alPOP3Agent, lets callers find or
 * delete one by id, and writes the list back with save. Passwords go through Password.decode on
 * read and Password.encode on write, so entries loaded from the file hold the plain form. init
 * sets the file that save writes, so it comes first, and it appends without clearing the list.
 */
package com.dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A user's POP3 agents, kept in <maildir>/<domain>/<user>/pop3agent.xml. Passwords are stored
 * encoded, as in account.xml.
 */
public class POP3AgentList
{
	public String m_File = "";
	public ArrayList alPOP3Agent = new ArrayList();

	public void init(String filename)
	{
		m_File = new String(filename);
		ConfParam tempCF = new ConfParam();
		if(tempCF.Open(filename)==1)
			return;

		Vector v = tempCF.GetParamVt("pop3agentlist.agent");
		Enumeration xenum = v.elements();
		Param tempParam = null;
		POP3Agent agent = null;
		while(xenum.hasMoreElements())
		{
			tempParam = (Param)xenum.nextElement();
			agent = new POP3Agent();
			agent.id = attr(tempParam,"id");
			agent.server = attr(tempParam,"server");
			agent.username = attr(tempParam,"username");
			// decode leaves a value unchanged when it is not an even-length hex string, so a
			// password stored without encoding still loads.
			agent.password = Password.decode(attr(tempParam,"password"));
			agent.moveto = attr(tempParam,"moveto");
			// Only the exact lowercase text "true" turns removal on; an absent attribute gives
			// false.
			agent.removemessage = attr(tempParam,"removemessage").equals("true");
			try
			{
				// An absent port reaches parseInt as "" and, like any non-number, falls back to
				// 110.
				agent.port = Integer.parseInt(attr(tempParam,"port"));
			}
			catch(Exception e)
			{
				agent.port = 110;
			}
			alPOP3Agent.add(agent);
		}
	}

	/**
	 * Missing attributes become "", so fields read from the file never hold null.
	 */
	private static String attr(Param p,String name)
	{
		String s = p.getAttribte(name);
		if(s==null)
			return "";
		return s;
	}

	public POP3Agent find(String id)
	{
		POP3Agent agent = null;
		for(int k=0;k<alPOP3Agent.size();k++)
		{
			agent = (POP3Agent)alPOP3Agent.get(k);
			// First exact match on id, or null when none matches.
			if(agent.id.equals(id))
				return agent;
		}
		return null;
	}

	public void del(String id)
	{
		POP3Agent agent = find(id);
		if(agent!=null)
			alPOP3Agent.remove(agent);
	}

	public void save()
	{
		// Rewrites the whole file; failures are printed and swallowed, so the caller gets no
		// error.
		try
		{
			File f = new File(m_File);
			f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(m_File,"rw");
			StringBuffer sbContent = new StringBuffer();
			sbContent.append("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
			sbContent.append("<pop3agentlist>\r\n");
			POP3Agent agent = null;
			for(int k=0;k<alPOP3Agent.size();k++)
			{
				agent = (POP3Agent)alPOP3Agent.get(k);
				// The encoded password is made of hex digits only, so it needs no escaping inside
				// the quotes.
				sbContent.append("   <agent id=\"").append(Util.htmlspecialchars(agent.id,false,false))
					.append("\" server=\"").append(Util.htmlspecialchars(agent.server,false,false))
					.append("\" port=\"").append(String.valueOf(agent.port))
					.append("\" username=\"").append(Util.htmlspecialchars(agent.username,false,false))
					.append("\" password=\"").append(Password.encode(agent.password))
					.append("\" moveto=\"").append(Util.htmlspecialchars(agent.moveto,false,false))
					.append("\" removemessage=\"").append(String.valueOf(agent.removemessage)).append("\"/>\r\n");
			}
			sbContent.append("</pop3agentlist>\r\n");
			raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
			raf.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
