/*
 * Checks the mail-reading pages of the webmail server against mails written straight into the
 * postmaster's Maildir. Class setup saves folder.xml, the netdisk fileset and usedspace, then
 * writes two mails into folder rmt. Teardown deletes the test folders and inout markers and writes
 * the saved files back, so the shared account ends as it began. Each test logs in first. show()
 * opens a message through showmsg, and the later msgcontent, printview and vieworg calls name no
 * message, so they act on the one opened last. Every mail carries the same MIME tree: plain and
 * quoted-printable HTML alternatives, an inline PNG found by Content-ID, and a base64 text
 * attachment.
 */
package com.dorvetix.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvetix.JettyFixture;
import com.dorvetix.JettyFixture.Resp;
import com.dorvetix.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reading mail: the mailbox page, showmsg, msgcontent, printview, vieworg, gf/viewfile, att2netdisk, folders. */
public class ReadMailTest {
	/**
	 * The account directory of postmaster in domain root, under the fixture's data root; every
	 * path below hangs off it.
	 */
	static File user = new File(JettyFixture.root(), "accounts/root/postmaster");
	static File maildir = new File(user, "Maildir");
	/**
	 * PNG bytes used as the inline image and compared byte for byte when viewfile serves them
	 * back.
	 */
	static byte[] png = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
	/**
	 * Copies taken in up() so that down() can restore these files; null means the file did not
	 * exist and is deleted again.
	 */
	static byte[] folderXml, fileSetXml, usedSpace;

	/** A mail in the Maildir layout ReadMaildirHead reads: flag byte, message UID, head lines up to ".". */
	static void putMail(String folder, String name, char flag, int uid, String subject) throws Exception {
		// The nested mixed, related and alternative parts let one mail exercise charset
		// conversion, quoted-printable decoding, cid image rewriting and attachment listing.
		String mail = "From: Alice <alice@example.org>\r\nTo: postmaster@root\r\nSubject: " + subject
				+ "\r\nDate: Mon, 1 Jan 2024 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"MIX\"\r\n\r\n"
				+ "--MIX\r\nContent-Type: multipart/related; boundary=\"REL\"\r\n\r\n"
				+ "--REL\r\nContent-Type: multipart/alternative; boundary=\"ALT\"\r\n\r\n"
				+ "--ALT\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\nHello plain été\r\n"
				+ "--ALT\r\nContent-Type: text/html; charset=iso-8859-1\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
				+ "<p>Hello <b>html</b> =E9t=E9 <img src=3D\"cid:img1@rmt\"></p>\r\n--ALT--\r\n"
				+ "--REL\r\nContent-Type: image/png; name=\"pic.png\"\r\nContent-Transfer-Encoding: base64\r\n"
				+ "Content-ID: <img1@rmt>\r\nContent-Disposition: inline; filename=\"pic.png\"\r\n\r\n"
				+ Base64.getEncoder().encodeToString(png) + "\r\n--REL--\r\n"
				+ "--MIX\r\nContent-Type: text/plain; name=\"notes.txt\"\r\nContent-Transfer-Encoding: base64\r\n"
				+ "Content-Disposition: attachment; filename=\"notes.txt\"\r\n\r\n"
				+ Base64.getEncoder().encodeToString("attached notes\n".getBytes("UTF-8")) + "\r\n--MIX--\r\n";
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// The flag byte comes first; the tests use N and R, and showmsg overwrites it with R once
		// the mail is read.
		bo.write(flag);
		// The UID is written low byte first: 9001 (0x2329) gives 0x29, 0x23, 0, 0.
		bo.write(new byte[] { (byte) uid, (byte) (uid >> 8), (byte) (uid >> 16), (byte) (uid >> 24) });
		bo.write("\r\nR\r\n-----\r\n--------\r\n.\r\n".getBytes("UTF-8"));
		bo.write(mail.getBytes("UTF-8"));
		File d = new File(maildir, folder);
		d.mkdirs();
		// The folder directory is created on demand, so any folder name gets a file, including one
		// with no entry in folder.xml.
		Files.write(new File(d, name).toPath(), bo.toByteArray());
	}

	static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	static String group(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		// A missing match fails the test with the pattern as the message instead of throwing from
		// group().
		assertTrue(regex, m.find());
		return m.group(1);
	}

