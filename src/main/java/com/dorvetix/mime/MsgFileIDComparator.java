/*
 * Orders MsgFile entries by ascending m_lID, with ties broken by short file name so the order is
 * total.
 */
package com.dorvetix.mime;

import java.util.Comparator;

// ascending message id, then file name
public class MsgFileIDComparator implements Comparator
{
	public int compare(Object o1,Object o2)
	{
		MsgFile m1=(MsgFile)o1,m2=(MsgFile)o2;
		if(m1.m_lID!=m2.m_lID)
			return m1.m_lID<m2.m_lID?-1:1;
		return m1.m_FileShortName.compareTo(m2.m_FileShortName);
	}
}
