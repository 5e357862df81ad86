/*
 * Holds the certificates listed in an XML file as Cert objects: init reads every cert element
 * under sslcert, find looks one up by domain, del drops an entry together with its PEM file, and
 * save writes the whole list back. init sets both the cert directory and the file path that del
 * and save use, so it runs first. alCert is public, so callers add entries straight to it before
 * saving.
 */
package com.dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The certificates listed in <root>/conf/sslcert.xml; their PEM files sit in the cert directory.
 */
public class CertList
{
	public String m_CertPath = "";
	public String m_File = "";
	public ArrayList alCert = new ArrayList();

	public void init(String certpath,String filename)
	{
		m_CertPath = new String(certpath);
		m_File = new String(filename);
		ConfParam tempCF = new ConfParam();
		// An unreadable file leaves the list empty, but both paths stay set, so save can create
		// the file.
		if(tempCF.Open(filename)==1)
			return;

		// Each cert element in file order; unknown child elements are ignored and missing ones
		// keep the Cert defaults, such as 365 days and 1024 bits.
		Vector v = tempCF.GetParamVt("sslcert.cert");
		Enumeration xenum = v.elements();
		Param tempParam = null;
		Param subParam = null;
		Cert c = null;
		String sName = "";
		String sValue = "";
		while(xenum.hasMoreElements())
		{
			tempParam = (Param)xenum.nextElement();
			c = new Cert();
			for(int k=0;k<tempParam.alSubParam.size();k++)
			{
				subParam = (Param)tempParam.alSubParam.get(k);
				sName = subParam.ElementName;
				sValue = subParam.ParamValue;
				if(sName.equals("DomainName")) c.DomainName = sValue;
				else if(sName.equals("x509pem")) c.x509pem = sValue;
				else if(sName.equals("days")) c.days = Util.getInt4String(sValue);
				else if(sName.equals("PrivateKeyLen")) c.PrivateKeyLen = Util.getInt4String(sValue);
				else if(sName.equals("commonName")) c.commonName = sValue;
				else if(sName.equals("countryName")) c.countryName = sValue;
				else if(sName.equals("stateOrProvinceName")) c.stateOrProvinceName = sValue;
				else if(sName.equals("localityName")) c.localityName = sValue;
				else if(sName.equals("organizationName")) c.organizationName = sValue;
				else if(sName.equals("organizationalUnitName")) c.organizationalUnitName = sValue;
			}
			alCert.add(c);
		}
	}

	public Cert find(String domain)
	{
		Cert c = null;
		for(int k=0;k<alCert.size();k++)
		{
			c = (Cert)alCert.get(k);
			// Exact, case-sensitive match; with duplicate domains only the first is found, and del
			// removes only that one.
			if(c.DomainName.equals(domain))
				return c;
		}
		return null;
	}

	/**
	 * Drops the domain's entry and, when the list knows the cert directory, its PEM file.
	 */
	public void del(String domain)
	{
		Cert c = find(domain);
		if(c==null)
			return;
		alCert.remove(c);
		if(!m_CertPath.equals("") && !c.x509pem.equals(""))
		{
			// getName strips any directories stored in x509pem, so the PEM file is always looked
			// for directly in m_CertPath.
			File f = new File(new StringBuffer(m_CertPath).append(SysConts.FILE_SEPARATOR).append(new File(c.x509pem).getName()).toString());
			f.delete();
		}
	}

	public void save()
	{
		try
		{
			// Replaces the file in full; exceptions are printed and swallowed, so a failed save is
			// not reported.
			File f = new File(m_File);
			f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(m_File,"rw");
			StringBuffer sbContent = new StringBuffer();
			sbContent.append("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
			sbContent.append("<sslcert>\r\n");
			Cert c = null;
			for(int k=0;k<alCert.size();k++)
			{
				c = (Cert)alCert.get(k);
				sbContent.append("   <cert>\r\n");
				sbContent.append(element("DomainName",c.DomainName));
				sbContent.append(element("x509pem",c.x509pem));
				sbContent.append(element("days",String.valueOf(c.days)));
				sbContent.append(element("PrivateKeyLen",String.valueOf(c.PrivateKeyLen)));
				sbContent.append(element("commonName",c.commonName));
				sbContent.append(element("countryName",c.countryName));
				sbContent.append(element("stateOrProvinceName",c.stateOrProvinceName));
				sbContent.append(element("localityName",c.localityName));
				sbContent.append(element("organizationName",c.organizationName));
				sbContent.append(element("organizationalUnitName",c.organizationalUnitName));
				sbContent.append("   </cert>\r\n");
			}
			sbContent.append("</sslcert>\r\n");
			raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
			raf.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private static String element(String name,String value)
	{
		// Values are escaped with Util.htmlspecialchars; days and PrivateKeyLen arrive already
		// turned into decimal text.
		return new StringBuffer("      <").append(name).append(">").append(Util.htmlspecialchars(value,false,false))
			.append("</").append(name).append(">\r\n").toString();
	}
}
