/*
 * Loads the per-domain licences from licence.xml under the mail server path into alLicence, lets
 * callers look one up by domain, and writes the whole list back. init must run first, since it
 * sets m_File, which save writes to; init adds to the list without clearing it, so a second call
 * appends every entry again.
 */
package com.dorvetix.util;

import com.dorvetix.web.MailMain;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The licences kept in <root>/conf/licence.xml, one per domain.
 */
public class LicenceList
{
	public String m_File = "";
	public ArrayList alLicence = new ArrayList();

	public void init()
	{
		m_File = new StringBuffer(MailMain.s_config.getMailServerPath()).append(SysConts.FILE_SEPARATOR).append("conf")
			.append(SysConts.FILE_SEPARATOR).append("licence.xml").toString();
		ConfParam tempCF = new ConfParam();
		// An Open result of 1 leaves the list empty.
		if(tempCF.Open(m_File)==1)
			return;

		Vector v = tempCF.GetParamVt("licencelist.licence");
		Enumeration xenum = v.elements();
		Param tempParam = null;
		Licence lic = null;
		String sTemp = null;
		while(xenum.hasMoreElements())
		{
			tempParam = (Param)xenum.nextElement();
			lic = new Licence();
			sTemp = tempParam.getAttribte("domain");
			if(sTemp!=null)
				lic.domain = sTemp;
			// getInt4String yields 0 when the attribute is absent or not a number.
			lic.domainnum = Util.getInt4String(tempParam.getAttribte("domainnum"));
			lic.usernum = Util.getInt4String(tempParam.getAttribte("usernum"));
			// The element's text is the registration key.
			lic.reg = tempParam.ParamValue;
			alLicence.add(lic);
		}
	}

	public Licence findLicence(String domain)
	{
		Licence lic = null;
		for(int k=0;k<alLicence.size();k++)
		{
			lic = (Licence)alLicence.get(k);
			// Exact, case-sensitive match on domain; the first match wins, and null comes back
			// when none matches.
			if(lic.domain.equals(domain))
				return lic;
		}
		return null;
	}

	public void save() throws Exception
	{
		File f = new File(m_File);
		// The file is replaced in full from the current list, and I/O errors reach the caller.
		f.delete();
		f.createNewFile();
		RandomAccessFile raf = new RandomAccessFile(m_File,"rw");
		StringBuffer sbContent = new StringBuffer();
		sbContent.append("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
		sbContent.append("<licencelist>\r\n");
		Licence lic = null;
		for(int k=0;k<alLicence.size();k++)
		{
			lic = (Licence)alLicence.get(k);
			sbContent.append("   <licence domain=\"").append(Util.htmlspecialchars(lic.domain,false,false))
				.append("\" domainnum=\"").append(String.valueOf(lic.domainnum))
				.append("\" usernum=\"").append(String.valueOf(lic.usernum)).append("\">")
				.append(Util.htmlspecialchars(lic.reg,false,false)).append("</licence>\r\n");
		}
		sbContent.append("</licencelist>\r\n");
		raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
		raf.close();
	}
}
