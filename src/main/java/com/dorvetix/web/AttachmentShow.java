/*
 * Builds the attachment table for the compose page, keyed by row numbers "1", "2" and so on, with
 * an AttachFile as each value. getAttachFile checks the mail session, then uses the session
 * attributes subtype and attsubtype to pick one of three builders. getForwardDom copies the
 * attachments of the session message, getMsgAsAttachDom copies the whole session message as one
 * .eml row, and getDom rebuilds the rows posted back by the form and applies Delete, Add or
 * Addnetdisk. Files go into the session's temp_path/attach directory under generated aliases, and
 * only the first row is marked selected.
 */
package com.dorvetix.web;

import com.dorvetix.mime.HeaderPair;
import com.dorvetix.mime.Message;
import com.dorvetix.mime.MimeAttach;
import com.dorvetix.oa.file.TFile;
import com.dorvetix.oa.file.TFileAdmin;
import com.dorvetix.oa.file.TFileSet;
import com.dorvetix.util.MailCoder;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <p>
 * Title: AttachmentShow
 * </p>
 * <p>
 * Description: 根据各种请求的参赛求出附件
 * </p>
 */
public class AttachmentShow {
	/**
	 * 获取附件
	 * 
	 * @param request
	 * @param response
	 * @return hashtable();
	 * @throws Exception
	 */
	public static Hashtable getAttachFile(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		// A session unknown to MailMain.s_sessionadmin is redirected to the login notice page and
		// gets null, which AttAction treats as already answered.
		if (MailMain.s_sessionadmin.hasSession(session_id) == false) {
			response.sendRedirect("info/nologin.html");
			return null;
		}
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		Hashtable hsAttach = null;
		try {
			// Both attributes come from the session. A missing subtype counts as empty, but a
			// missing attsubtype throws on the equals call below, and the catch turns that into
			// the upload error page.
			String subtype = (String) hs.getAttribute("subtype");
			String attsubtype = (String) hs.getAttribute("attsubtype");
			if (subtype == null) subtype = "";
			
			// Only a request that still sees attsubtype "new" copies from the session message.
			// Once the attribute is "set", later requests fall through to getDom, which works only
			// from the posted form.
			if (attsubtype.equals("new")
					&& (subtype.equals("forward") || subtype
							.equals("composedraft"))) {
				// 转发邮件
				hsAttach = getForwardDom(ms, request);
				// 转发过后,将附件的状态设为set，以确保转发编辑附件后，邮件内容不会被再次无故读入
				hs.setAttribute("attsubtype", "set");
			}else if (attsubtype.equals("new")&& subtype.equals("forwardattach")){
				hsAttach = getMsgAsAttachDom(ms,request);
				hs.setAttribute("attsubtype", "set");
			}else{
				// 普通附件
				hsAttach = getDom(ms, request, response);
			}
		} catch (Exception ume) {
			// UploadMoreException redirects to the upload-more page and any other exception
			// redirects to the upload error page; both paths return null.
			if (ume instanceof UploadMoreException) {
				response.sendRedirect("info/uploadmore.html");
				return null;
			} else {
				response.sendRedirect("info/uploaderror.html");
				return null;
			}
		}
		// A builder returns null when the mail session or session message is missing. An empty
		// table is a valid result and is returned as is.
		if (hsAttach == null){
			response.sendRedirect("info/uploaderror.html");
			return null;
		}
		
		return hsAttach;
	}

