package com.dorvetix.web;

import com.dorvetix.addressbook.Address;
import com.dorvetix.addressbook.AddressList;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Imports an uploaded address file into the personal address book. One entry a line,
 * "name,email" (further columns ignored; lines without an address are skipped, an empty name takes the address's user
 * part); an existing entry of that name in the folder gets the new address. Form fields: charset
 * of the file (default UTF-8), folderid of the book folder (default the root).
 */
public class InAddr {
	public static void upload(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession hs = request.getSession(true);
		MailSession ms = MailMain.s_sessionadmin.getSession(hs.getId());
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (ms == null || userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return;
		}
		ms.update();

		String strTempPath = new StringBuffer(ms.temp_path).append(SysConts.FILE_SEPARATOR).append("inaddr").toString();
		try {
			MultipartRequest req = new MultipartRequest(request, strTempPath, -1);
			String strCharset = req.getParameter("charset");
			if (strCharset == null || strCharset.trim().equals(""))
				strCharset = SysConts.New_InCharSet;
			String folderid = req.getParameter("folderid");
			if (folderid == null || folderid.equals(""))
				folderid = "/";

			AddressList addrlist = new AddressList();
			addrlist.init(userinfo.domain, userinfo.getUid(), "personal");
			Enumeration files = req.getFileNames();
			while (files.hasMoreElements()) {
				File file = req.getFile((String) files.nextElement());
				if (file == null)
					continue;
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Util.getCharset(strCharset)));
				String strLine = null;
				while ((strLine = br.readLine()) != null) {
					if (strLine.startsWith("\uFEFF"))
						strLine = strLine.substring(1);
					String[] cols = (strLine + ",").split(",");
					if (cols.length < 2)
						continue;
					String name = Util.replace(cols[0], "\"", "").trim();
					String email = Util.replace(cols[1], "\"", "").trim();
					if (email.indexOf('@') <= 0)
						continue;
					if (name.equals(""))
						name = Util.getUsername(email);
					Address addr = addrlist.findAddress_idname(name, folderid);
					if (addr == null) {
						addr = new Address();
						addr.m_id = addrlist.createId();
						addr.m_foldertype = "personal";
						addr.domain = userinfo.domain;
						addr.username = userinfo.getUid();
						addr.Name = name;
						addrlist.addAddress_id(addr, folderid);
					}
					addr.EmailAddress = email;
				}
				br.close();
				file.delete();
			}
			addrlist.save();
		} catch (Exception e) {
			e.printStackTrace();
			response.sendRedirect("info/addrfail.html");
			return;
		}
		response.sendRedirect("info/addrsus.html");
	}
}
