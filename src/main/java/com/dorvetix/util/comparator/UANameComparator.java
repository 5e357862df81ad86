/*
 * Sorts UserAccount objects by username through its compareTo, so the order is that type's natural
 * ordering; arguments that are not UserAccount throw ClassCastException.
 */
package com.dorvetix.util.comparator;

import com.dorvetix.util.UserAccount;

import java.util.Comparator;

public class UANameComparator implements Comparator {
	/**
	 * @see java.util.Comparator#compare(Object, Object)
	 */
	public int compare(Object element1, Object element2) {
		UserAccount ua1 = (UserAccount) element1;
		UserAccount ua2 = (UserAccount) element2;
		return ua1.username.compareTo(ua2.username);
	}
}