	@BeforeClass
	public static void up() throws Exception {
		JettyFixture.start();
		// folder.xml is read unconditionally, so it must exist before the class runs; the other
		// two files may be absent.
		folderXml = read(new File(user, "folder.xml"));
		File fs = new File(user, "file/fileset.xml");
		fileSetXml = fs.exists() ? read(fs) : null;
		File us = new File(user, "usedspace");
		usedSpace = us.exists() ? read(us) : null;
		// These two shared mails are read by show() and the showmsg tests; other tests write their
		// own mail into separate folders.
		putMail("rmt", "9001.rmt", 'N', 9001, "First rmt");
		putMail("rmt", "9002.rmt", 'N', 9002, "Second rmt");
	}

	@AfterClass
	public static void down() throws Exception {
		String[] dirs = { "rmt", "rmtlist", "rmtmove", "rmtorg" };
		// These are the folders the tests create by name; the numbered folder made by addfolder is
		// removed inside its own test.
		for (int i = 0; i < dirs.length; i++) Util.deleteDir(new File(maildir, dirs[i]));
		Files.write(new File(user, "folder.xml").toPath(), folderXml);
		File fs = new File(user, "file/fileset.xml");
		if (fileSetXml == null) fs.delete();
		else Files.write(fs.toPath(), fileSetXml);
		// the test mails were never counted in usedspace nor meant for the index
		File us = new File(user, "usedspace");
		if (usedSpace == null) us.delete();
		else Files.write(us.toPath(), usedSpace);
		File[] fl = new File(user, "inout").listFiles();
		// Only markers ending in .rmt, the suffix every test mail uses, are removed, and the
		// account's other markers stay.
		for (int i = 0; fl != null && i < fl.length; i++) if (fl[i].getName().endsWith(".rmt")) fl[i].delete();
	}

	@Before
	public void login() throws Exception {
		// Each test logs in before it runs, so none depends on a session left by an earlier test.
		JettyFixture.login();
	}

	Resp show(String msgid, String next) throws Exception {
		// showmsg answers with msgmain.jsp as its target, and that page is fetched to get the
		// rendered message; next is passed through unchanged when given.
		Resp r = JettyFixture.get("mailmain?type=showmsg&mbid=1&mbtype=rmt&msgid=" + msgid + (next == null ? "" : "&next=" + next));
		assertEquals("msgmain.jsp", r.target());
		return JettyFixture.get("msgmain.jsp");
	}

	@Test
	public void mailboxListsFoldersWithCountsAndMessages() throws Exception {
		putMail("rmtlist", "9101.rmt", 'N', 9101, "Unread one");
		putMail("rmtlist", "9102.rmt", 'R', 9102, "Read one");
		Resp r = JettyFixture.get("mailbox.jsp");
		// The count pair is unread over total: 9101 has flag N and 9102 flag R, which gives (1/2).
		assertTrue(r.body.contains(">rmtlist</a> (1/2)"));
		assertTrue(r.body.contains(">Inbox</a> ("));
		r = JettyFixture.get("mailbox.jsp?mbtype=rmtlist");
		assertTrue(r.body.contains("msgid=9101.rmt\">Unread one</a>") && r.body.contains("msgid=9102.rmt\">Read one</a>"));
		// The higher-numbered mail is listed before the lower one.
		assertTrue(r.body.indexOf("9102.rmt") < r.body.indexOf("9101.rmt"));
	}

