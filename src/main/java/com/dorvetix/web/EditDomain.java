/*
 * Handles the admin form that creates or edits a mail domain. save reads and normalises the
 * request parameters, and setValue copies the per-service switches and mailbox limits onto the
 * Domain. The domain list is loaded from domains.xml under the mail server path. The Domain is
 * then either built, created through makeDomain and appended, or found by name and updated in
 * place. Its modify time is stamped and the list saves it, and every outcome ends in a redirect to
 * a failure or success page.
 */
package com.dorvetix.web;

import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditDomain
{

  /**
   * Entry point for the form submit. The subtype "new" selects creation, and any other value is
   * treated as an edit of an existing domain.
   */
  public static void save(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    HttpSession hs = request.getSession(true);

    String session_id = hs.getId();
    // The mail session is looked up and refreshed before the login check, so the refresh happens
    // even for a request that is then redirected to the login failure page.
    MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
    ms.update();

    // Without a userinfo attribute the session is not logged in, and nothing is read or written.
    UserInfo userinfo = (UserInfo)hs.getAttribute("userinfo");
    if (userinfo == null)
    {
      response.sendRedirect("info/loginfail.html");
      return;
    }

    String subtype = request.getParameter("subtype");
    subtype = Util.formatRequest(subtype, MailMain.s_os,
                                 SysConts.New_InCharSet);
    String domain = request.getParameter("domain");
    domain = Util.formatRequest(domain, MailMain.s_os,
                                SysConts.New_InCharSet);
    // Domain names are compared in lower case, so "Example.COM" is looked up and stored as
    // "example.com".
    domain = domain.toLowerCase();
    
    String helodomain = request.getParameter("helodomain");
    helodomain = Util.formatRequest(helodomain, MailMain.s_os,
                                SysConts.New_InCharSet);
    helodomain = helodomain.toLowerCase();

    String notetime = request.getParameter("notetime");
    notetime = Util.formatRequest(notetime, MailMain.s_os,
                                  SysConts.New_InCharSet);
    
    String noteaddress = request.getParameter("noteaddress");
    noteaddress = Util.formatRequest(noteaddress, MailMain.s_os,
                                     SysConts.New_InCharSet);

    String strDefault = request.getParameter("default");
    strDefault = Util.formatRequest(strDefault, MailMain.s_os,
                                    SysConts.New_InCharSet);
    // An absent or empty checkbox counts as "false". The later checks lower-case the value first,
    // so "TRUE" and "true" both switch the flag on.
    if (strDefault.equals(""))strDefault = "false";
    
    String strEnableReg = request.getParameter("enablereg");
    strEnableReg = Util.formatRequest(strEnableReg, MailMain.s_os,
                                    SysConts.New_InCharSet);
    if (strEnableReg.equals("")) strEnableReg = "false";

    String notesetdisable = request.getParameter("notesetdisable");
    notesetdisable = Util.formatRequest(notesetdisable, MailMain.s_os,
                                    SysConts.New_InCharSet);
    if (notesetdisable.equals("")) notesetdisable = "false";


    // Each numeric field falls back to 0 when parsing throws, whether the parameter is missing or
    // not a number; "250" gives 250 and "abc" gives 0.
    String strUsers = request.getParameter("users");
    int iUsers = 0;
    try
    {
      iUsers = Integer.parseInt(strUsers);
    } catch (Exception e) {
      iUsers = 0;
    }
    
    String strState = request.getParameter("state");
    int iState = 0;
    try
    {
      iState = Integer.parseInt(strState);
    } catch (Exception e) {
      iState = 0;
    }
    
    String strTotal_mailbox_size = request.getParameter("total_mailbox_size");
    int iTotal_mailbox_size = 0;
    try
    {
      iTotal_mailbox_size = Integer.parseInt(strTotal_mailbox_size);
    } catch (Exception e) {
      iTotal_mailbox_size = 0;
    }


    String strLicense = "";

    Domain dm = null;
    DomainList dl;
    
    // With the separator "/" and a server path of "/srv/mail", this builds
    // "/srv/mail/conf/domains.xml".
    String strDomainsPath = new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).
        append(SysConts.FILE_SEPARATOR).
        append("conf").
        append(SysConts.FILE_SEPARATOR).
        append("domains.xml").toString();

    
    dl = new DomainList();
    // The whole list is reloaded from disk on every save, so the edit path sees the current file
    // contents.
    dl.init(strDomainsPath, "");
    if (subtype.equals("new")) //New Domain
    {
      dm = new Domain();
      dm.DomainName = new String(domain.toLowerCase());
      dm.DomainDesc = new String(domain.toLowerCase());
      dm.HeloDomain = new String(helodomain.toLowerCase()); 
      // fall back to "mail.<domain>" when no HELO domain is given
      if (dm.HeloDomain.equals(""))
      {
        dm.HeloDomain = new StringBuffer("mail.").append(dm.DomainName).toString();
      }
      dm.NoteTime = notetime;
      dm.NoteAddress = noteaddress;
      dm.iUsers = iUsers;
      // Any state other than STATE_DISABLE is stored as STATE_ENABLE; for example, 7 becomes
      // enabled.
      if (iState == Domain.STATE_DISABLE)
      {
        dm.iState = Domain.STATE_DISABLE;
      } else {
        dm.iState = Domain.STATE_ENABLE;
      }
      dm.total_mailbox_size=iTotal_mailbox_size;
      // setValue fills the service switches and limits before makeDomain runs, so creation sees
      // them.
      setValue(ms, request, response, dm);
      
      if (strDefault.toLowerCase().equals("true")) {
        dm.bDefault = true;
      } else {
        dm.bDefault = false;
      }
      
      if (notesetdisable.toLowerCase().equals("true")) {
        dm.bNoteSetDisable = true;
      } else {
        dm.bNoteSetDisable = false;
      }
      
      if (strEnableReg.toLowerCase().equals("true")) {
        dm.bEnableReg= true;
      } else {
        dm.bEnableReg= false;
      }
      
      // If makeDomain reports failure, the domain is neither added to the list nor saved.
      if (!dm.makeDomain())
      {
        response.sendRedirect("info/sdfail.html");
        return;
      }

      // The new Domain is only added to the in-memory list here; it is written out by dl.save
      // below.
      dl.alDomain.add(dm);

    } else //Edit Domain
    {

      // In edit mode the domain is matched by its lower-cased name, and its display description is
      // left unchanged.
      dm = dl.find(domain);
      setValue(ms, request, response, dm);
      if (strDefault.toLowerCase().equals("true"))
      {
        dm.bDefault = true;
      } else {
        dm.bDefault = false;
      }
      
      if (strEnableReg.toLowerCase().equals("true"))
      {
        dm.bEnableReg = true;
      } else {
        dm.bEnableReg = false;
      }
      
      if (iState == Domain.STATE_DISABLE)
      {
        dm.iState = Domain.STATE_DISABLE;
      } else {
        dm.iState = Domain.STATE_ENABLE;
      }
      
      if (notesetdisable.toLowerCase().equals("true")) {
        dm.bNoteSetDisable = true;
      } else {
        dm.bNoteSetDisable = false;
      }

      // Unlike the new path, an empty HELO domain is stored as given, with no "mail." fallback.
      dm.HeloDomain = new String(helodomain.toLowerCase()); 
      dm.NoteTime = notetime;
      dm.NoteAddress = noteaddress;
      dm.iUsers = iUsers;
      dm.total_mailbox_size = iTotal_mailbox_size;
    }

    // Both paths stamp the modify time immediately before saving.
    dm.ModifyTime = new Date();

    try
    {
      // The subtype is passed through so the list can tell an addition from an update. Any
      // exception here is printed and turned into the failure redirect.
      dl.save(dm, subtype);
      response.sendRedirect("info/susuccess.html");

    } catch (Exception e)
    {
      e.printStackTrace();
      response.sendRedirect("info/sdfail.html");
    }
  }

  /**
   * Reads the switches and limits shared by both paths. The response and mail session parameters
   * are not used here.
   */
  private static void setValue(MailSession ms, HttpServletRequest request,
                        HttpServletResponse response, Domain dom)
  {
    String enable = request.getParameter("enable");
    enable = Util.formatRequest(enable, MailMain.s_os,
                                SysConts.New_InCharSet);
    // Only the exact lower-case string "true" enables a switch; "TRUE", "on" or an empty value all
    // store "false".
    if (enable.equals("true")) {
      dom.enable = "true";
    } else {
      dom.enable = "false";
    }

    String enable_smtp = request.getParameter("enable_smtp");
    enable_smtp = Util.formatRequest(enable_smtp, MailMain.s_os,
                                SysConts.New_InCharSet);
    if (enable_smtp.equals("true")) {
      dom.enable_smtp = "true";
    } else {
      dom.enable_smtp = "false";
    }

    String enable_pop3 = request.getParameter("enable_pop3");
    enable_pop3 = Util.formatRequest(enable_pop3, MailMain.s_os,
                                SysConts.New_InCharSet);
    if (enable_pop3.equals("true")) {
      dom.enable_pop3 = "true";
    } else {
      dom.enable_pop3 = "false";
    }

    String enable_imap4 = request.getParameter("enable_imap4");
    enable_imap4 = Util.formatRequest(enable_imap4, MailMain.s_os,
                                SysConts.New_InCharSet);
    if (enable_imap4.equals("true")) {
      dom.enable_imap4 = "true";
    } else {
      dom.enable_imap4 = "false";
    }

    String enable_webaccess = request.getParameter("enable_webaccess");
    enable_webaccess = Util.formatRequest(enable_webaccess, MailMain.s_os,
                                SysConts.New_InCharSet);
    if (enable_webaccess.equals("true")) {
      dom.enable_webaccess = "true";
    } else {
      dom.enable_webaccess = "false";
    }

    String enable_localdomain = request.getParameter("enable_localdomain");
    enable_localdomain = Util.formatRequest(enable_localdomain, MailMain.s_os,
                                SysConts.New_InCharSet);
    if (enable_localdomain.equals("true")) {
      dom.enable_localdomain = "true";
    } else {
      dom.enable_localdomain = "false";
    }
    
    String max_mailbox_size = request.getParameter("max_mailbox_size");
    max_mailbox_size = Util.formatRequest(max_mailbox_size, MailMain.s_os, SysConts.New_InCharSet);
    try
    {
      // The limits follow the same rule as the numbers in save: an unparseable value becomes 0, so
      // "10x" gives 0.
      dom.max_mailbox_size = Integer.parseInt(max_mailbox_size);
    } catch(Exception e)
    {
      dom.max_mailbox_size = 0;
    }
    
    String max_mailbox_msgs = request.getParameter("max_mailbox_msgs");
    max_mailbox_msgs = Util.formatRequest(max_mailbox_msgs, MailMain.s_os, SysConts.New_InCharSet);
    try
    {
      dom.max_mailbox_msgs = Integer.parseInt(max_mailbox_msgs);
    } catch(Exception e)
    {
      dom.max_mailbox_msgs = 0;
    }
  }

}
