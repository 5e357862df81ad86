/*
 * Drives the mailmain servlet over HTTP through JettyFixture, acting as the logged-in postmaster
 * of domain root. Each test then reads the stored result back, either through the admin classes or
 * by loading a list or the net-disk index straight from disk, and checks both the redirect target
 * and the saved fields. The server starts once for the class, and login runs before every test.
 * Each test undoes what it added: it deletes filters, agents and phrases, removes list entries and
 * saves, or drops files, so that the shared account tree stays as it was for the next test.
 */
package com.dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvetix.JettyFixture;
import com.dorvetix.filter.Action;
import com.dorvetix.filter.Cond;
import com.dorvetix.filter.Filter;
import com.dorvetix.filter.FilterList;
import com.dorvetix.oa.file.TFile;
import com.dorvetix.oa.file.TFileSet;
import com.dorvetix.util.BWAddressList;
import com.dorvetix.util.MessagePhrase;
import com.dorvetix.util.MessagePhraseList;
import com.dorvetix.util.POP3Agent;
import com.dorvetix.util.POP3AgentList;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Filters, black/white lists, POP3 agents, message phrases and the net disk of postmaster@root. */
public class UserSettingsTest {
	/**
	 * Runs once for the whole class, so every test shares one server and one account tree.
	 */
	@BeforeClass
	public static void up() throws Exception {
		JettyFixture.start();
	}

	/**
	 * A fresh login before each test gives every request a session for postmaster@root.
	 */
	@Before
	public void login() throws Exception {
		JettyFixture.login();
	}

	/**
	 * The postmaster's directory under the fixture root holds the Maildir used by the showmsg test
	 * and the file/ tree of the net disk.
	 */
	static File user() {
		return new File(JettyFixture.root(), "accounts/root/postmaster");
	}

	/**
	 * Linear scan that returns the first filter whose Name matches, or null; the null result is
	 * what the tests assert after a delete.
	 */
	static Filter byName(FilterList fl, String name) {
		for (int i = 0; i < fl.alFilter.size(); i++)
			if (((Filter) fl.alFilter.get(i)).Name.equals(name)) return (Filter) fl.alFilter.get(i);
		return null;
	}

	/**
	 * Maps the systype form value to the list it should have changed; any other value, "autoreply"
	 * included, falls through to the auto-reply list, and the user list ignores filtertype and
	 * passes the fixed argument 2.
	 */
	static FilterList list(String systype, String filtertype) {
		if (systype.equals("user")) return FilterAdmin.getFilterList("root", "postmaster", 2);
		if (systype.equals("sys")) return FilterAdmin.getSysFilterList(filtertype);
		if (systype.equals("domain")) return FilterAdmin.getDomainFilterList("root", filtertype);
		if (systype.equals("monitor")) return FilterAdmin.getMonitorList(filtertype);
		if (systype.equals("autoforward")) return FilterAdmin.getAutoForwardList("root", "postmaster");
		return FilterAdmin.getAutoReplyList("root", "postmaster");
	}

	@Test
	public void editfilterAddsAndEditsEveryKindAndDelfilterRemoves() throws Exception {
		// Each pair is a systype and its filtertype; the user and auto kinds send an empty
		// filtertype.
		String[][] kinds = { { "user", "" }, { "domain", "rcpt" }, { "sys", "send" }, { "monitor", "rcpt" },
				{ "autoforward", "" }, { "autoreply", "" } };
		for (int i = 0; i < kinds.length; i++) {
			String sys = kinds[i][0], name = "us-" + sys;
			assertEquals("info/sfsuccess.html", JettyFixture.post("mailmain?type=editfilter", "subtype", "add",
					"systype", sys, "filtertype", kinds[i][1], "domain", "root", "name", name, "rcpt", name,
					"subject", "offer", "statesubject", "contain", "action", "moveto", "folder", "spam", "benable", "true").target());
			Filter f = byName(list(sys, kinds[i][1]), name);
			// Checks the last condition because the auto kinds store "all" there instead of the
			// posted subject condition.
			Cond c = (Cond) f.alCond.get(f.alCond.size() - 1);
			assertEquals(sys.startsWith("auto") ? "all" : "subject", c.CondType);
			assertEquals("spam", ((Action) f.alAction.get(0)).ActionContent);
			assertTrue(f.bEnable);

			assertEquals("info/sfsuccess.html", JettyFixture.post("mailmain?type=editfilter", "subtype", "edit",
					"filterid", f.Id, "systype", sys, "filtertype", kinds[i][1], "domain", "root", "name", name,
					"rcpt", name, "all", "true", "action", "forward", "forward", "boss@root", "continue", "true").target());
			FilterList fl = list(sys, kinds[i][1]);
			f = byName(fl, name);
			assertEquals(1, f.alCond.size());
			assertEquals("all", ((Cond) f.alCond.get(0)).CondType);
			assertEquals("boss@root", ((Action) f.alAction.get(0)).ActionContent);
			assertTrue(f.bContinue && !f.bEnable);

			// Deletes by the Id read back after the edit and re-reads the list, so a stale
			// in-memory copy cannot hide a failed delete.
			assertEquals("info/dfsuccess.html", JettyFixture.post("mailmain?type=delfilter", "delid", f.Id,
					"systype", sys, "filtertype", kinds[i][1], "domain", "root").target());
			assertNull(byName(list(sys, kinds[i][1]), name));
		}
	}

