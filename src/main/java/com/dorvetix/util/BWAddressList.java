/*
 * Loads a black or white list from XML into BWAddress entries, finds entries by value and type,
 * and writes the whole list back. init builds the file path from the kind and the list type,
 * parses the file with ConfParam and turns each child of the root element into one entry. alBWList
 * is public, so callers can add or remove entries between init and save; save writes to m_File,
 * which init sets.
 */
package com.dorvetix.util;

import com.dorvetix.web.MailMain;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * A black list or white list (listtype "blacklist" or "whitelist"), of the whole system
 * (<root>/conf/<listtype>.xml) or of one user (<maildir>/<domain>/<user>/<listtype>.xml).
 */
public class BWAddressList
{
	/**
	 * Serves as both the file's base name and the root element name, so the tag read and the tag
	 * written always match the file.
	 */
	public String listtype = "";
	public String m_File = "";
	/**
	 * BWAddress entries in file order; duplicates in the file are kept as separate entries.
	 */
	public ArrayList alBWList = new ArrayList();

	public BWAddressList(String listtype)
	{
		this.listtype = listtype;
	}

	/**
	 * kind "system" ignores domain and uid; any other kind reads the user's own list.
	 */
	public void init(String kind,String domain,String uid)
	{
		StringBuffer sb = new StringBuffer();
		if(kind.equals("system"))
			sb.append(MailMain.s_config.getMailServerPath()).append(SysConts.FILE_SEPARATOR).append("conf");
		else
			sb.append(MailMain.s_config.getMailDirPath()).append(SysConts.FILE_SEPARATOR).append(domain)
				.append(SysConts.FILE_SEPARATOR).append(uid);
		// For kind "system" and listtype "whitelist" this gives the server path, then conf, then
		// whitelist.xml, joined by the separator.
		m_File = sb.append(SysConts.FILE_SEPARATOR).append(listtype).append(".xml").toString();

		ConfParam tempCF = new ConfParam();
		// An unreadable or missing file leaves the list empty while m_File is already set, so a
		// later save creates the file.
		if(tempCF.Open(m_File)==1)
			return;
		Param root = tempCF.GetParam(listtype);
		if(root==null)
			return;
		Param tempParam = null;
		BWAddress addr = null;
		String sTemp = null;
		for(int k=0;k<root.alSubParam.size();k++)
		{
			tempParam = (Param)root.alSubParam.get(k);
			addr = new BWAddress();
			addr.addrtype = tempParam.ElementName;
			if(addr.addrtype.equals("ip"))
				addr.ip = tempParam.ParamValue;
			else if(addr.addrtype.equals("domain"))
				addr.domain = tempParam.ParamValue;
			else if(addr.addrtype.equals("address"))
				addr.address = tempParam.ParamValue;
			else if(addr.addrtype.equals("network"))
			{
				// Network entries keep their values in ip and netmask attributes rather than in
				// text; a missing attribute leaves that field empty.
				sTemp = tempParam.getAttribte("ip");
				if(sTemp!=null)
					addr.network_ip = sTemp;
				sTemp = tempParam.getAttribte("netmask");
				if(sTemp!=null)
					addr.network_netmask = sTemp;
			}
			else
				continue;
			alBWList.add(addr);
		}
	}

	/**
	 * For "network" the value is compared with network_ip.
	 */
	public BWAddress findAddress(String value,String addrtype)
	{
		BWAddress addr = null;
		String sTemp = null;
		for(int k=0;k<alBWList.size();k++)
		{
			addr = (BWAddress)alBWList.get(k);
			if(!addr.addrtype.equals(addrtype))
				continue;
			// Any type other than ip, domain or address compares network_ip, so the netmask plays
			// no part; matching is exact and the first hit wins.
			if(addrtype.equals("ip"))
				sTemp = addr.ip;
			else if(addrtype.equals("domain"))
				sTemp = addr.domain;
			else if(addrtype.equals("address"))
				sTemp = addr.address;
			else
				sTemp = addr.network_ip;
			if(sTemp.equals(value))
				return addr;
		}
		return null;
	}

	public void save()
	{
		try
		{
			File f = new File(m_File);
			// The file is deleted and written anew in full; any exception is printed and
			// swallowed, so callers are not told that a save failed.
			f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(m_File,"rw");
			StringBuffer sbContent = new StringBuffer();
			sbContent.append("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
			sbContent.append("<").append(listtype).append(">\r\n");
			BWAddress addr = null;
			for(int k=0;k<alBWList.size();k++)
			{
				addr = (BWAddress)alBWList.get(k);
				// Values go through Util.htmlspecialchars, and entries of any other type are left
				// out of the file.
				if(addr.addrtype.equals("network"))
					sbContent.append("   <network ip=\"").append(Util.htmlspecialchars(addr.network_ip,false,false))
						.append("\" netmask=\"").append(Util.htmlspecialchars(addr.network_netmask,false,false)).append("\"/>\r\n");
				else if(addr.addrtype.equals("ip"))
					sbContent.append("   <ip>").append(Util.htmlspecialchars(addr.ip,false,false)).append("</ip>\r\n");
				else if(addr.addrtype.equals("domain"))
					sbContent.append("   <domain>").append(Util.htmlspecialchars(addr.domain,false,false)).append("</domain>\r\n");
				else if(addr.addrtype.equals("address"))
					sbContent.append("   <address>").append(Util.htmlspecialchars(addr.address,false,false)).append("</address>\r\n");
			}
			sbContent.append("</").append(listtype).append(">\r\n");
			raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
			raf.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
