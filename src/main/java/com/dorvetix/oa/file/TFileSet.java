/*
 * Loads the net disk tree from its XML file through ConfParam into TPath and TFile objects, finds
 * directories and files in that tree by id or name path, sums the disk space under the root
 * directory and writes the tree back. init must run first, because it sets m_File, which save
 * writes to, and m_RootPath, which every other method walks. readPath and writePath recurse in the
 * same shape, with files before sub directories at each level.
 */
package com.dorvetix.oa.file;

import com.dorvetix.util.ConfParam;
import com.dorvetix.util.Param;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;
import com.dorvetix.web.MailMain;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The net disk of one user, kept in <user>/file/fileset.xml: the directory tree with the display
 * name, size and time of every stored file.
 */
public class TFileSet
{
	public String m_File = "";
	public TPath m_RootPath = null;

	public void init(String filename)
	{
		m_File = filename;
		m_RootPath = new TPath();
		m_RootPath.id = "/";
		m_RootPath.name = "/";
		ConfParam tempCF = new ConfParam();
		// When Open returns 1, the set stays a bare root with no files or directories.
		if (tempCF.Open(filename) == 1)
			return;
		Param tempParam = tempCF.GetParam("fileset");
		if (tempParam != null)
			readPath(tempParam, m_RootPath);
	}

	private static void readPath(Param pathParam, TPath path)
	{
		for (int k = 0; k < pathParam.alSubParam.size(); k++)
		{
			Param tempParam = (Param) pathParam.alSubParam.get(k);
			// Elements named other than file or path are ignored, along with anything beneath
			// them.
			if (tempParam.ElementName.equals("file"))
			{
				TFile tf = new TFile();
				tf.id = attr(tempParam, "id");
				tf.name = attr(tempParam, "name");
				tf.desc = attr(tempParam, "desc");
				// Both numbers are parsed in one try. If length fails, modifytime is never read
				// and both keep TFile's starting values; if only modifytime fails, length is
				// already set.
				try
				{
					tf.length = Long.parseLong(attr(tempParam, "length"));
					tf.modifytime = Long.parseLong(attr(tempParam, "modifytime"));
				}
				catch (NumberFormatException e)
				{
				}
				tf.m_ParentPath = path;
				path.alFile.add(tf);
			}
			else if (tempParam.ElementName.equals("path"))
			{
				TPath sub = new TPath();
				sub.id = attr(tempParam, "id");
				sub.name = attr(tempParam, "name");
				sub.m_ParentPath = path;
				// m_ParentPath is set before the recursion, so every deeper TPath can follow its
				// chain up to the root in getRealPath.
				readPath(tempParam, sub);
				path.alPath.add(sub);
			}
		}
	}

	private static String attr(Param p, String name)
	{
		String strTemp = p.getAttribte(name);
		return strTemp == null ? "" : strTemp;
	}

	/**
	 * Walks from the root by the "/"-separated segments of strPath, matched against the ids
	 * ("path", the form TFile.getShowId gives) or else the names. Empty segments are skipped, so
	 * "", "/" and "//" are the root. null when a segment is not found.
	 */
	public TPath findPath(String strPath, String type)
	{
		// Any type other than "name", null included, matches by id.
		boolean bById = !"name".equals(type);
		TPath curPath = m_RootPath;
		// Example: "/a//b" splits into "", "a", "", "b", and the empty ones are skipped below;
		// split also drops trailing empties.
		String[] segs = (strPath == null ? "" : strPath).split("/");
		for (int i = 0; i < segs.length && curPath != null; i++)
		{
			if (segs[i].equals(""))
				continue;
			TPath found = null;
			// When ids or names repeat among siblings, the first one listed wins.
			for (int k = 0; k < curPath.alPath.size() && found == null; k++)
			{
				TPath sub = (TPath) curPath.alPath.get(k);
				if ((bById ? sub.id : sub.name).equals(segs[i]))
					found = sub;
			}
			// Once a segment is not found, curPath is null, the loop stops and null is returned.
			curPath = found;
		}
		return curPath;
	}

	/**
	 * strPath is the directory's id path, "/", then the file id.
	 */
	public TFile findFile(String strPath)
	{
		if (strPath == null)
			return null;
		// Example: "/d1/f7" splits at index 3 into directory "/d1" and id "f7"; "/f7" (index 0)
		// and "f7" (index -1) both look in the root for "f7".
		int iIndex = strPath.lastIndexOf("/");
		TPath path = findPath(iIndex > 0 ? strPath.substring(0, iIndex) : "/", "path");
		if (path == null)
			return null;
		String strId = strPath.substring(iIndex + 1);
		for (int k = 0; k < path.alFile.size(); k++)
		{
			TFile tf = (TFile) path.alFile.get(k);
			if (tf.id.equals(strId))
				return tf;
		}
		return null;
	}

	/**
	 * Space taken on disk under <user>/file/root, in KB rounded up.
	 */
	public int getUsedSize(String domain, String username)
	{
		long lSize = dirSize(new File(m_RootPath.getRealPath(domain, username)));
		// Example: 1 byte gives 1 KB, 1024 gives 1 and 1025 gives 2.
		return (int) ((lSize + 1023) / 1024);
	}

	private static long dirSize(File dir)
	{
		long lSize = 0;
		File[] fls = dir.listFiles();
		// listFiles returns null for a missing or unreadable directory, which then counts as 0.
		if (fls == null)
			return 0;
		for (int i = 0; i < fls.length; i++)
			lSize += fls[i].isDirectory() ? dirSize(fls[i]) : fls[i].length();
		return lSize;
	}

	public void save() throws IOException
	{
		StringBuffer sbContent = new StringBuffer();
		// The declared encoding is the same charset used to turn the text into bytes below.
		sbContent.append(new StringBuffer("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n").toString());
		sbContent.append("<fileset>\r\n");
		writePath(sbContent, m_RootPath, "   ");
		sbContent.append("</fileset>\r\n");

		File f = new File(m_File);
		// Opening with "rw" does not truncate, so the old file is deleted first; otherwise a
		// shorter tree would leave stale bytes after the new end.
		f.delete();
		f.createNewFile();
		RandomAccessFile raf = new RandomAccessFile(m_File, "rw");
		raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
		raf.close();
	}

	private static void writePath(StringBuffer sb, TPath path, String indent)
	{
		// Files are written before sub directories, which is the same order readPath reads them
		// back.
		for (int k = 0; k < path.alFile.size(); k++)
		{
			TFile tf = (TFile) path.alFile.get(k);
			sb.append(indent).append("<file id=\"").append(xml(tf.id)).append("\" name=\"").append(xml(tf.name))
				.append("\" desc=\"").append(xml(tf.desc)).append("\" length=\"").append(tf.length)
				.append("\" modifytime=\"").append(tf.modifytime).append("\"/>\r\n");
		}
		for (int k = 0; k < path.alPath.size(); k++)
		{
			TPath sub = (TPath) path.alPath.get(k);
			sb.append(indent).append("<path id=\"").append(xml(sub.id)).append("\" name=\"").append(xml(sub.name)).append("\">\r\n");
			writePath(sb, sub, indent + "   ");
			sb.append(indent).append("</path>\r\n");
		}
	}

	private static String xml(String s)
	{
		return Util.htmlspecialchars(s, false, false);
	}
}
