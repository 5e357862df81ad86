package com.dorvetix.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The languages listed in resource.conf: "<language>=<file in the resource directory>" lines
 * and "default=<language>" naming the one used when the browser asks for none of them.
 */
public class ResourceManager
{
	public Resource m_DefResource = null;
	// language (lower case) -> Resource
	public Hashtable m_htResource = new Hashtable();

	public void load(String dir, String confFile) throws Exception
	{
		Properties conf = new Properties();
		FileInputStream fis = new FileInputStream(confFile);
		try
		{
			conf.load(fis);
		}
		finally
		{
			fis.close();
		}
		Enumeration enumKey = conf.propertyNames();
		while (enumKey.hasMoreElements())
		{
			String strLang = (String) enumKey.nextElement();
			if (strLang.equals("default"))
				continue;
			Resource res = new Resource();
			res.load(strLang, new File(dir, conf.getProperty(strLang).trim()).getPath());
			m_htResource.put(strLang.toLowerCase(), res);
			if (m_DefResource == null)
				m_DefResource = res;
		}
		String strDef = conf.getProperty("default");
		if (strDef != null && m_htResource.get(strDef.trim().toLowerCase()) != null)
			m_DefResource = (Resource) m_htResource.get(strDef.trim().toLowerCase());
	}

	/**
	 * The first language of an Accept-Language header ("zh-CN,zh;q=0.9,en;q=0.8") that is
	 * loaded, tried whole and then by its primary part; else the default.
	 */
	public Resource getDefault(String acceptLanguage)
	{
		if (acceptLanguage == null)
			return m_DefResource;
		String[] langs = acceptLanguage.split(",");
		for (int i = 0; i < langs.length; i++)
		{
			String strLang = langs[i];
			if (strLang.indexOf(";") >= 0)
				strLang = strLang.substring(0, strLang.indexOf(";"));
			strLang = strLang.trim().toLowerCase();
			Resource res = (Resource) m_htResource.get(strLang);
			if (res == null && strLang.indexOf("-") > 0)
				res = (Resource) m_htResource.get(strLang.substring(0, strLang.indexOf("-")));
			if (res != null)
				return res;
		}
		return m_DefResource;
	}
}
