/*
 * Loads the domains into alDomain, from a domains XML file or, in AUTHCENTER mode, from the
 * domains table, and saves them the same way. init picks the mode, stores the file path and
 * refills the list; find and remove work on the list in memory. save follows the mode the last
 * init chose: it rewrites the whole file from the list in file mode, or writes only the given
 * domain's row in database mode.
 */
package com.dorvetix.web;

import com.dorvetix.util.ConfParam;
import com.dorvetix.util.Param;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The domains: conf/domains.xml (DOMAINS/DOMAIN elements as Domain.getXML writes them), or the
 * domains table in AUTHCENTER mode.
 */
public class DomainList {
	public ArrayList alDomain = new ArrayList();
	private String m_File = "";
	/**
	 * Set by every init; it is true unless database mode was chosen, and it picks the path save
	 * takes.
	 */
	private boolean m_bUseFile = true;

	// the only filter callers give: name='x' (quotes doubled, backslashes escaped)
	private static final Pattern NAME_FILTER = Pattern.compile("^\\s*name\\s*=\\s*'(.*)'\\s*$", Pattern.CASE_INSENSITIVE);

	public void init(String domainsXml, String where) {
		// The short form, with no ordering and no forced file mode.
		init(domainsXml, where, "", false);
	}

	/**
	 * where is a SQL condition on table domains, appended as given; in file mode a name='x' filter
	 * keeps that domain only. orderby orders the rows of the table. forceUseFile reads the file in
	 * any mode, as a restore does with a backup's domains.xml.
	 */
	public void init(String domainsXml, String where, String orderby, boolean forceUseFile) {
		m_File = domainsXml;
		// Cleared first, so a repeated init replaces the list rather than adding to it.
		alDomain.clear();
		if (where == null)
			where = "";
		// Example: USER_AUTH_TYPE "TXT" reads the file, while "AUTHCENTER" reads the table unless
		// forceUseFile is set; the comparison is case-sensitive.
		m_bUseFile = forceUseFile || !MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER");
		if (!m_bUseFile) {
			// A database error is printed and swallowed, leaving only the rows read before it.
			try {
				mysqlInit(where, orderby == null ? "" : orderby);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		String strName = null;
		Matcher m = NAME_FILTER.matcher(where);
		// Any other where, say "state=1", fails to match, leaves strName null and keeps every
		// domain in the file.
		if (m.matches())
			strName = Util.replace(Util.replace(m.group(1), "''", "'"), "\\\\", "\\");
		ConfParam tempCF = new ConfParam();
		if (tempCF.Open(domainsXml) == 1)
			return;
		Vector vParam = tempCF.GetParamVt("DOMAINS.DOMAIN");
		for (int i = 0; i < vParam.size(); i++) {
			Param tempParam = (Param) vParam.get(i);
			Domain dm = new Domain();
			dm.DomainName = attr(tempParam, "NAME", "");
			if (strName != null && !dm.DomainName.equalsIgnoreCase(strName))
				continue;
			dm.DomainDesc = dm.DomainName;
			dm.HeloDomain = attr(tempParam, "HELODOMAIN", "");
			dm.NoteTime = attr(tempParam, "NOTETIME", "");
			dm.NoteAddress = attr(tempParam, "NOTEADDRESS", "");
			// An absent NOTESETDISABLE counts as true, while the other absent flags count as
			// false.
			dm.bNoteSetDisable = Util.getBool4String(attr(tempParam, "NOTESETDISABLE", "true"));
			dm.iUsers = getInt(attr(tempParam, "USERS", ""), 0);
			dm.total_mailbox_size = getInt(attr(tempParam, "TOTALMAILBOXSIZE", ""), 0);
			// STATE falls back to Domain.STATE_ENABLE when absent or not a number, while USERS and
			// TOTALMAILBOXSIZE fall back to 0.
			dm.iState = getInt(attr(tempParam, "STATE", ""), Domain.STATE_ENABLE);
			dm.bEnableReg = Util.getBool4String(attr(tempParam, "ENABLEREG", ""));
			dm.bDefault = Util.getBool4String(attr(tempParam, "DEFAULT", ""));
			try {
				// MODIFYTIME holds milliseconds as a long; when it is absent or not a number,
				// ModifyTime keeps the value Domain gives it.
				dm.ModifyTime = new Date(Long.parseLong(attr(tempParam, "MODIFYTIME", "")));
			} catch (NumberFormatException e) {
			}
			// per-account defaults of a domain open for registration
			for (int k = 0; k < tempParam.alSubParam.size(); k++) {
				Param subParam = (Param) tempParam.alSubParam.get(k);
				// Every DEFAULT child is read; where several set the same field the last one wins,
				// and unknown element names are skipped.
				if (!subParam.ElementName.equals("DEFAULT"))
					continue;
				for (int j = 0; j < subParam.alSubParam.size(); j++) {
					Param p = (Param) subParam.alSubParam.get(j);
					// A null value becomes "", so these string fields never hold null.
					String v = p.ParamValue == null ? "" : p.ParamValue;
					if (p.ElementName.equals("enable")) dm.enable = v;
					else if (p.ElementName.equals("enable_smtp")) dm.enable_smtp = v;
					else if (p.ElementName.equals("enable_pop3")) dm.enable_pop3 = v;
					else if (p.ElementName.equals("enable_imap4")) dm.enable_imap4 = v;
					else if (p.ElementName.equals("enable_webaccess")) dm.enable_webaccess = v;
					else if (p.ElementName.equals("enable_localdomain")) dm.enable_localdomain = v;
					else if (p.ElementName.equals("max_mailbox_size")) dm.max_mailbox_size = getInt(v, 0);
					else if (p.ElementName.equals("max_mailbox_msgs")) dm.max_mailbox_msgs = getInt(v, 0);
				}
			}
			alDomain.add(dm);
		}
	}

	private static String attr(Param p, String name, String def) {
		String strTemp = p.getAttribte(name);
		return strTemp == null ? def : strTemp;
	}

	private static int getInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static String str(ResultSet rs, String col) throws Exception {
		String s = rs.getString(col);
		return s == null ? "" : s;
	}

	private void mysqlInit(String where, String orderby) throws Exception {
		StringBuffer sbSql = new StringBuffer("select name,bdefault,users,modifytime,enablereg,enable,enable_smtp,enable_pop3,"
				+ "enable_imap4,enable_webaccess,enable_localdomain,max_mailbox_size,max_mailbox_msgs,total_mailbox_size,"
				+ "helodomain,notetime,noteaddress,state,notesetdisable from domains");
		// where and orderby are appended as given, so they must already be valid SQL.
		if (!where.trim().equals(""))
			sbSql.append(" where ").append(where);
		if (!orderby.trim().equals(""))
			sbSql.append(" order by ").append(orderby);
		// Each call opens its own connection, and the finally closes it on both the normal and the
		// failing path.
		Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
		try {
			Statement stm = conn.createStatement();
			ResultSet rs = stm.executeQuery(sbSql.toString());
			while (rs.next()) {
				Domain dm = new Domain();
				dm.DomainName = str(rs, "name");
				dm.DomainDesc = dm.DomainName;
				dm.bDefault = Util.getBool4String(rs.getString("bdefault"));
				// getInt and getLong give 0 for SQL NULL, per JDBC.
				dm.iUsers = rs.getInt("users");
				dm.ModifyTime = new Date(rs.getLong("modifytime"));
				dm.bEnableReg = Util.getBool4String(rs.getString("enablereg"));
				dm.enable = str(rs, "enable");
				dm.enable_smtp = str(rs, "enable_smtp");
				dm.enable_pop3 = str(rs, "enable_pop3");
				dm.enable_imap4 = str(rs, "enable_imap4");
				dm.enable_webaccess = str(rs, "enable_webaccess");
				dm.enable_localdomain = str(rs, "enable_localdomain");
				dm.max_mailbox_size = rs.getInt("max_mailbox_size");
				dm.max_mailbox_msgs = rs.getInt("max_mailbox_msgs");
				dm.total_mailbox_size = rs.getInt("total_mailbox_size");
				dm.HeloDomain = str(rs, "helodomain");
				dm.NoteTime = str(rs, "notetime");
				dm.NoteAddress = str(rs, "noteaddress");
				dm.iState = rs.getInt("state");
				dm.bNoteSetDisable = Util.getBool4String(rs.getString("notesetdisable"));
				alDomain.add(dm);
			}
			rs.close();
			stm.close();
		} finally {
			conn.close();
		}
	}

	public Domain find(String name) {
		if (name == null)
			return null;
		for (int i = 0; i < alDomain.size(); i++) {
			Domain dm = (Domain) alDomain.get(i);
			// Case-insensitive; the first match wins, and null comes back for a null or unknown
			// name.
			if (dm.DomainName.equalsIgnoreCase(name))
				return dm;
		}
		return null;
	}

	public void remove(String name) {
		// Only the list in memory changes; in file mode the removal reaches the file at the next
		// save.
		Domain dm = find(name);
		if (dm != null)
			alDomain.remove(dm);
	}

	/**
	 * Database mode writes the one domain given ("new" inserts it, any other subtype replaces its
	 * row); file mode writes the whole list back to the file.
	 */
	public void save(Domain dm, String subtype) throws Exception {
		// In database mode a null dm writes nothing, and any subtype other than "new", null
		// included, passes true to mysqlSaveInsert.
		if (!m_bUseFile) {
			if (dm != null)
				dm.mysqlSaveInsert(!"new".equals(subtype));
			return;
		}
		StringBuffer sbContent = new StringBuffer();
		sbContent.append(new StringBuffer("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n").toString());
		sbContent.append("<DOMAINS>\r\n");
		// File mode ignores dm and subtype and writes every domain in alDomain, so changes must be
		// made in the list before the call.
		for (int i = 0; i < alDomain.size(); i++)
			sbContent.append(((Domain) alDomain.get(i)).getXML());
		sbContent.append("</DOMAINS>\r\n");
		// The file at the path the last init received is replaced in full, and I/O errors reach
		// the caller.
		File f = new File(m_File);
		f.delete();
		f.createNewFile();
		RandomAccessFile raf = new RandomAccessFile(m_File, "rw");
		raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
		raf.close();
	}
}
