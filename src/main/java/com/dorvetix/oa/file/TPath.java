package com.dorvetix.oa.file;

import com.dorvetix.util.SysConts;
import com.dorvetix.web.MailMain;

import java.util.ArrayList;

/**
 * A directory of the net disk. The root has id "/" and is <maildir>/<domain>/<user>/file/root;
 * every other directory is a sub directory named by its id.
 */
public class TPath
{
	public String id = "";
	public String name = "";
	public TPath m_ParentPath = null;
	// TFile entries of this directory
	public ArrayList alFile = new ArrayList();
	// sub directories (TPath)
	public ArrayList alPath = new ArrayList();

	public String getRealPath(String domain, String username)
	{
		StringBuffer sbSub = new StringBuffer();
		for (TPath tempPath = this; tempPath != null && !tempPath.id.equals("/"); tempPath = tempPath.m_ParentPath)
			sbSub.insert(0, tempPath.id).insert(0, SysConts.FILE_SEPARATOR);
		return new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath()))
			.append(SysConts.FILE_SEPARATOR).append(domain)
			.append(SysConts.FILE_SEPARATOR).append(username)
			.append(SysConts.FILE_SEPARATOR).append("file")
			.append(SysConts.FILE_SEPARATOR).append("root")
			.append(sbSub.toString()).toString();
	}
}
