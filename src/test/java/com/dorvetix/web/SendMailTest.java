/*
 * Posts the compose page's forms to the send, draft, preview, resend and SMS jobs, then checks the
 * files they leave. Those files are the spooled message in spool/local, the copy in the user's
 * Maildir, the sometime queue, the SMS spool and log, and the two usedspace counters. Class setup
 * copies the postmaster account tree into a new user, rewrites its account.xml and zeroes
 * usedspace; each test then logs in as that user with an empty cookie. compose() gives every form
 * field a default that a test can override. Tests tell their files apart by a subject marker, and
 * find() fails when two files in one directory hold the same marker.
 */
package com.dorvetix.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvetix.JettyFixture;
import com.dorvetix.JettyFixture.Resp;
import com.dorvetix.job.SendSMS;
import com.dorvetix.job.SendSomeTime;
import com.dorvetix.util.MessagePhrase;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sending mail (jobs 18-24) as the compose page runs it, as user sendmailtest@root, a copy of the
 * stand-in postmaster made for this class.
 */
public class SendMailTest {
	/**
	 * Account name of the copied user, and also the local part of the sender in every spooled
	 * envelope.
	 */
	static final String UID = "sendmailtest";
	static File user;
	static File spool;

	@BeforeClass
	public static void up() throws Exception {
		JettyFixture.start();
		user = new File(JettyFixture.root(), "accounts/root/" + UID);
		spool = new File(JettyFixture.root(), "spool/local");
		// The source tree is resolved against the working directory.
		Path src = new File("stubs/mailserver/accounts/root/postmaster").toPath();
		// Files.walk yields each directory before the entries inside it, so directories are made
		// before their files are copied; .keep files are skipped.
		for (Path p : (Iterable<Path>) Files.walk(src)::iterator) {
			File t = new File(user, src.relativize(p).toString());
			if (Files.isDirectory(p)) t.mkdirs();
			else if (!t.getName().equals(".keep")) Files.copy(p, t.toPath());
		}
		File acc = new File(user, "account.xml");
		// The username becomes the new user and the usertype changes from D to U; the login below
		// then expects main.html rather than the maintmain.html that the postmaster gets.
		Files.write(acc.toPath(), read(acc).replace("<username>postmaster<", "<username>" + UID + "<")
				.replace("<usertype>D<", "<usertype>U<").getBytes("UTF-8"));
		JettyFixture.get("mailmain?type=index");
		// Both counters start at zero, so quota checks do not depend on the copied file.
		writeUsedspace(0, 0);
	}

	@Before
	public void login() throws Exception {
		JettyFixture.cookie = "";
		// Every test starts from a new session logged in as this user.
		assertEquals("main.html", JettyFixture.post("mailmain?type=login", "uid", UID, "pwd", "postmaster", "domain", "root").target());
	}

