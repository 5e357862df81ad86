package com.dorvetix.mime;

import java.util.Comparator;

// newest message first, as the list pages run from the highest id down
public class MsgDateComparator implements Comparator
{
	public int compare(Object o1,Object o2)
	{
		Message m1=(Message)o1,m2=(Message)o2;
		long l1=m1.m_MessageDate==null?0:m1.m_MessageDate.getTime();
		long l2=m2.m_MessageDate==null?0:m2.m_MessageDate.getTime();
		if(l1==l2)
			return 0;
		return l1>l2?-1:1;
	}
}
