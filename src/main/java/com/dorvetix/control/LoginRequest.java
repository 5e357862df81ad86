package com.dorvetix.control;

/**
 * "LOGIN <user> <password>" with the session's credentials; must come first.
 */
public class LoginRequest extends Session.Request
{
	public String getCommand(Session ses)
	{
		return new StringBuffer("LOGIN ").append(ses.m_Username).append(" ").append(ses.m_Password).toString();
	}
}
