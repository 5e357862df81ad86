/*
 * Orders `UserAccount` objects by case-sensitive, natural string order of their usernames.
 */
package com.dorvetix.util;

import java.util.Comparator;

public class UserAccountComparator implements Comparator{
	public int compare( Object element1, Object element2 ){
		UserAccount ua1 = (UserAccount)element1;
		UserAccount ua2 = (UserAccount)element2;
		return ua1.username.compareTo( ua2.username );
	}
}