	@Test
	public void mailboxMovesAndDeletesThroughMsgList() throws Exception {
		putMail("rmtmove", "9201.rmt", 'N', 9201, "Move me");
		// A POST with subtype move sends each msgnum to the folder named by move, here del.
		Resp r = JettyFixture.post("mailbox.jsp", "mbid", "1", "mbtype", "rmtmove", "msgnum", "9201.rmt", "subtype", "move",
				"move", "del");
		assertEquals(200, r.status);
		assertFalse(new File(maildir, "rmtmove/9201.rmt").exists());
		File moved = new File(maildir, "del/9201.rmt");
		assertTrue(moved.isFile());
		// Moving writes one add marker under the new folder and one remove marker under the old
		// one, each named by folder and message file.
		assertTrue(new File(user, "inout/+mail_del@9201.rmt").exists() && new File(user, "inout/-mail_rmtmove@9201.rmt").exists());
		r = JettyFixture.post("mailbox.jsp", "mbid", "1", "mbtype", "del", "msgnum", "9201.rmt", "subtype", "del");
		assertEquals(200, r.status);
		assertFalse(moved.exists());
		assertTrue(new File(user, "inout/-mail_del@9201.rmt").exists());
		// deleting it again, from a page that still lists it, counts nothing
		UserInfo ui = new UserInfo();
		ui.domain = "root";
		ui.setUid("postmaster");
		// The count is set to 5 so that the repeated delete below would show as a change if it
		// were counted.
		ui.WriteUserSpace(0, 5);
		JettyFixture.post("mailbox.jsp", "mbid", "1", "mbtype", "del", "msgnum", "9201.rmt", "subtype", "del");
		// The second delete finds no file, and the message count stays at the 5 written above.
		assertEquals(5, UserAccountAdmin.getUserSpace(new File(user, "usedspace").getPath()).iMsgNum);
	}

	// moving mail into the folder it is in would delete it, so the Move list leaves that folder out
	@Test
	public void mailboxOffersNoMoveIntoTheShownFolder() throws Exception {
		String page = JettyFixture.get("mailbox.jsp?mbtype=del").body;
		// The folder being shown, del, is left out of the move options, while another folder still
		// appears.
		assertFalse(page.contains("<option value=\"del\">"));
		assertTrue(page.contains("<option value=\"new\">"));
		// a move posted into the same folder keeps the mail
		putMail("rmtmove", "9202.rmt", 'N', 9202, "Stay");
		JettyFixture.post("mailbox.jsp", "mbid", "1", "mbtype", "rmtmove", "msgnum", "9202.rmt", "subtype", "move", "move", "rmtmove");
		// Posting the move anyway, with the current folder as its target, leaves the file in
		// place.
		assertTrue(new File(maildir, "rmtmove/9202.rmt").isFile());
	}

	@Test
	public void showmsgShowsTheMessageAndMarksItRead() throws Exception {
		File f = new File(maildir, "rmt/9001.rmt");
		Resp page = show("9001.rmt", null);
		// Showing the mail rewrites its leading flag byte from N to R.
		assertEquals('R', read(f)[0]);
		assertTrue(page.body.contains("<title>First rmt</title>"));
		// The quoted-printable HTML is decoded from ISO-8859-1, and the cid: image reference is
		// replaced by a viewfile link.
		assertTrue(page.body.contains("<p>Hello <b>html</b> été <img src=\"viewfile/"));
		// The attachment is listed with its decoded size: "attached notes\n" is 15 bytes.
		assertTrue(page.body.matches("(?s).*<a href=\"viewfile/[^\"]+\">notes.txt</a> \\(15\\).*"));
		// a message gone from the folder is not found, and not made again as a one-byte file
		assertEquals("info/notfindmsg.html", JettyFixture.get("mailmain?type=showmsg&mbid=1&mbtype=rmt&msgid=9099.rmt").target());
		assertFalse(new File(maildir, "rmt/9099.rmt").exists());
	}

	@Test
	public void showmsgNextAndPreviousFollowTheListOrder() throws Exception {
		// From 9002, next=1 opens the first mail; from 9001, next=2 opens the second.
		assertTrue(show("9002.rmt", "1").body.contains("<title>First rmt</title>"));
		assertTrue(show("9001.rmt", "2").body.contains("<title>Second rmt</title>"));
	}

	@Test
	public void msgcontentIsTheHtmlBodyInItsCharset() throws Exception {
		show("9002.rmt", null);
		// A raw connection lets the test check the Content-Type header and the undecoded bytes;
		// the session cookie is copied in by hand.
		URL u = new URL("http://127.0.0.1:" + JettyFixture.port + "/mailmain?type=msgcontent");
		HttpURLConnection c = (HttpURLConnection) u.openConnection();
		c.setRequestProperty("Cookie", JettyFixture.cookie);
		// Spaces and case are normalised before comparing, so the check pins only the media type
		// and the HTML part's own charset.
		assertEquals("text/html;charset=iso-8859-1", c.getContentType().replace(" ", "").toLowerCase());
		InputStream in = c.getInputStream();
		// Decoding as ISO-8859-1 matches the declared charset; the expected é would not match if
		// the server sent another encoding.
		String body = new String(in.readAllBytes(), "ISO-8859-1");
		in.close();
		assertTrue(body.startsWith("<p>Hello <b>html</b> été <img src=\"viewfile/"));
		// The body refers back to the shown message by its msgid.
		assertTrue(body.contains("msgid=9002.rmt"));
	}

