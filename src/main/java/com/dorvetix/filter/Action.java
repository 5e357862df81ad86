package com.dorvetix.filter;

public class Action
{
	// reject, moveto, forward, plugin, reply, message
	public String ActionName = "";
	public String ActionContent = "";
}