	/**
	 * 上传,得到普通的附件
	 * 
	 * @param ms
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	private static Hashtable getDom(MailSession ms, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if (ms == null) {
			return null;
		}
		Hashtable doc = new Hashtable();

		String str_request = request.getParameter("request");
		if (str_request == null) {
			str_request = "";
		}
		// request=new is read from the plain servlet request before any multipart parsing; it
		// starts the page with no rows and does not touch the temp directory.
		if (str_request.equals("new")) {
			return doc;
		}

		// mkdir creates only the last directory level, and its result is not checked; an exception
		// is printed and ignored.
		String temp_path = new StringBuffer(String.valueOf(ms.temp_path)).append(
				SysConts.FILE_SEPARATOR).append("attach").toString();// 包括ATTACH目录
		try {
			File file = new File(temp_path);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			}
		} catch (Exception ef) {
			ef.printStackTrace();
		}
		// In getDom, maxsize limits the total bytes of all rows together, and a negative value
		// turns the limit off.
		int maxsize = MailMain.s_config.getMaxAttachSize(); // 最大附件长度
		temp_path = new StringBuffer(temp_path).append(SysConts.FILE_SEPARATOR)
				.toString(); // 把末尾加上"/"

		// From here on, form fields are read through req, the multipart wrapper, which also
		// receives the target directory and the size limit.
		MultipartRequest req = new MultipartRequest(request, temp_path,
				maxsize);

		//记录老的文件数量
		int filecount = 0;
		// filecount is the number of rows the page posted back. A missing or non-numeric value is
		// printed and counts as zero, and a negative is clamped to zero, so in both cases the loop
		// below does not run.
		try {
			filecount = Integer.parseInt(req.getParameter("filecount"));// 老的文件数量
		} catch (Exception ei) {
			ei.printStackTrace();
			filecount = 0;
		}
		if (filecount < 0) {
			filecount = 0;
		}

		//保存每条附件的信息
		AttachFile afTemp = null;
		
		//当前附件编号(从1开始)
		int curfilenum = 1;
		//暂时变量
		String filename = "";
		//暂时变量
		String filealias = "";
		//暂时变量
		String filesize = "";
		
		//计算上传附件总尺寸
		long cursize = 0;
		
		//标记是否有文件被选中
		boolean selected = false;
		
		//网盘文件集合(需要时才读取)
		TFileSet netdiskSet = null;
		
		//将老的附件信息保存(除了删除掉的附件)
		for (int i = 1; i <= filecount; i++) {
			// Each old row arrives as the fields filealiasN, filenameN and filesizeN, for N from 1
			// to filecount. A missing filealiasN throws out of getDom.
			filealias = req.getParameter(new StringBuffer("filealias").append(
					String.valueOf(i)).toString());
			// The row whose alias matches curattachment is dropped when request is Delete. It gets
			// no new number, so the rows that remain are renumbered without gaps; for example,
			// rows 1, 2 and 3 with row 2 deleted come back as 1 and 2.
			if (filealias.equals(req.getParameter("curattachment"))
					&& req.getParameter("request").equals("Delete")) {
				// Aliases that start with "n" are net-disk references created under Addnetdisk and
				// have no file in temp_path, so only other rows delete a file.
				if (!filealias.startsWith("n")) {
					// 只取文件名部分,防止删除临时目录以外的文件
					File fdel = new File(temp_path, new File(
							req.getParameter("curattachment")).getName());
					fdel.delete();
				}
			} else {
				filename = req.getParameter(new StringBuffer("filename")
						.append(String.valueOf(i)).toString());
				
				afTemp = new AttachFile();
				filesize = req.getParameter(new StringBuffer("filesize")
							.append(String.valueOf(i)).toString());
				afTemp.m_sFileName = new String(filename);
				afTemp.m_sFileAlias = new String(filealias);
				
				// The posted size is only a fallback: a value that cannot be parsed becomes 0 and
				// a negative is clamped to 0. The block below then replaces it with the real
				// length when that can be found.
				try {
					afTemp.m_iFileSize = Integer.parseInt(filesize); // 文件Size
				} catch (Exception e) {
					afTemp.m_iFileSize = 0;
				}
				if (afTemp.m_iFileSize < 0) {
					afTemp.m_iFileSize = 0;
				}
				// 以实际文件的大小为准
				if (filealias.startsWith("n")) {
					// Net-disk names have the form id|name, as built under Addnetdisk, and the
					// part before the first '|' is looked up. The file set is fetched on the first
					// such row and then reused.
					int sep = filename.indexOf('|');
					if (sep >= 0) {
						if (netdiskSet == null) {
							netdiskSet = TFileAdmin.getTFileSet(request, response);
						}
						TFile ntf = netdiskSet.findFile(filename.substring(0, sep));
						if (ntf != null) {
							afTemp.m_iFileSize = (int) ntf.length;
						}
					}
				} else {
					// For uploaded rows, the alias names a file in temp_path, and getName drops
					// any directory part. When that file is missing, the posted size stays.
					File fexist = new File(temp_path, new File(filealias).getName());
					if (fexist.isFile()) {
						afTemp.m_iFileSize = (int) fexist.length();
					}
				}
				
				try {
					afTemp.m_iNum = curfilenum;
				} catch (Exception e) {
					afTemp.m_iNum = 0;
				}
				
				// Only the first row put into doc gets m_bSelected, whether that row is kept,
				// uploaded or taken from the net disk.
				if(!selected){
					afTemp.m_bSelected = true;
					selected = true;
				}else{
					afTemp.m_bSelected = false;
				}
				
				// cursize adds up the sizes of the kept rows, so the add branches below can check
				// the remaining room against maxsize.
				doc.put(String.valueOf(curfilenum), afTemp); // 保存
				curfilenum++;
				cursize = cursize + afTemp.m_iFileSize;
			}
		}

		// 如果已经超过maxsize,则不能再上传了
		if (cursize > maxsize && maxsize >= 0) {

		} else {
			// New rows are added only when the kept rows do not already exceed a non-negative
			// maxsize. request then picks the source: Add takes every uploaded file field, and
			// Addnetdisk takes one net-disk file.
			if (req.getParameter("request").equals("Add")) {
				// 添加新的文件
				Enumeration files = req.getFileNames();
				while (files.hasMoreElements()) {
					String name = (String) files.nextElement();
					filename = req.getOrgFileFullPathName(name);
					req.getContentType(name);
					File file = req.getFile(name);
					if (file != null) {
						Date date = new Date();
						// The alias is the current time in milliseconds and the row number, and the
						// upload is renamed to it inside temp_path.
						String newfilename = new StringBuffer(String.valueOf(date.getTime())).append(".").append(curfilenum).toString();
						// Each file is checked against the room left after earlier files in the
						// same request. For example, with maxsize 1000 and cursize 600, a 300-byte
						// file is kept (cursize becomes 900) and a following 200-byte file is
						// deleted.
						if (file.length() + cursize <= maxsize || maxsize < 0) {
							afTemp = new AttachFile();
							afTemp.m_sFileName = new String(filename);
							afTemp.m_sFileAlias = new String(newfilename);
							afTemp.m_iNum = curfilenum;
							afTemp.m_iFileSize = (int) file.length();
							
							if(!selected){
								afTemp.m_bSelected = true;
								selected = true;
							}else{
								afTemp.m_bSelected = false;
							}

							doc.put(String.valueOf(curfilenum), afTemp); // 保存

							curfilenum++;
							cursize = cursize + file.length();
							file.renameTo(new File(temp_path, newfilename));
						} else {
							file.delete();
						}
					}
				}
			}else if (req.getParameter("request").equals("Addnetdisk")){
				//如果是网盘附件
				String netdisk_id = req.getParameter("netdisk_id");
				// netdisk_id selects the file, and netdisk_name is only stored in m_sFileName
				// after the '|'.
				String netdisk_name = req.getParameter("netdisk_name");

				TFileSet fs = TFileAdmin.getTFileSet(request, response);
				TFile tf = fs.findFile(netdisk_id);
				if (tf != null) {
					// This is the same room check as for uploads; a net-disk file that is missing
					// or too large adds nothing.
					if (tf.length + cursize <= maxsize || maxsize < 0) {
						// The "n" prefix marks the row as a net-disk reference. The old-row loop
						// uses it to skip deletion and to look up the size by id, and no file is
						// copied to temp_path.
						String newfilename = new StringBuffer("n").append(
								String.valueOf(System.currentTimeMillis()))
								.toString();
						afTemp = new AttachFile();
						afTemp.m_sFileName = new String(new StringBuffer(
								String.valueOf(netdisk_id)).append("|").append(netdisk_name)
								.toString());
						afTemp.m_sFileAlias = new String(newfilename);

						afTemp.m_iNum = curfilenum;
						afTemp.m_iFileSize = (int) tf.length;
						
						if(!selected){
							afTemp.m_bSelected = true;
							selected = true;
						}else{
							afTemp.m_bSelected = false;
						}

						doc.put(String.valueOf(curfilenum), afTemp); // 保存

						curfilenum++;
						cursize = cursize + tf.length;
					}
				}
			}
		}
		curfilenum--;

		return doc;
	}

	/**
	 * 取出转发邮件中或草稿中的附件
	 * 
	 * @param ms
	 * @param request
	 * @return
	 */
	private static Hashtable getForwardDom(MailSession ms,
			HttpServletRequest request) {
		HttpSession hs = request.getSession(true);

		Message msg = null;
		msg = (Message) hs.getAttribute("msg");
		// The forwarded or draft message comes from the session attribute msg; without it,
		// getAttachFile redirects to the upload error page.
		if (msg == null) {
			return null;
		}

		MimeAttach tempMa = null;
		AttachFile afTemp = null;

		Hashtable doc = new Hashtable();
		String temp_path = new StringBuffer(String.valueOf(ms.temp_path)).append(
				SysConts.FILE_SEPARATOR).append("attach").toString();
		// 保证存在这个目录
		try {
			File file = new File(temp_path);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			}
		} catch (Exception ef) {
			ef.printStackTrace();
		}
		int maxsize = MailMain.s_config.getMaxAttachSize(); // 最大附件长度
		temp_path = new StringBuffer(temp_path).append(SysConts.FILE_SEPARATOR)
				.toString(); // 把末尾加上"/"

