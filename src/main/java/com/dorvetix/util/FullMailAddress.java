/*
 * Holds a display name and a mail address, both null until assigned.
 */
package com.dorvetix.util;

public class FullMailAddress {
	public String m_sName = null;
	public String m_sAddress = null;
}
