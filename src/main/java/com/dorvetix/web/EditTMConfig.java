/*
 * Keeps the mail server's settings file and the running settings in step. getTMConfig fills a
 * fresh TMConfig from the file by matching each public field name to a key. save writes posted
 * form fields back into the file, then runs apply on a re-read of it. Reads and writes share the
 * same line list, so comments, unknown keys and line order survive a save. apply copies the parsed
 * values into static fields of ServerConf and MailMain, so a save replaces the running values in
 * place.
 */
package com.dorvetix.web;

import com.dorvetix.dbpool.DBInit;
import com.dorvetix.log.Log;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.TMConfig;
import com.dorvetix.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Reads and writes <root>/conf/webmail.conf, one "KEY=value" a line ('#' starts a comment). The
 * keys are the field names of TMConfig.
 */
public class EditTMConfig {

	private static String getConfFile() {
		// The path is rebuilt on each call from the current mail server path; for example a root
		// of /srv/mail gives /srv/mail/conf/webmail.conf when the separator is '/'.
		return new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).append(SysConts.FILE_SEPARATOR)
				.append("conf").append(SysConts.FILE_SEPARATOR).append("webmail.conf").toString();
	}

	// the lines of the file, empty when it can't be read
	private static ArrayList readLines(String strFile) {
		ArrayList alLine = new ArrayList();
		try {
			// Read in the same charset that save writes with, so non-ASCII values come back
			// unchanged.
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(strFile), SysConts.New_FileCharSet));
			String strLine = null;
			while ((strLine = br.readLine()) != null)
				alLine.add(strLine);
			br.close();
		} catch (IOException e) {
		}
		return alLine;
	}

	// index of the line that sets key, -1 if none
	private static int findKey(ArrayList alLine, String key) {
		for (int i = 0; i < alLine.size(); i++) {
			String strLine = ((String) alLine.get(i)).trim();
			int j = strLine.indexOf('=');
			// Lines are trimmed first, so '  LOG_LEVEL = 3' matches LOG_LEVEL. A line that starts
			// with '#' or with '=' never matches. With duplicate keys the first one wins, for both
			// reading and saving.
			if (!strLine.startsWith("#") && j > 0 && strLine.substring(0, j).trim().equals(key))
				return i;
		}
		return -1;
	}

	/**
	 * Never null: a missing file or key, or a value that does not parse, keeps TMConfig's default.
	 * LOG_LEVEL may be a number or a level name (DEBUG, MESSAGE, LOWLEVEL, ERROR).
	 */
	public static TMConfig getTMConfig() {
		TMConfig tmc = new TMConfig();
		ArrayList alLine = readLines(getConfFile());
		// getFields lists only public fields, so only those can be set from the file; a key with
		// no such field is ignored here.
		Field[] fields = TMConfig.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			int k = findKey(alLine, fields[i].getName());
			if (k < 0)
				continue;
			String strLine = (String) alLine.get(k);
			// Everything after the first '=' is the value, so 'X=a=b' gives 'a=b'.
			String strValue = strLine.substring(strLine.indexOf('=') + 1).trim();
			try {
				if (fields[i].getType() == int.class) {
					// A LOG_LEVEL such as 'ERROR' goes through Log.getLevel4String, while '3' or
					// '-1' is parsed as a number. A bad number for any int field throws and is
					// swallowed below, leaving the default.
					if (fields[i].getName().equals("LOG_LEVEL") && !strValue.matches("-?[0-9]+"))
						fields[i].setInt(tmc, Log.getLevel4String(strValue));
					else
						fields[i].setInt(tmc, Integer.parseInt(strValue));
				} else if (fields[i].getType() == boolean.class) {
					fields[i].setBoolean(tmc, Util.getBool4String(strValue));
				} else {
					// Any other field type is set from the raw string; a field that can't take a
					// String throws here and keeps its default.
					fields[i].set(tmc, strValue);
				}
			} catch (Exception e) {
			}
		}
		// An empty auth type falls back to TXT, so apply sees a named type.
		if (tmc.USER_AUTH_TYPE.equals(""))
			tmc.USER_AUTH_TYPE = "TXT";
		return tmc;
	}

	/**
	 * savetmc and msavelistener: every posted field named like a key of the file or a field of
	 * TMConfig is written, the other lines of the file stay. The new values are then applied as
	 * the first request applied them.
	 */
	public static void save(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession hs = request.getSession(true);
		MailSession ms = MailMain.s_sessionadmin.getSession(hs.getId());
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (ms == null || userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return;
		}
		ms.update();

		String strFile = getConfFile();
		ArrayList alLine = readLines(strFile);
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String key = (String) names.nextElement();
			// 'type' carries the request's action. A name holding '=' or starting with '#' could
			// not be read back as a key line, so none of these is ever written.
			if (key.equals("type") || key.indexOf('=') >= 0 || key.startsWith("#"))
				continue;
			int k = findKey(alLine, key);
			// A name missing from the file is added only if TMConfig has a public field of that
			// name; any other form field is dropped.
			if (k < 0) {
				try {
					TMConfig.class.getField(key);
				} catch (NoSuchFieldException e) {
					continue;
				}
			}
			String strValue = Util.formatRequest(request.getParameter(key), MailMain.s_os, SysConts.New_InCharSet);
			// Line breaks are removed so that one value can't split into several lines, which
			// findKey would read as separate keys.
			strValue = Util.replace(Util.replace(strValue, "\r", ""), "\n", "").trim();
			String strLine = new StringBuffer(key).append("=").append(strValue).toString();
			if (k < 0)
				alLine.add(strLine);
			else
				alLine.set(k, strLine);
		}
		try {
			StringBuffer sbContent = new StringBuffer();
			for (int i = 0; i < alLine.size(); i++)
				sbContent.append((String) alLine.get(i)).append("\r\n");
			File f = new File(strFile);
			// Deleting and recreating the file matters because RandomAccessFile in 'rw' mode does
			// not truncate; without it, a shorter content would leave the old tail behind.
			f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(strFile, "rw");
			raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
			raf.close();
		} catch (Exception e) {
			e.printStackTrace();
			response.sendRedirect("info/error.html");
			return;
		}
		// Applying a re-read of the file, not the posted strings, means the running values are
		// exactly what a later getTMConfig would parse, defaults included.
		apply(getTMConfig());
		response.sendRedirect("info/sesuccess.html");
	}

	// the settings MailMain's first request copies into ServerConf, and its database driver for AUTHCENTER
	private static void apply(TMConfig tmc) {
		// An empty or null SYS_MAILDIR leaves the mail directory as it is. One trailing separator
		// is dropped, so '/data/mail/' becomes '/data/mail'.
		if (tmc.SYS_MAILDIR != null && !tmc.SYS_MAILDIR.equals("")) {
			if (tmc.SYS_MAILDIR.endsWith(SysConts.FILE_SEPARATOR))
				MailMain.s_config.setMailDirPath(tmc.SYS_MAILDIR.substring(0, tmc.SYS_MAILDIR.length() - 1));
			else
				MailMain.s_config.setMailDirPath(tmc.SYS_MAILDIR);
		}
		ServerConf.i_WM_MAX_ATTACHMENT_SIZE = tmc.WM_MAX_ATTACHMENT_SIZE;
		ServerConf.i_WM_MAX_INACTIVE_INTERVAL = tmc.WM_MAX_INACTIVE_INTERVAL;
		ServerConf.b_WM_IE_RECORD_MAC = tmc.WM_IE_RECORD_MAC;
		ServerConf.b_WM_REGUSER_DIRECT = tmc.WM_REGUSER_DIRECT;
		ServerConf.s_WM_WINDOW_SHOWTYPE = tmc.WM_WINDOW_SHOWTYPE;
		ServerConf.SA_SPAMBOX = tmc.SA_SPAMBOX;
		ServerConf.AV_VIRUSBOX = tmc.AV_VIRUSBOX;
		ServerConf.i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = tmc.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL;
		ServerConf.i_JOB_AUTO_MAKEUSERINDEX_INTERVAL = tmc.JOB_AUTO_MAKEUSERINDEX_INTERVAL;
		ServerConf.i_JOB_SENDSOMETIME = tmc.JOB_SENDSOMETIME;
		ServerConf.s_Default_Encoding = tmc.SYS_DEFAULT_ENCODING;
		MailMain.s_os = tmc.WM_URIENCODING;
		MailMain.m_tmc = tmc;
		MailMain.s_log.setLevel(tmc.LOG_LEVEL);
		MailMain.s_ApiLog.setLevel(tmc.LOG_LEVEL);
		ServerConf.i_WM_SMS_SEND_INTERVAL = tmc.WM_SMS_SEND_INTERVAL;
		ServerConf.b_WM_SMS_ENABLE = tmc.WM_SMS_ENABLE;
		MailMain.s_config.s_WM_SMS_PORT = tmc.WM_SMS_PORT;
		MailMain.s_config.i_WM_SMS_BAUD_RATE = tmc.WM_SMS_BAUD_RATE;
		MailMain.s_config.str_WM_SMS_SMSC = tmc.WM_SMS_SMSC;
		ServerConf.i_FM_MAX_UPLOAD_FILESIZE = tmc.FM_MAX_UPLOAD_FILESIZE;
		ServerConf.b_FM_ENABLE = tmc.FM_ENABLE;
		ServerConf.i_CTRL_PORT = tmc.CTRL_PORT;
		ServerConf.s_CTRL_USERNAME = tmc.CTRL_USERNAME;
		ServerConf.s_CTRL_PASSWORD = tmc.CTRL_PASSWORD;
		ServerConf.s_CTRL_SERVER_IP = tmc.CTRL_SERVER_IP;
		// Zero or a negative length falls back to 140.
		MailMain.s_config.i_SMS_MAX_LEN = tmc.WM_SMS_MAX_LEN <= 0 ? 140 : tmc.WM_SMS_MAX_LEN;
		try {
			// Only AUTHCENTER needs the database pool. A failure to start or test it is logged
			// instead of thrown, so save still redirects to the success page.
			if (tmc.USER_AUTH_TYPE.equals("AUTHCENTER")) {
				DBInit.init();
				DBInit.test();
			}
		}
		catch (Exception e) {
			MailMain.s_log.log("0",Log.LOG_LEV_ERROR,1200,e.getMessage());
		}
	}
}
