package com.dorvetix.control;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client of the mail server's control port. The protocol is line based (UTF-8, CRLF): the client
 * sends one command line, the server answers "+OK" or "-ERR <text>", then the data lines, then a
 * line "."; a data line that starts with "." is sent with one more "." in front.
 */
public class Session
{
	/**
	 * A command of the protocol.
	 */
	public static abstract class Request
	{
		public abstract String getCommand(Session ses);
	}

	public String m_Username = "";
	public String m_Password = "";
	public Socket m_Socket = null;
	public BufferedReader m_In = null;
	public OutputStream m_Out = null;

	/**
	 * Connects; 0 when connected, 1 when not.
	 */
	public int open(String ip, int port, String username, String password)
	{
		m_Username = username == null ? "" : username;
		m_Password = password == null ? "" : password;
		try
		{
			m_Socket = new Socket();
			m_Socket.connect(new InetSocketAddress(ip, port), 10000);
			m_Socket.setSoTimeout(30000);
			m_In = new BufferedReader(new InputStreamReader(m_Socket.getInputStream(), "UTF-8"));
			m_Out = m_Socket.getOutputStream();
			return 0;
		}
		catch (Exception e)
		{
			close();
			return 1;
		}
	}

	/**
	 * Sends the request and puts the data lines of the answer, CRLF after each, into sbReturn.
	 * 0 on "+OK", 1 on "-ERR" (sbReturn then holds its text), 2 when the connection fails.
	 */
	public int execute(Request request, StringBuffer sbReturn)
	{
		sbReturn.setLength(0);
		if (m_Socket == null)
			return 2;
		try
		{
			m_Out.write(new StringBuffer(request.getCommand(this)).append("\r\n").toString().getBytes("UTF-8"));
			m_Out.flush();
			String strStatus = m_In.readLine();
			if (strStatus == null)
				return 2;
			String strLine = null;
			while ((strLine = m_In.readLine()) != null && !strLine.equals("."))
				sbReturn.append(strLine.startsWith(".") ? strLine.substring(1) : strLine).append("\r\n");
			if (strLine == null)
				return 2;
			if (strStatus.startsWith("+OK"))
				return 0;
			sbReturn.setLength(0);
			sbReturn.append(strStatus.startsWith("-ERR") ? strStatus.substring(4).trim() : strStatus);
			return 1;
		}
		catch (Exception e)
		{
			return 2;
		}
	}

	public void close()
	{
		try
		{
			if (m_Out != null)
				m_Out.write("QUIT\r\n".getBytes("UTF-8"));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (m_Socket != null)
				m_Socket.close();
		}
		catch (Exception e)
		{
		}
		m_Socket = null;
		m_In = null;
		m_Out = null;
	}
}
