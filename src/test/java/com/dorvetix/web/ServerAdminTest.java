/*
 * Drives the server's administration features through the Jetty fixture while logged in as the
 * postmaster: licences, certificates, custom messages and the welcome mail, backup and restore,
 * log queries, message resend and reporting, and queue and smart-spam queries over the control
 * port. Each test posts to mailmain with a type parameter and checks the target page the response
 * names. It then checks the effect in files under the fixture's root or in the lists the admin
 * classes return. Tests that change shared files or directories put them back in finally blocks,
 * because the server and its data are shared by every test in the run.
 */
package com.dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvetix.JettyFixture;
import com.dorvetix.JettyFixture.Resp;
import com.dorvetix.backup.BackupFile;
import com.dorvetix.backup.BackupList;
import com.dorvetix.control.ControlServer;
import com.dorvetix.mime.Message;
import com.dorvetix.util.Cert;
import com.dorvetix.util.LicenceList;
import com.dorvetix.util.TMConfig;
import com.dorvetix.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Licence, certificates, custom messages, backup, logs, message admin calls and the control port. */
public class ServerAdminTest {
	/**
	 * Data directory of the running fixture; conf, accounts, backup and spool paths in the tests
	 * are resolved against it.
	 */
	static File root;

	/**
	 * Runs once for the class, so the server is started before any request and root is read from
	 * the fixture afterwards.
	 */
	@BeforeClass
	public static void up() throws Exception {
		JettyFixture.start();
		root = JettyFixture.root();
	}

	/**
	 * Logging in before every test gives each one a postmaster session, even when an earlier test
	 * moved the fixture's cookie to another user.
	 */
	@Before
	public void asPostmaster() throws Exception {
		JettyFixture.login();
	}

	/**
	 * Creates a domain with -1 for users and total size, under which these tests add accounts
	 * without meeting a limit; registration is enabled on it.
	 */
	static void domain(String name) throws Exception {
		JettyFixture.post("mailmain?type=msavedomain", "subtype", "new", "domain", name, "users", "-1",
				"total_mailbox_size", "-1", "state", "1", "enablereg", "true");
	}

	/**
	 * Creates a plain web-enabled user with a mailbox size of 10 and -1 for the message count. The
	 * message test shows that creating a user puts exactly one welcome mail into Maildir/new.
	 */
	static Resp user(String domain, String name, String pwd) throws Exception {
		return JettyFixture.post("mailmain?type=msaveuser", "subtype", "new", "domain", domain, "username", name,
				"password", pwd, "usertype", "U", "enable", "true", "enable_webaccess", "true", "max_mailbox_size", "10",
				"max_mailbox_msgs", "-1");
	}

	@Test
	public void msavelicIsRefusedByTheLicenceCheck() throws Exception {
		// A registration code and an empty one are both refused with the same page.
		for (String reg : new String[] { "SAT-1234-5678", "" }) {
			Resp r = JettyFixture.post("mailmain?type=msavelic", "domain", "root", "reg", reg, "domainnum", "10", "usernum", "500");
			assertEquals("info/licnotallowed.html", r.target());
		}
		// The list is loaded anew with init, so a missing entry for root shows the refused posts
		// stored no licence.
		LicenceList ll = new LicenceList();
		ll.init();
		assertNull(ll.findLicence("root"));
	}

	@Test
	public void msavecertMakesPemAndListThenDel() throws Exception {
		// Key length, validity and subject fields; the domain becomes the certificate's CN.
		String[] form = { "domain", "sat-cert.test", "PrivateKeyLen", "1024", "days", "30", "countryName", "DE",
				"stateOrProvinceName", "BE", "localityName", "Berlin", "organizationName", "Sat Org", "organizationalUnitName", "IT" };
		assertEquals("info/certsuccess.html", JettyFixture.post("mailmain?type=msavecert", form).target());
		// The certificate is written as <domain>.pem under conf/cert.
		File pem = new File(root, "conf/cert/sat-cert.test.pem");
		String text = new String(Files.readAllBytes(pem.toPath()), "US-ASCII");
		// Parsing starts at the BEGIN CERTIFICATE marker, so any text the file holds before the
		// certificate is not fed to the X.509 parser.
		X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(text.substring(text.indexOf("-----BEGIN CERTIFICATE")).getBytes("US-ASCII")));
		assertTrue(x.getSubjectX500Principal().getName().contains("CN=sat-cert.test"));
		assertTrue(x.getSubjectX500Principal().getName().contains("O=Sat Org"));
		// The certificate list keeps the form's own values, such as locality and days, beside the
		// file.
		Cert c = CertAdmin.getCertList().find("sat-cert.test");
		assertEquals("Berlin", c.localityName);
		assertEquals(30, c.days);
		// Posting the same form again for a domain that already has a certificate is refused with
		// certexist.
		assertEquals("info/certexist.html", JettyFixture.post("mailmain?type=msavecert", form).target());

