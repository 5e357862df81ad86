/*
 * Ends a web mail login. If the current HTTP session id has a registered MailSession, that session
 * is logged out, dropped from the session table and the browser is sent to the logout page;
 * otherwise the browser goes to the not-logged-in page.
 */
package com.dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Logout {
  public Logout() {
  }

  public static void doGet(HttpServletRequest request, HttpServletResponse
                           response) throws ServletException, IOException {

    HttpSession hs = request.getSession(true);
    String session_id = hs.getId();
    if (!MailMain.s_sessionadmin.hasSession(session_id)) {
      response.sendRedirect("info/nologin.html");
      return;
    }
    MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
    ms.logOut();
    MailMain.s_sessionadmin.ht_sessions.remove(session_id);
    response.sendRedirect("info/logout.html");

  }
}
