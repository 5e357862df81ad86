/*
 * Tests bulk account import from an uploaded text file, copying mail from a vpopmail-style tree
 * with convertqmail, and the remote R_UserAccount client, all against domain root. Import and copy
 * inputs are built as files under target. Where a run has to stall, a pop3 lock file is created
 * and then deleted. Teardown deletes every user these tests can create, including the eleven batch
 * users one at a time.
 */
package com.dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvetix.JettyFixture;
import com.dorvetix.JettyFixture.Resp;
import com.dorvetix.api.remote.Env;
import com.dorvetix.api.remote.R_UserAccount;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** inittxtuser_upload + inittxtuser_create, convertqmail and the remote API, all in domain root. */
public class ImportApiTest {
	@BeforeClass
	public static void up() throws Exception {
		JettyFixture.start();
		JettyFixture.login();
	}

	@AfterClass
	public static void down() throws Exception {
		UserAccountAdmin.deleteUser("root", new String[] { "iat8a@root", "iat8b@root", "iat8c@root", "iat8q@root", "iat8api@root", "iat8l@root" });
		for (int i = 0; i < 11; i++)
			UserAccountAdmin.deleteUser("root", new String[] { "iat8m" + i + "@root" });
	}

	/**
	 * Home folder of a root-domain user under the fixture's root.
	 */
	static File user(String name) {
		return new File(JettyFixture.root(), "accounts/root/" + name);
	}