	@Test
	public void msavebwlistAddsEachKindToTheSystemList() throws Exception {
		assertEquals("info/blacklistsus.html", JettyFixture.post("mailmain?type=msavebwlist", "listtype", "blacklist",
				"ip", "10.66.0.1", "domain", "us-bad.org", "address", "us@bad.org", "network_ip", "10.67.0.0",
				"network_netmask", "255.255.0.0").target());
		BWAddressList bl = new BWAddressList("blacklist");
		bl.init("system", null, null);
		String[][] kinds = { { "ip", "10.66.0.1" }, { "domain", "us-bad.org" }, { "address", "us@bad.org" }, { "network", "10.67.0.0" } };
		for (int i = 0; i < kinds.length; i++) {
			assertNotNull(kinds[i][0], bl.findAddress(kinds[i][1], kinds[i][0]));
			bl.alBWList.remove(bl.findAddress(kinds[i][1], kinds[i][0]));
		}
		bl.save();
	}

	// without systype or listtype: the user's own filters and the blacklist
	@Test
	public void editfilterAndMsavebwlistDefaultWithoutTheirType() throws Exception {
		assertEquals("info/sfsuccess.html", JettyFixture.post("mailmain?type=editfilter", "subtype", "add", "name", "us-notype",
				"all", "true", "action", "moveto", "folder", "spam").target());
		Filter f = byName(list("user", ""), "us-notype");
		assertEquals("info/dfsuccess.html", JettyFixture.post("mailmain?type=delfilter", "delid", f.Id).target());
		assertNull(byName(list("user", ""), "us-notype"));

		assertEquals("info/blacklistsus.html", JettyFixture.post("mailmain?type=msavebwlist", "ip", "10.68.0.1").target());
		BWAddressList bl = new BWAddressList("blacklist");
		bl.init("system", null, null);
		bl.alBWList.remove(bl.findAddress("10.68.0.1", "ip"));
		bl.save();
		assertFalse(new File(JettyFixture.root(), "conf/.xml").exists());
	}

	@Test
	public void savemailblTakesTheSenderOfTheShownMail() throws Exception {
		File msg = new File(user(), "Maildir/new/1700000000.us-spam.host");
		FileOutputStream out = new FileOutputStream(msg);
		out.write(new byte[] { 'N', 0, 0, 0, 1 });
		out.write(("\r\nR\r\n-----\r\n--------\r\n.\r\nFrom: \"Us Spammer\" <us-spammer@bad.example>\r\nTo: postmaster@root\r\n"
				+ "Subject: offer\r\n\r\nbuy\r\n").getBytes("UTF-8"));
		out.close();
		try {
			assertEquals("msgmain.jsp", JettyFixture.get("mailmain?type=showmsg&mbid=1&mbtype=new&msgid=" + msg.getName()).target());
			// Takes the address from the savemailbl link as the rendered page shows it,
			// HTML-escaped ampersand included, so the test posts exactly what a user would click.
			Matcher m = Pattern.compile("type=savemailbl&amp;mailaddr=([^\"]+)\"").matcher(JettyFixture.get("msgmain.jsp").body);
			assertTrue(m.find());
			assertEquals("OK", JettyFixture.get("mailmain?type=savemailbl&mailaddr=" + m.group(1)).body);
		} finally {
			msg.delete();
		}
		BWAddressList bl = new BWAddressList("blacklist");
		bl.init("personal", "root", "postmaster");
		// The sender is stored in the personal blacklist of root/postmaster wrapped in asterisks,
		// and looked up in that form.
		assertNotNull(bl.findAddress("*us-spammer@bad.example*", "address"));
	}

	@Test
	public void savepop3agentAddsAndEditsAndDelRemoves() throws Exception {
		assertEquals("info/sesuccess.html", JettyFixture.post("mailmain?type=savepop3agent", "id", "", "server", "us-pop.org",
				"username", "u1", "password", "p1", "port", "995", "removemessage", "true", "moveto", "new").target());
		POP3AgentList pal = POP3AgentAdmin.getPOP3AgentList("root", "postmaster");
		POP3Agent agent = null;
		for (int i = 0; i < pal.alPOP3Agent.size(); i++)
			if (((POP3Agent) pal.alPOP3Agent.get(i)).server.equals("us-pop.org")) agent = (POP3Agent) pal.alPOP3Agent.get(i);
		assertEquals("p1", agent.password);
		assertEquals(995, agent.port);
		assertTrue(agent.removemessage);

		assertEquals("info/sesuccess.html", JettyFixture.post("mailmain?type=savepop3agent", "id", agent.id, "server", "us-pop.org",
				"username", "u2", "password", "p2", "port", "", "moveto", "new").target());
		agent = POP3AgentAdmin.getPOP3Agent("root", "postmaster", agent.id);
		assertEquals("p2", agent.password);
		assertEquals(110, agent.port);

		assertEquals("info/delsuccess.html", JettyFixture.post("mailmain?type=delpop3agent", "id", agent.id).target());
		assertNull(POP3AgentAdmin.getPOP3Agent("root", "postmaster", agent.id));
	}

