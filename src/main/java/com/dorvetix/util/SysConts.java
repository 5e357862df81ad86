package com.dorvetix.util;

public class SysConts {
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");
	// charset that form text is re-decoded to (the pages post UTF-8)
	public static final String New_InCharSet = "UTF-8";
	// charset of the XML files this program writes and reads
	public static final String New_FileCharSet = "UTF-8";
	// line that ends the head of a spool/message file
	public static final String SPOOL_FILE_DATA_START = "DATA START:";
}
