/*
 * Holds one listed backup archive's name, byte size and creation time.
 */
package com.dorvetix.backup;

public class BackupFile
{
	public String filename;
	public long size;
	public String createTime;

	public BackupFile()
	{
		filename = "";
		size = 0;
		createTime = "";
	}
}
