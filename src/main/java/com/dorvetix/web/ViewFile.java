/*
 * Servlet that answers every HTTP method by passing the request and response to GetFile.getfile,
 * which writes the whole response.
 */
package com.dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewFile extends HttpServlet{	
public void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        GetFile.getfile(request,response);
	}	

	
}
