/*
 * Registers a JDBC driver with DriverManager that accepts any URL starting with URL_PREFIX and
 * hands each connect to the MariaDB driver. It always uses the url, user and password read from
 * dbpool.conf, so the name after the prefix and the caller's properties are ignored. init must run
 * before any connection is requested, and test opens and closes one connection on top of that.
 */
package com.dorvetix.dbpool;

import com.dorvetix.util.SysConts;
import com.dorvetix.web.MailMain;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver behind "jdbc:mellson:dbpool:<name>" URLs. Every connection is opened on MariaDB
 * with the url, user and password of <mail server path>/conf/dbpool.conf.
 */
public class DBInit implements Driver
{
	public static final String URL_PREFIX = "jdbc:mellson:dbpool:";

	private static DBInit s_driver = null;

	public String m_Url = "";
	public Properties m_Login = new Properties();
	/**
	 * The wrapped driver that actually opens the connections.
	 */
	public Driver m_Target = new org.mariadb.jdbc.Driver();

	/**
	 * Reads the settings and registers the driver; a second call only re-reads the settings.
	 */
	public static synchronized void init() throws Exception
	{
		String strConf = new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath()))
			.append(SysConts.FILE_SEPARATOR).append("conf")
			.append(SysConts.FILE_SEPARATOR).append("dbpool.conf").toString();
		Properties conf = new Properties();
		FileInputStream fis = new FileInputStream(strConf);
		try
		{
			conf.load(fis);
		}
		finally
		{
			fis.close();
		}
		// Reusing the registered instance makes re-read settings apply to later connections
		// without registering a second driver.
		DBInit driver = s_driver == null ? new DBInit() : s_driver;
		driver.m_Url = conf.getProperty("url", "").trim();
		driver.m_Login.setProperty("user", conf.getProperty("user", "").trim());
		driver.m_Login.setProperty("password", conf.getProperty("password", "").trim());
		if (s_driver == null)
		{
			DriverManager.registerDriver(driver);
			s_driver = driver;
		}
	}

	/**
	 * Opens and closes one connection; throws when the database can not be reached.
	 */
	public static void test() throws SQLException
	{
		// The name after the prefix is ignored by connect; any name would do.
		DriverManager.getConnection(URL_PREFIX + "tm").close();
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		// Returning null for other URLs lets DriverManager move on to its other registered
		// drivers.
		if (!acceptsURL(url))
			return null;
		// The MariaDB driver returns null for a URL it does not accept; this is turned into an
		// SQLException that names the configured url.
		Connection conn = m_Target.connect(m_Url, m_Login);
		if (conn == null)
			throw new SQLException("dbpool.conf: not a MariaDB url: " + m_Url);
		return conn;
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(URL_PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
