/*
 * Exercises the session and settings requests of MailMain through the Jetty fixture: the index
 * page, refusal of a disabled domain, logout, password change, profile and signatures, the refresh
 * ping, configuration saves and the idle-session sweep. Tests find the MailSession behind the
 * fixture's cookie through MailMain's session admin and compare files under the postmaster's
 * account and conf before and after each request. A test that rewrites a file keeps its bytes
 * first and writes them back in finally, and static ServerConf values are put back likewise, since
 * one server and its settings serve every test in the run.
 */
package com.dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvetix.JettyFixture;
import com.dorvetix.JettyFixture.Resp;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Session and settings jobs: index, logout, changepwd, profile, refreshclient, savetmc/msavelistener, timeout. */
public class SessionJobsTest {
	/**
	 * Account directory of postmaster@root, holding the account.xml, profile.xml and signature.xml
	 * the tests change.
	 */
	static File user = new File(JettyFixture.root(), "accounts/root/postmaster");

	@BeforeClass
	public static void up() throws Exception {
		JettyFixture.start();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** The mail session of the fixture's cookie, as MailMain's handlers look it up. */
	static MailSession session() {
		// The cookie has the form name=value; the id is what follows '=', cut at its first '.'
		// when one appears after the first character, e.g. "JSESSIONID=abc.x1" gives "abc".
		String id = JettyFixture.cookie.substring(JettyFixture.cookie.indexOf('=') + 1);
		if (id.indexOf('.') > 0) id = id.substring(0, id.indexOf('.'));
		return MailMain.s_sessionadmin.getSession(id);
	}

	@Test
	public void indexShowsTheLoginForm() throws Exception {
		// The index request redirects to login.jsp, whose page holds the uid and pwd fields.
		Resp r = JettyFixture.get("mailmain?type=index");
		assertEquals("login.jsp", r.target());
		Resp page = JettyFixture.get(r.target());
		assertTrue(page.body.contains("name=\"uid\"") && page.body.contains("name=\"pwd\""));
	}

	@Test
	public void disabledDomainIsRefused() throws Exception {
		File f = new File(JettyFixture.root(), "conf/domains.xml");
		byte[] org = Files.readAllBytes(f.toPath());
		// Adds a domain with STATE 0 just before the closing tag of domains.xml.
		String xml = new String(org, "UTF-8").replace("</DOMAINS>",
				"   <DOMAIN NAME=\"sjtoff\" STATE=\"0\" MODIFYTIME=\"1\"/>\r\n</DOMAINS>");
		try {
			Files.write(f.toPath(), xml.getBytes("UTF-8"));
			// An empty cookie makes the login start a fresh session.
			JettyFixture.cookie = "";
			Resp r = JettyFixture.post("mailmain?type=login", "uid", "postmaster", "pwd", "postmaster", "domain", "sjtoff");
			assertEquals("info/domaindisable.html", r.target());
		} finally {
			// The restored file gets a modification time two seconds after the edited one, so the
			// two timestamps differ even when both writes fall in the same second.
			long t = f.lastModified();
			Files.write(f.toPath(), org);
			f.setLastModified(t + 2000);
		}
	}

	@Test
	public void logoutRemovesTheSessionAndItsTempDirectory() throws Exception {
		JettyFixture.login();
		// Each logged-in session owns a temporary directory, which logout has to delete.
		File temp = new File(session().temp_path);
		assertTrue(temp.isDirectory());
		assertEquals("info/logout.html", JettyFixture.get("mailmain?type=logout").target());
		assertFalse(temp.exists());
		// After logout a page request is sent to nologin.
		assertEquals("info/nologin.html", JettyFixture.get("mailbox.jsp").target());
	}

	@Test
	public void changedPasswordIsTheOneThatLogsIn() throws Exception {
		File f = new File(user, "account.xml");
		byte[] org = Files.readAllBytes(f.toPath());
		try {
			// account.xml is kept above and written back in finally, so a failed assertion cannot
			// leave the postmaster with the new password.
			JettyFixture.login();
			Resp r = JettyFixture.post("mailmain?type=changepwd", "oldpassword", "postmaster", "newpassword1", "sjt-Pw2",
					"newpassword2", "sjt-Pw2");
			assertEquals("info/cpsuccess.html", r.target());
			assertFalse(read(f).equals(new String(org, "UTF-8")));
			// The fixture's own login now fails, because the old password no longer matches.
			assertEquals("info/loginfail.html", JettyFixture.login().target());
			JettyFixture.cookie = "";
			r = JettyFixture.post("mailmain?type=login", "uid", "postmaster", "pwd", "sjt-Pw2", "domain", "root");
			assertEquals("maintmain.html", r.target());
			// Changing back lets the fixture log in as before.
			r = JettyFixture.post("mailmain?type=changepwd", "oldpassword", "sjt-Pw2", "newpassword1", "postmaster",
					"newpassword2", "postmaster");
			assertEquals("info/cpsuccess.html", r.target());
			assertEquals("maintmain.html", JettyFixture.login().target());
		} finally {
			Files.write(f.toPath(), org);
		}
	}

	// values are written as they are, < > & " included, and read back as they were at the next login
	@Test
	public void profileAndSignaturesAreSavedAndReadBack() throws Exception {
		// Both files are kept as bytes and written back in finally.
		File fp = new File(user, "profile.xml"), fs = new File(user, "signature.xml");
		byte[] orgp = Files.readAllBytes(fp.toPath()), orgs = Files.readAllBytes(fs.toPath());
		try {
			JettyFixture.login();
			// signtitle3 and sign3 are empty, and only the two filled signatures are checked.
			Resp r = JettyFixture.post("mailmain?type=profile", "items", "17", "city", "Oslo <c/o Acme>", "first_name", "Zoé & Tom",
					"signtitle1", "\"work\"", "sign1", "Regards, Zoé <zoe@root>", "signtitle2", "home", "sign2", "<b>Cheers</b>",
					"signtitle3", "", "sign3", "");
			assertEquals("info/spsuccess.html", r.target());
			String p = read(fp), s = read(fs);
			// The stored XML holds the posted text unescaped, e.g. "Oslo <c/o Acme>" inside the
			// city element.
			assertTrue(p.contains("<items>17</items>") && p.contains("<city>Oslo <c/o Acme></city>") && p.contains("<first_name>Zoé & Tom</first_name>"));
			assertTrue(s.contains("<sign name=\"\"work\"\">\r\nRegards, Zoé <zoe@root>") && s.contains("<sign name=\"home\">\r\n<b>Cheers</b>"));

			// A second login builds a new session, so the user info checked below is read back
			// from the saved files.
			JettyFixture.login();
			UserInfo ui = session().userinfo;
			assertEquals("Oslo <c/o Acme>", ui.profile.city);
			assertEquals("Zoé & Tom", ui.profile.first_name);
			assertEquals(17, ui.profile.items);
			assertEquals("Regards, Zoé <zoe@root>", ui.us_signature.find("\"work\"").content);
			assertEquals("<b>Cheers</b>", ui.us_signature.find("home").content);
			// The compose page escapes the title's quotes as &quot; in the option value.
			assertTrue(JettyFixture.get("compose.jsp").body.contains("<option value=\"&quot;work&quot;\">"));
		} finally {
			Files.write(fp.toPath(), orgp);
			Files.write(fs.toPath(), orgs);
		}
	}

	@Test
	public void refreshClientAnswersOkAndKeepsTheSessionAlive() throws Exception {
		JettyFixture.login();
		MailSession ms = session();
		// Zeroing the time makes any update by the ping visible.
		ms.last_update = 0;
		Resp r = JettyFixture.get("mailmain?type=refreshclient");
		assertEquals("OK", r.body);
		assertTrue(ms.last_update > 0);
	}

	@Test
	public void savetmcAndMsavelistenerWriteAndApplySettings() throws Exception {
		File f = new File(JettyFixture.root(), "conf/webmail.conf");
		byte[] org = Files.readAllBytes(f.toPath());
		// The in-memory values are kept, since the saves change them for the whole server.
		int iInterval = ServerConf.i_WM_MAX_INACTIVE_INTERVAL, iPort = ServerConf.i_CTRL_PORT;
		try {
			JettyFixture.login();
			Resp r = JettyFixture.post("mailmain?type=savetmc", "WM_MAX_INACTIVE_INTERVAL", "987");
			assertEquals("info/sesuccess.html", r.target());
			r = JettyFixture.post("mailmain?type=msavelistener", "CTRL_PORT", "9876");
			assertEquals("info/sesuccess.html", r.target());
			String conf = read(f);
			// Settings are written as KEY=value lines ended with CRLF, other keys such as
			// USER_AUTH_TYPE stay, and the in-memory ServerConf and MailMain config take the new
			// values.
			assertTrue(conf.contains("\nWM_MAX_INACTIVE_INTERVAL=987\r\n") && conf.contains("\nCTRL_PORT=9876\r\n"));
			assertTrue(conf.contains("\nUSER_AUTH_TYPE=TXT\r\n"));
			assertEquals(987, ServerConf.i_WM_MAX_INACTIVE_INTERVAL);
			assertEquals(9876, ServerConf.i_CTRL_PORT);
			assertEquals(987, MailMain.m_tmc.WM_MAX_INACTIVE_INTERVAL);
		} finally {
			// Posting the old values back resets the in-memory settings; writing the bytes back
			// resets the file.
			JettyFixture.login();
			JettyFixture.post("mailmain?type=savetmc", "WM_MAX_INACTIVE_INTERVAL", String.valueOf(iInterval), "CTRL_PORT",
					String.valueOf(iPort));
			Files.write(f.toPath(), org);
		}
	}

	// the database driver is set up as at the first request, so the next login reads the account table
	@Test
	public void savetmcToAuthcenterLogsInFromTheDatabase() throws Exception {
		File f = new File(JettyFixture.root(), "conf/webmail.conf");
		byte[] org = Files.readAllBytes(f.toPath());
		try {
			JettyFixture.login();
			// After switching to AUTHCENTER the postmaster is seeded into the database, and the
			// next login must succeed from there.
			assertEquals("info/sesuccess.html", JettyFixture.post("mailmain?type=savetmc", "USER_AUTH_TYPE", "AUTHCENTER").target());
			AuthCenterTest.seedPostmaster();
			assertEquals("maintmain.html", JettyFixture.login().target());
		} finally {
			Files.write(f.toPath(), org);
			// The in-memory type is set back as well as the file, so later logins use TXT again.
			MailMain.m_tmc.USER_AUTH_TYPE = "TXT";
		}
	}

	@Test
	public void sessionAdminLogsOutIdleSessions() throws Exception {
		JettyFixture.login();
		MailSession ms = session();
		File temp = new File(ms.temp_path);
		int iInterval = ServerConf.i_WM_MAX_INACTIVE_INTERVAL;
		try {
			// With an interval of 1 the 1.2-second sleep leaves the session idle past the limit.
			ServerConf.i_WM_MAX_INACTIVE_INTERVAL = 1;
			Thread.sleep(1200);
			// wake the thread from its sleep so its loop checks with the short interval
			MailMain.s_sessionadmin.interrupt();
			// Waits up to 50 times 100 ms for the sweep to remove the session.
			for (int i = 0; i < 50 && MailMain.s_sessionadmin.hasSession(ms.session_id); i++)
				Thread.sleep(100);
		} finally {
			// Restoring the interval and interrupting again make the thread go on with the normal
			// interval.
			ServerConf.i_WM_MAX_INACTIVE_INTERVAL = iInterval;
			MailMain.s_sessionadmin.interrupt();
		}
		assertFalse(MailMain.s_sessionadmin.hasSession(ms.session_id));
		assertFalse(temp.exists());
		assertEquals("info/nologin.html", JettyFixture.get("mailbox.jsp").target());
	}
}
