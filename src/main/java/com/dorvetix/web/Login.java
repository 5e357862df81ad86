/*
 * Handles a login request: it reads uid, pwd and domain, checks them through MailMain.s_auth, and
 * on success registers a new MailSession under a fresh HTTP session before redirecting to the main
 * or maintenance page. Every failure ends in a redirect to an info page.
 */
package com.dorvetix.web;

import com.dorvetix.log.Log;
import com.dorvetix.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Login {

  public Login() {
  }

  public static void login(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
    HttpSession hs = request.getSession(true);
    String session_id = hs.getId();

    // an earlier login of this browser is logged out, its temp folder with it, as at logout
    if (MailMain.s_sessionadmin.hasSession(session_id)) {
      MailMain.s_sessionadmin.getSession(session_id).logOut();
      MailMain.s_sessionadmin.ht_sessions.remove(session_id);
      hs = request.getSession(true);
    }

    Auth auth = MailMain.s_auth;

    String str_uid = request.getParameter("uid");
    String str_pwd = request.getParameter("pwd");
    // A missing password becomes "" and a missing or empty domain becomes "root".
    if (str_pwd == null)
      str_pwd = "";
    String str_domain = request.getParameter("domain");
    if (str_domain == null)
      str_domain = "root";
    if (str_domain.equals(""))
      str_domain = "root";


    if (str_uid == null) {
      response.sendRedirect("info/loginfail.html");
      return;
    }
    if (str_uid.equals("")) {
      response.sendRedirect("info/loginfail.html");
      return;
    }
    // Both names are lowercased, so login is case-insensitive for them.
    str_uid = str_uid.toLowerCase();
    str_domain = str_domain.toLowerCase();


    // A uid given as an address is passed through Util.getUsername, but the domain still comes
    // from the domain parameter.
    if (str_uid != null && str_uid.indexOf("@") != -1) {
      str_uid = Util.getUsername(str_uid);
    }

    Domain domain = DomainAdmin.getDomain(str_domain);
    // Only a known domain that is not enabled is refused here; an unknown domain goes on to auth.
    if ( (domain != null) && (domain.iState != Domain.STATE_ENABLE)) {
      response.sendRedirect("info/domaindisable.html");
      return;
    }

    String ip = request.getRemoteAddr();
    UserInfo userinfo = auth.auth(str_uid, str_pwd, str_domain);
    // Failures are logged at low level as event 1000 under session "0", since no mail session
    // exists yet.
    if (userinfo == null) { //login failed
      response.sendRedirect("info/loginfail.html");
      String msg = new StringBuffer().append(str_uid).append("@").append(
          str_domain).append("(").append(ip).append(
          ") login fail").toString();
      MailMain.s_log.log("0", Log.LOG_LEV_LOWLEVEL, 1000, msg);
      return;
    }

    String cn = new StringBuffer().append(str_uid).append("@").append(str_domain).
        toString();
    auth.log(cn, System.currentTimeMillis(), ip);

    String str_browser = request.getHeader("ACCEPT-LANGUAGE");
    hs.removeAttribute("initfilename");
    hs.removeAttribute("initshortname");

    // the session known before the login is dropped; the user goes on in a new one
    hs.invalidate();
    // The MailSession is keyed by this new session id, and the userinfo attribute set below lands
    // in this same session.
    hs = request.getSession(true);
    session_id = hs.getId();

    MailSession ms = new MailSession(session_id, userinfo);
    userinfo.newMailbox(cn);
    ms.Remote_addr = request.getRemoteAddr();
    ms.Header_user_agent = request.getHeader("user-agent");
    // Both the encoding and the language resources come from the browser's Accept-Language header.
    ms.encoding = Util.langToEncoding(str_browser);
    ms.httpsession = hs;
    ms.resource = MailMain.i18n_resmgr.getDefault(str_browser);
    MailMain.s_sessionadmin.register(session_id, ms);

     String msg = new StringBuffer().append(str_uid).append("@").append(
            str_domain).append("(").append(ip).append(
                ") login success").toString();
     MailMain.s_log.log(session_id, Log.LOG_LEV_MESSAGE, 1001, msg);

    request.getSession(true).setAttribute("userinfo", userinfo);

    // The postmaster of the root domain and accounts of user type "D" go to the maintenance page.
    if ( (str_uid.equals("postmaster") && str_domain.equals("root")) ||
        userinfo.account.usertype.equals("D"))
      response.sendRedirect("maintmain.html");
    else
      response.sendRedirect("main.html");
  }
}
