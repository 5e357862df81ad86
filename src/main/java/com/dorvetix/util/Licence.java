package com.dorvetix.util;

/**
 * The licence of one domain: its registration key and the domain and user counts it grants.
 */
public class Licence
{
	public String domain = "";
	public String reg = "";
	public int domainnum = 0;
	public int usernum = 0;

	/**
	 * 0 would mean that reg is a valid key for these counts. The key scheme is not available to
	 * this program, so no key can be verified and none is accepted: 1 when no key is given, 2 for
	 * any key.
	 */
	public int BeLicence()
	{
		if(reg==null || reg.trim().equals(""))
			return 1;
		return 2;
	}
}
