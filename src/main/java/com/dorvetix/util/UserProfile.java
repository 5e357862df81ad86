/*
 * Holds one user's contact profile (names, organisation, address, phones, region) plus an items
 * count, and moves it between a settings file and the profile table. init reads the file into the
 * public fields and remembers its path, which save later rewrites with the text from getXML.
 * mysqlInit loads the row for a domain and username, and mysqlSave later inserts or updates that
 * same row. Each loader turns a missing value into an empty string, so code reading the fields
 * after a load gets no null from it. Call mysqlSave after mysqlInit, or set domain and username
 * first, because both select the row.
 */
package com.dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class UserProfile
{
	public String first_name = "";
	public String last_name = "";
	public String organiztion = "";
	public String department = "";
	public String address = "";
	public String city = "";
	public String postalcode = "";
	public String telephone = "";
	public String state_province = "";
	public String country = "";
	/**
	 * Starts at 50 and keeps that value when the file cannot be opened or the stored count does
	 * not parse; a missing count instead sets it to 0.
	 */
	public int items = 50;
	public String mobile = "";
	
	/**
	 * Set by init and used by save as the file to replace.
	 */
	public String ProfileFile = "";
	/**
	 * Together with username this keys the profile row: mysqlInit sets both and mysqlSave reads
	 * both.
	 */
	public String domain = "";
	public String username = "";
	
	public void init(String filename)throws Exception
	{
		// The path is stored before the open check, so save still targets this file when it could
		// not be read and writes the current field values there.
		ProfileFile = new String(filename);
		
		ConfParam tempCF = new ConfParam();
		// A result of 1 leaves the profile fields as they were, and the method returns without
		// error.
		if(tempCF.Open(filename)==1)
			return;
		
		first_name = tempCF.GetParamString("profile.general.first_name");
		if(first_name==null)
			first_name = "";
			
		last_name = tempCF.GetParamString("profile.general.last_name");
		if(last_name==null)
			last_name = "";
			
		organiztion = tempCF.GetParamString("profile.general.organiztion");
		if(organiztion==null)
			organiztion = "";
			
		department = tempCF.GetParamString("profile.general.department");
		if(department==null)
			department = "";
			
		address = tempCF.GetParamString("profile.general.address");
		if(address==null)
			address = "";
			
		city = tempCF.GetParamString("profile.general.city");
		if(city==null)
			city = "";
			
		postalcode = tempCF.GetParamString("profile.general.postalcode");
		if(postalcode==null)
			postalcode = "";
			
		telephone = tempCF.GetParamString("profile.general.telephone");
		if(telephone==null)
			telephone = "";
			
		mobile = tempCF.GetParamString("profile.general.mobile");
		if(mobile==null)
			mobile = "";
			
		state_province = tempCF.GetParamString("profile.general.state_province");
		if(state_province==null)
			state_province = "";
			
		country = tempCF.GetParamString("profile.general.country");
		if(country==null)
			country = "";
			
		// A missing count becomes "0", so items ends as 0 rather than the default 50. A present
		// but non-numeric value such as "abc" makes parseInt throw; the exception is swallowed and
		// items keeps its earlier value.
		String sTemp = tempCF.GetParamString("profile.system.items");
		if(sTemp==null)
			sTemp = "0";
		
		try
		{
			items = Integer.parseInt(sTemp);	
		}
		catch(Exception e)
		{
			
		}
	}

	public void mysqlInit(String domain,String username) throws Exception
	{
		Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
		try
		{
		
			// domain and username are stored before the lookup, so they stay set even when no row
			// matches and the call throws.
			this.domain = domain;
			this.username = username;
			long l_lasttime = 0;
			String sql = "select domain,username,first_name ,last_name,organiztion,department,address "+
				   "	,city,postalcode,telephone,mobile,state_province "+
				   "	,country ,items "+
				   "from profile where domain=? and username=?";
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setString(1,domain);
			stm.setString(2,username);
			ResultSet rs = stm.executeQuery();
		
			// Only the first matching row is read; domain keeps the argument while username takes
			// the stored column value.
			if(rs.next())
			{
				this.username = rs.getString("username");
				if(this.username==null)
					this.username = "";
			
				first_name = rs.getString("first_name");
				if(first_name==null)
					first_name = "";
			
				last_name = rs.getString("last_name");
				if(last_name==null)
					last_name = "";
			
				organiztion = rs.getString("organiztion");
				if(organiztion==null)
					organiztion = "";
				
				department = rs.getString("department");
				if(department==null)
					department = "";
				
				address = rs.getString("address");
				if(address==null)
					address = "";
				
				city = rs.getString("city");
				if(city==null)
					city = "";
				
				postalcode = rs.getString("postalcode");
				if(postalcode==null)
					postalcode = "";
				
				telephone = rs.getString("telephone");
				if(telephone==null)
					telephone = "";
				
				mobile = rs.getString("mobile");
				if(mobile==null)
					mobile = "";
				
				state_province = rs.getString("state_province");
				if(state_province==null)
					state_province = "";
				
				country = rs.getString("country");
				if(country==null)
					country = "";
				
				// Read as text so the same null and parse handling as init applies: a null column
				// gives items 0.
				String sTemp = rs.getString("items");
				if(sTemp==null)
					sTemp = "0";
			
				try
				{
					items = Integer.parseInt(sTemp);	
				}
				catch(Exception e)
				{
				}
			}
			else
			{
				stm.close();
				conn.close();
				// A missing row ends the load with an AuthFailException whose message names
				// user@domain; fields other than domain and username keep their earlier values.
				throw new AuthFailException(username+"@"+domain+" create account fail");
			}
		
			stm.close();
			conn.close();		
		}
		finally
		{
			conn.close();
		}
	}
	
	/**
	 * Replaces the file at ProfileFile with the getXML text encoded in SysConts.New_FileCharSet.
	 * Any exception, such as an unwritable path, is printed and swallowed, so callers get no
	 * signal that the write failed.
	 */
	public void save()throws Exception
	{
		try
		{
			File f = new File(ProfileFile);
			// Deleting and recreating empties the file first; opening it with RandomAccessFile in
			// "rw" mode alone would leave old bytes past the end of a shorter new text.
			f.delete();
			f.createNewFile();
			
			RandomAccessFile  raf = new RandomAccessFile(ProfileFile,"rw");
			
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
		
		// The declared encoding is the same charset save uses for the bytes, so the header matches
		// the file contents.
		sbContent.append("<?xml encoding=\""+SysConts.New_FileCharSet+"\"?>\r\n");
		sbContent.append("<profile>\r\n");
		
		// Element names repeat the key parts init reads, such as general then first_name for
		// profile.general.first_name, and field values are inserted unchanged.
		sbContent.append("   <general>\r\n");
		sbContent.append("       <first_name>"+first_name+"</first_name>\r\n");
		sbContent.append("       <last_name>"+last_name+"</last_name>\r\n");
		sbContent.append("       <organiztion>"+organiztion+"</organiztion>\r\n");
		sbContent.append("       <department>"+department+"</department>\r\n");
		sbContent.append("       <address>"+address+"</address>\r\n");
		sbContent.append("       <city>"+city+"</city>\r\n");
		sbContent.append("       <postalcode>"+postalcode+"</postalcode>\r\n");
		sbContent.append("       <telephone>"+telephone+"</telephone>\r\n");
		sbContent.append("       <mobile>"+mobile+"</mobile>\r\n");
		sbContent.append("       <state_province>"+state_province+"</state_province>\r\n");		
		sbContent.append("       <country>"+country+"</country>\r\n");
		sbContent.append("    </general>\r\n");
		
		sbContent.append("    <system>\r\n");
		// The count is written as decimal digits, e.g. 50 becomes <items>50</items>, which init
		// parses back with Integer.parseInt.
		sbContent.append("       <items>"+String.valueOf(items)+"</items>\r\n");
		sbContent.append("    </system>\r\n");
		
		sbContent.append("</profile>\r\n");
		
		return sbContent.toString();
	}
	
	public void mysqlSave() throws Exception
	{
		Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
		try
		{
		
		
			long l_lasttime = 0;
			// This existence check on domain and username picks between insert and update, so the
			// first save of a user creates the row and later saves overwrite it.
			String sql = "select domain from profile where domain=? and username=?";
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setString(1,domain);
			stm.setString(2,username);
			ResultSet rs = stm.executeQuery();
		
			boolean bNew = true;
		
			if(rs.next())
			{
				bNew = false;
			}
		
			rs.close();
		
			stm.close();

		
			sql = "";
			PreparedStatement ps = null;
		
			if(bNew)
			{
				// This column list puts mobile last, so parameter 14 is mobile; the indexes below
				// must follow this list, not the select in mysqlInit.
				sql = "insert into profile(domain,username,first_name ,last_name,organiztion,department,address "+
					   "	,city,postalcode,telephone,state_province "+
					   "	,country ,items,mobile)"+
					   " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
				ps = conn.prepareStatement(sql);
			
				ps.setString(1,domain);
				ps.setString(2,username);
				ps.setString(3,first_name);
				ps.setString(4,last_name);
				ps.setString(5,organiztion);
				ps.setString(6,department);
				ps.setString(7,address);
				ps.setString(8,city);
				ps.setString(9,postalcode);
				ps.setString(10,telephone);
				ps.setString(11,state_province);
				ps.setString(12,country);
				ps.setInt(13,items);
				ps.setString(14,mobile);
			
				ps.executeUpdate();
			
				ps.close();
			}
			else
			{
				// The twelve profile values come first and the key last: parameter 13 is domain
				// and 14 is username in the where clause.
				sql = "update profile set first_name =? ,last_name =?,organiztion = ?,department =?,address =? "+
					   "	,city =?,postalcode =?,telephone =?,state_province  =?"+
					   "	,country =? ,items =?,mobile =? where domain=? and username=?";
			
				ps = conn.prepareStatement(sql);
			
				ps.setString(1,first_name);
				ps.setString(2,last_name);
				ps.setString(3,organiztion);
				ps.setString(4,department);
				ps.setString(5,address);
				ps.setString(6,city);
				ps.setString(7,postalcode);
				ps.setString(8,telephone);
				ps.setString(9,state_province);
				ps.setString(10,country);
				ps.setInt(11,items);
				ps.setString(12,mobile);
				ps.setString(13,domain);
				ps.setString(14,username);
			
				ps.executeUpdate();
				ps.close();
			}
		
			conn.close();
		}
		finally
		{
			conn.close();
		}
	}
}
