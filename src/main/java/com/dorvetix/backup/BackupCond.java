/*
 * Selects one domain and the parts of it that Backup.backup writes.
 */
package com.dorvetix.backup;

public class BackupCond
{
	public String domain;
	public boolean bConfInfo;
	public boolean bAddressBook;
	public boolean bEmail;
	
	public BackupCond()
	{
		domain = "";
		bConfInfo = false;
		bAddressBook = false;
		bEmail = false;
	}
}
