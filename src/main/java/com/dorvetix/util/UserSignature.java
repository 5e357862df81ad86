/*
 * Keeps a user's named signatures in h_signature under keys sign1, sign2 and so on, numbered in
 * load order, and moves them between a settings file and the signature table. init reads the
 * file's sign entries and remembers its path for save, which rewrites the file with getXML.
 * mysqlInit loads the rows for a domain and username, and mysqlSave later replaces that user's
 * stored set. find looks an entry up by its name rather than its key. Loading adds to the table
 * without clearing it, so a second load overwrites keys from sign1 upward and leaves any higher
 * ones.
 */
package com.dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UserSignature
{
	private String m_File = "";
	private String domain = "";
	private String username = "";
	public Hashtable h_signature = new Hashtable();
	
	public void init(String filename) throws Exception
	{
		m_File = new String(filename);
		
		ConfParam tempCF = new ConfParam();
		
		
		// A result of 1 leaves h_signature unchanged while m_File is already set for save.
		if(tempCF.Open(filename)==1)
			return;
		
		Vector v = tempCF.GetParamVt("signature.sign");
		Param tempParam = null;
		
		Signature sign = null;		
		Enumeration xenum = v.elements();
		String sKey = "";
		int i=1;
		while(xenum.hasMoreElements())
		{
			tempParam = (Param)xenum.nextElement();
			
			sign = new Signature();
			
			sign.name = new String(tempParam.getAttribte("name"));
			sign.content = new String(tempParam.ParamValue);			
			
			// Keys count from 1 in the order entries are read, e.g. the third sign becomes sign3.
			sKey = "sign"+String.valueOf(i);
			h_signature.put(sKey,sign);
			
			i++;
		}
	}
	
	public void mysqlInit(String domain,String username) throws Exception
	{
		this.domain = domain;
		this.username = username;
		
		Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
		
		long l_lasttime = 0;
		String sql = "select domain,username,name,content from signature where domain=? and username=?";
		PreparedStatement stm = conn.prepareStatement(sql);
		stm.setString(1,domain);
		stm.setString(2,username);
		int i=1;
		Signature sign = null;
		ResultSet rs = stm.executeQuery();
		byte[] bs = null;
		while(rs.next())
		{
			sign = new Signature();
			sign.name = rs.getString("name");
			// Content is read as bytes and decoded with the platform default charset, the same one
			// mysqlSave uses to encode it; a null column becomes empty text.
			bs = rs.getBytes("content");
			if(bs==null)
				sign.content = "";
			else
				sign.content = new String(bs);
			
			String sKey = "sign"+String.valueOf(i);
			h_signature.put(sKey,sign);
			i++;				
		}		
		
		stm.close();
		conn.close();
	}
	
	/**
	 * Matches the name exactly against each stored entry, and a blank name returns null at once.
	 * When two entries share a name, the one returned is whichever the Hashtable enumerates first,
	 * which is not load order.
	 */
	public Signature find(String name)
	{
		if(name.trim().equals(""))
			return null;
			
		Enumeration xenum = h_signature.elements();
	
		Signature s = null;
		while(xenum.hasMoreElements())
		{
			s = (Signature)xenum.nextElement();
			if(s.name.equals(name))
				return s;
		}
				
		return null;
	}
	
	/**
	 * Replaces the file at m_File with the getXML text in SysConts.New_FileCharSet, deleting it
	 * first so no old bytes remain; any failure is printed and then rethrown to the caller.
	 */
	public void save()throws Exception
	{
		try
		{
			File f = new File(m_File);
			f.delete();
			f.createNewFile();
			
			RandomAccessFile  raf = new RandomAccessFile(m_File,"rw");
			
			raf.write(getXML().getBytes(SysConts.New_FileCharSet));
			raf.close();			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	public String getXML()
	{
		StringBuffer sbContent = new StringBuffer();
		
		sbContent.append("<?xml encoding=\""+SysConts.New_FileCharSet+"\"?>\r\n");
		sbContent.append("<signature>\r\n");
		
		Signature sign = null;
		// Entries come out in Hashtable order, so the file need not list them in key order; each
		// content is written unescaped on its own lines.
		Enumeration xenum = h_signature.elements();
		while(xenum.hasMoreElements())
		{
			sign = (Signature)xenum.nextElement();
			sbContent.append("   <sign name=\""+sign.name+"\">\r\n");
			sbContent.append(sign.content);
			sbContent.append("\r\n   </sign>\r\n");
		}
		
		sbContent.append("</signature>\r\n");
		
		return sbContent.toString();
	}
	
	public void mysqlSave() throws Exception
	{
		// Without a prior mysqlInit both keys are empty, and nothing is written.
		if(domain.equals("") || username.equals(""))
			return;
			
		Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
		try
		{
			
			long l_lasttime = 0;
			// Deleting and then reinserting replaces the user's whole set, so entries removed from the
			// table vanish from storage. Both are one transaction: a failed insert keeps the stored set.
			conn.setAutoCommit(false);
			String sql = "delete from signature where domain=? and username=?";
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setString(1,domain);
			stm.setString(2,username);
			stm.executeUpdate();		
			stm.close();
			
			sql = "";
			PreparedStatement ps = null;
			
			sql = "insert into signature(domain,username,name,content) values(?,?,?,?)";
			ps = conn.prepareStatement(sql);		
			Signature sign = null;
			Enumeration xenum = h_signature.elements();
			// One prepared insert is reused for every entry; an empty h_signature still commits
			// the delete and leaves the user with no stored signatures.
			while(xenum.hasMoreElements())
			{
				sign = (Signature)xenum.nextElement();
				ps.setString(1,domain);
				ps.setString(2,username);
				ps.setString(3,sign.name);
				ps.setBytes(4,sign.content.getBytes());
				
				ps.executeUpdate();
			}
			
			
			ps.close();
			conn.commit();
		}
		catch(Exception e)
		{
			conn.rollback();
			throw e;
		}
		finally
		{
			conn.close();
		}
	}
}
