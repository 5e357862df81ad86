/*
 * Handlers that keep sender blacklists and whitelists in a BWAddressList. save adds ip, domain,
 * address or network entries from a form to the system list or the caller's personal list.
 * addFromMailAddress puts each named address from a stored session attribute on the caller's
 * personal blacklist as a wildcard pattern and answers with the text "OK" or "FAIL". Both refresh
 * the MailSession for the HTTP session id first and require a UserInfo under "userinfo". Entries
 * are matched with findAddress by value and type, appended to alBWList only when absent, and the
 * whole list is then saved.
 */
package com.dorvetix.web;

import com.dorvetix.addressbook.AddressList;
import com.dorvetix.util.BWAddress;
import com.dorvetix.util.BWAddressList;
import com.dorvetix.util.FullMailAddress;
import com.dorvetix.util.MailCoder;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditBWAddress {
	/**
	 * Each of the four kinds is handled on its own, so one request can add several entries. An
	 * empty field skips its kind, and a network entry needs both ip and netmask.
	 */
	public static void save(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        ms.update();

        UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
        if (userinfo == null)
        {
        	response.sendRedirect("info/loginfail.html");
            return;
        }
    	String subtype = request.getParameter("subtype");
    	subtype = Util.formatRequest(subtype, MailMain.s_os, SysConts.New_InCharSet);
    	
    	String listtype = request.getParameter("listtype");
    	listtype = Util.formatRequest(listtype, MailMain.s_os, SysConts.New_InCharSet);
    	// A missing or empty listtype defaults to "blacklist". Any other value is passed to
    	// BWAddressList unchanged and gets the whitelist success page.
    	if( listtype == null || listtype.equals(""))
    		listtype = "blacklist";
    	
    	String ip = request.getParameter("ip");
    	ip = Util.formatRequest(ip, MailMain.s_os, SysConts.New_InCharSet);
    	
    	String domain = request.getParameter("domain");
    	domain = Util.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);
    	
    	String address = request.getParameter("address");
    	address = Util.formatRequest(address, MailMain.s_os, SysConts.New_InCharSet);

    	String network_ip = request.getParameter("network_ip");
    	network_ip = Util.formatRequest(network_ip, MailMain.s_os, SysConts.New_InCharSet);
    	
    	String network_netmask = request.getParameter("network_netmask");
    	network_netmask = Util.formatRequest(network_netmask, MailMain.s_os, SysConts.New_InCharSet);
    	
    	BWAddressList bwlist = new BWAddressList(listtype);
    	
    	String usertype = request.getParameter("usertype");
    	usertype = Util.formatRequest(usertype, MailMain.s_os, SysConts.New_InCharSet);
    	// An empty or missing usertype means "system". Only "system" selects the system list; any
    	// other value selects the session user's personal list.
    	if( usertype == null){
    		usertype ="system";
    	}
    	if ( usertype.equals("") ){
    		usertype = "system";
    	}
    	if( usertype.equals("system") ){
    		bwlist.init("system", null, null);
    	}else{
    		bwlist.init("personal", userinfo.domain, userinfo.getUid() );
    	}
    	
    	BWAddress addr = null;
    	
    	// An existing entry with the same value and type leaves the list unchanged, so submitting
    	// the same ip twice adds it once.
    	if(!ip.equals("")){
    		addr = bwlist.findAddress(ip, "ip");
    		if( addr == null){
	    		addr = new BWAddress();
	    		addr.addrtype = "ip";
	    		addr.ip = ip;
	    		bwlist.alBWList.add(addr);
    		}
    	}

    	if(!domain.equals("")){
    		addr = bwlist.findAddress(domain, "domain");
    		if( addr == null){
	    		addr = new BWAddress();
	    		addr.addrtype = "domain";
	    		addr.domain = domain;
	    		bwlist.alBWList.add(addr);
    		}
    	}

    	if(!address.equals("")){
    		addr = bwlist.findAddress(address, "address");
    		if( addr == null){
	    		addr = new BWAddress();
	    		addr.addrtype = "address";
	    		addr.address = address;
	    		bwlist.alBWList.add(addr);
    		}
    	}

    	if(( !network_ip.equals(""))&&(!network_netmask.equals(""))){
    		// Network entries are matched by network_ip alone. A second netmask for a known ip is
    		// not added, and the stored netmask is kept.
    		addr = bwlist.findAddress(network_ip, "network");
    		if( addr == null){
	    		addr = new BWAddress();
	    		addr.addrtype = "network";
	    		addr.network_ip = network_ip;
	    		addr.network_netmask = network_netmask;
	    		bwlist.alBWList.add(addr);
    		}
    	}
    	
    	// save runs even when nothing was added.
    	bwlist.save();
    	if( listtype.equals("blacklist")){
    		response.sendRedirect("info/blacklistsus.html");
    	}else{
    		response.sendRedirect("info/whitelistsus.html");
    	}
    }
	
	/**
	 * "mailaddr" is not the address itself but a key into ms.hsAtts, whose value is the address
	 * string. That key must map to a string before replace can run.
	 */
	public static void addFromMailAddress(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
    
	    HttpSession hs = request.getSession(true);
	    String session_id = hs.getId();
	    MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
	    ms.update();
	
	    UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
	    if (userinfo == null)
	    {
	    	System.out.println("userinfo is null");
	    	response.setContentType("application/xml");
	        response.getWriter().write("FAIL");
	        return;
	    }
	   
	    String mailaddr = request.getParameter("mailaddr");
	    
	    mailaddr = Util.formatRequest(mailaddr, MailMain.s_os, SysConts.New_InCharSet);
	    mailaddr = (String)ms.hsAtts.get(mailaddr);
	    mailaddr = mailaddr.replace(',', ';');
	    
	    Vector v_mailaddr = Util.splitV(mailaddr, ";");    
	    
	    AddressList addrlist = new AddressList();
	    
		addrlist.init( userinfo.domain, userinfo.getUid(), "personal");

    
	    Enumeration enu = v_mailaddr.elements();
	
	    String strTemp = "";
	    
	    FullMailAddress fma = null;
	    BWAddressList bwlist = new BWAddressList("blacklist");
	    
	    bwlist.init("personal", userinfo.domain, userinfo.getUid());
	    
	    while (enu.hasMoreElements()){
	        
	        fma = null;
	        strTemp = (String) enu.nextElement();
	        fma = MailCoder.ParseMailFullAddress(strTemp);
	        // Entries that fail to parse, or that have a null display name, are skipped. An empty
	        // name is not null and is kept.
	        if( fma != null){
	        	if( fma.m_sName == null)
	        		continue;
	        	BWAddress addr = null;
	    		addr = bwlist.findAddress("*" + fma.m_sAddress + "*", "address");
	    		if( addr == null){
	    			addr = new BWAddress();
	    			addr.addrtype = "address";
	    			addr.address = "*" + fma.m_sAddress + "*";
		    		bwlist.alBWList.add(addr);
	    		}
	        }
	    }
	    
	    // After the save the reply is always "OK", sent as a plain body with type application/xml.
	    bwlist.save();
	    response.setContentType("application/xml");
        response.getWriter().write("OK");
    } 
}
