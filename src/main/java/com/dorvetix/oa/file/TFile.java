/*
 * Models one stored file in a user's file tree and builds its paths by walking up the chain of
 * parent TPath objects through m_ParentPath. getRealPath joins parent ids into a location on disk
 * under the mail directory. getShowName and getShowId join names or ids into a slash-separated
 * path that starts with a single "/".
 */
package com.dorvetix.oa.file;

import com.dorvetix.util.SysConts;
import com.dorvetix.web.MailMain;

public class TFile
{
	public String id = "";
	public String name = "";
	public String desc = "";
	public long length = 0;
	public long modifytime = 0;
	
	/**
	 * Parent directory; when it is null, each path method uses only this file's own id or name.
	 */
	public TPath   m_ParentPath = null;
	
	public String getRealPath(String domain,String username)
	{
		String subPath = "";
		subPath = id;
		
		TPath tempParentPath = this.m_ParentPath;
		
		// the root path "/" has no directory of its own on disk
		while (tempParentPath != null )
		{
			if ( tempParentPath.id.equals("/"))
				break;
			// Prepends each parent id, so for parent ids "/" and "p1" and file id "123" the disk
			// path ends in file/root/p1/123.
			subPath = new StringBuffer(String.valueOf(tempParentPath.id))
			              .append(SysConts.FILE_SEPARATOR)
			              .append(subPath).toString();
			tempParentPath = tempParentPath.m_ParentPath;
		}
		return new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath()))
						 .append(SysConts.FILE_SEPARATOR)            
						 .append(domain)
						 .append(SysConts.FILE_SEPARATOR)   
						 .append(username)
						 .append(SysConts.FILE_SEPARATOR)
						 .append("file")
					     .append(SysConts.FILE_SEPARATOR)
					     .append("root")
					     .append(SysConts.FILE_SEPARATOR)
					     .append(subPath).toString();
	}
	
	public String getShowName(String domain,String username)
	{
		String subPath = "";
		subPath = name;
		TPath tempParentPath = this.m_ParentPath;
		
		while (tempParentPath != null )
		{
			subPath = new StringBuffer(String.valueOf(tempParentPath.name)).append("/").append(subPath).toString();
			tempParentPath = tempParentPath.m_ParentPath;
		}
		if (  !subPath.startsWith("/")  )
			subPath = new StringBuffer("/").append(subPath).toString();
		// When the topmost name is "/", the join gives "//docs/a.txt", which this check trims to
		// "/docs/a.txt".
		if ( subPath.startsWith("//")  && subPath.length()>1 )
			subPath = subPath.substring(1);
		
		return subPath;
	}
	
	public String getShowId(String domain,String username)
	{
		String subPath = "";
		subPath = id;
		TPath tempParentPath = this.m_ParentPath;
		
		while (tempParentPath != null )
		{
			subPath = new StringBuffer(String.valueOf(tempParentPath.id)).append("/").append(subPath).toString();
			tempParentPath = tempParentPath.m_ParentPath;
		}
		// Applies the same leading-slash rules as getShowName, but to ids instead of names.
		if (  !subPath.startsWith("/")  )
			subPath = new StringBuffer("/").append(subPath).toString();
		if ( subPath.startsWith("//")  && subPath.length()>1 )
			subPath = subPath.substring(1);
		
		return subPath;
	}
	
}