	static String read(File f) throws Exception {
		// ISO-8859-1 maps each byte to one char, so binary files and files in any charset can be
		// searched and compared without loss.
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	/** The one file in dir holding marker. */
	static File find(File dir, String marker) throws Exception {
		File found = null;
		File[] fs = dir.listFiles();
		if (fs != null) for (int i = 0; i < fs.length; i++) {
			if (fs[i].isFile() && read(fs[i]).contains(marker)) {
				// A second match fails the test, because a marker must pick out a single file;
				// null is returned when nothing matches or the directory cannot be listed.
				assertNull("two files hold " + marker, found);
				found = fs[i];
			}
		}
		return found;
	}

	/** The compose page's form, with name, value pairs added or replacing the defaults. */
	static Resp compose(String type, String... more) throws Exception {
		String[] base = { "charset", "UTF-8", "cb1", "text", "msgid", "", "attachfilealias", "", "attachfilename", "",
				"to", "bob@example.com", "cc", "", "bcc", "", "body", "the body", "signature", "", "mobile", "", "selfmessage", "",
				"messagephrase", "" };
		String[] all = new String[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		// A default whose name also appears in more is renamed x-unused, so the server sees one
		// value per field; with more = to, X, the base's to entry becomes x-unused and only X is
		// sent.
		for (int i = 0; i < base.length; i += 2)
			for (int j = base.length; j < all.length; j += 2)
				if (all[i].equals(all[j])) all[i] = "x-unused";
		return JettyFixture.post("mailmain?type=" + type, all);
	}

	static int[] usedspace() throws Exception {
		RandomAccessFile raf = new RandomAccessFile(new File(user, "usedspace"), "r");
		// usedspace holds two ints in the configured byte order: the total size first, then the
		// message count.
		int[] v = { Util.ReadOSInt(raf, MailMain.s_config.getOSEngian()), Util.ReadOSInt(raf, MailMain.s_config.getOSEngian()) };
		raf.close();
		return v;
	}

	static void writeUsedspace(int size, int num) throws Exception {
		RandomAccessFile raf = new RandomAccessFile(new File(user, "usedspace"), "rw");
		// Writes in the same order that usedspace() reads: size, then count.
		Util.WriteOSInt(raf, MailMain.s_config.getOSEngian(), size);
		Util.WriteOSInt(raf, MailMain.s_config.getOSEngian(), num);
		raf.close();
	}

	static String field(String html, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
		// Returns the value of the first input with that name, or null when the page has none.
		return m.find() ? m.group(1) : null;
	}

	/** The decoded base64 part whose Content-Disposition names fileName. */
	static byte[] attachment(String msg, String fileName) {
		// The pattern expects Content-Disposition to be the part's last header, and the lazy group
		// stops at the first blank line after the base64 text; the MIME decoder skips the CRLFs
		// inside that text.
		Matcher m = Pattern.compile("filename=\"" + Pattern.quote(fileName) + "\"\r\n\r\n([A-Za-z0-9+/=\r\n]*?)\r\n\r\n").matcher(msg);
		assertTrue("no part " + fileName, m.find());
		return Base64.getMimeDecoder().decode(m.group(1));
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		// Seeding with n makes the bytes the same on every run for a given length.
		new Random(n).nextBytes(b);
		return b;
	}

	@Test
	public void sendmailSpoolsTheMessageAndKeepsACountedCopy() throws Exception {
		int[] before = usedspace();
		Resp r = compose("sendmail", "to", "Bob <bob@example.com>", "cc", "carol@example.com", "subject", "sm-plain",
				"savesend", "true");
		assertEquals("info/success.jsp", r.target());
		String msg = read(find(spool, "sm-plain"));
		// The spool file starts with the envelope: the sender as uid@root, and all To and Cc
		// addresses joined by a comma in one RCPT line.
		assertTrue(msg, msg.startsWith("MAIL FROM: <" + UID + "@root>\r\nRCPT TO: <bob@example.com,carol@example.com>\r\n\r\nX-TM: "));
		assertTrue(msg.contains("\r\nTo: Bob <bob@example.com>\r\nCc: carol@example.com\r\nSubject: sm-plain\r\n"));
		// The plain body is sent base64-encoded from UTF-8 as the message's last line.
		assertTrue(msg.endsWith("\r\n\r\n" + Base64.getEncoder().encodeToString("the body".getBytes("UTF-8")) + "\r\n"));
		File copy = find(new File(user, "Maildir/send"), "sm-plain");
		// The saved copy starts with flag N.
		assertTrue(read(copy).startsWith("N"));
		// The size counter is first rounded down to a multiple of 1024 and then grows by the
		// copy's length: from 1500 it becomes 1024 plus the length.
		assertEquals(before[0] / 1024 * 1024 + (int) copy.length(), usedspace()[0]);
		assertEquals(before[1] + 1, usedspace()[1]);
	}

	@Test
	public void overQuotaRefusesTheSavedCopy() throws Exception {
		int[] before = usedspace();
		// A message count of 10000 with zero size makes sendmail refuse the saved copy.
		writeUsedspace(0, 10000);
		try {
			assertEquals("info/moresize.html", compose("sendmail", "subject", "sm-quota", "savesend", "true").target());
			assertNull(find(new File(user, "Maildir/send"), "sm-quota"));
		} finally {
			// The finally block restores the counters, so later tests see the real totals.
			writeUsedspace(before[0], before[1]);
		}
	}

	@Test
	public void attachmentsAreUploadedDeletedAndSent() throws Exception {
		byte[] data = random(3000);
		// before the compose page has set up the session
		assertEquals("info/uploaderror.html", JettyFixture.multipart("compose.jsp?att=1", null, null, null, "filecount", "0", "request", "Add").target());
		assertEquals(200, JettyFixture.get("compose.jsp").status);
		// Add with filecount 0 uploads the first file, and the page returns its alias in
		// filealias1.
		String page = JettyFixture.multipart("compose.jsp?att=1", "file1", "data.bin", data, "filecount", "0", "request", "Add").body;
		String a1 = field(page, "filealias1");
		assertNotNull(page, a1);
		// The second Add repeats the first file's alias, name and size with filecount 1, so the
		// list keeps that file and the new one gets index 2.
		page = JettyFixture.multipart("compose.jsp?att=1", "file1", "drop.txt", "x".getBytes(), "filecount", "1",
				"filealias1", a1, "filename1", "data.bin", "filesize1", "3000", "request", "Add").body;
		String a2 = field(page, "filealias2");
		// drop.txt is listed with its size of one byte.
		assertTrue(page, page.contains("drop.txt (1)"));
		page = JettyFixture.multipart("compose.jsp?att=1", null, null, null, "filecount", "2", "filealias1", a1,
				"filename1", "data.bin", "filesize1", "3000", "filealias2", a2, "filename2", "drop.txt", "filesize2", "1",
				"curattachment", a2, "request", "Delete").body;
		// Deleting curattachment a2 leaves only a1 in attachfilealias and attachfilename, the
		// fields that sendmail reads.
		assertEquals(a1, field(page, "attachfilealias"));
		assertEquals("data.bin", field(page, "attachfilename"));
		compose("sendmail", "subject", "sm-attach", "attachfilealias", a1, "attachfilename", "data.bin");
		// The sent attachment decodes to exactly the uploaded bytes.
		assertArrayEquals(data, attachment(read(find(spool, "sm-attach")), "data.bin"));
	}

	@Test
	public void forwardTakesTheShownMessagesAttachments() throws Exception {
		byte[] data = random(700);
		JettyFixture.get("compose.jsp");
		// three files in one Add request (the fixture writes a field name as given, so it can name a file part)
		String page = JettyFixture.multipart("compose.jsp?att=1", "file1", "orig.bin", data, "filecount", "0", "request", "Add",
				"file2\"; filename=\"two.txt", "two", "file3\"; filename=\"three.txt", "three").body;
		// The form fields returned after the three-file Add carry all three aliases and names into
		// the sent message.
		compose("sendmail", "subject", "sm-fwd-orig", "attachfilealias", field(page, "attachfilealias"),
				"attachfilename", field(page, "attachfilename"), "savesend", "true");
		String id = find(new File(user, "Maildir/send"), "sm-fwd-orig").getName();
		// Showing the sent copy makes it the message that compose.jsp?subtype=forward takes its
		// subject and attachments from.
		assertEquals("msgmain.jsp", JettyFixture.get("mailmain?type=showmsg&mbid=0&mbtype=send&page=0&msgid=" + id).target());
		assertTrue(JettyFixture.get("compose.jsp?subtype=forward").body.contains("Fw: sm-fwd-orig"));
		// An Edit request with no file returns the forwarded message's attachments in the form
		// fields.
		page = JettyFixture.multipart("compose.jsp?att=1", null, null, null, "filecount", "0", "request", "Edit").body;
		compose("sendmail", "subject", "sm-fwd", "attachfilealias", field(page, "attachfilealias"), "attachfilename", field(page, "attachfilename"));
		// The marker ends in CRLF, so it matches the sm-fwd subject line and not sm-fwd-orig.
		String fwd = read(find(spool, "sm-fwd\r\n"));
		assertArrayEquals(data, attachment(fwd, "orig.bin"));
		assertEquals("two", new String(attachment(fwd, "two.txt")));
		assertEquals("three", new String(attachment(fwd, "three.txt")));
	}

	@Test
	public void sendsometimeWaitsInSometimeAndTheThreadSpoolsItWhenDue() throws Exception {
		assertEquals("info/success.jsp", compose("sendsometime", "subject", "sm-later", "year", "2099", "month", "1",
				"datex", "2", "hour", "3", "minute", "4").target());
		File f = find(new File(user, "sometime"), "sm-later");
		String msg = read(f);
		Matcher m = Pattern.compile("^SOMETIME: (\\d+)\r\n").matcher(msg);
		assertTrue(msg, m.find());
		// The form's month is 1-based and GregorianCalendar's is 0-based, so form month 1 is
		// calendar month 0; the stored millis are compared in whole seconds.
		assertEquals(new GregorianCalendar(2099, 0, 2, 3, 4).getTimeInMillis() / 1000, Long.parseLong(m.group(1)) / 1000);
		String rest = msg.substring(m.end());
		// After the SOMETIME line comes the envelope that will later be spooled.
		assertTrue(rest.startsWith("MAIL FROM: <" + UID + "@root>\r\nRCPT TO: <bob@example.com>\r\n"));

		// autosend is private, so it is called by reflection on a new SendSomeTime instead of
		// waiting for the thread.
		Method autosend = SendSomeTime.class.getDeclaredMethod("autosend");
		autosend.setAccessible(true);
		autosend.invoke(new SendSomeTime());
		assertTrue("not due yet", f.exists());
		File due = new File(f.getPath() + ".due");
		// The file is rewritten through a .due file and a replacing move, with an early timestamp
		// ahead of the same envelope, so the mail becomes due.
		Files.write(due.toPath(), ("SOMETIME: 1000000000000\r\n" + rest).getBytes("ISO-8859-1"));
		Files.move(due.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		File off = new File(spool.getPath() + ".off");
		// With the spool directory renamed away, autosend cannot spool the mail and has to keep
		// it.
		assertTrue(spool.renameTo(off));
		autosend.invoke(new SendSomeTime());
		assertTrue(off.renameTo(spool));
		assertTrue("kept while the spool can't take it", f.exists());
		autosend.invoke(new SendSomeTime());
		assertFalse(f.exists());
		// Once spooled, the file keeps its name and holds the message without the SOMETIME line.
		assertEquals(rest, read(new File(spool, f.getName())));
	}

	@Test
	public void savedraftReplacesTheDraftItEdits() throws Exception {
		int[] before = usedspace();
		assertEquals("info/savedraftsuccess.jsp", compose("savedraft", "subject", "sm-draft1").target());
		File first = find(new File(user, "Maildir/draft"), "sm-draft1");
		// Passing the first draft's file name as msgid makes this save replace that draft.
		compose("savedraft", "subject", "sm-draft2", "msgid", first.getName());
		assertFalse(first.exists());
		assertTrue(read(find(new File(user, "Maildir/draft"), "sm-draft2")).contains(";direct\r\n"));
		// Two saves leave one draft, so the message count grows by one.
		assertEquals(before[1] + 1, usedspace()[1]);
	}

	@Test
	public void composerindexShowsTheComposeStart() throws Exception {
		assertEquals("composerindex.html", JettyFixture.get("mailmain?type=composerindex").target());
	}

	@Test
	public void previewShowsTheTmpCopy() throws Exception {
		Resp r = compose("preview", "subject", "sm-preview", "body", "look at me");
		String id = find(new File(user, "Maildir/tmp"), "sm-preview").getName();
		// preview writes the message into Maildir/tmp and redirects to showmsg for it with
		// preview=1.
		assertEquals("mailmain?type=showmsg&mbid=0&msgid=" + id + "&mbtype=tmp&page=0&preview=1", r.target());
		assertEquals("msgmain.jsp", JettyFixture.get(r.target()).target());
		String page = JettyFixture.get("msgmain.jsp").body;
		assertTrue(page, page.contains("sm-preview") && page.contains("look at me"));
	}

	@Test
	public void resendSpoolsTheStoredMessageAgain() throws Exception {
		compose("sendmail", "to", "dave@example.com", "subject", "sm-resend", "savesend", "true");
		String id = find(new File(user, "Maildir/send"), "sm-resend").getName();
		// The spool copy from sendmail is deleted so that find() sees only the one that resend
		// writes.
		find(spool, "sm-resend").delete();
		assertEquals("info/success.jsp", JettyFixture.get("mailmain?type=resend&mbid=0&mbtype=send&msgid=" + id).target());
		String msg = read(find(spool, "sm-resend"));
		assertTrue(msg, msg.startsWith("MAIL FROM: <" + UID + "@root>\r\nRCPT TO: <dave@example.com>\r\n\r\nX-TM: "));
		// The message holds a line ending in the sender, the recipient and webmail, separated by
		// semicolons.
		assertTrue(msg.contains(";" + UID + "@root;dave@example.com;webmail\r\n"));
		// no spool folder to move it into
		File away = new File(spool.getPath() + ".away");
		assertTrue(spool.renameTo(away));
		try {
			// With no spool directory, both resend and sendmail fail with info/sendfail.html; the
			// finally block puts the directory back.
			assertEquals("info/sendfail.html", JettyFixture.get("mailmain?type=resend&mbid=0&mbtype=send&msgid=" + id).target());
			assertEquals("info/sendfail.html", compose("sendmail", "subject", "sm-nospool").target());
		} finally {
			away.renameTo(spool);
		}
	}

	/** WM_SMS_ENABLE on (the thread's interval 0 so that only this test drains the spool), then back. */
	@Test
	public void smsGoesThroughSpoolMessageToTheModem() throws Exception {
		boolean enable = MailMain.m_tmc.WM_SMS_ENABLE;
		int interval = MailMain.m_tmc.WM_SMS_SEND_INTERVAL;
		// savetmc is posted under the postmaster login, and the test user logs in again
		// afterwards.
		JettyFixture.login();
		assertEquals("info/sesuccess.html", JettyFixture.post("mailmain?type=savetmc", "WM_SMS_ENABLE", "true", "WM_SMS_SEND_INTERVAL", "0").target());
		try {
			login();
			String text = "sm-sms: the meeting moves to noon, room 4; bring the printed agenda please, all of you.";
			JettyFixture.post("mailmain?type=savemessagephrase", "topic", "meeting", "content", text);
			// The phrase just saved is first in this user's list, and its id goes into the form.
			String phrase = ((MessagePhrase) MessagePhraseAdmin.getMessagePhraseList("root", UID).alMessagePhrase.get(0)).id;
			compose("sendmail", "subject", "sm-sms", "mobile", "13900005555", "messagephrase", phrase);
			// The SMS spool file names the sender and the mobile after #send#, and its data is the
			// phrase text.
			File f = find(new File(JettyFixture.root(), "spool/message"), "#send#13900005555");
			assertEquals("MESSAGE TYPE: WEB_MAIL\r\nFILTER:" + UID + "@root#send#13900005555\r\nDATA START:\r\n" + text, read(f));
			// selfmessage supplies the text directly instead of a saved phrase.
			compose("sendmail", "subject", "sm-sms2", "mobile", "13900007777", "selfmessage", "sm-own text");

			// send is private and is run once by reflection; it must remove the spooled file and
			// log each SMS it sends.
			Method send = SendSMS.class.getDeclaredMethod("send");
			send.setAccessible(true);
			send.invoke(new SendSMS());
			assertFalse(f.exists());
			// WM_SMS_MAX_LEN is 140 bytes of UTF-16 with its 2-byte mark: 69 characters go
			String sms = new String(Files.readAllBytes(new File(JettyFixture.root(), "logs/sms.txt").toPath()), "UTF-8");
			// The log line has the mobile with a prefix added; the long phrase is cut, while the
			// short own text is sent whole.
			assertTrue(sms, sms.contains("\t+8613900005555\t" + text.substring(0, 69) + "\r\n"));
			assertTrue(sms, sms.contains("\t+8613900007777\tsm-own text\r\n"));

			// testsms sends one SMS straight away, and it reaches the same log.
			JettyFixture.post("mailmain?type=testsms", "testmobile", "13900006666", "testcontent", "sm-test");
			sms = new String(Files.readAllBytes(new File(JettyFixture.root(), "logs/sms.txt").toPath()), "UTF-8");
			assertTrue(sms, sms.contains("\t+8613900006666\tsm-test\r\n"));
		} finally {
			JettyFixture.login();
			// The admin settings are posted back with the values saved before the test.
			JettyFixture.post("mailmain?type=savetmc", "WM_SMS_ENABLE", String.valueOf(enable), "WM_SMS_SEND_INTERVAL", String.valueOf(interval));
		}
	}
}