	@Test
	public void printviewShowsTheMessage() throws Exception {
		show("9002.rmt", null);
		Resp r = JettyFixture.get("mailmain?type=printview");
		// printview sends the client to printview.jsp, which renders the message that show()
		// opened.
		assertEquals("printview.jsp", r.target());
		Resp page = JettyFixture.get(r.target());
		assertTrue(page.body.contains("<title>Second rmt</title>") && page.body.contains("<p>Hello <b>html</b> été"));
	}

	@Test
	public void vieworgIsTheRawSourceWithoutPadding() throws Exception {
		show("9002.rmt", null);
		Resp r = JettyFixture.get("mailmain?type=vieworg");
		// The raw source is HTML-escaped, with spaces as &nbsp; and line ends as <br>, inside a
		// minimal html page.
		assertTrue(r.body.startsWith("<html><body>From:&nbsp;Alice&nbsp;&lt;alice@example.org&gt;<br>"));
		assertTrue(r.body.contains("Subject:&nbsp;Second&nbsp;rmt<br>"));
		assertTrue(r.body.endsWith("--MIX--<br></body></html>"));
		// No NUL character is left in the output.
		assertFalse(r.body.contains("\0"));
	}

	// the source is read and sent in the default encoding that the page declares, not the platform's
	@Test
	public void vieworgKeepsTheDefaultEncoding() throws Exception {
		putMail("rmtorg", "9501.rmt", 'R', 9501, "caf\u00e9");
		File f = new File(maildir, "rmtorg/9501.rmt");
		// The file is recoded from UTF-8 to ISO-8859-1, so the é in the subject becomes a single
		// byte that reads back correctly only in that encoding.
		Files.write(f.toPath(), new String(read(f), "UTF-8").getBytes("ISO-8859-1"));
		String enc = ServerConf.s_Default_Encoding;
		// s_Default_Encoding is static and shared by the running server, so the finally block puts
		// the old value back even when an assertion fails.
		ServerConf.s_Default_Encoding = "ISO-8859-1";
		try {
			JettyFixture.get("mailmain?type=showmsg&mbid=1&mbtype=rmtorg&msgid=9501.rmt");
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + JettyFixture.port + "/mailmain?type=vieworg").openConnection();
			c.setRequestProperty("Cookie", JettyFixture.cookie);
			assertTrue(new String(c.getInputStream().readAllBytes(), "ISO-8859-1").contains("Subject:&nbsp;caf\u00e9<br>"));
		} finally {
			ServerConf.s_Default_Encoding = enc;
		}
	}

	@Test
	public void inlineImageAndAttachmentAreServed() throws Exception {
		String html = show("9002.rmt", null).body;
		// The first img src on the page is the inline PNG's viewfile link.
		String img = group("<img src=\"(viewfile/[^\"]+)\"", html);
		URL u = new URL("http://127.0.0.1:" + JettyFixture.port + "/" + img);
		HttpURLConnection c = (HttpURLConnection) u.openConnection();
		c.setRequestProperty("Cookie", JettyFixture.cookie);
		assertEquals("image/png", c.getContentType());
		InputStream in = c.getInputStream();
		// The served bytes must equal the PNG placed in the mail, so the base64 part is decoded
		// and nothing is added to it.
		assertArrayEquals(png, in.readAllBytes());
		in.close();
		// The attachment name is the viewfile path before its query string; gf serves that file's
		// decoded content.
		String att = group("<a href=\"viewfile/([^?\"]+)\\?[^\"]+\">notes.txt</a>", html);
		Resp r = JettyFixture.get("mailmain?type=gf&file=" + att);
		assertEquals("attached notes\n", r.body);
		// A file name the message does not hold gets status 404.
		assertEquals(404, JettyFixture.get("mailmain?type=gf&file=nosuch.txt").status);
	}

	@Test
	public void att2netdiskCopiesTheAttachment() throws Exception {
		String att = group("<a href=\"viewfile/([^?\"]+)\\?[^\"]+\">notes.txt</a>", show("9001.rmt", null).body);
		// curpath=/ puts the copy at the netdisk root, which stores it under file/root under a
		// numeric id recorded in fileset.xml.
		Resp r = JettyFixture.get("mailmain?type=att2netdisk&curpath=/&file=" + att);
		assertEquals("info/fileuploadsus.html", r.target());
		String set = new String(read(new File(user, "file/fileset.xml")), "UTF-8");
		String id = group("<file id=\"([0-9]+)\" name=\"notes.txt\"", set);
		File copy = new File(user, "file/root/" + id);
		assertEquals("attached notes\n", new String(read(copy), "UTF-8"));
		// The copy is deleted here, and down() restores fileset.xml.
		copy.delete();
	}

	@Test
	public void foldersAreAddedRenamedAndDeleted() throws Exception {
		assertEquals(200, JettyFixture.get("mailbox.jsp").status);
		Resp r = JettyFixture.post("mailmain?type=addfolder", "newfolder", "RMT Projects");
		assertEquals("info/efsuccess.html", r.target());
		// addfolder stores the display name in folder.xml against a numeric folder code, and the
		// Maildir directory is named by the code, not by the name.
		String code = group("foldercode=\"([0-9]+)\" foldername=\"RMT Projects\"", new String(read(new File(user, "folder.xml")), "UTF-8"));
		File dir = new File(maildir, code);
		assertTrue(dir.isDirectory());

		putMail(code, "9401.rmt", 'R', 9401, "Kept");
		// Renaming changes only the display name; the code stays, and with it the directory and
		// its mail.
		r = JettyFixture.post("mailmain?type=renamefolder", "folder", code, "renamefolder", "RMT Work");
		assertEquals("info/efsuccess.html", r.target());
		assertTrue(new String(read(new File(user, "folder.xml")), "UTF-8").contains("foldercode=\"" + code + "\" foldername=\"RMT Work\""));
		// The kept mail has flag R, so it shows as (0/1) under the new name.
		assertTrue(JettyFixture.get("mailbox.jsp").body.contains(">RMT Work</a> (0/1)"));
		// the folder's mail goes back into the index under the folder
		assertTrue(new File(user, "inout/+mail_" + code + "@9401.rmt").exists());
		// a name with quotes, & and < > is read back as given
		JettyFixture.post("mailmain?type=renamefolder", "folder", code, "renamefolder", "RMT \"Q1\" plan = A&B <x>");
		// The mailbox page escapes the name for HTML, so the quotes, & and < > appear as entities.
		assertTrue(JettyFixture.get("mailbox.jsp").body.contains(">RMT &quot;Q1&quot; plan = A&amp;B &lt;x&gt;</a>"));

		// Deleting folder new is refused with info/bebl.html.
		assertEquals("info/bebl.html", JettyFixture.post("mailmain?type=delfolder", "folder", "new").target());
		r = JettyFixture.post("mailmain?type=delfolder", "folder", code);
		assertEquals("info/efsuccess.html", r.target());
		// Deleting removes the directory, mail and all, and its entry in folder.xml.
		assertFalse(dir.exists());
		assertFalse(new String(read(new File(user, "folder.xml")), "UTF-8").contains(code));

		// a folder made outside webmail keeps its directory, capitals and all
		putMail("RmtCap", "9402.rmt", 'R', 9402, "Cap");
		try {
			assertTrue(JettyFixture.get("mailbox.jsp").body.contains(">RmtCap</a> (0/1)"));
			// This folder has no folder.xml entry, yet renaming it by its directory name succeeds
			// and leaves the directory name unchanged.
			assertEquals("info/efsuccess.html", JettyFixture.post("mailmain?type=renamefolder", "folder", "RmtCap", "renamefolder", "RMT Cap").target());
			assertTrue(new File(maildir, "RmtCap/9402.rmt").isFile());
			assertTrue(JettyFixture.get("mailbox.jsp").body.contains(">RMT Cap</a> (0/1)"));
		} finally {
			Util.deleteDir(new File(maildir, "RmtCap"));
			// Both spellings are deleted so that nothing is left, whichever case the directory
			// ended up with.
			Util.deleteDir(new File(maildir, "rmtcap"));
		}
	}
}
