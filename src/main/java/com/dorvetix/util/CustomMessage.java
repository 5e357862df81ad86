package com.dorvetix.util;

/**
 * One message the administrator sets up: "welcome" (sent to new accounts), "domainnote" (sent
 * when a domain expires), and so on.
 */
public class CustomMessage
{
	public String id = "";
	public String subject = "";
	public String content = "";
}
