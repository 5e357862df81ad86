/*
 * Orders UserAccount objects by ModifyTime through its compareTo; any argument that is not a
 * UserAccount throws ClassCastException.
 */
package com.dorvetix.util.comparator;

import com.dorvetix.util.UserAccount;

import java.util.Comparator;

public class UAModTimeComparator implements Comparator {
	public int compare(Object element1, Object element2) {
		UserAccount ua1 = (UserAccount) element1;
		UserAccount ua2 = (UserAccount) element2;
		return ua1.ModifyTime.compareTo(ua2.ModifyTime);
	}
}
