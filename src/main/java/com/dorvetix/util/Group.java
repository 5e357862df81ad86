/*
 * Keeps a group's settings and moves them between an XML file and a database table. On the file
 * side, init reads through ConfParam and save writes what getXML builds. On the database side,
 * mysqlInit loads the row for a domain and username and mysqlSave updates or inserts it. mysqlSave
 * keys the row on the domain and username fields, which mysqlInit sets; the two sides share
 * nothing but the fields.
 */
package com.dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The group settings of a "G" account: who receives its mail and how. Read from and written to the
 * account's group.xml (init/save) or the tgroup table (mysqlInit/mysqlSave).
 */
public class Group
{
	public String domain = "";
	public String username = "";
	/**
	 * File that init reads and save writes.
	 */
	public String groupfile = "";
	public String realname = "";
	public String receivecond = "";
	/**
	 * Stored and written as text such as "false", not as a boolean.
	 */
	public String remaincopy = "false";
	public String replacercpt = "false";
	/** Member addresses as one string, as the form sends them. */
	public String users = "";

	public void init(String filename) throws Exception
	{
		// Set before opening, so save can create the file even when it could not be read.
		groupfile = new String(filename);
		ConfParam tempCF = new ConfParam();
		if(tempCF.Open(filename)==1)
			return;

		// notNull turns missing elements into empty strings; if the file cannot be read, the
		// fields keep their earlier values.
		realname = notNull(tempCF.GetParamString("group.realname"));
		receivecond = notNull(tempCF.GetParamString("group.receivecond"));
		remaincopy = notNull(tempCF.GetParamString("group.remaincopy"));
		replacercpt = notNull(tempCF.GetParamString("group.replacercpt"));
		users = notNull(tempCF.GetParamString("group.users"));
	}

	private static String notNull(String s)
	{
		if(s==null)
			return "";
		return s;
	}

	public void save() throws Exception
	{
		// Although save declares Exception, every failure is caught and printed here, so callers
		// never see it.
		try
		{
			File f = new File(groupfile);
			f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(groupfile,"rw");
			raf.write(getXML().getBytes(SysConts.New_FileCharSet));
			raf.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public String getXML()
	{
		StringBuffer sbContent = new StringBuffer();
		sbContent.append("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
		sbContent.append("<group>\r\n");
		sbContent.append("   <realname>").append(Util.htmlspecialchars(realname,false,false)).append("</realname>\r\n");
		sbContent.append("   <receivecond>").append(Util.htmlspecialchars(receivecond,false,false)).append("</receivecond>\r\n");
		sbContent.append("   <remaincopy>").append(remaincopy).append("</remaincopy>\r\n");
		sbContent.append("   <replacercpt>").append(replacercpt).append("</replacercpt>\r\n");
		sbContent.append("   <users>").append(Util.htmlspecialchars(users,false,false)).append("</users>\r\n");
		sbContent.append("</group>\r\n");
		return sbContent.toString();
	}

	/**
	 * No row leaves the defaults, so a group saved for the first time starts empty.
	 */
	public void mysqlInit(String domain,String username) throws Exception
	{
		this.domain = domain;
		this.username = username;
		Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
		String sql = "select realname,receivecond,remaincopy,replacercpt,users from tgroup where domain=? and username=?";
		PreparedStatement stm = conn.prepareStatement(sql);
		stm.setString(1,domain);
		stm.setString(2,username);
		ResultSet rs = stm.executeQuery();
		// Only the first matching row is read.
		if(rs.next())
		{
			realname = notNull(rs.getString("realname"));
			receivecond = notNull(rs.getString("receivecond"));
			remaincopy = notNull(rs.getString("remaincopy"));
			replacercpt = notNull(rs.getString("replacercpt"));
			users = notNull(rs.getString("users"));
		}
		rs.close();
		stm.close();
		conn.close();
	}

	public void mysqlSave() throws Exception
	{
		Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
		String sql = "select domain from tgroup where domain=? and username=?";
		PreparedStatement stm = conn.prepareStatement(sql);
		stm.setString(1,domain);
		stm.setString(2,username);
		ResultSet rs = stm.executeQuery();
		// Whether a row exists decides between insert and update; the check and the write are
		// separate statements.
		boolean bNew = !rs.next();
		rs.close();
		stm.close();

		PreparedStatement ps = null;
		if(bNew)
		{
			ps = conn.prepareStatement("insert into tgroup(realname,receivecond,remaincopy,replacercpt,users,domain,username) values(?,?,?,?,?,?,?)");
		}
		else
		{
			ps = conn.prepareStatement("update tgroup set realname=?,receivecond=?,remaincopy=?,replacercpt=?,users=? where domain=? and username=?");
		}
		// Both statements take the values in the same order.
		ps.setString(1,realname);
		ps.setString(2,receivecond);
		ps.setString(3,remaincopy);
		ps.setString(4,replacercpt);
		ps.setString(5,users);
		// Positions 6 and 7 are the last two columns of the insert and the where clause of the
		// update.
		ps.setString(6,domain);
		ps.setString(7,username);
		ps.executeUpdate();
		ps.close();
		conn.close();
	}
}
