/*
 * Asks AttachmentShow.getAttachFile for the attachment table, stores it in the request as hsAttach
 * and forwards to att.jsp. A null result means the response was already answered.
 */
package com.dorvetix.web;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AttAction {
	public static void doAction(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		Hashtable hsAttach = null;
		RequestDispatcher rd = null;
		try {
			hsAttach = AttachmentShow.getAttachFile(request, response);
			// null means getAttachFile has already redirected
			if (hsAttach == null)
				return;
			request.setAttribute("hsAttach", hsAttach);
			rd = request.getRequestDispatcher("att.jsp");
			rd.forward(request, response);
		} catch (Exception ume) {
			// Exceptions thrown by getAttachFile or by the att.jsp forward end here:
			// UploadMoreException forwards to the upload-more page, and any other exception
			// forwards to the upload error page.
			if (ume instanceof UploadMoreException) {
				rd = request.getRequestDispatcher("info/uploadmore.html");
				rd.forward(request, response);
			} else {
				rd = request.getRequestDispatcher("info/uploaderror.html");
				rd.forward(request, response);
			}
		}
	}
}
