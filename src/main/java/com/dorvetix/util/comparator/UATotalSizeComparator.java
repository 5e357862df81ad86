/*
 * Orders UserAccount objects ascending by max_mailbox_size by returning the difference; for
 * example, sizes 10 and 25 give -15, so the first sorts earlier.
 */
package com.dorvetix.util.comparator;

import com.dorvetix.util.UserAccount;

import java.util.Comparator;

public class UATotalSizeComparator implements Comparator {
	public int compare(Object element1, Object element2) {
		UserAccount ua1 = (UserAccount) element1;
		UserAccount ua2 = (UserAccount) element2;
		return ua1.max_mailbox_size - ua2.max_mailbox_size;
	}
}
