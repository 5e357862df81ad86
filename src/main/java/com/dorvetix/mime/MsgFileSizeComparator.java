/*
 * Orders MsgFile entries by ascending m_lSize, and passes ties to MsgFileIDComparator for id, then
 * name.
 */
package com.dorvetix.mime;

import java.util.Comparator;

// ascending file size, then message id
public class MsgFileSizeComparator implements Comparator
{
	public int compare(Object o1,Object o2)
	{
		MsgFile m1=(MsgFile)o1,m2=(MsgFile)o2;
		if(m1.m_lSize!=m2.m_lSize)
			return m1.m_lSize<m2.m_lSize?-1:1;
		return new MsgFileIDComparator().compare(o1,o2);
	}
}
