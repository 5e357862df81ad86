/*
 * Streams a message attachment to the browser, or copies it into the user's net disk, after
 * checking the session. Both entry points go through findAttach. It takes the message from the
 * session or re-extracts it into a per-user temp directory, and returns the attachment only while
 * its extracted file still exists. getfile sends it with a content type chosen from the file
 * extension. att2netdisk checks the quota, copies the file under a time-based name and records it
 * in the user's file set.
 */
package com.dorvetix.web;

import com.dorvetix.mime.Message;
import com.dorvetix.mime.MimeAttach;
import com.dorvetix.mime.MimeType;
import com.dorvetix.oa.file.TFile;
import com.dorvetix.oa.file.TFileAdmin;
import com.dorvetix.oa.file.TFileSet;
import com.dorvetix.oa.file.TPath;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Attachments of a message, as the message parse extracted them into the session's temp
 * directory. The attachment is named by its RealFileName: the "file" parameter for type=gf and
 * att2netdisk, the path after /viewfile/ for type=vf (inline images). The message is the one shown
 * (session "showmsg"), or the one the mbtype and msgid parameters name.
 */
public class GetFile {

	/**
	 * Accepts only a single path segment, so mbtype and msgid can't point the extraction directory
	 * outside the user's temp tree. '', '.', '..' and names with either slash are refused.
	 */
	private static boolean isName(String s) {
		return s != null && !s.equals("") && !s.equals(".") && !s.equals("..") && s.indexOf('/') < 0 && s.indexOf('\\') < 0;
	}

	private static MimeAttach findAttach(HttpServletRequest request, UserInfo userinfo, MailSession ms, String strName) {
		HttpSession hs = request.getSession(true);
		String mbtype = request.getParameter("mbtype");
		String msgid = request.getParameter("msgid");
		Message msg = (Message) hs.getAttribute("showmsg");
		// The session message is reused unless a given mbtype or msgid names another one; without
		// either parameter the shown message is used.
		if (msg == null || (mbtype != null && !mbtype.equals(msg.m_Mbtype)) || (msgid != null && !msgid.equals(msg.m_iMsgid))) {
			msg = null;
			if (isName(mbtype) && isName(msgid)) {
				// the directory ShowMsg extracts this message into
				String path = new StringBuffer(ms.temp_path).append(SysConts.FILE_SEPARATOR).append(userinfo.getUid()).append("@")
						.append(userinfo.domain).append(SysConts.FILE_SEPARATOR).append(mbtype).append(SysConts.FILE_SEPARATOR)
						.append(msgid).toString();
				// The directory is created before getMsgWhole writes the extracted parts into it.
				new File(path).mkdirs();
				msg = MessageAdmin.getMsgWhole(userinfo.domain, userinfo.getUid(), mbtype, msgid, path);
			}
		}
		if (msg == null || strName == null)
			return null;
		MimeAttach ma = (MimeAttach) msg.m_hsMimeAttach.get(strName);
		// A stale entry whose extracted file was removed counts as not found, rather than failing
		// later when the file is opened.
		if (ma == null || ma.WholeFileName.equals("") || !new File(ma.WholeFileName).isFile())
			return null;
		return ma;
	}

