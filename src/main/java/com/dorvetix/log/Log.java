/*
 * Appends records to one file per day for each log name. A record is written only when its level
 * number is at most the configured level; with the default MESSAGE, ERROR (1) passes and DEBUG (4)
 * is dropped. The directory is resolved on the first record once the server path is configured,
 * and until then records are discarded.
 */
package com.dorvetix.log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;
import com.dorvetix.web.MailMain;

// writes <root>/logs/<name>/<name><yyyy-MM-dd>.log, one line a record:
// date TAB sessionid TAB [LEVEL] TAB [code] TAB content  (what LogView reads)
public class Log {
	public static final int LOG_LEV_ERROR = 1;
	public static final int LOG_LEV_LOWLEVEL = 2;
	public static final int LOG_LEV_MESSAGE = 3;
	public static final int LOG_LEV_DEBUG = 4;
	/**
	 * Indexed by level number; index 0 is unused.
	 */
	private static final String[] NAMES = { "", "ERROR", "LOWLEVEL", "MESSAGE", "DEBUG" };

	private String m_Name;
	private int m_iLevel = LOG_LEV_MESSAGE;
	private String m_Path = null;

	public Log(String name) {
		m_Name = name;
	}

	public void setLevel(int level) {
		m_iLevel = level;
	}

	// the log directory, once the server path is known
	public synchronized void init() {
		String root = MailMain.s_config == null ? "" : MailMain.s_config.getMailServerPath();
		if (root.equals(""))
			return;
		m_Path = new StringBuffer(root).append(SysConts.FILE_SEPARATOR).append("logs")
				.append(SysConts.FILE_SEPARATOR).append(m_Name).toString();
		new File(m_Path).mkdirs();
	}

	/**
	 * Matching ignores case and surrounding blanks; a null or unknown name gives DEBUG.
	 */
	public static int getLevel4String(String s) {
		if (s != null) {
			s = s.trim().toUpperCase();
			for (int i = 1; i < NAMES.length; i++)
				if (NAMES[i].equals(s))
					return i;
		}
		return LOG_LEV_DEBUG;
	}

	public synchronized void log(String sessionId, int level, int code, String msg) {
		if (level > m_iLevel)
			return;
		if (m_Path == null)
			init();
		if (m_Path == null)
			return;
		Date now = new Date();
		String file = new StringBuffer(m_Path).append(SysConts.FILE_SEPARATOR).append(m_Name)
				.append(new SimpleDateFormat("yyyy-MM-dd").format(now)).append(".log").toString();
		// Tabs and line breaks become spaces, so each record stays on one line with its five
		// tab-separated fields.
		String text = msg == null ? "" : Util.replace(Util.replace(Util.replace(msg, "\t", " "), "\r", " "), "\n", " ");
		// A level outside 1..4 is written as its number.
		String sLevel = level > 0 && level < NAMES.length ? NAMES[level] : String.valueOf(level);
		String line = new StringBuffer(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now)).append("\t")
				.append(sessionId == null || sessionId.equals("") ? "0" : sessionId).append("\t[").append(sLevel)
				.append("]\t[").append(code).append("]\t").append(text.equals("") ? " " : text).append("\r\n").toString();
		try {
			// The file is opened in append mode for each record. Because the method is
			// synchronized, lines from one Log object do not interleave.
			FileOutputStream fos = new FileOutputStream(file, true);
			fos.write(line.getBytes(SysConts.New_InCharSet));
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
