/*
 * Orders UserAccount objects by m_domain using its compareTo; both arguments are cast, so other
 * types throw ClassCastException.
 */
package com.dorvetix.util.comparator;

import com.dorvetix.util.UserAccount;

import java.util.Comparator;

public class UADomainComparator implements Comparator {
	public int compare(Object element1, Object element2) {
		UserAccount ua1 = (UserAccount) element1;
		UserAccount ua2 = (UserAccount) element2;
		return ua1.m_domain.compareTo(ua2.m_domain);
	}
}
