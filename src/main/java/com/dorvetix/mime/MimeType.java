/*
 * Maps file extensions to content types from one fixed table of pairs, where each even index holds
 * an extension with its dot and the next index holds its type. getMimeType fills the shared
 * Hashtable from the table on its first call and looks up there. getExtension scans the table
 * directly in order, so it works before init and returns the earliest extension listed for a type.
 */
package com.dorvetix.mime;

import java.util.Hashtable;

// extension -> content type, for attachments sent and served
public class MimeType
{
	/**
	 * Pairs must stay adjacent: both loops step by two and read index i+1 as the type of index i.
	 * Order matters to getExtension, which takes the first match, so text/html gives ".htm" and
	 * image/jpeg gives ".jpg".
	 */
	private static final String[] s_Table={
		".txt","text/plain",".htm","text/html",".html","text/html",".css","text/css",".csv","text/csv",
		".xml","text/xml",".rtf","application/rtf",".ics","text/calendar",".vcf","text/x-vcard",
		".eml","message/rfc822",".jpg","image/jpeg",".jpeg","image/jpeg",".jpe","image/jpeg",".gif","image/gif",
		".png","image/png",".bmp","image/bmp",".tif","image/tiff",".tiff","image/tiff",".ico","image/x-icon",
		".svg","image/svg+xml",".webp","image/webp",".mp3","audio/mpeg",".wav","audio/x-wav",".mid","audio/midi",
		".wma","audio/x-ms-wma",".ra","audio/x-pn-realaudio",".mpg","video/mpeg",".mpeg","video/mpeg",".mp4","video/mp4",
		".avi","video/x-msvideo",".mov","video/quicktime",".wmv","video/x-ms-wmv",".rm","application/vnd.rn-realmedia",
		".swf","application/x-shockwave-flash",".pdf","application/pdf",".ps","application/postscript",
		".doc","application/msword",".dot","application/msword",".xls","application/vnd.ms-excel",
		".ppt","application/vnd.ms-powerpoint",".pps","application/vnd.ms-powerpoint",
		".docx","application/vnd.openxmlformats-officedocument.wordprocessingml.document",
		".xlsx","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
		".pptx","application/vnd.openxmlformats-officedocument.presentationml.presentation",
		".odt","application/vnd.oasis.opendocument.text",".ods","application/vnd.oasis.opendocument.spreadsheet",
		".zip","application/zip",".gz","application/x-gzip",".tgz","application/x-gzip",".tar","application/x-tar",
		".rar","application/x-rar-compressed",".7z","application/x-7z-compressed",".jar","application/java-archive",
		".js","application/x-javascript",".json","application/json",".bin","application/octet-stream",
		".exe","application/octet-stream",".dat","application/octet-stream"};
	public static Hashtable m_hsMimeType=new Hashtable();

	public static synchronized void init()
	{
		// The i+1 bound skips a trailing entry that has no partner.
		for(int i=0;i+1<s_Table.length;i+=2)
		{
			m_hsMimeType.put(s_Table[i],s_Table[i+1]);
		}
	}

	// sExt like ".pdf" (the dot may be missing); unknown or empty gives application/octet-stream
	public static String getMimeType(String sExt)
	{
		// An empty table means init has not run yet, so it is filled here on first use.
		if(m_hsMimeType.isEmpty())
			init();
		String sType=null;
		if(sExt!=null)
		{
			// Example: " PDF" becomes ".pdf" and gives application/pdf, and "tar" becomes ".tar";
			// a null argument skips the lookup and also ends in application/octet-stream.
			sExt=sExt.trim().toLowerCase();
			if(!sExt.startsWith("."))
				sExt="."+sExt;
			sType=(String)m_hsMimeType.get(sExt);
		}
		return sType==null?"application/octet-stream":sType;
	}

	// first extension of a content type ("image/png" -> ".png"), "" if none
	static String getExtension(String sType)
	{
		for(int i=0;i+1<s_Table.length;i+=2)
		{
			// The match is against the whole "type/subtype" string, as MimePart.MakeAttach builds
			// it, so a bare "image" matches nothing.
			if(s_Table[i+1].equalsIgnoreCase(sType))
				return s_Table[i];
		}
		return "";
	}
}
