/*
 * One address book entry: its id, the book type, domain and user it was loaded for, and the
 * fourteen contact fields that AddressList reads from and writes to address.xml.
 */
package com.dorvetix.addressbook;

public class Address
{
	public String m_id = "";
	// "public", "domain" or "personal": the book this entry belongs to
	public String m_foldertype = "";
	public String domain = null;
	public String username = null;

	public String Name = "";
	public String EmailAddress = "";
	public String First_name = "";
	public String Last_name = "";
	public String Organization = "";
	public String Department = "";
	public String Address = "";
	public String City = "";
	public String Postalcode = "";
	public String Telephone = "";
	public String Mobile = "";
	public String State_province = "";
	public String Country = "";
	public String Employment = "";
}
