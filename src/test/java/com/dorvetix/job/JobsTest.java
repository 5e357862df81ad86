/*
 * Tests three background jobs by building their on-disk input under the test server's root, then
 * calling each job's own work method through `work` and checking files, used-space counts, spool
 * output and domain state. Class setup starts the server fixture and logs in as admin. Teardown
 * deletes the users and domains the tests make and logs in again, so later classes keep an admin
 * session. The index test logs in over HTTP as its new user to search, so it clears the session
 * cookie first and restores the admin login at its end.
 */
package com.dorvetix.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvetix.JettyFixture;
import com.dorvetix.JettyFixture.Resp;
import com.dorvetix.mime.Message;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserProfile;
import com.dorvetix.web.CustomMessageAdmin;
import com.dorvetix.web.DomainAdmin;
import com.dorvetix.web.MailMain;
import com.dorvetix.web.UserAccountAdmin;
import com.dorvetix.web.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The background jobs' work, run through each thread's own method after its input is made. */
public class JobsTest {
	@BeforeClass
	public static void up() throws Exception {
		JettyFixture.start();
		JettyFixture.login();
	}

	@AfterClass
	public static void down() throws Exception {
		UserAccountAdmin.deleteUser("root", new String[] { "jt8idx@root", "jt8spam@root" });
		DomainAdmin.delete(new String[] { "jt8past", "jt8future" });
		JettyFixture.login();
	}

	/**
	 * Creates a root-domain user whose password equals its name, with -1 for both mailbox limits,
	 * and asserts makeUserAccount returned 0. Maildir/new is then emptied so each test starts from
	 * an empty inbox, whatever account creation or an earlier run left there.
	 */
	static File makeUser(String name) throws Exception {
		UserAccount ua = new UserAccount();
		ua.username = name;
		ua.password = name;
		ua.usertype = "U";
		ua.m_domain = "root";
		ua.m_UserProfile = new UserProfile();
		ua.max_mailbox_size = -1;
		ua.max_mailbox_msgs = -1;
		assertEquals(0, ua.makeUserAccount(MailMain.s_config.getMailDirPath(), MailMain.i18n_resmgr.m_DefResource));
		File home = new File(JettyFixture.root(), "accounts/root/" + name);
		com.dorvetix.util.Util.cleanDir(new File(home, "Maildir/new"));
		return home;
	}

