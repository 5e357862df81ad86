package com.dorvetix.i18n;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The texts of one language, read from a UTF-8 key=value file.
 */
public class Resource
{
	public String m_Lang = "";
	public Properties m_Props = new Properties();

	public void load(String lang, String filename) throws IOException
	{
		m_Lang = lang;
		InputStreamReader isr = new InputStreamReader(new FileInputStream(filename), "UTF-8");
		try
		{
			m_Props.load(isr);
		}
		finally
		{
			isr.close();
		}
	}

	/**
	 * The text for key, or the key itself when this language has none.
	 */
	public String getString(String key)
	{
		return m_Props.getProperty(key, key);
	}
}
