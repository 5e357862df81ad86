/*
 * Plain holder for one mail account's name, address, servers and login; every string starts empty
 * except isDefault, which starts as "0", and canSave starts true.
 */
package com.dorvetix.web;

public class Mailbox {

	public String id;

	public String name;

	public String sender_name;

	public String address;
	public String pop3_server;
	public String imap_server;
	public String smtp_server;

	public String username;

	public String password;

	public String isDefault = "0";
	public boolean canSave = true;

	public Mailbox() {
		this.id = "";
		this.name = "";
		this.sender_name = "";
		this.address = "";
		this.pop3_server = "";
		this.imap_server = "";
		this.smtp_server = "";

		this.username = "";
		this.password = "";
	}
}