		int curfilenum = 1;
		//标记是否有文件被选中
		boolean selected = false;
		
		// Rows are numbered in the order that msg.m_hsMimeAttach.elements() yields the parts.
		Enumeration xenum = msg.m_hsMimeAttach.elements();
		while (xenum.hasMoreElements()) {
			tempMa = (MimeAttach) xenum.nextElement();
			// Only parts flagged IsAttachment become rows; all other parts are skipped.
			if (tempMa.IsAttachment) {
				Date date = new Date();
				String newfilename = new StringBuffer(String.valueOf(date.getTime())).append(".").append(curfilenum).toString();
				String newfullfilename = new StringBuffer(temp_path).append(
						newfilename).toString();
				// Each attachment is checked on its own rather than against a running total. It
				// must be strictly smaller than maxsize, and only -1 turns the limit off, whereas
				// getDom accepts any negative value.
				if (tempMa.Size < maxsize || maxsize == -1) {
					// 复制原来的附件到新的位置
					Util.copyFile(tempMa.WholeFileName, newfullfilename, 0);
				} else {
					// A skipped attachment leaves curfilenum unchanged, so the kept rows stay
					// numbered without gaps.
					continue;
				}

				afTemp = new AttachFile();
				afTemp.m_sFileName = new String(tempMa.FileName);
				afTemp.m_sFileAlias = new String(newfilename);
				afTemp.m_iNum = curfilenum;
				// The size comes from the MIME part, not from the copied file.
				afTemp.m_iFileSize = tempMa.Size;
				
				if(!selected){
					afTemp.m_bSelected = true;
					selected = true;
				}else{
					afTemp.m_bSelected = false;
				}

				doc.put(String.valueOf(curfilenum), afTemp); // 保存
				curfilenum++;
			} // end of if
		} // end of while