	static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(f);
		os.write(s.getBytes("UTF-8"));
		os.close();
	}

	@Test
	public void uploadedTextFileMakesItsAccounts() throws Exception {
		JettyFixture.login();
		// a blank line between accounts is passed over
		byte[] txt = "root iat8a pwa 1000 100\r\n\r\nroot IAT8B pwb 2000 200 Bee\r\n".getBytes("UTF-8");
		Resp r = JettyFixture.multipart("mailmain?type=inittxtuser_upload", "file", "users.txt", txt, "charset", "UTF-8");
		assertEquals("info/uploadinitsus.html", r.target());
		// Accounts are made by a separate create request after the upload.
		assertEquals("info/createinitsus.html", JettyFixture.get("mailmain?type=inittxtuser_create").target());

		String acc = new String(Files.readAllBytes(new File(user("iat8b"), "account.xml").toPath()), "UTF-8");
		assertTrue(acc.contains("<max_mailbox_size>2000</max_mailbox_size>"));
		assertTrue(acc.contains("<max_mailbox_msgs>200</max_mailbox_msgs>"));
		assertTrue(new String(Files.readAllBytes(new File(user("iat8b"), "profile.xml").toPath()), "UTF-8").contains("<first_name>Bee</first_name>"));
		assertTrue(new File(user("iat8a"), "Maildir/new").isDirectory());
		JettyFixture.cookie = "";
		// Logging in as the new user proves the imported password works.
		assertEquals("main.html", JettyFixture.post("mailmain?type=login", "uid", "iat8a", "pwd", "pwa", "domain", "root").target());
		JettyFixture.login();
	}

	@Test
	public void uploadedTextFileIsReadInItsCharsetAndAnAccountNotMadeFails() throws Exception {
		JettyFixture.login();
		// The file is sent as ISO-8859-1 bytes with that charset named. The first name must then
		// appear correctly in the UTF-8 profile.xml, so the upload is decoded with the given
		// charset.
		JettyFixture.multipart("mailmain?type=inittxtuser_upload", "file", "u1.txt", "root iat8c pwc 1000 100 Jos\u00e9\n".getBytes("ISO-8859-1"), "charset", "ISO-8859-1");
		assertEquals("info/createinitsus.html", JettyFixture.get("mailmain?type=inittxtuser_create").target());
		assertTrue(new String(Files.readAllBytes(new File(user("iat8c"), "profile.xml").toPath()), "UTF-8").contains("<first_name>Jos\u00e9</first_name>"));
		JettyFixture.multipart("mailmain?type=inittxtuser_upload", "file", "u2.txt", "nosuchdomain8 iat8d pwd 1000 100\n".getBytes("UTF-8"), "charset", "UTF-8");
		// A line for a domain that does not exist makes the create step report failure.
		assertEquals("info/createinitfail.html", JettyFixture.get("mailmain?type=inittxtuser_create").target());
	}

	@Test
	public void convertqmailCopiesVpopmailMailIntoTheAccount() throws Exception {
		UserAccount ua = new UserAccount();
		ua.username = "iat8q";
		ua.password = "pwq";
		ua.usertype = "U";
		ua.m_domain = "root";
		ua.m_UserProfile = new UserProfile();
		ua.max_mailbox_size = -1;
		ua.max_mailbox_msgs = -1;
		assertEquals(0, ua.makeUserAccount(MailMain.s_config.getMailDirPath(), MailMain.i18n_resmgr.m_DefResource));
		File inbox = new File(user("iat8q"), "Maildir/new");
		// Creating the account may already put files in the inbox, so the check below counts from
		// this number.
		int before = inbox.list().length;

		// Source tree under target, removed first so files from an earlier run are not copied
		// again.
		File vpop = new File("target/vpop-ImportApiTest").getAbsoluteFile();
		com.dorvetix.util.Util.deleteDir(vpop);
		File home = new File(vpop, "root/iat8q");
		// A vpasswd line whose sixth field is the user's home folder; the run finds the user's
		// Maildir through that path.
		write(new File(vpop, "root/vpasswd"), "iat8q:x:1:0:Q:" + home.getPath() + ":NOQUOTA\n");
		write(new File(home, "Maildir/new/1.host"), "From: a@b.c\r\nSubject: qmail new one\r\n\r\nnew body\r\n");
		// A message in cur with a ":2,S" flag suffix must be copied as well as the one in new.
		write(new File(home, "Maildir/cur/2.host:2,S"), "From: a@b.c\r\nSubject: qmail cur two\r\n\r\ncur body\r\n");

		JettyFixture.login();
		Resp r = JettyFixture.post("mailmain?type=convertqmail", "sid", "iat8", "users", "iat8q@root", "domainspath", vpop.getPath());
		// One reply line per user: sequence number 1, domain, user and 2 messages, with a final
		// field of 0, followed by a lone "." line that ends the reply.
		assertTrue(r.body, r.body.startsWith("1\troot\tiat8q\t2\t"));
		assertTrue(r.body, r.body.endsWith("\t0\r\n.\r\n"));
		String[] got = inbox.list();
		assertEquals(before + 2, got.length);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < got.length; i++)
			all.append(new String(Files.readAllBytes(new File(inbox, got[i]).toPath()), "UTF-8"));
		assertTrue(all.toString().contains("Subject: qmail new one"));
		assertTrue(all.toString().contains("Subject: qmail cur two"));

		// no size limit, but the message count is full: the line ends in 2, not 1
		UserAccount full = UserAccountAdmin.getUserAccount("root", "iat8q");
		// A message limit of 0 leaves no room for another message, while the size limit stays off.
		full.max_mailbox_msgs = 0;
		full.save(false, true);
		r = JettyFixture.post("mailmain?type=convertqmail", "sid", "iat8", "users", "iat8q@root", "domainspath", vpop.getPath());
		assertTrue(r.body, r.body.endsWith("\t0 B\t2\r\n.\r\n"));
	}

	/** A message the mail server records while convertqmail waits for the pop3 lock still counts. */
	@Test
	public void convertqmailKeepsTheCountWrittenUnderTheLock() throws Exception {
		// apiUser is used only to build a UserAccount, and its username is replaced before the
		// account is made.
		R_UserAccount rua = apiUser("pwl");
		rua.m_useraccount.username = "iat8l";
		assertEquals(0, rua.m_useraccount.makeUserAccount(MailMain.s_config.getMailDirPath(), MailMain.i18n_resmgr.m_DefResource));
		UserInfo ui = new UserInfo();
		ui.domain = "root";
		ui.setUid("iat8l");
		// Records 5 messages in usedspace before the run starts.
		ui.WriteUserSpace(0, 5);
		File vpop = new File("target/vpop-lock-ImportApiTest").getAbsoluteFile();
		File home = new File(vpop, "root/iat8l");
		write(new File(vpop, "root/vpasswd"), "iat8l:x:1:0:L:" + home.getPath() + ":NOQUOTA\n");
		write(new File(home, "Maildir/new/1.host"), "From: a@b.c\r\nSubject: one\r\n\r\nx\r\n");
		File lock = new File(JettyFixture.root(), "locks/pop3/iat8l.root");
		// createNewFile fails if the lock already exists, so the assertion proves this test holds
		// the user's pop3 lock.
		assertTrue(lock.createNewFile());
		JettyFixture.login();
		// The request runs on its own thread because it waits on the lock. Its failures are
		// ignored, and the outcome is judged from usedspace.
		Thread t = new Thread(() -> {
			try {
				JettyFixture.post("mailmain?type=convertqmail", "sid", "iat8l", "users", "iat8l@root", "domainspath", vpop.getPath());
			} catch (Exception e) {
			}
		});
		t.start();
		// Two seconds lets the run reach its wait before the count is rewritten to 9, as a
		// delivery would while the lock is held.
		Thread.sleep(2000);
		ui.WriteUserSpace(0, 9);
		lock.delete();
		// The join is bounded, so a run that never ends cannot hang the test.
		t.join(30000);
		// 10 is the 9 written under the lock plus the one copied message. A count taken before the
		// wait would give 6.
		assertEquals(10, UserAccountAdmin.getUserSpace(new File(user("iat8l"), "usedspace").getPath()).iMsgNum);
	}

	/** A run of more than ten users answers in batches; a poll after the run has ended takes its last lines. */
	@Test
	public void convertqmailPolledAfterTheRunEndedStartsNoSecondRun() throws Exception {
		File vpop = new File("target/vpop-batch-ImportApiTest").getAbsoluteFile();
		StringBuffer vpasswd = new StringBuffer();
		// Eleven users, one more than the ten a batch answers at once.
		for (int i = 0; i < 11; i++) {
			R_UserAccount rua = apiUser("pwb");
			rua.m_useraccount.username = "iat8m" + i;
			assertEquals(0, rua.m_useraccount.makeUserAccount(MailMain.s_config.getMailDirPath(), MailMain.i18n_resmgr.m_DefResource));
			File home = new File(vpop, "root/iat8m" + i);
			vpasswd.append("iat8m" + i + ":x:1:0:M:" + home.getPath() + ":NOQUOTA\n");
			write(new File(home, "Maildir/new/1.host"), "From: a@b.c\r\nSubject: batch\r\n\r\nx\r\n");
		}
		write(new File(vpop, "root/vpasswd"), vpasswd.toString());
		// the run stops at the last of them, in the order the run lists them, until its pop3 lock is free
		String last = null;
		File[] fl = new File(JettyFixture.root(), "accounts/root").listFiles();
		for (int i = 0; i < fl.length; i++)
			if (fl[i].getName().startsWith("iat8m")) last = fl[i].getName();
		File lock = new File(JettyFixture.root(), "locks/pop3/" + last + ".root");
		assertTrue(lock.createNewFile());
		File inbox = new File(user(last), "Maildir/new");
		int before = inbox.list().length;
		JettyFixture.login();
		Resp r = JettyFixture.post("mailmain?type=convertqmail", "sid", "iat8m", "users", "root", "domainspath", vpop.getPath());
		// The first reply lacks the closing "." line, so the run is still in progress and held at
		// the locked user.
		assertFalse(r.body, r.body.endsWith(".\r\n"));
		lock.delete();
		// Waits up to ten seconds for the locked user's message to arrive, then one more second
		// for the run to finish.
		for (int i = 0; i < 100 && inbox.list().length == before; i++) Thread.sleep(100);
		Thread.sleep(1000);
		r = JettyFixture.post("mailmain?type=convertqmail", "sid", "iat8m", "users", "root", "domainspath", vpop.getPath());
		assertTrue(r.body, r.body.startsWith("11\troot\t" + last + "\t1\t") && r.body.endsWith("\t0\r\n.\r\n"));
		// Exactly two lines, the last user line and ".", so the poll started no new run.
		assertEquals(r.body, 2, r.body.split("\r\n").length);
		// One message more, not two, so the last user was not copied a second time.
		assertEquals(before + 1, inbox.list().length);
	}

	/**
	 * Builds a request for user iat8api in root with every service on, no limits and 50 items per
	 * page. Callers change the username or password as they need.
	 */
	static R_UserAccount apiUser(String password) {
		R_UserAccount rua = new R_UserAccount();
		UserAccount ua = rua.m_useraccount = new UserAccount();
		ua.username = "iat8api";
		ua.password = password;
		ua.usertype = "U";
		ua.m_domain = "root";
		ua.m_UserProfile = new UserProfile();
		ua.m_UserProfile.items = 50;
		ua.enable = "true";
		ua.enable_smtp = "true";
		ua.enable_pop3 = "true";
		ua.enable_imap4 = "true";
		ua.enable_webaccess = "true";
		ua.enable_localdomain = "false";
		ua.max_mailbox_size = -1;
		ua.max_mailbox_msgs = -1;
		return rua;
	}

	@Test
	public void remoteApiClientDrivesTheFourActions() throws Exception {
		String url = "http://127.0.0.1:" + JettyFixture.port + "/mailmain";
		Env bad = Env.getEnv(url, "admin", "wrong");
		// Bad admin credentials give -3 and create no home folder.
		assertEquals(-3, R_UserAccount.createUserAccount(bad, apiUser("p1")));
		assertFalse(user("iat8api").exists());
		// a page that answers without a result is an error, not a crash
		Env page = Env.getEnv(url.replace("mailmain", "login.jsp"), "admin", "admin");
		assertEquals(-3, R_UserAccount.createUserAccount(page, apiUser("p1")));
		assertEquals(-1, R_UserAccount.changeUserPassword(page, apiUser("p1")));
		assertEquals(-1, R_UserAccount.getNewMsgNum(page, apiUser("")));
		assertEquals(-1, R_UserAccount.deleteUserAccount(page, apiUser("")));

		Env env = Env.getEnv(url, "admin", "admin");
		assertEquals(0, R_UserAccount.createUserAccount(env, apiUser("p1")));
		// Creating the same user again gives -2.
		assertEquals(-2, R_UserAccount.createUserAccount(env, apiUser("p1")));

		assertEquals(0, R_UserAccount.changeUserPassword(env, apiUser("p2")));
		JettyFixture.cookie = "";
		assertEquals("main.html", JettyFixture.post("mailmain?type=login", "uid", "iat8api", "pwd", "p2", "domain", "root").target());
		// The literal text "p&amp;3" is stored as sent, so a login with that exact string
		// succeeds.
		assertEquals(0, R_UserAccount.changeUserPassword(env, apiUser("p&amp;3")));
		assertEquals("main.html", JettyFixture.post("mailmain?type=login", "uid", "iat8api", "pwd", "p&amp;3", "domain", "root").target());

		File inbox = new File(user("iat8api"), "Maildir/new");
		com.dorvetix.util.Util.cleanDir(inbox);
		write(new File(inbox, "1.api.wm"), "From: a@b.c\r\nSubject: new\r\n\r\nx\r\n");
		// The second file starts with a header block closed by a "." line, the form that marks it
		// as read. Only the first message counts as new.
		write(new File(inbox, "2.api.wm"), "R\r\n.\r\nFrom: a@b.c\r\nSubject: read\r\n\r\nx\r\n");
		assertEquals(1, R_UserAccount.getNewMsgNum(env, apiUser("")));

		assertEquals(0, R_UserAccount.deleteUserAccount(env, apiUser("")));
		assertFalse(user("iat8api").exists());
		// Restores the admin session after the user logins above.
		JettyFixture.login();
	}
}
