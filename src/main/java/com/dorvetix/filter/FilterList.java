/*
 * Reads a filter XML file into Filter objects, each holding its conditions and actions, and writes
 * them back in the same format. init clears alFilter and refills it from the file. save rewrites
 * m_File from alFilter as it stands, so callers edit the list and then save. Attributes read
 * through attr come back as "" when missing, never null.
 */
package com.dorvetix.filter;

import com.dorvetix.util.ConfParam;
import com.dorvetix.util.Param;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

/**
 * One filter file (filter.xml, sendfilter.xml, rcptmonitor.xml, autoreply.xml ...), a list of
 * filters in the order they are applied.
 */
public class FilterList
{
	public String m_File = "";
	public ArrayList alFilter = new ArrayList();

	public void init(String filename)
	{
		m_File = filename;
		alFilter.clear();
		ConfParam tempCF = new ConfParam();
		// When Open returns 1 the list stays empty but m_File is kept, so a later save creates the
		// file.
		if (tempCF.Open(filename) == 1)
			return;

		// Only filter elements directly under filterlist are taken, and they are kept in file
		// order.
		Enumeration enumParam = tempCF.GetParamVt("filterlist.filter").elements();
		Param tempParam = null;
		while (enumParam.hasMoreElements())
		{
			tempParam = (Param) enumParam.nextElement();
			Filter filter = new Filter();
			filter.FilterIndex = Util.getInt4String(tempParam.getAttribte("filterindex"));
			filter.Id = attr(tempParam, "id");
			filter.Name = attr(tempParam, "name");
			try
			{
				// A missing or non-numeric modifytime, which is stored in milliseconds since the
				// epoch, falls back to the time of loading.
				filter.ModifyTime = new Date(Long.parseLong(tempParam.getAttribte("modifytime")));
			}
			catch (Exception e)
			{
				filter.ModifyTime = new Date();
			}
			// continue is on only for the exact text "true", while enable is off only for the
			// exact text "false". A filter without these attributes is therefore enabled and stops
			// after it matches.
			filter.bContinue = attr(tempParam, "continue").equals("true");
			filter.bEnable = !attr(tempParam, "enable").equals("false");

			for (int k = 0; k < tempParam.alSubParam.size(); k++)
			{
				Param sub = (Param) tempParam.alSubParam.get(k);
				String strValue = sub.ParamValue == null ? "" : sub.ParamValue;
				// Child elements other than cond and action are ignored.
				if (sub.ElementName.equals("cond"))
				{
					Cond tempCond = new Cond();
					tempCond.CondType = attr(sub, "type");
					tempCond.CondCond = attr(sub, "cond");
					tempCond.CondContent = strValue;
					filter.alCond.add(tempCond);
				}
				else if (sub.ElementName.equals("action"))
				{
					Action action = new Action();
					action.ActionName = attr(sub, "name");
					action.ActionContent = strValue;
					filter.alAction.add(action);
				}
			}
			alFilter.add(filter);
		}
	}

	private static String attr(Param p, String name)
	{
		String strTemp = p.getAttribte(name);
		return strTemp == null ? "" : strTemp;
	}

	/**
	 * Returns the first filter whose Id is exactly equal, or null.
	 */
	public Filter findId(String id)
	{
		Filter tempFilter = null;
		int iSize = alFilter.size();
		for (int k = 0; k < iSize; k++)
		{
			tempFilter = (Filter) alFilter.get(k);
			if (tempFilter.Id.equals(id))
				return tempFilter;
		}
		return null;
	}

	/**
	 * Writes modifytime in milliseconds and the booleans as "true" or "false", the forms init
	 * parses back. Text is escaped through xml, and the old file is deleted and recreated before
	 * the new content is written.
	 */
	public void save() throws IOException
	{
		StringBuffer sbContent = new StringBuffer();
		sbContent.append(new StringBuffer("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n").toString());
		sbContent.append("<filterlist>\r\n");
		Filter filter = null;
		for (int k = 0; k < alFilter.size(); k++)
		{
			filter = (Filter) alFilter.get(k);
			sbContent.append("   <filter filterindex=\"").append(filter.FilterIndex)
				.append("\" id=\"").append(xml(filter.Id))
				.append("\" modifytime=\"").append(filter.ModifyTime.getTime())
				.append("\" name=\"").append(xml(filter.Name))
				.append("\" continue=\"").append(filter.bContinue)
				.append("\" enable=\"").append(filter.bEnable).append("\">\r\n");
			for (int i = 0; i < filter.alCond.size(); i++)
			{
				Cond tempCond = (Cond) filter.alCond.get(i);
				sbContent.append("      <cond type=\"").append(xml(tempCond.CondType)).append("\" cond=\"")
					.append(xml(tempCond.CondCond)).append("\">").append(xml(tempCond.CondContent)).append("</cond>\r\n");
			}
			for (int i = 0; i < filter.alAction.size(); i++)
			{
				Action action = (Action) filter.alAction.get(i);
				sbContent.append("      <action name=\"").append(xml(action.ActionName)).append("\">")
					.append(xml(action.ActionContent)).append("</action>\r\n");
			}
			sbContent.append("   </filter>\r\n");
		}
		sbContent.append("</filterlist>\r\n");

		File f = new File(m_File);
		f.delete();
		f.createNewFile();
		RandomAccessFile raf = new RandomAccessFile(m_File, "rw");
		raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
		raf.close();
	}

	private static String xml(String s)
	{
		return Util.htmlspecialchars(s, false, false);
	}
}
