package com.dorvetix.mime;

import java.util.Comparator;

// decoded subject, ignoring case; messages without one first
public class SubjectComparator implements Comparator
{
	public int compare(Object o1,Object o2)
	{
		String s1=((Message)o1).getSubject(),s2=((Message)o2).getSubject();
		return (s1==null?"":s1).compareToIgnoreCase(s2==null?"":s2);
	}
}
