/*
 * Holds one logged-in user's state: a private temp directory named after the session id, a cache
 * of parsed messages by id, and maps of attachments and temp files. The constructor creates the
 * directory under the global temp path, so MailMain.s_config must already be set. logOut logs the
 * logout, then deletes that directory and every registered temp file and invalidates the HTTP
 * session.
 */
package com.dorvetix.web;

import com.dorvetix.i18n.Resource;
import com.dorvetix.log.Log;
import com.dorvetix.mime.Message;
import com.dorvetix.util.Util;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

public class MailSession { 

	/**
	 * With temp path "/srv/app/temp" and id "A1", the directory is "/srv/app/temp/A1", using the
	 * platform's separator.
	 */
	public MailSession(String id, UserInfo userinfo) {
		this.temp_path = new StringBuffer(String.valueOf(MailMain.s_config.getTempPath())).append(
				System.getProperty("file.separator")).append(id).toString();
		this.session_id = id;
		this.userinfo = userinfo;
		createTempPath();
		this.msg = new Hashtable();
	}

	public String temp_path;

	public long last_update = System.currentTimeMillis();
	public String session_id;
	public String encoding;
	public UserInfo userinfo;
	public String Header_user_agent = "";
	public String Remote_addr = "";
	public Resource resource = null;
	private Hashtable msg;
	public int i_token = 0;
	public HttpSession httpsession = null;
	public Hashtable hsAtts = new Hashtable();
	public java.util.Hashtable hsTempfile = new java.util.Hashtable();
    public long lLoginTime = System.currentTimeMillis();

	/**
	 * mkdir creates only the last level, so the global temp directory must already exist.
	 */
	private void createTempPath() {
		File file = new File(this.temp_path);
		if ((!file.exists()) || (!file.isDirectory())) {
			file.mkdir();
		}
	}

	public Message getMessage(String msgid) {

		return (Message)this.msg.get(msgid);
	}
	/**
	 * hsTempfile maps a key to a file path, and Hashtable.contains tests values, so the argument
	 * is a path; Util.findHsKey finds its key before the file is deleted and the entry removed. An
	 * unregistered path is ignored.
	 */
	public void removeTempfile(String filename){
		if (this.hsTempfile.contains(filename)){
			String sKey = Util.findHsKey(hsTempfile,filename);
			java.io.File f = new java.io.File(filename);
			if (f.exists()){
				f.delete();
			}
			hsTempfile.remove(sKey);
		}
	}
	public void putMessage(String msgid, Message m) {
		this.msg.put(msgid, m);
	}

	public void cleanMsg() {
		this.msg.clear();
	}

	public void update() {
		this.last_update = System.currentTimeMillis();
	}

	public void logOut() {
		MailMain.s_log.log(this.session_id, Log.LOG_LEV_MESSAGE, 1100, this.userinfo.account.username + "@" + this.userinfo.account.m_domain +" logout");
		
		try {
			clean();
			
		} catch (Exception e) {
		}

	}

	/**
	 * A null path, or one equal to the bare file separator, returns before any deletion, so the
	 * filesystem root is never walked.
	 */
	private void clean() {
		if (this.temp_path == null) {
			return;
		}
		if (this.temp_path.equals(System.getProperty("file.separator"))) {
			return;
		}
		delete(new File(this.temp_path));
		Enumeration xenum = hsTempfile.keys();
		while (xenum.hasMoreElements()){
			String sKey = (String)xenum.nextElement();
			String sValue = (String)hsTempfile.get(sKey);
			java.io.File f = new java.io.File(sValue);
			if (f.exists()){
				f.delete();
			}
		}
		hsTempfile.clear();
		if (this.httpsession != null) {
			this.httpsession.invalidate();
		}
	}

	/**
	 * Works depth-first: each subdirectory's contents go first, then that subdirectory, and
	 * finally the given directory itself. Any exception silently ends the walk at that point.
	 */
	private void delete(File file) {
		try {
			File temp_file;
			File files[] = file.listFiles();
			for (int i = 0; i < files.length; i++) {

				temp_file = files[i];
				if (temp_file.exists() && temp_file.isDirectory()) {
					delete(temp_file);
					temp_file.delete();
				}
				if (temp_file.exists() && temp_file.isFile()) {
					temp_file.delete();
				}
			}
			file.delete();
		} catch (Exception e) {
		}

	}

	public String getEncoding() {
		if (this.encoding == null)
			return "gb2312";
		else {
			return this.encoding;
		}
	}

	public String getTempPath() {
		if (this.temp_path == null) {
			return "";
		}
		return this.temp_path;
	}
}