	/**
	 * Writes the string as UTF-8, making parent folders first and replacing any existing file.
	 */
	static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(f);
		os.write(s.getBytes("UTF-8"));
		os.close();
	}

	/**
	 * Finds the method by exact parameter types taken from the runtime classes of the arguments. A
	 * declared parameter of a supertype or primitive type would therefore not match.
	 * getDeclaredMethod only sees methods declared on the job's own class. setAccessible lets
	 * private methods run. Failures inside the job surface wrapped in an
	 * InvocationTargetException.
	 */
	static void work(Object job, String method, Object... args) throws Exception {
		Class[] types = new Class[args.length];
		for (int i = 0; i < args.length; i++)
			types[i] = args[i] == null ? com.dorvetix.util.CustomMessage.class : args[i].getClass();
		Method m = job.getClass().getDeclaredMethod(method, types);
		m.setAccessible(true);
		m.invoke(job, args);
	}

	@Test
	public void indexThreadIndexesMarkedMailAndSearchFindsIt() throws Exception {
		File home = makeUser("jt8idx");
		// The same id names the Maildir file and the inout marker, and the search page must return
		// it as msgid.
		String id = "1797000000001.jt8.wm";
		// as the mail server delivers it: the Maildir header, then the message
		UserInfo ui = new UserInfo();
		ui.domain = "root";
		ui.setUid("jt8idx");
		RandomAccessFile raf = new RandomAccessFile(new File(home, "Maildir/new/" + id), "rw");
		// The Maildir header goes first and the raw message after it, the layout the index job
		// reads.
		Message.writeMaildirHeader(ui, raf, true);
		raf.write("From: a@b.c\r\nTo: jt8idx@root\r\nSubject: quarterly zebrafinch report\r\n\r\nthe body mentions okapi twice okapi\r\n".getBytes("UTF-8"));
		raf.close();
		// An empty marker named "+mail_new@" plus the id asks the job to index that message; the
		// job must consume it, since inout is expected to be empty afterwards.
		write(new File(home, "inout/+mail_new@" + id), "");

		work(new AutoMakeUserIndex(), "makeUserIndex");
		assertEquals(0, new File(home, "inout").list().length);
		assertTrue(new File(home, "searchindex").isDirectory());

		// Dropping the cookie ends the admin session, so the next login creates a session for
		// jt8idx, whose mail was indexed.
		JettyFixture.cookie = "";
		assertEquals("main.html", JettyFixture.post("mailmain?type=login", "uid", "jt8idx", "pwd", "jt8idx", "domain", "root").target());
		Resp r = JettyFixture.post("mailmain?type=search", "keyword", "zebrafinch");
		assertTrue(r.body, r.body.contains("msgid=" + id));
		assertTrue(r.body.contains("quarterly zebrafinch report"));
		// "okapi" appears only in the body, so a content search finds the message and a subject
		// search returns no msgid at all.
		assertTrue(JettyFixture.post("mailmain?type=adsearch", "content", "okapi").body.contains("msgid=" + id));
		assertFalse(JettyFixture.post("mailmain?type=adsearch", "subject", "okapi").body.contains("msgid="));
		// Restores the admin session that later tests expect.
		JettyFixture.login();
	}

	@Test
	public void cleanSpamVirusEmptiesTheFoldersAndFixesUsedSpace() throws Exception {
		File home = makeUser("jt8spam");
		// Each of the three messages gets the same 3000-character body, so the sizes before and
		// after the cleanup are comparable.
		char[] k = new char[3000];
		Arrays.fill(k, 'x');
		write(new File(home, "Maildir/new/1.wm"), "Subject: keep\r\n\r\n" + new String(k));
		write(new File(home, "Maildir/spam/2.wm"), "Subject: spam\r\n\r\n" + new String(k));
		write(new File(home, "Maildir/virus/3.wm"), "Subject: virus\r\n\r\n" + new String(k));
		// With usedspace removed, the count of 3 asserted below has to come from the three files
		// just written, one per folder.
		new File(home, "usedspace").delete();
		UserInfo ui = new UserInfo();
		ui.domain = "root";
		ui.setUid("jt8spam");
		ui.account = new UserAccount();
		assertEquals(3, ui.getUserSpace().iMsgNum);

		work(new CleanSpamVirusMsg(), "cleanUserSpamVirus");
		assertEquals(0, new File(home, "Maildir/spam").list().length);
		assertEquals(0, new File(home, "Maildir/virus").list().length);
		assertTrue(new File(home, "Maildir/new/1.wm").exists());
		// Only the message in Maildir/new survives, so the count falls from 3 to 1 and the used
		// size shrinks to match that single file.
		assertEquals(1, ui.getUserSpace().iMsgNum);
		assertEquals(2, ui.getUserSpace().iUsedSize);
	}

	@Test
	public void domainNoteIsSpooledOnceItsTimeHasPassedAndDisablesTheDomain() throws Exception {
		JettyFixture.login();
		// Shared form fields for a new domain whose note goes to postmaster@root and disables the
		// domain once sent; each variant appends a domain name and a note time.
		String[] common = { "type", "msavedomain", "subtype", "new", "noteaddress", "postmaster@root", "notesetdisable", "true",
				"users", "-1", "state", "1", "total_mailbox_size", "-1", "max_mailbox_size", "100", "max_mailbox_msgs", "-1" };
		// copyOf pads the array with four empty slots, which are filled with the domain and
		// notetime pairs.
		String[] past = Arrays.copyOf(common, common.length + 4);
		past[common.length] = "domain";
		past[common.length + 1] = "jt8past";
		past[common.length + 2] = "notetime";
		past[common.length + 3] = "2020-1-1";
		// The clone is shallow, but the slots hold immutable strings, so replacing two slots
		// leaves `past` unchanged: the future variant differs only in name and time.
		String[] future = past.clone();
		future[common.length + 1] = "jt8future";
		future[common.length + 3] = "2999-1-1";
		assertEquals("info/susuccess.html", JettyFixture.post("mailmain", past).target());
		assertEquals("info/susuccess.html", JettyFixture.post("mailmain", future).target());

		File spool = new File(JettyFixture.root(), "spool/local");
		// Snapshot of the spool before the job runs, so only files the job adds are read and
		// removed.
		List<String> before = Arrays.asList(spool.list());
		// Runs the job with the stored "domainnote" custom message as its single argument.
		work(new SendDomainNote(), "allDomainNote", CustomMessageAdmin.getCustomMessage("domainnote"));

		StringBuffer notes = new StringBuffer();
		String[] now = spool.list();
		for (int i = 0; i < now.length; i++) {
			if (before.contains(now[i])) continue;
			File f = new File(spool, now[i]);
			notes.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			f.delete();
		}
		// Each spooled file holds the envelope as text, so the recipient appears as an RCPT TO
		// line.
		assertTrue(notes.toString(), notes.toString().contains("RCPT TO: <postmaster@root>"));
		assertTrue(notes.toString().contains("jt8past"));
		assertFalse(notes.toString().contains("jt8future"));
		// The past-due domain is moved from state 1, set by the form, to 2. The domain whose time
		// has not come keeps state 1.
		assertEquals(2, DomainAdmin.getDomain("jt8past").iState);
		assertEquals(1, DomainAdmin.getDomain("jt8future").iState);
	}
}
