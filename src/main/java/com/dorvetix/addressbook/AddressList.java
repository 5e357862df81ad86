/*
 * Loads one address.xml into a tree of folders and entries rooted at this object, lets callers
 * find, add, delete and search entries and folders, and writes the whole tree back. init must run
 * first, because it sets m_File from the book type and parses the file. Every later call works on
 * the in-memory tree, and nothing reaches disk until save. Lookups, deletes and searches recurse
 * depth-first through alFolder. createId derives new numeric ids from the highest number already
 * in use.
 */
package com.dorvetix.addressbook;

import com.dorvetix.util.ConfParam;
import com.dorvetix.util.Param;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;
import com.dorvetix.web.MailMain;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * One address book file and its root folder (id "/"). public: <maildir>/address.xml, domain:
 * <maildir>/<domain>/address.xml, personal: <maildir>/<domain>/<user>/address.xml.
 */
public class AddressList extends AddressFolder
{
	// element names of address.xml, in the order getValues gives the fields
	private static final String[] TAGS = { "name", "email", "first_name", "last_name", "organization",
		"department", "address", "city", "postalcode", "telephone", "mobile", "state_province", "country",
		"employment" };

	/**
	 * Path of the book's file; init sets it and save writes to it.
	 */
	public String m_File = "";
	public String m_type = "";
	public String m_domain = null;
	public String m_username = null;

	/**
	 * Any type other than "domain" or "personal" (such as "public") keeps the file at the mail
	 * directory root, and domain and username then only label the loaded entries. init does not
	 * clear alAddress or alFolder, so the tree holds whatever it held before plus what is read.
	 */
	public void init(String domain, String username, String type)
	{
		m_domain = domain;
		m_username = username;
		m_type = type;
		m_id = "/";
		Name = "/";
		// Example: type "personal", domain "d" and user "u" give <maildir>/d/u/address.xml; type
		// "domain" drops the "u" part.
		StringBuffer sbFile = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR);
		if (type.equals("domain"))
			sbFile.append(domain).append(SysConts.FILE_SEPARATOR);
		else if (type.equals("personal"))
			sbFile.append(domain).append(SysConts.FILE_SEPARATOR).append(username).append(SysConts.FILE_SEPARATOR);
		m_File = sbFile.append("address.xml").toString();

