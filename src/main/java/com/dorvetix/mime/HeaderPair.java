/*
 * One key and value of a header or Content-Type parameter; clear empties both.
 */
package com.dorvetix.mime;

public class HeaderPair
{
	public String m_pKey="";
	public String m_pValue="";

	public void clear()
	{
		m_pKey="";
		m_pValue="";
	}
}
