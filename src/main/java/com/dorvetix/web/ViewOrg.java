/*
 * Shows a stored message's raw source as an HTML page for a logged-in web session. show redirects
 * to a notice page when the session is unknown or holds no userinfo, then calls update on the mail
 * session. It fetches the message named by the session's mbtype and msgid attributes through
 * MessageAdmin.getMsgOrg. The text is decoded and re-encoded with the configured default encoding
 * after formatTextPlain.
 */
package com.dorvetix.web;

import com.dorvetix.util.Util;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ViewOrg{
	public static void show(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		String session_id = session.getId();
		if (!MailMain.s_sessionadmin.hasSession(session_id)){
			response.sendRedirect("info/nologin.html");
			return;
		}
		UserInfo userinfo = (UserInfo)session.getAttribute("userinfo");		
		if (userinfo == null){
			response.sendRedirect("info/loginfail.html");
			return;
		}
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();
											
		// A missing mbtype means "new", a blank one means "noname", and a missing msgid means "0".
		String mbtype = (String)session.getAttribute("mbtype");		
		if (mbtype == null) {
			mbtype = "new";
		}else {
			mbtype = mbtype.trim();
			if (mbtype.equals("")){
				mbtype = "noname";
			}	
		}
		String mbid=(String)session.getAttribute("mbid");	
		if (mbtype == null) {
			mbtype = "0";					
		}	
		int iMsgid = 0;
		String strMsgid =(String)session.getAttribute("msgid");
		if (strMsgid == null) {
			strMsgid = "0";
		}
		
		byte[] bsTemp = null;	
		String strContent = "";
		bsTemp = MessageAdmin.getMsgOrg(userinfo.domain,userinfo.getUid(),mbtype,strMsgid); 
		// When no message comes back, the page is still sent, with an empty body.
		if (bsTemp != null)  strContent = new String(bsTemp, MailMain.s_config.s_Default_Encoding);
			
		try{
			response.setContentType(new StringBuffer("text/html;charset=").append(MailMain.s_config.s_Default_Encoding).toString());
			OutputStream os = response.getOutputStream();
			strContent = formatTextPlain(strContent ,true);
			os.write(strContent.getBytes(MailMain.s_config.s_Default_Encoding));
			os.close();
		}catch(Exception e){	
			e.printStackTrace();
		}
	}
	public static String formatTextPlain(String str,boolean bhref){
		// Escaping runs before the tags are added, so the tags stay markup. Only "\r\n" pairs
		// become <br>; bare "\n" endings stay as they are.
		str = Util.htmlspecialchars(str,false,true);
		str = new StringBuffer("<html><body>").append(str).append("</body></html>").toString();
		str = Util.replace(str,"\r\n","<br>");
		return str;
	}	
		
}
