package com.dorvetix.util;

/**
 * One black or white list entry. addrtype ("ip", "domain", "address" or "network") tells which
 * of the other fields holds it.
 */
public class BWAddress
{
	public String addrtype = "";
	public String ip = "";
	public String domain = "";
	public String address = "";
	public String network_ip = "";
	public String network_netmask = "";
}