		// Deleting removes both the list entry and the pem file.
		assertEquals("info/delsuccess.html", JettyFixture.post("mailmain?type=mdelcert", "domain", "sat-cert.test").target());
		assertNull(CertAdmin.getCertList().find("sat-cert.test"));
		assertFalse(pem.exists());

		// A form with only domain and days, lacking key length and subject fields, fails with
		// savecertfail.
		Resp r = JettyFixture.post("mailmain?type=msavecert", "domain", "sat-cert2.test", "days", "30");
		assertEquals("info/savecertfail.html", r.target());
	}

	@Test
	public void msavecmSetsTheWelcomeMailThenDel() throws Exception {
		File cmFile = new File(root, "conf/custommessage.xml");
		// Custom messages are stored in custommessage.xml, so its bytes are kept here and written
		// back in finally.
		byte[] saved = Files.readAllBytes(cmFile.toPath());
		try {
			Resp r = JettyFixture.post("mailmain?type=msavecm", "id", "welcome", "subject", "Sat welcome", "content", "Hello from sat");
			assertEquals("info/cmsuccess.html", r.target());
			assertEquals("Hello from sat", CustomMessageAdmin.getCustomMessageList().find("welcome").content);
			// The txtfootnote id is stored in its own field of the list rather than as a findable
			// message.
			JettyFixture.post("mailmain?type=msavecm", "id", "txtfootnote", "subject", "", "content", "-- sat footer");
			assertEquals("-- sat footer", CustomMessageAdmin.getCustomMessageList().txtfootnote);

			// A new domain and user receive the welcome mail just set: one file in Maildir/new,
			// with the posted subject.
			domain("sat-cm.test");
			user("sat-cm.test", "sat-new", "p");
			String[] mails = new File(root, "accounts/sat-cm.test/sat-new/Maildir/new").list();
			assertEquals(1, mails.length);
			Message m = MessageAdmin.getMsg("sat-cm.test", "sat-new", "new", mails[0]);
			assertEquals("Sat welcome", m.getSubject());

			// Deleting an extra message removes only that one; welcome stays.
			JettyFixture.post("mailmain?type=msavecm", "id", "sat-extra", "subject", "S", "content", "C");
			assertNotNull(CustomMessageAdmin.getCustomMessage("sat-extra"));
			assertEquals("info/delcmsuccess.html", JettyFixture.post("mailmain?type=mdelcm", "id", "sat-extra").target());
			assertNull(CustomMessageAdmin.getCustomMessage("sat-extra"));
			assertNotNull(CustomMessageAdmin.getCustomMessage("welcome"));
		} finally {
			Files.write(cmFile.toPath(), saved);
		}
	}

	/**
	 * Loads a fresh BackupList and scans its entries for a file name, so the result follows what
	 * the backup directory holds at that moment.
	 */
	static boolean listed(String name) throws Exception {
		BackupList bl = new BackupList();
		bl.init();
		for (Object o : bl.alBackupFile)
			if (((BackupFile) o).filename.equals(name)) return true;
		return false;
	}

	@Test
	public void backupMadeTreeEmptiedRestoredAndLoginAgain() throws Exception {
		domain("sat-bk.test");
		user("sat-bk.test", "sat-bob", "bk1");
		File mail = new File(root, "accounts/sat-bk.test/sat-bob/Maildir/cur/1.sat");
		Files.write(mail.toPath(), "Subject: kept\r\n\r\nbody\r\n".getBytes("US-ASCII"));
		// a mailbox whose messages sit in it directly, as the scheduled mails do
		File later = new File(root, "accounts/sat-bk.test/sat-bob/sometime/2.sat");
		later.getParentFile().mkdirs();
		Files.write(later.toPath(), "Subject: later\r\n\r\nbody\r\n".getBytes("US-ASCII"));
		File zip = new File(root, "backup/sat-full.zip");
		File up = new File(root, "backup/sat-up.zip");
		try {
			// Both the address data and the mail are included in the backup.
			Resp r = JettyFixture.post("mailmain?type=mnewbackup", "filename", "sat-full.zip", "address", "true", "mail", "true");
			assertEquals("info/backupsus.html", r.target());
			assertTrue(listed("sat-full.zip"));
			// A second backup under the same name is refused with backupexist.
			assertEquals("info/backupexist.html", JettyFixture.post("mailmain?type=mnewbackup", "filename", "sat-full.zip").target());

			// Deleting the domain removes its account tree, after which the user's login fails.
			DomainAdmin.delete(new String[] { "sat-bk.test" });
			assertFalse(new File(root, "accounts/sat-bk.test").exists());
			assertEquals("info/loginfail.html", UserAdminTest.loginAs("sat-bob", "bk1", "sat-bk.test").target());

			// loginAs replaced the cookie with the user's session, so the postmaster logs in again
			// before the admin calls.
			JettyFixture.login();
			// The backup is uploaded as a multipart file under a second name, and the restore then
			// runs from that copy.
			r = JettyFixture.multipart("mailmain?type=muploadbackup", "file", "sat-up.zip", Files.readAllBytes(zip.toPath()));
			assertEquals("info/uploadbackupsus.html", r.target());
			assertTrue(listed("sat-up.zip"));
			// After restore the domain is back, both messages match byte for byte, signature.xml
			// exists and the user logs in to main.html; the postmaster still reaches
			// maintmain.html.
			assertEquals("info/restoresus.html", JettyFixture.post("mailmain?type=mrestorebackup", "filename", "sat-up.zip").target());
			assertNotNull(DomainAdmin.getDomain("sat-bk.test"));
			assertEquals("Subject: kept\r\n\r\nbody\r\n", new String(Files.readAllBytes(mail.toPath()), "US-ASCII"));
			assertEquals("Subject: later\r\n\r\nbody\r\n", new String(Files.readAllBytes(later.toPath()), "US-ASCII"));
			assertTrue(new File(root, "accounts/sat-bk.test/sat-bob/signature.xml").isFile());
			assertEquals("main.html", UserAdminTest.loginAs("sat-bob", "bk1", "sat-bk.test").target());
			assertEquals("maintmain.html", JettyFixture.login().target());
		} finally {
			BackupAdmin.delete("sat-full.zip");
			BackupAdmin.delete("sat-up.zip");
		}
		// Deleting through BackupAdmin removes the zip files and their list entries.
		assertFalse(zip.exists() || up.exists());
		assertFalse(listed("sat-full.zip"));
		// With the backup directory renamed away, listed must still answer false; the directory is
		// renamed back in finally so later tests find it.
		File bk = new File(root, "backup"), moved = new File(root, "backup-moved");
		assertTrue(bk.renameTo(moved));
		try {
			assertFalse(listed("sat-full.zip"));
		} finally {
			moved.renameTo(bk);
		}
	}

	@Test
	public void logViewReadsTheLoginRecords() throws Exception {
		// A failed login as sat-nobody writes a log record for that address.
		UserAdminTest.loginAs("sat-nobody", "x", "root");
		// The MESSAGE query for postmaster@root returns records, the first one a successful login
		// with its spaces written as HTML entities.
		Hashtable h = LogView.getLog("webmail", "", "", "MESSAGE", "1001", "0", "100000", "postmaster@root");
		assertFalse(((Vector) h.get("LogRecord")).isEmpty());
		assertTrue(((Vector) h.get("LogRecord")).get(0).toString().contains("login&nbsp;success"));
		// For sat-nobody the LOWLEVEL query returns exactly the one record of the failed login,
		// and the ERROR query none.
		h = LogView.getLog("webmail", "", "", "LOWLEVEL", "", "0", "50", "sat-nobody@root");
		assertEquals(1, ((Vector) h.get("LogRecord")).size());
		h = LogView.getLog("webmail", "", "", "ERROR", "", "0", "50", "sat-nobody@root");
		assertEquals(0, ((Vector) h.get("LogRecord")).size());
	}

	@Test
	public void messageAdminCallsOnTheWelcomeMail() throws Exception {
		domain("sat-msg.test");
		user("sat-msg.test", "sat-eve", "p");
		// The only file in Maildir/new is the welcome mail written when the user was created.
		String id = new File(root, "accounts/sat-msg.test/sat-eve/Maildir/new").list()[0];
		assertEquals(1, MessageAdmin.getMsgCount("sat-msg.test", "sat-eve", "new"));
		File spool = new File(root, "spool/local");
		File pm = new File(root, "accounts/root/postmaster");
		// Spool names taken before resending let the new spool files be told apart from any
		// already there.
		java.util.List before = java.util.Arrays.asList(spool.list());
		try {
			// A result of 0 means success; the spool file carries an SMTP envelope with an RCPT TO
			// line for the mailbox owner.
			assertEquals(0, MessageAdmin.resendMsg("sat-msg.test", "sat-eve", "new", new String[] { id }));
			File sent = null;
			for (File f : spool.listFiles()) if (!before.contains(f.getName())) sent = f;
			assertTrue(new String(Files.readAllBytes(sent.toPath()), "UTF-8").contains("RCPT TO: <sat-eve@sat-msg.test>"));
			// Deleting this file keeps it out of the next count.
			sent.delete();
			// several at once: each gets a spool file of its own, also within one millisecond
			assertEquals(0, MessageAdmin.resendMsg("sat-msg.test", "sat-eve", "new", new String[] { id, id, id, id, id }));
			// Counts and deletes the new spool files: five ids, the same id repeated, give five
			// files.
			int n = 0;
			for (File f : spool.listFiles()) if (!before.contains(f.getName()) && f.delete()) n++;
			assertEquals(5, n);

			// Reports copy the message under its own id into the postmaster's spambox and
			// virusbox, which are deleted again in finally.
			assertEquals(0, MessageAdmin.reportSpam("sat-msg.test", "sat-eve", "new", new String[] { id }));
			assertEquals(0, MessageAdmin.reportVirus("sat-msg.test", "sat-eve", "new", new String[] { id }));
			assertTrue(new File(pm, "spambox/" + id).isFile());
			assertTrue(new File(pm, "virusbox/" + id).isFile());
		} finally {
			Util.deleteDir(new File(pm, "spambox"));
			Util.deleteDir(new File(pm, "virusbox"));
		}

		// The domain list leaves out root, while the full list holds root as the default domain
		// and the new domain with registration enabled.
		Hashtable dl = MessageAdmin.getDomainList();
		assertTrue(dl.containsKey("sat-msg.test"));
		assertFalse(dl.containsKey("root"));
		Hashtable all = MessageAdmin.getAllDomainList();
		assertTrue(((Domain) all.get("root")).bDefault);
		assertTrue(((Domain) all.get("sat-msg.test")).bEnableReg);
	}

	@Test
	public void controlAdminAgainstTheStandIn() throws Exception {
		// Port and credentials come from the server's own configuration, so ControlAdmin connects
		// to the control server started here.
		TMConfig tmc = EditTMConfig.getTMConfig();
		// A file placed in spool/local must show up in the queue listing.
		File queued = new File(root, "spool/local/sat-queued.wm");
		Files.write(queued.toPath(), "x".getBytes());
		ControlServer cs = ControlServer.start(tmc.CTRL_PORT, tmc.CTRL_USERNAME, tmc.CTRL_PASSWORD, root.getPath());
		try {
			// Queue 0 lists the file as a tab-separated line starting with its name; queue 1 does
			// not list it.
			assertTrue(ControlAdmin.getQueue(0).contains("sat-queued.wm\t1\t"));
			assertFalse(ControlAdmin.getQueue(1).contains("sat-queued.wm"));
			// Expected reply: each line of smartspamip.txt that is neither blank nor a # comment,
			// trimmed and ended with CRLF; the file must have at least one such line.
			StringBuffer ips = new StringBuffer();
			for (String l : Files.readAllLines(new File(root, "conf/smartspamip.txt").toPath()))
				if (!l.trim().equals("") && !l.startsWith("#")) ips.append(l.trim()).append("\r\n");
			assertTrue(ips.length() > 0);
			assertEquals(ips.toString(), ControlAdmin.getSmartSpamIP());
		} finally {
			// Closing the server and deleting the file in finally keep them from affecting later
			// tests.
			cs.close();
			queued.delete();
		}
	}
}
