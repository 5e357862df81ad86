/*
 * Handles an administrator's approval of pending registration tasks held in one shared
 * TaskManager, then redirects to a success or failure page.
 */
package com.dorvetix.task;

import com.dorvetix.web.MailMain;
import com.dorvetix.web.MailSession;
import com.dorvetix.web.UserInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * <p>Title: AllTask </p>
 */


public class AllTask {
   public AllTask() {
   }

   /**
    * Static, so all requests and sessions share the same pending task list.
    */
   public static TaskManager m_TMReg=new TaskManager();

   public static void regtaskagree(HttpServletRequest request, HttpServletResponse response)
   throws ServletException, IOException { 
	   HttpSession hs=request.getSession(true);
	   String session_id=hs.getId();
	   MailSession ms=MailMain.s_sessionadmin.getSession(session_id);
	   // Refreshes the mail session found by the HTTP session id before the permission check.
	   ms.update(); 
	   UserInfo userinfo=(UserInfo)hs.getAttribute("userinfo");   
	   
	   // only the administrators that Login sends to the admin pages approve registrations
	   if(userinfo==null || !((userinfo.getUid().equals("postmaster") && userinfo.domain.equals("root")) || userinfo.account.usertype.equals("D"))){
		   response.sendRedirect("info/loginfail.html");
		   return;   
	   }    
	     
	   String[] str_ids = request.getParameterValues("id");
                         
	   // Ids that match no task are skipped here and also pass the check below, so only a task
	   // that stayed in the list after processing leads to the failure page.
	   m_TMReg.processTask(str_ids); 
	   
	   // a task whose account could not be created stays in the list
	   for(int i=0;str_ids!=null && i<str_ids.length;i++){
		   if(m_TMReg.findTask(str_ids[i])!=null){
			   response.sendRedirect("info/sufail.html");
			   return;
		   }
	   }
	   
	   response.sendRedirect("info/regtaskagreesus.html"); 
	     
   }
}
