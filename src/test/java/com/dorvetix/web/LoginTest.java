/*
 * Drives the login job over HTTP against the Jetty server that JettyFixture starts once for the
 * class, and checks where each attempt is sent and what happens to the session. The fixture's
 * static cookie carries the session from call to call, so tests that need a fresh session clear it
 * first.
 */
package com.dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import com.dorvetix.JettyFixture;
import com.dorvetix.JettyFixture.Resp;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {
	@BeforeClass
	public static void up() throws Exception {
		JettyFixture.start();
	}

	@Test
	public void postmasterOfRootGoesToTheAdminMain() throws Exception {
		Resp r = JettyFixture.login();
		assertEquals(302, r.status);
		assertEquals("maintmain.html", r.target());
	}

	@Test
	public void loginGoesOnInANewSession() throws Exception {
		// An empty cookie followed by a page request yields a session id that can be compared
		// after login.
		JettyFixture.cookie = "";
		JettyFixture.get("reguser.jsp");
		String before = JettyFixture.cookie;
		assertEquals("maintmain.html", JettyFixture.post("mailmain?type=login", "uid", "postmaster", "pwd", "postmaster", "domain", "root").target());
		// A successful login must replace the session cookie, not reuse the one issued before it.
		assertTrue(before.length() > 0 && !before.equals(JettyFixture.cookie));
		assertEquals(200, JettyFixture.post("mailmain?type=refreshclient").status);
		File temp = new File(SessionJobsTest.session().temp_path);
		assertEquals("maintmain.html", JettyFixture.post("mailmain?type=login", "uid", "postmaster", "pwd", "postmaster", "domain", "root").target());
		// The second login removes the earlier session's temp directory.
		assertFalse(temp.exists());
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		JettyFixture.cookie = "";
		Resp r = JettyFixture.post("mailmain?type=login", "uid", "postmaster", "pwd", "wrong", "domain", "root");
		assertEquals("info/loginfail.html", r.target());
		Resp page = JettyFixture.get(r.target());
		assertEquals(200, page.status);
		assertTrue(page.body.contains("Login failed"));
	}

	@Test
	public void emptyUidFails() throws Exception {
		JettyFixture.cookie = "";
		Resp r = JettyFixture.post("mailmain?type=login", "uid", "", "pwd", "postmaster", "domain", "root");
		assertEquals("info/loginfail.html", r.target());
	}
}
