package com.dorvetix.control;

/**
 * "GETSMARTSPAMIP": the addresses the server has put on its automatic spam list, one a line.
 */
public class GetSmartSpamIP extends Session.Request
{
	public String getCommand(Session ses)
	{
		return "GETSMARTSPAMIP";
	}
}
