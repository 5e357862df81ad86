package com.dorvetix.filter;

public class Cond
{
	// all, from, rcpt, subject, attachment, content, size, sendtime, rcpttime
	public String CondType = "";
	// how CondContent is compared, e.g. "more" for size, "equal" for the times
	public String CondCond = "";
	public String CondContent = "";
}