	@Test
	public void savemessagephraseAddsAndEditsAndDelRemoves() throws Exception {
		assertEquals("info/sesuccess.html", JettyFixture.post("mailmain?type=savemessagephrase", "id", "",
				"topic", "us-topic", "content", "See you <soon> & then").target());
		MessagePhraseList mpl = MessagePhraseAdmin.getMessagePhraseList("root", "postmaster");
		MessagePhrase mp = null;
		for (int i = 0; i < mpl.alMessagePhrase.size(); i++)
			if (((MessagePhrase) mpl.alMessagePhrase.get(i)).topic.equals("us-topic")) mp = (MessagePhrase) mpl.alMessagePhrase.get(i);
		assertEquals("See you <soon> & then", mp.content);

		assertEquals("info/sesuccess.html", JettyFixture.post("mailmain?type=savemessagephrase", "id", mp.id,
				"topic", "us-topic", "content", "later").target());
		assertEquals("later", MessagePhraseAdmin.getMessagePhrase("root", "postmaster", mp.id).content);

		assertEquals("info/delsuccess.html", JettyFixture.post("mailmain?type=delmessagephrase", "id", mp.id).target());
		assertNull(MessagePhraseAdmin.getMessagePhrase("root", "postmaster", mp.id));
	}

	/**
	 * Loads the net-disk index file/fileset.xml from the postmaster's directory.
	 */
	static TFileSet netDisk() {
		TFileSet fs = new TFileSet();
		fs.init(new File(user(), "file/fileset.xml").getPath());
		return fs;
	}

	static TFile file(TFileSet fs, String name) {
		for (int i = 0; i < fs.m_RootPath.alFile.size(); i++)
			if (((TFile) fs.m_RootPath.alFile.get(i)).name.equals(name)) return (TFile) fs.m_RootPath.alFile.get(i);
		return null;
	}

	/**
	 * Deletes the stored file under file/root, which is named by the TFile id, then removes the
	 * entry from the index and saves it.
	 */
	static void dropFile(String name) throws Exception {
		TFileSet fs = netDisk();
		TFile tf = file(fs, name);
		new File(user(), "file/root/" + tf.id).delete();
		fs.m_RootPath.alFile.remove(tf);
		fs.save();
	}

	@Test
	public void fileUploadStoresTheFileInTheNetDisk() throws Exception {
		assertEquals("info/fileuploadsus.html", JettyFixture.multipart("mailmain?type=file_upload", "file", "us-note.txt",
				"hello disk".getBytes("UTF-8"), "curpath", "/").target());
		TFile tf = file(netDisk(), "us-note.txt");
		assertEquals(10, tf.length);
		assertEquals("hello disk", new String(Files.readAllBytes(new File(user(), "file/root/" + tf.id).toPath()), "UTF-8"));
		dropFile("us-note.txt");
	}

	@Test
	public void fileUploadWithoutAFileDirectoryStopsAtItsRedirect() throws Exception {
		// Renaming file to file.off makes the net-disk directory vanish; the finally block
		// restores it even if the assertion fails.
		File dir = new File(user(), "file"), off = new File(user(), "file.off");
		assertTrue(dir.renameTo(off));
		try {
			assertEquals("info/notfilepath.html", JettyFixture.multipart("mailmain?type=file_upload", "file", "us-nodir.txt",
					"x".getBytes("UTF-8"), "curpath", "/").target());
		} finally {
			assertTrue(off.renameTo(dir));
		}
		JettyFixture.get("mailmain?type=refreshclient"); // the handler runs on after its redirect
		// The upload must not be left behind in temp under the fixture root once the handler has
		// finished.
		assertFalse(new File(JettyFixture.root(), "temp/us-nodir.txt").exists());
	}

	@Test
	public void fileUploadIsRefusedOverTheQuota() throws Exception {
		// module.xml gives postmaster 5 MB; each upload is under the 5 MB upload limit
		byte[] data = new byte[3 * 1024 * 1024];
		assertEquals("info/fileuploadsus.html", JettyFixture.multipart("mailmain?type=file_upload", "file", "us-q1.bin",
				data, "curpath", "/").target());
		try {
			assertEquals("info/fmnospace.html", JettyFixture.multipart("mailmain?type=file_upload", "file", "us-q2.bin",
					data, "curpath", "/").target());
			assertNull(file(netDisk(), "us-q2.bin"));
		} finally {
			// Runs even when the refusal check fails, so the first 3 MB file does not use up quota
			// for later tests.
			dropFile("us-q1.bin");
		}
	}
}