		return doc;
	}

	/**
	 * 取得邮件做为附件的DOM
	 * 
	 * @param ms
	 * @param request
	 * @return
	 */
	private static Hashtable getMsgAsAttachDom(MailSession ms,
			HttpServletRequest request) {
		HttpSession hs = request.getSession(true);

		Message msg = null;
		msg = (Message) hs.getAttribute("msg");
		// As in getForwardDom, a missing session message yields null, which leads to the upload
		// error page.
		if (msg == null) {
			return null;
		}
		
		AttachFile afTemp = null;

		Hashtable doc = new Hashtable();
		String temp_path = new StringBuffer(String.valueOf(ms.temp_path)).append(
				SysConts.FILE_SEPARATOR).append("attach").toString();
		// 保证存在这个目录
		try {
			File file = new File(temp_path);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			}
		} catch (Exception ef) {
			ef.printStackTrace();
		}
		int maxsize = MailMain.s_config.getMaxAttachSize(); // 最大附件长度
		temp_path = new StringBuffer(temp_path).append(SysConts.FILE_SEPARATOR)
				.toString(); // 把末尾加上"/"

		int curfilenum = 1;
		//标记是否有文件被选中
		boolean selected = false;
		
		// The alias is just the current time in milliseconds, with no row suffix, because at most
		// one row is made.
		Date date = new Date();
		String newfilename = String.valueOf(date.getTime());
		String newfullfilename = new StringBuffer(temp_path).append(
				newfilename).toString();
		// A message that is not strictly smaller than maxsize, unless maxsize is -1, yields an
		// empty table rather than null. The page then shows no rows instead of an error.
		if (msg.m_lMsgSize < maxsize || maxsize == -1) {
			// 复制原来的邮件到新的位置
			Util.copyFile(msg.m_MsgFileName, newfullfilename, msg.m_i_MsgStart);
			// The display name comes from the subject header. Its default-charset bytes are
			// decoded with MailCoder.ext_decode and passed through Util.filespecialchars. An
			// absent or empty subject gives nosubject.
			HeaderPair pHP = msg.m_MimePart.m_MimeHeader
					.FindHeaderPair("subject");
			String strFilename = "nosubject";
			if (pHP != null && !pHP.m_pValue.equals("")) {
				/* 对主题进行解码 */
				byte[] bsTemp = pHP.m_pValue.getBytes();
				strFilename = MailCoder.ext_decode(bsTemp);
				strFilename = Util.filespecialchars(strFilename);
			}
			// For example, a 60-character subject keeps its first 50 characters and becomes a
			// 54-character name once .eml is appended.
			if (strFilename.length() > 50) {
				strFilename = strFilename.substring(0, 50);
			}
			strFilename = new StringBuffer(String.valueOf(strFilename)).append(".eml")
					.toString();

			afTemp = new AttachFile();
			afTemp.m_sFileName = new String(strFilename);
			afTemp.m_sFileAlias = new String(newfilename);
			afTemp.m_iNum = curfilenum;
			afTemp.m_iFileSize = (int) msg.m_lMsgSize;
			
			if(!selected){
				afTemp.m_bSelected = true;
				selected = true;
			}else{
				afTemp.m_bSelected = false;
			}

			// The single row is always number 1 and always selected.
			doc.put(String.valueOf(curfilenum), afTemp); // 保存
		}
		return doc;
	}

}
