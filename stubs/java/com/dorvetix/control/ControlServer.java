/**
 * Stand-in for the mail server's control port; the mail server daemon is not part of this
 * program. It speaks the protocol of com.dorvetix.control.Session on 127.0.0.1, checks the
 * control user and password, lists the queue directories of the mail server tree for GETQUEUE
 * (0 = spool/local, 1 = spool/message) and answers GETSMARTSPAMIP from conf/smartspamip.txt.
 * By hand: java com.dorvetix.control.ControlServer <port> <user> <password> <mail server path>
 */
package com.dorvetix.control;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class ControlServer implements Runnable
{
	public ServerSocket m_Server = null;
	public String m_Username = "";
	public String m_Password = "";
	public String m_MailServerPath = "";

	public static ControlServer start(int port, String username, String password, String mailServerPath) throws IOException
	{
		ControlServer cs = new ControlServer();
		cs.m_Username = username;
		cs.m_Password = password;
		cs.m_MailServerPath = mailServerPath;
		cs.m_Server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(cs, "ControlServer").start();
		return cs;
	}

	public void close() throws IOException
	{
		m_Server.close();
	}

	public void run()
	{
		while (!m_Server.isClosed())
		{
			try
			{
				final Socket s = m_Server.accept();
				new Thread(new Runnable() { public void run() { serve(s); } }).start();
			}
			catch (IOException e)
			{
			}
		}
	}

	void serve(Socket s)
	{
		try
		{
			s.setSoTimeout(60000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			OutputStream out = s.getOutputStream();
			boolean bLogin = false;
			String strLine = null;
			while ((strLine = in.readLine()) != null)
			{
				String[] args = strLine.split(" ", 3);
				String strCmd = args[0].toUpperCase();
				StringBuffer sb = new StringBuffer("+OK\r\n");
				if (strCmd.equals("QUIT"))
				{
					out.write("+OK\r\n.\r\n".getBytes("UTF-8"));
					break;
				}
				else if (strCmd.equals("LOGIN"))
				{
					bLogin = args.length == 3 && args[1].equals(m_Username) && args[2].equals(m_Password);
					if (!bLogin)
						sb = new StringBuffer("-ERR login failed\r\n");
				}
				else if (!bLogin)
					sb = new StringBuffer("-ERR login first\r\n");
				else if (strCmd.equals("GETQUEUE") && args.length > 1 && (args[1].equals("0") || args[1].equals("1")))
				{
					File[] fls = new File(new File(m_MailServerPath, "spool"), args[1].equals("0") ? "local" : "message").listFiles();
					if (fls != null)
					{
						Arrays.sort(fls);
						for (int i = 0; i < fls.length; i++)
							if (fls[i].isFile())
								add(sb, fls[i].getName() + "\t" + fls[i].length() + "\t" + fls[i].lastModified());
					}
				}
				else if (strCmd.equals("GETSMARTSPAMIP"))
				{
					File f = new File(new File(m_MailServerPath, "conf"), "smartspamip.txt");
					if (f.exists())
					{
						BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
						String strIp = null;
						while ((strIp = br.readLine()) != null)
							if (!strIp.trim().equals("") && !strIp.startsWith("#"))
								add(sb, strIp.trim());
						br.close();
					}
				}
				else
					sb = new StringBuffer("-ERR unknown command\r\n");
				out.write(sb.append(".\r\n").toString().getBytes("UTF-8"));
				out.flush();
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	// a data line starting with "." gets one more in front, so that it is not the end mark
	private static void add(StringBuffer sb, String strLine)
	{
		sb.append(strLine.startsWith(".") ? "." : "").append(strLine).append("\r\n");
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 4)
		{
			System.err.println("usage: ControlServer <port> <user> <password> <mail server path>");
			System.exit(1);
		}
		start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
	}
}