		ConfParam tempCF = new ConfParam();
		// When Open returns 1 nothing is read, so a book whose file cannot be opened starts empty,
		// and a later save creates the file at m_File.
		if (tempCF.Open(m_File) == 1)
			return;
		// Only the children of the addressbook element are read; if that element is missing the
		// book stays empty.
		Param tempParam = tempCF.GetParam("addressbook");
		if (tempParam != null)
			readFolder(tempParam, this);
	}

	/**
	 * Walks the children of one element. Address elements become entries stamped with this book's
	 * type, domain and user. Folder elements become sub folders, filled by a recursive call before
	 * they are attached, so the nesting in the file is kept. Other element names are skipped, and
	 * a missing id or name attribute becomes "".
	 */
	private void readFolder(Param folderParam, AddressFolder af)
	{
		Param tempParam = null;
		String strTemp = null;
		int iSize = folderParam.alSubParam.size();
		for (int k = 0; k < iSize; k++)
		{
			tempParam = (Param) folderParam.alSubParam.get(k);
			strTemp = tempParam.getAttribte("id");
			if (tempParam.ElementName.equals("address"))
			{
				Address addr = new Address();
				addr.m_id = strTemp == null ? "" : strTemp;
				addr.m_foldertype = m_type;
				addr.domain = m_domain;
				addr.username = m_username;
				for (int i = 0; i < tempParam.alSubParam.size(); i++)
				{
					Param sub = (Param) tempParam.alSubParam.get(i);
					// Each sub-element is routed by its tag through setValue; unknown tags are
					// ignored and an empty element gives "".
					setValue(addr, sub.ElementName, sub.ParamValue == null ? "" : sub.ParamValue);
				}
				af.alAddress.add(addr);
			}
			else if (tempParam.ElementName.equals("folder"))
			{
				AddressFolder sub = new AddressFolder();
				sub.m_id = strTemp == null ? "" : strTemp;
				strTemp = tempParam.getAttribte("name");
				sub.Name = strTemp == null ? "" : strTemp;
				readFolder(tempParam, sub);
				af.alFolder.add(sub);
			}
		}
	}

	/**
	 * The order must match TAGS index by index, because writeFolder pairs values[i] with TAGS[i].
	 */
	private static String[] getValues(Address a)
	{
		return new String[] { a.Name, a.EmailAddress, a.First_name, a.Last_name, a.Organization,
			a.Department, a.Address, a.City, a.Postalcode, a.Telephone, a.Mobile, a.State_province,
			a.Country, a.Employment };
	}

	/**
	 * Inverse of getValues for a single tag. Tags match TAGS exactly and case-sensitively, and any
	 * other tag changes nothing.
	 */
	private static void setValue(Address a, String tag, String value)
	{
		if (tag.equals("name")) a.Name = value;
		else if (tag.equals("email")) a.EmailAddress = value;
		else if (tag.equals("first_name")) a.First_name = value;
		else if (tag.equals("last_name")) a.Last_name = value;
		else if (tag.equals("organization")) a.Organization = value;
		else if (tag.equals("department")) a.Department = value;
		else if (tag.equals("address")) a.Address = value;
		else if (tag.equals("city")) a.City = value;
		else if (tag.equals("postalcode")) a.Postalcode = value;
		else if (tag.equals("telephone")) a.Telephone = value;
		else if (tag.equals("mobile")) a.Mobile = value;
		else if (tag.equals("state_province")) a.State_province = value;
		else if (tag.equals("country")) a.Country = value;
		else if (tag.equals("employment")) a.Employment = value;
	}

	/**
	 * null, "" and "/" name the root folder; other ids are looked up in the whole tree.
	 */
	public AddressFolder findAddressFolder_id(String id)
	{
		if (id == null || id.equals("") || id.equals("/"))
			return this;
		return findFolder(this, id);
	}

	/**
	 * Depth-first: each child is compared before its own sub folders are searched, so when ids
	 * repeat, the first folder met in file order is returned.
	 */
	private static AddressFolder findFolder(AddressFolder af, String id)
	{
		AddressFolder tempFolder = null;
		int iSize = af.alFolder.size();
		for (int k = 0; k < iSize; k++)
		{
			tempFolder = (AddressFolder) af.alFolder.get(k);
			if (tempFolder.m_id.equals(id))
				return tempFolder;
			tempFolder = findFolder(tempFolder, id);
			if (tempFolder != null)
				return tempFolder;
		}
		return null;
	}

	/**
	 * Returns null when the folder id is unknown; the name must match exactly and is looked up
	 * only in that folder.
	 */
	public Address findAddress_idname(String name, String folderid)
	{
		AddressFolder af = findAddressFolder_id(folderid);
		if (af == null)
			return null;
		return af.findCurAddress(name);
	}

	/**
	 * One more than the highest numeric id of any entry or folder in the book.
	 */
	public String createId()
	{
		return String.valueOf(maxId(this) + 1);
	}

	/**
	 * Ids that do not parse as a long, "" included, are skipped. The root's own "/" is never
	 * parsed, because only child folders are read. Example: entries "3" and "x" plus folder "7"
	 * holding entry "12" give 12, so createId returns "13"; an empty book gives 0 and "1".
	 */
	private static long maxId(AddressFolder af)
	{
		long lMax = 0;
		for (int k = 0; k < af.alAddress.size(); k++)
		{
			try
			{
				lMax = Math.max(lMax, Long.parseLong(((Address) af.alAddress.get(k)).m_id));
			}
			catch (NumberFormatException e)
			{
			}
		}
		for (int k = 0; k < af.alFolder.size(); k++)
		{
			AddressFolder tempFolder = (AddressFolder) af.alFolder.get(k);
			try
			{
				lMax = Math.max(lMax, Long.parseLong(tempFolder.m_id));
			}
			catch (NumberFormatException e)
			{
			}
			lMax = Math.max(lMax, maxId(tempFolder));
		}
		return lMax;
	}

	/**
	 * Puts the entry into the folder (the root when the folder is unknown), once.
	 */
	public void addAddress_id(Address addr, String folderid)
	{
		AddressFolder af = findAddressFolder_id(folderid);
		// An unknown folder id falls back to the root, so the entry is still added.
		if (af == null)
			af = this;
		// contains relies on equals, which Address does not override, so only the very same object
		// counts as already present; a separate object with the same fields is added again.
		if (!af.alAddress.contains(addr))
			af.alAddress.add(addr);
	}

	public void delAddress_id(String id)
	{
		delAddress(this, id);
	}

	/**
	 * Runs backwards so that remove(k) does not shift entries not yet checked. Every entry with
	 * that id is removed, in every folder.
	 */
	private static void delAddress(AddressFolder af, String id)
	{
		for (int k = af.alAddress.size() - 1; k >= 0; k--)
		{
			if (((Address) af.alAddress.get(k)).m_id.equals(id))
				af.alAddress.remove(k);
		}
		for (int k = 0; k < af.alFolder.size(); k++)
			delAddress((AddressFolder) af.alFolder.get(k), id);
	}

	/**
	 * Removes every folder of that name, with its entries, from the whole tree.
	 */
	public void delAddressFolder(String foldername)
	{
		delFolder(this, foldername);
	}

	/**
	 * Folders are matched by Name, not by id. A matching folder is removed whole and not searched
	 * inside; any other folder is searched recursively. The root itself is never removed.
	 */
	private static void delFolder(AddressFolder af, String foldername)
	{
		for (int k = af.alFolder.size() - 1; k >= 0; k--)
		{
			AddressFolder tempFolder = (AddressFolder) af.alFolder.get(k);
			if (tempFolder.Name.equals(foldername))
				af.alFolder.remove(k);
			else
				delFolder(tempFolder, foldername);
		}
	}

	/**
	 * Appends to alRet every entry of the tree that contains each non-empty criterion (name,
	 * email, mobile, telephone), ignoring case.
	 */
	public void findAddr(ArrayList alRet, String name, String email, String mobile, String tel)
	{
		findAddr(this, alRet, name, email, mobile, tel);
	}

	private static void findAddr(AddressFolder af, ArrayList alRet, String name, String email, String mobile, String tel)
	{
		Address addr = null;
		for (int k = 0; k < af.alAddress.size(); k++)
		{
			addr = (Address) af.alAddress.get(k);
			if (match(addr.Name, name) && match(addr.EmailAddress, email) && match(addr.Mobile, mobile)
				&& match(addr.Telephone, tel))
				alRet.add(addr);
		}
		for (int k = 0; k < af.alFolder.size(); k++)
			findAddr((AddressFolder) af.alFolder.get(k), alRet, name, email, mobile, tel);
	}

	/**
	 * An empty or blank criterion matches anything. Otherwise the test is a case-insensitive
	 * substring check on the trimmed criterion: value "John Smith" with cond " smi " matches.
	 */
	private static boolean match(String value, String cond)
	{
		if (cond == null || cond.trim().equals(""))
			return true;
		if (value == null)
			return false;
		return value.toLowerCase().indexOf(cond.trim().toLowerCase()) >= 0;
	}

	/**
	 * Builds the whole document in memory, then deletes, recreates and writes the file, so the
	 * output replaces the old content. The bytes use SysConts.New_FileCharSet, the same charset
	 * the XML declaration names.
	 */
	public void save() throws IOException
	{
		StringBuffer sbContent = new StringBuffer();
		sbContent.append(new StringBuffer("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n").toString());
		sbContent.append("<addressbook>\r\n");
		writeFolder(sbContent, this, "   ");
		sbContent.append("</addressbook>\r\n");

		File f = new File(m_File);
		f.delete();
		f.createNewFile();
		RandomAccessFile raf = new RandomAccessFile(m_File, "rw");
		raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
		raf.close();
	}

	/**
	 * A folder's entries are written before its sub folders, and each level is indented three more
	 * spaces. All fourteen tags are written for every entry, even empty ones. readFolder accepts
	 * any order, so a load and save keeps the content but can reorder children.
	 */
	private static void writeFolder(StringBuffer sb, AddressFolder af, String indent)
	{
		Address addr = null;
		for (int k = 0; k < af.alAddress.size(); k++)
		{
			addr = (Address) af.alAddress.get(k);
			sb.append(indent).append("<address id=\"").append(xml(addr.m_id)).append("\">\r\n");
			String[] values = getValues(addr);
			for (int i = 0; i < TAGS.length; i++)
				sb.append(indent).append("   <").append(TAGS[i]).append(">").append(xml(values[i]))
					.append("</").append(TAGS[i]).append(">\r\n");
			sb.append(indent).append("</address>\r\n");
		}
		AddressFolder tempFolder = null;
		for (int k = 0; k < af.alFolder.size(); k++)
		{
			tempFolder = (AddressFolder) af.alFolder.get(k);
			sb.append(indent).append("<folder id=\"").append(xml(tempFolder.m_id)).append("\" name=\"")
				.append(xml(tempFolder.Name)).append("\">\r\n");
			writeFolder(sb, tempFolder, indent + "   ");
			sb.append(indent).append("</folder>\r\n");
		}
	}

	/**
	 * Every id, name and value written to the file goes through Util.htmlspecialchars.
	 */
	private static String xml(String s)
	{
		return Util.htmlspecialchars(s, false, false);
	}
}
