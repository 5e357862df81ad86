/*
 * Handles requests to view a mail message. show checks the login, picks the message id (optionally
 * the next or previous one), stores mbid, msgid, mbtype and preview in the HttpSession, and marks
 * the message read by writing 'R' over its first byte. It then builds a per-message temp
 * directory, loads the message with MessageAdmin.getMsgWhole, stores it under "showmsg" and
 * redirects to msgmain.jsp. printview takes mbtype and msgid from the HttpSession instead of the
 * request, so it depends on show having run first, and redirects to printview.jsp.
 */
package com.dorvetix.web;

import com.dorvetix.mime.Message;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ShowMsg {
	public static void show(HttpServletRequest request, 
			HttpServletResponse response) throws ServletException, IOException{
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		// Only sessions registered with SessionAdmin may view mail; others are sent to the
		// no-login page.
		if(!MailMain.s_sessionadmin.hasSession(session_id)){
			response.sendRedirect("info/nologin.html");
			return;
		}
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
		
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if(userinfo == null){
			  response.sendRedirect("info/loginfail.html");
			  return;
		}
		String mbid = request.getParameter("mbid");
		if(mbid == null){
			mbid = "0";
  		}
		String strNext = request.getParameter("next");
  		if(strNext == null)
  			strNext = "";
		String mbtype = request.getParameter("mbtype");
		// Cleared before any redirect, so a failed lookup leaves no stale subtype from an earlier
		// view.
		hs.removeAttribute("showsubtype");
		
		String subtype = request.getParameter("subtype");
		if(subtype == null){
			  subtype = "";
		}
		String strMsgid = request.getParameter("msgid");
		if(strMsgid == null){
			strMsgid = "0";
		}
		
		String preview = request.getParameter("preview");
		if(preview == null) {
			preview = "";
		}
		
		// "1" asks for the next message and any other nonempty value for the previous one; a null
		// result falls back to "0" below.
		if( !strNext.equals("") ) {
			if(strNext.equals("1")){// 下一封
				strMsgid =  MessageAdmin.getNextMsgId(userinfo.domain, userinfo.getUid(), mbtype, strMsgid, 0, true);
			} else {// 上一封
				strMsgid =  MessageAdmin.getNextMsgId(userinfo.domain, userinfo.getUid(), mbtype, strMsgid, 0, false);
			}
		}
		
		if(strMsgid == null) {
			strMsgid = "0";
		}
		// folder and message id name directories under the session's temp path below, so each is one name
		if(!MessageAdmin.isFileName(mbtype) || !MessageAdmin.isFileName(strMsgid)) {
			response.sendRedirect("info/notfindmsg.html");
			return;
		}
			

  		//保存本次查看的邮箱ID和邮件ID
  		hs.removeAttribute("mbid");
  		hs.removeAttribute("msgid");
  		hs.removeAttribute("mbtype");
  		hs.removeAttribute("preview");
  		//是否是预览的标志
  		if(preview.equals("1")) {
  			hs.setAttribute("preview", "1" );
  		}
  		
  		hs.setAttribute("mbid", mbid);
  		hs.setAttribute("msgid",strMsgid );
  		hs.setAttribute("mbtype", mbtype);
  		
  		
  		//更改邮件的状态: 将邮件文件首字节写为'R'
  		String strMailFolderPath = null;
  		boolean bSometime = false;
  		// The message file path is built only when beBox is false; otherwise strMailFolderPath
  		// stays null and no read flag is written.
  		if( !Folder.beBox(mbtype) ){
  			if( mbtype.equals(Folder.SOMETIME_BOX) ){ //稍后	
  				strMailFolderPath = new StringBuffer(MailMain.s_config.getMailDirPath()).append(SysConts.FILE_SEPARATOR)
  																						.append(userinfo.domain).append(SysConts.FILE_SEPARATOR)
  																						.append(userinfo.getUid()).append(SysConts.FILE_SEPARATOR)
  																						.append(Folder.SOMETIME_BOX).append(SysConts.FILE_SEPARATOR)
  																						.append(strMsgid).toString(); 
  				bSometime = true;
  			}else{
	  			strMailFolderPath = new StringBuffer(MailMain.s_config.getMailDirPath()).append(SysConts.FILE_SEPARATOR)
																						.append(userinfo.domain).append(SysConts.FILE_SEPARATOR)
																						.append(userinfo.getUid()).append(SysConts.FILE_SEPARATOR)
																						.append("Maildir").append(SysConts.FILE_SEPARATOR)
																						.append(mbtype).append(SysConts.FILE_SEPARATOR)
																						.append(strMsgid).toString();
  			}
  			String strUserPath = new StringBuffer(MailMain.s_config.getMailDirPath()).append(SysConts.FILE_SEPARATOR)
  																					.append(userinfo.domain).append(SysConts.FILE_SEPARATOR)
  																					.append(userinfo.getUid()).toString();
  			// Both paths are resolved canonically, so a folder or id that leads outside the user's
  			// own directory is refused and the stored selection is cleared.
  			if( !isWithin(strUserPath, strMailFolderPath) ){
  				hs.removeAttribute("mbid");
  				hs.removeAttribute("msgid");
  				hs.removeAttribute("mbtype");
  				hs.removeAttribute("preview");
  				response.sendRedirect("info/notfindmsg.html");
  				return;
  			}
  		}
  		
		// The later-folder is skipped, and only an existing regular file is touched.
		if(!bSometime && strMailFolderPath != null && new File(strMailFolderPath).isFile()) try{
			// Opening in "rw" and writing one byte overwrites the first byte in place without
			// changing the length. A failure is only printed, and the message is still shown.
			RandomAccessFile rfMsg = new RandomAccessFile(strMailFolderPath,"rw");
			byte []bs =new byte[1];
			bs[0] = (byte) 'R';
			rfMsg.write(bs);
			rfMsg.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
  		
  		
  		
  		// Builds temp_path/uid@domain/mbtype/msgid one level at a time, because mkdir creates only
  		// the last directory.
  		String prefix = ms.temp_path;
  		String path = new StringBuffer(String.valueOf(prefix)).append(SysConts.FILE_SEPARATOR)
											  .append(userinfo.getUid()).append("@")
											  .append(userinfo.domain).toString();
  		File file = new File(path);
  		if(file.exists() && file.isDirectory()){
  		}else{
  			file.mkdir();
  		}
  		
  		path = new StringBuffer(path).append(SysConts.FILE_SEPARATOR).append(mbtype).toString();
  		file = new File(path);
  		
  		if(file.exists() && file.isDirectory()){
  		}else{
  			file.mkdir();
  		}
  		
  		path = new StringBuffer(path).append(SysConts.FILE_SEPARATOR).append(strMsgid).toString();
  		file = new File(path);
  		
  		if(file.exists() && file.isDirectory()){
  		}else{
  			file.mkdir();
  		}
  		
		String href_prefix = new StringBuffer("temp/").append(ms.session_id).append("/")
													  .append(userinfo.getUid()).append("@")
													  .append(userinfo.domain).append("/")
													  .append(mbtype).append("/")
													  .append(strMsgid).append("/")
													  .toString();
		Message msg = MessageAdmin.getMsgWhole(userinfo.domain,  userinfo.getUid(), mbtype, strMsgid, path, href_prefix);
		if(msg == null) {
			response.sendRedirect("info/notfindmsg.html");
		} else {
			// Removed and then set, replacing the message of any earlier view.
			hs.removeAttribute("showmsg");
			hs.removeAttribute("showsubtype");
			hs.setAttribute("showmsg", msg);
			hs.setAttribute("showsubtype", subtype);
			response.sendRedirect("msgmain.jsp");
		}
	}
	
	//用于打印查看
	public static void printview(HttpServletRequest request, 
			HttpServletResponse response) throws ServletException, IOException{
		HttpSession session = request.getSession(true);
		String session_id = session.getId();
		if(!MailMain.s_sessionadmin.hasSession(session_id)){
			response.sendRedirect("info/nologin.html");
			return;
		}
		
		UserInfo userinfo = (UserInfo) session.getAttribute("userinfo");
		if(userinfo == null){
			  response.sendRedirect("info/loginfail.html");
			  return;
		}
		
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		
		/************************** 用session 传参数****************************/
		ms.update();
		// Missing mbtype falls back to "new" and a blank one to "noname".
		String mbtype = (String) session.getAttribute("mbtype");
		if (mbtype == null)
			mbtype = "new";
		else{
			mbtype = mbtype.trim();
			if(mbtype.equals(""))
			  mbtype = "noname";
		}
		String mbid = (String) session.getAttribute("mbid");
  		if(mbtype == null){
  			mbtype = "0";
  		}
  		String strMsgid = (String) session.getAttribute("msgid");
		if(strMsgid == null){
			strMsgid = "0";
		}
  	   /************************** 用session 传参数****************************/

		String prefix = ms.temp_path;
  		String path = new StringBuffer(String.valueOf(prefix)).append(SysConts.FILE_SEPARATOR).
										  		append(userinfo.getUid()).append("@").
										  		append(userinfo.domain).toString();
  		File file = new File(path);
  		if(file.exists() && file.isDirectory()){
  		}else{
  			file.mkdir();
  		}
  		
  		// The folder name goes through Util.GBToISO for the directory, and href_prefix below
  		// applies the same conversion, so links point at the directory built here.
  		path = new StringBuffer(path).append(SysConts.FILE_SEPARATOR).
						  		append(Util.GBToISO(mbtype,ms.encoding,MailMain.s_os)).toString();
  		file = new File(path);
  		
  		if(file.exists() && file.isDirectory()){
  		}else{
  			file.mkdir();
  		}
  		
  		path = new StringBuffer(path).append(SysConts.FILE_SEPARATOR).
						  		append(strMsgid).toString();
  		file = new File(path);
  		
  		if(file.exists() && file.isDirectory()){
  		}else{
  			file.mkdir();
  		}
  		
  		Message msg = MessageAdmin.getMsgWhole(userinfo.domain,  userinfo.getUid(), mbtype, strMsgid, path);
  		if(msg == null) {
  			response.sendRedirect("info/notfindmsg.html");
  			return;
  		}
  		
		String href_prefix = new StringBuffer("temp/").append(ms.session_id).append("/")
													  .append(userinfo.getUid()).append("@")
													  .append(userinfo.domain).append("/")
													  .append(Util.GBToISO(mbtype,ms.encoding,MailMain.s_os)).append("/")
													  .append(strMsgid).append("/")
													  .toString();
		StringBuffer sbEncode = new StringBuffer();
		// The message body is rendered with links under href_prefix and stored for printview.jsp
		// as "printcontent".
		String strContent = msg.GetShowMsg(href_prefix, 0, true, sbEncode);
		if(msg == null)
			response.sendRedirect("info/notfindmsg.html");
		else{
			HttpSession hs = request.getSession(true);
			hs.removeAttribute("printmsg");
			hs.removeAttribute("printcontent");
			hs.setAttribute("printmsg", msg);
			hs.setAttribute("printcontent", strContent);
			
			response.sendRedirect("printview.jsp");
		}
	}
	
	private static boolean isWithin(String base, String path) {
		try {
			String strBase = new File(base).getCanonicalPath();
			String strPath = new File(path).getCanonicalPath();
			// The appended separator stops "/m/bob" from matching "/m/bobby" or "/m/bob" itself.
			// Canonical paths resolve ".." and links first; an IOException counts as outside.
			return strPath.startsWith(strBase + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