	public static void getfile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession hs = request.getSession(true);
		// also reached under /viewfile/, so the info pages are addressed from the context root
		String strInfo = new StringBuffer(request.getContextPath()).append("/info/").toString();
		if (!MailMain.s_sessionadmin.hasSession(hs.getId())) {
			response.sendRedirect(strInfo + "nologin.html");
			return;
		}
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null) {
			response.sendRedirect(strInfo + "loginfail.html");
			return;
		}
		MailSession ms = MailMain.s_sessionadmin.getSession(hs.getId());
		ms.update();

		boolean bInline = "vf".equals(request.getParameter("type"));
		String strName = request.getParameter("file");
		if (bInline && request.getPathInfo() != null)
			strName = request.getPathInfo().substring(1);
		MimeAttach ma = findAttach(request, userinfo, ms, strName);
		if (ma == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		File f = new File(ma.WholeFileName);
		int i = ma.FileName.lastIndexOf('.');
		// The extension includes its dot, so 'report.pdf' passes '.pdf'; a name without a dot
		// passes ''.
		response.setContentType(MimeType.getMimeType(i >= 0 ? ma.FileName.substring(i) : ""));
		// filename* carries the name percent-encoded in UTF-8. URLEncoder writes spaces as '+',
		// which are turned into '%20', so 'my file.txt' is sent as 'my%20file.txt'.
		response.setHeader("Content-Disposition", new StringBuffer(bInline ? "inline" : "attachment").append("; filename*=UTF-8''")
				.append(URLEncoder.encode(ma.FileName, "UTF-8").replace("+", "%20")).toString());
		response.setContentLength((int) f.length());
		FileInputStream fis = new FileInputStream(f);
		OutputStream os = response.getOutputStream();
		byte[] bs = new byte[8192];
		int n;
		while ((n = fis.read(bs)) != -1)
			os.write(bs, 0, n);
		fis.close();
		os.close();
	}

	/**
	 * Copies the attachment into the net disk directory given by curpath (id path, "/" the root),
	 * within the user's net disk quota, as TFileAdmin.uploadFile stores an upload.
	 */
	public static void att2netdisk(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession hs = request.getSession(true);
		if (!MailMain.s_sessionadmin.hasSession(hs.getId())) {
			response.sendRedirect("info/nologin.html");
			return;
		}
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return;
		}
		MailSession ms = MailMain.s_sessionadmin.getSession(hs.getId());
		ms.update();

		MimeAttach ma = findAttach(request, userinfo, ms, request.getParameter("file"));
		if (ma == null) {
			response.sendRedirect("info/filefail.html");
			return;
		}
		TFileSet fs = TFileAdmin.getTFileSet(request, response);
		// A null file set ends the request here, without a redirect from this method.
		if (fs == null)
			return;
		String strCurpath = Util.formatRequest(request.getParameter("curpath"), MailMain.s_os, SysConts.New_InCharSet);
		TPath path = fs.findPath(strCurpath, "path");
		if (path == null) {
			response.sendRedirect("info/notfilepath.html");
			return;
		}
		File fSrc = new File(ma.WholeFileName);
		// fm_size in MB: 0 no net disk space, negative no limit
		int iSize = userinfo.account.m_UserModule.fm_size;
		// The used size is multiplied by 1024 before the attachment's byte length is added. For
		// example, fm_size 10 allows 10485760 bytes, so a used size of 10000 (10240000) plus a
		// 300000-byte file is refused.
		if (iSize == 0 || (iSize > 0 && (long) fs.getUsedSize(userinfo.domain, userinfo.getUid()) * 1024 + fSrc.length() > (long) iSize * 1024 * 1024)) {
			response.sendRedirect("info/fmnospace.html");
			return;
		}
		// The stored name is the current time in milliseconds, and the display name is kept in the
		// TFile entry. A clash with an existing file is reported, not overwritten.
		String randFileName = String.valueOf(System.currentTimeMillis());
		File fbp = new File(path.getRealPath(userinfo.domain, userinfo.getUid()), randFileName);
		if (fbp.exists()) {
			response.sendRedirect("info/fileexist.html");
			return;
		}
		if (!Util.copyFile(fSrc, fbp)) {
			response.sendRedirect("info/filefail.html");
			return;
		}
		TFile tf = new TFile();
		tf.id = randFileName;
		tf.name = ma.FileName;
		tf.desc = ma.FileName;
		tf.modifytime = fbp.lastModified();
		tf.length = fbp.length();
		tf.m_ParentPath = path;
		path.alFile.add(tf);
		try {
			fs.save();
		} catch (IOException e) {
			// The copied file is removed when the file set can't be saved, so no copy stays on
			// disk without a saved entry.
			fbp.delete();
			response.sendRedirect("info/fileuploadfail.html");
			return;
		}
		response.sendRedirect("info/fileuploadsus.html");
	}
}
