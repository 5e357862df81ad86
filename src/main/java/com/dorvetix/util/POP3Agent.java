package com.dorvetix.util;

/**
 * One outside POP3 mailbox that is fetched into the user's folder moveto.
 */
public class POP3Agent
{
	public String id = "";
	public String server = "";
	public int port = 110;
	public String username = "";
	public String password = "";
	public String moveto = "";
	public boolean removemessage = false;
}
