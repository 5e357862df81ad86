/*
 * Handlers that change the mail system's address books. edit creates or updates one contact from
 * form fields, addFromMailAddress turns a list of mail addresses into contacts in the caller's
 * personal book, del removes contacts by id, and delfoler removes a folder. Each handler first
 * fetches the MailSession for the HTTP session id and calls update on it, then reads the UserInfo
 * stored under "userinfo" and redirects to a login page if it is absent. Every parameter passes
 * through Util.formatRequest with the server OS and input charset before use. A "public" book is
 * read from address.xml in the mail directory through the public address-book cache; other books
 * are fresh AddressList objects initialised for a domain or a personal owner.
 */
package com.dorvetix.web;

import com.dorvetix.addressbook.Address;
import com.dorvetix.addressbook.AddressFolder;
import com.dorvetix.addressbook.AddressList;
import com.dorvetix.cache.CachePool;
import com.dorvetix.util.FullMailAddress;
import com.dorvetix.util.MailCoder;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditAddress {
	/**
	 * Saves one contact into the book named by foldertype. The contact is matched by name inside
	 * folderid: when found its fields are overwritten, otherwise a new Address gets a fresh id and
	 * is added to that folder. An empty foldertype or name ends the request with a failure or
	 * name-empty page before any book is loaded.
	 */
	public static void edit(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		// update is called before the login check, so the session admin must return a MailSession
		// for this id, or this call fails.
		ms.update();

		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return;
		}

		String domain = request.getParameter("domain");
		domain = Util.formatRequest(domain, MailMain.s_os,
				SysConts.New_InCharSet);
		// Empty domain and username become null. A non-public request with an empty domain then
		// fails the permission test below, because the user's domain never equals null, unless the
		// user is postmaster@root.
		if (domain.equals(""))
			domain = null;

		String username = request.getParameter("username");
		username = Util.formatRequest(username, MailMain.s_os,
				SysConts.New_InCharSet);
		if (username.equals(""))
			username = null;

		String foldertype = request.getParameter("foldertype");
		foldertype = Util.formatRequest(foldertype, MailMain.s_os,
				SysConts.New_InCharSet);
		if (foldertype.equals("")) {

			response.sendRedirect("info/addrfail.html");
			return;
		}
		// a domain book is changed only from its own domain, a personal book only by its owner or
		// the domain's administrator (usertype D); postmaster@root may change any
		if (!foldertype.equals("public")
				&& !(userinfo.getUid().equals("postmaster") && userinfo.domain.equals("root"))
				&& (!userinfo.domain.equals(domain) || (!foldertype.equals("domain")
						&& !userinfo.getUid().equals(username) && !userinfo.account.usertype.equals("D")))) {
			response.sendRedirect("info/addrfail.html");
			return;
		}

		String name = request.getParameter("name");
		name = Util
				.formatRequest(name, MailMain.s_os, SysConts.New_InCharSet);
		if (name.equals("")) {
			response.sendRedirect("info/addrnameempty.html");
			return;
		}

		String folderid = request.getParameter("folderid");
		folderid = Util.formatRequest(folderid, MailMain.s_os,
				SysConts.New_InCharSet);
		// An empty folderid means the book's root folder "/".
		if (folderid.equals("")) {
			folderid = "/";
		}

		AddressList addrlist = null;
		// The public book's path is the mail directory plus the separator plus "address.xml". It
		// is looked up in the cache by path and modification time; if the file is missing or the
		// cache returns null, an empty public list is initialised instead.
		if (foldertype.equals("public")) {
			String strListFile = "";

			strListFile = new StringBuffer().append(
					MailMain.s_config.getMailDirPath()).append(
					SysConts.FILE_SEPARATOR).toString();
			strListFile = new StringBuffer().append(strListFile).append(
					"address.xml").toString();
			File file = new File(strListFile);
			if (file.exists())
				addrlist = (AddressList) CachePool.m_cmPublicAddrBook
						.getCacheObj(strListFile, file.lastModified());
			if (addrlist == null) {
				addrlist = new AddressList();
				addrlist.init(null, null, "public");
			}
		} else {
			// Domain and personal books are keyed by the domain and username from the request, not
			// from the session, which is why the permission test above must pass first.
			if (foldertype.equals("domain")) {
				addrlist = new AddressList();
				addrlist.init(domain, null, "domain");
			} else {
				addrlist = new AddressList();
				addrlist.init(domain, username, "personal");
			}
		}

		Address addr = null;
		boolean bAddNew = false;

		// The same name in another folder does not match, so it becomes a separate new contact.
		// Every field below is written on an existing contact as well as on a new one.
		addr = addrlist.findAddress_idname(name, folderid);
		if (addr == null) {
			bAddNew = true;
			addr = new Address();
			addr.Name = name;
		}

		// Any foldertype other than "public" or "domain" is stored as "personal", matching the
		// book chosen above.
		if (foldertype.equals("public")) {
			addr.m_foldertype = "public";
		} else {
			if (foldertype.equals("domain")) {
				addr.m_foldertype = "domain";
			} else {
				addr.m_foldertype = "personal";
			}
		}

		addr.domain = domain;
		addr.username = username;

		// The e-mail address comes from the "users" parameter, not a parameter named for the
		// address.
		String email = request.getParameter("users");
		addr.EmailAddress = Util.formatRequest(email, MailMain.s_os,
				SysConts.New_InCharSet);

		String first_name = request.getParameter("first_name");
		addr.First_name = Util.formatRequest(first_name,
				MailMain.s_os, SysConts.New_InCharSet);

		String last_name = request.getParameter("last_name");
		addr.Last_name = Util.formatRequest(last_name,
				MailMain.s_os, SysConts.New_InCharSet);

		String organization = request.getParameter("organization");
		addr.Organization = Util.formatRequest(organization,
				MailMain.s_os, SysConts.New_InCharSet);

		String department = request.getParameter("department");
		addr.Department = Util.formatRequest(department,
				MailMain.s_os, SysConts.New_InCharSet);

		String address = request.getParameter("address");
		addr.Address = Util.formatRequest(address, MailMain.s_os,
				SysConts.New_InCharSet);

		String city = request.getParameter("city");
		addr.City = Util.formatRequest(city, MailMain.s_os,
				SysConts.New_InCharSet);

		String postalcode = request.getParameter("postalcode");
		addr.Postalcode = Util.formatRequest(postalcode,
				MailMain.s_os, SysConts.New_InCharSet);

		String telephone = request.getParameter("telephone");
		addr.Telephone = Util.formatRequest(telephone,
				MailMain.s_os, SysConts.New_InCharSet);

		String mobile = request.getParameter("mobile");
		addr.Mobile = Util.formatRequest(mobile, MailMain.s_os,
				SysConts.New_InCharSet);

		String state_province = request.getParameter("state_province");
		addr.State_province = Util.formatRequest(state_province,
				MailMain.s_os, SysConts.New_InCharSet);

		String country = request.getParameter("country");
		addr.Country = Util.formatRequest(country, MailMain.s_os,
				SysConts.New_InCharSet);

		String employment = request.getParameter("employment");
		addr.Employment = Util.formatRequest(employment,
				MailMain.s_os, SysConts.New_InCharSet);

		// Only a new contact needs an id and an add. An existing one is already in the list and
		// was changed in place, so save alone writes it. An exception from id creation, adding or
		// saving is printed and answered with the failure page.
		try {
			if (bAddNew) {
				addr.m_id = addrlist.createId();
				addrlist.addAddress_id(addr, folderid);
			}
			addrlist.save();
			response.sendRedirect("info/addrsus.html");
		} catch (Exception e) {
			e.printStackTrace();
			response.sendRedirect("info/addrfail.html");
		}
	}

	public static void addFromMailAddress(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null) {
			response.sendRedirect("info/nologin.html");
			return;
		}

		String mailaddr = request.getParameter("mailaddr");
		mailaddr = Util.formatRequest(mailaddr, MailMain.s_os,
				SysConts.New_InCharSet);
		mailaddr = mailaddr.replace(',', ';');
		Vector v_mailaddr = Util.splitV(mailaddr, ";");

		AddressList addrlist = new AddressList();
		addrlist.init(userinfo.domain, userinfo.getUid(), "personal");

		Enumeration enu = v_mailaddr.elements();

		String fullid = request.getParameter("selfolderid");
		fullid = Util.formatRequest(fullid, MailMain.s_os,
				SysConts.New_InCharSet);
		// af only decides which existing contact is reused. If no folder has this id, the whole
		// list is searched instead, and the contact is still added under fullid.
		AddressFolder af = addrlist.findAddressFolder_id(fullid);

		if (af == null)
			af = addrlist;

		String strTemp = "";
		Address addr = null;
		FullMailAddress fma = null;

		while (enu.hasMoreElements()) {
			addr = null;
			fma = null;
			strTemp = (String) enu.nextElement();
			// Entries that ParseMailFullAddress cannot parse return null and are skipped without
			// notice.
			fma = MailCoder.ParseMailFullAddress(strTemp);
			if (fma != null) {
				// A missing or empty display name is replaced by Util.getUsername of the address.
				// If that is empty too, the whole address becomes the name.
				if (fma.m_sName == null)
					fma.m_sName = Util.getUsername(fma.m_sAddress);
				else {
					if (fma.m_sName.equals(""))
						fma.m_sName = Util.getUsername(fma.m_sAddress);
				}

				if (fma.m_sName.equals(""))
					fma.m_sName = fma.m_sAddress;

				String foldername = null;

				boolean bAddNew = true;

				// A contact with the same name in af is reused and keeps its id; otherwise a new
				// one gets an id from createId.
				addr = af.findCurAddress(fma.m_sName);
				if (addr != null) {
					bAddNew = false;
				}

				if (bAddNew) {
					addr = new Address();
					addr.m_id = addrlist.createId();
				}
				// All detail fields are reset to empty, so re-adding a known name clears what was
				// stored. EmailAddress keeps the raw entry strTemp, including any display name.
				// addAddress_id is called for reused and new contacts alike.
				addr.Name = fma.m_sName;
				addr.domain = userinfo.domain;
				addr.username = userinfo.getUid();
				addr.EmailAddress = strTemp;
				addr.First_name = "";
				addr.Last_name = "";
				addr.Organization = "";
				addr.Department = "";
				addr.Address = "";
				addr.City = "";
				addr.Postalcode = "";
				addr.Telephone = "";
				addr.Mobile = "";
				addr.State_province = "";
				addr.Country = "";
				addr.Employment = "";
				addrlist.addAddress_id(addr, fullid);
			}
		}
		// One save after the loop writes every entry. It also runs when no entry parsed.
		addrlist.save();

		response.sendRedirect("info/savemailaddrsus.html");
	}

	/**
	 * Deletes the contacts whose ids are listed in "addressid", separated by semicolons. Unlike
	 * edit, domain and personal books here come from the session user, not from request
	 * parameters.
	 */
	public static void del(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return;
		}

		String addressid = request.getParameter("addressid");
		addressid = Util.formatRequest(addressid, MailMain.s_os,
				SysConts.New_InCharSet);

		String foldertype = request.getParameter("foldertype");
		foldertype = Util.formatRequest(foldertype, MailMain.s_os,
				SysConts.New_InCharSet);
		if (foldertype.equals("")) {

			response.sendRedirect("info/addrfail.html");
			return;
		}

		String folderid = request.getParameter("folderid");
		folderid = Util.formatRequest(folderid, MailMain.s_os,
				SysConts.New_InCharSet);

		AddressList addrlist = null;
		if (foldertype.equals("public")) {
			String strListFile = "";

			strListFile = new StringBuffer().append(
					MailMain.s_config.getMailDirPath()).append(
					SysConts.FILE_SEPARATOR).toString();
			strListFile = new StringBuffer().append(strListFile).append(
					"address.xml").toString();
			File file = new File(strListFile);
			if (file.exists())
				addrlist = (AddressList) CachePool.m_cmPublicAddrBook
						.getCacheObj(strListFile, file.lastModified());
			if (addrlist == null) {
				addrlist = new AddressList();
				addrlist.init(null, null, "public");
			}
		} else {
			if (foldertype.equals("domain")) {
				addrlist = new AddressList();
				addrlist.init(userinfo.domain, null, "domain");
			} else {
				addrlist = new AddressList();
				addrlist.init(userinfo.domain, userinfo.getUid(), "personal");
			}
		}

		// String.split drops trailing empty parts, so "a;b;" gives ["a","b"]. An empty addressid
		// gives [""], so delAddress_id is called with "" and the list is saved. ";" gives an empty
		// array, so nothing is deleted or saved, yet the success page is still sent.
		String[] strs = addressid.split(";");
		if (strs != null && strs.length > 0) {
			for (int i = 0; i < strs.length; i++) {
				addrlist.delAddress_id(strs[i]);
			}
			addrlist.save();
		}
		response.sendRedirect("info/addrdelsus.html");
	}

	/**
	 * Removes the folder named by "foldername" from the book chosen by subtype, loaded the same
	 * way as in del. An empty subtype ends with the failure page.
	 */
	public static void delfoler(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		HttpSession hs = request.getSession(true);
		String session_id = hs.getId();
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		ms.update();

		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return;
		}

		String subtype = request.getParameter("subtype");
		subtype = Util.formatRequest(subtype, MailMain.s_os,
				SysConts.New_InCharSet);
		if (subtype.equals("")) {
			response.sendRedirect("info/addrfail.html");
			return;
		}

		String foldername = request.getParameter("foldername");
		foldername = Util.formatRequest(foldername, MailMain.s_os,
				SysConts.New_InCharSet);

		AddressList addrlist = null;

		if (subtype.equals("public")) {
			String strListFile = "";

			strListFile = new StringBuffer().append(
					MailMain.s_config.getMailDirPath()).append(
					SysConts.FILE_SEPARATOR).toString();
			strListFile = new StringBuffer().append(strListFile).append(
					"address.xml").toString();
			File file = new File(strListFile);
			if (file.exists())
				addrlist = (AddressList) CachePool.m_cmPublicAddrBook
						.getCacheObj(strListFile, file.lastModified());
			if (addrlist == null) {
				addrlist = new AddressList();
				addrlist.init(null, null, "public");
			}
		} else {
			if (subtype.equals("domain")) {
				addrlist = new AddressList();
				addrlist.init(userinfo.domain, null, "domain");
			} else {
				addrlist = new AddressList();
				addrlist.init(userinfo.domain, userinfo.getUid(), "personal");
			}
		}

		// Removal and save always run, and the success page follows without any check of the
		// result.
		addrlist.delAddressFolder(foldername);
		addrlist.save();
		response.sendRedirect("info/addrdelfoldersus.html");
	}
}
