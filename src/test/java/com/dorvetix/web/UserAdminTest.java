/*
 * Creates and edits domains, users and groups, and runs self-registration, through the admin and
 * registration requests of MailMain, then checks the results through the admin classes, fresh list
 * loads and the account directories. Small helpers build the form posts. loginAs and regPage clear
 * the fixture's cookie, so a test calls JettyFixture.login again before more admin posts. The
 * per-test postmaster login in the setup gives each test an admin session to start with. Each test
 * works in its own uat- domain or removes the root accounts it made, since the data stays for the
 * rest of the run.
 */
package com.dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvetix.JettyFixture;
import com.dorvetix.JettyFixture.Resp;
import com.dorvetix.task.AllTask;
import com.dorvetix.task.RegTask;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserAccountList;
import com.dorvetix.util.UserSpace;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Users, domains, groups and registration, as the admin and registration pages run them. */
public class UserAdminTest {
	/**
	 * The accounts directory under the fixture root, with one directory per domain and one per
	 * user below it.
	 */
	static File accounts;

	@BeforeClass
	public static void up() throws Exception {
		JettyFixture.start();
		accounts = new File(JettyFixture.root(), "accounts");
	}

	/**
	 * Runs before every test, since several tests end on another user's session.
	 */
	@Before
	public void asPostmaster() throws Exception {
		JettyFixture.login();
	}

	/**
	 * Posts a domain form with the given subtype, user limit and total mailbox size; it also
	 * carries user settings such as enable flags and a mailbox size of 50.
	 */
	static Resp domain(String subtype, String name, int users, int total) throws Exception {
		return JettyFixture.post("mailmain?type=msavedomain", "subtype", subtype, "domain", name, "helodomain", "",
				"users", String.valueOf(users), "total_mailbox_size", String.valueOf(total), "state", "1",
				"enablereg", "true", "enable", "true", "enable_webaccess", "true", "max_mailbox_size", "50",
				"max_mailbox_msgs", "-1");
	}

	/**
	 * Posts a user form; size sets max_mailbox_size, and the message limit 40 and fm_size 3 are
	 * fixed for the later checks.
	 */
	static Resp user(String subtype, String domain, String name, String pwd, int size) throws Exception {
		return JettyFixture.post("mailmain?type=msaveuser", "subtype", subtype, "domain", domain, "username", name,
				"password", pwd, "usertype", "U", "first_name", name + "-first", "enable", "true",
				"enable_webaccess", "true", "max_mailbox_size", String.valueOf(size), "max_mailbox_msgs", "40",
				"fm_size", "3", "fm_enable", "true", "wm_viewsrc", "true");
	}

	/**
	 * Clears the cookie so the login opens a new session; the caller's admin session is lost.
	 */
	static Resp loginAs(String uid, String pwd, String domain) throws Exception {
		JettyFixture.cookie = "";
		return JettyFixture.post("mailmain?type=login", "uid", uid, "pwd", pwd, "domain", domain);
	}

	@Test
	public void msavedomainNewEditAndDelete() throws Exception {
		// The name is stored lower-cased: "UAT-Dom.test" becomes uat-dom.test, and posting new for
		// it again fails with sdfail.
		assertEquals("info/susuccess.html", domain("new", "UAT-Dom.test", 5, 1000).target());
		Domain d = DomainAdmin.getDomain("uat-dom.test");
		assertEquals("uat-dom.test", d.DomainName);
		assertEquals(5, d.iUsers);
		assertTrue(new File(accounts, "uat-dom.test").isDirectory());
		assertEquals("info/sdfail.html", domain("new", "uat-dom.test", 5, 1000).target());

		// An edit given the name in other case still finds the domain; helodomain is lower-cased
		// and state 2 reads back as STATE_DISABLE.
		Resp r = JettyFixture.post("mailmain?type=msavedomain", "subtype", "edit", "domain", "UAT-DOM.Test",
				"helodomain", "MX.uat-dom.test", "users", "7", "total_mailbox_size", "2000", "state", "2");
		assertEquals("info/susuccess.html", r.target());
		// A DomainList loaded anew from the domains path shows the edit was written to disk.
		DomainList dl = new DomainList();
		dl.init(MailMain.s_config.getDomainsPath(), "");
		d = dl.find("uat-dom.test");
		assertEquals("uat-dom.test", d.DomainName);
		assertEquals(7, d.iUsers);
		assertEquals(2000, d.total_mailbox_size);
		assertEquals("mx.uat-dom.test", d.HeloDomain);
		assertEquals(Domain.STATE_DISABLE, d.iState);

		// Deleting removes the entry and the account directory, and leaves root.
		DomainAdmin.delete(new String[] { "uat-dom.test" });
		assertNull(DomainAdmin.getDomain("uat-dom.test"));
		assertFalse(new File(accounts, "uat-dom.test").exists());
		assertNotNull(DomainAdmin.getDomain("root"));
	}

	@Test
	public void msaveuserNewAndEditThenTheUserLogsIn() throws Exception {
		domain("new", "uat-user.test", -1, -1);
		assertEquals("info/suasuccess.html", user("new", "uat-user.test", "uat-ann", "p1", 100).target());
		// A second new post for the same name is refused with userexist.
		assertEquals("info/userexist.html", user("new", "uat-user.test", "uat-ann", "p1", 100).target());
		UserAccount ua = UserAccountAdmin.getUserAccount("uat-user.test", "uat-ann");
		assertEquals("p1", ua.password);
		assertEquals(100, ua.max_mailbox_size);
		assertEquals("uat-ann-first", ua.m_UserProfile.first_name);
		assertEquals(3, ua.m_UserModule.fm_size);
		assertTrue(new File(accounts, "uat-user.test/uat-ann/Maildir/new").isDirectory());

		// An edit given "UAT-Ann" changes uat-ann; after it only the new password logs in.
		assertEquals("info/suasuccess.html", user("edit", "uat-user.test", "UAT-Ann", "p2", 200).target());
		ua = UserAccountAdmin.getUserAccount("uat-user.test", "uat-ann");
		assertEquals("p2", ua.password);
		assertEquals(200, ua.max_mailbox_size);
		assertEquals("main.html", loginAs("uat-ann", "p2", "uat-user.test").target());
		assertEquals("info/loginfail.html", loginAs("uat-ann", "p1", "uat-user.test").target());
	}

	@Test
	public void domainLimitsRefuseNewUsers() throws Exception {
		// With a limit of one user, the second is refused and no directory is made for it.
		domain("new", "uat-lim.test", 1, -1);
		assertEquals("info/suasuccess.html", user("new", "uat-lim.test", "uat-one", "p", 10).target());
		assertEquals("info/moreusers.html", user("new", "uat-lim.test", "uat-two", "p", 10).target());
		assertFalse(new File(accounts, "uat-lim.test/uat-two").exists());

		// Total size 150: 100 then 100 would make 200 and is refused, while 100 plus 50 makes
		// exactly 150 and is accepted; uat-one at 500 gives 550, at 90 gives 140.
		domain("new", "uat-size.test", -1, 150);
		assertEquals("info/suasuccess.html", user("new", "uat-size.test", "uat-one", "p", 100).target());
		assertEquals("info/moresize.html", user("new", "uat-size.test", "uat-two", "p", 100).target());
		assertFalse(new File(accounts, "uat-size.test/uat-two").exists());
		assertEquals("info/suasuccess.html", user("new", "uat-size.test", "uat-two", "p", 50).target());
		// an edit counts the account's new size in place of its old one
		assertEquals("info/moresize.html", user("edit", "uat-size.test", "uat-one", "p", 500).target());
		assertEquals("info/suasuccess.html", user("edit", "uat-size.test", "uat-one", "p", 90).target());
	}

	@Test
	public void msavepatchuserSetsEveryAccountOfTheDomain() throws Exception {
		domain("new", "uat-patch.test", -1, -1);
		user("new", "uat-patch.test", "uat-p1", "p", 10);
		user("new", "uat-patch.test", "uat-p2", "p", 10);
		// One post sets mailbox size and message limit on every account of the domain.
		Resp r = JettyFixture.post("mailmain?type=msavepatchuser", "domain", "uat-patch.test", "max_mailbox_size", "25",
				"max_mailbox_msgs", "35");
		assertEquals("info/patchsus.html", r.target());
		for (String u : new String[] { "uat-p1", "uat-p2" }) {
			UserAccount ua = UserAccountAdmin.getUserAccount("uat-patch.test", u);
			assertEquals(25, ua.max_mailbox_size);
			assertEquals(35, ua.max_mailbox_msgs);
		}
	}

	@Test
	public void mresetuserspaceRecountsTheMaildir() throws Exception {
		domain("new", "uat-space.test", -1, -1);
		user("new", "uat-space.test", "uat-sp", "p", 10);
		File home = new File(accounts, "uat-space.test/uat-sp");
		Files.write(new File(home, "Maildir/cur/1.uat").toPath(), new byte[3000]);
		// usedspace gets content that differs from what the Maildir holds, so the reset must
		// replace it.
		Files.write(new File(home, "usedspace").toPath(), new byte[] { 0, 0, 0, 9, 99, 0, 0, 0 });
		// Counts files across all Maildir folders, including the welcome mail if one was
		// delivered.
		int msgs = 0;
		for (File folder : new File(home, "Maildir").listFiles())
			msgs += folder.list().length;

		Resp r = JettyFixture.post("mailmain?type=mresetuserspace", "domain", "uat-space.test", "username", "uat-sp");
		assertEquals("info/resetuserspacesus.html", r.target());
		UserSpace us = UserAccountAdmin.getUserSpace(new File(home, "usedspace").getPath());
		assertEquals(msgs, us.iMsgNum);
		// The size is only checked within 2 to 9, for the 3000 bytes written plus any mail already
		// there.
		assertTrue(us.iUsedSize >= 2 && us.iUsedSize < 10);
	}

	@Test
	public void msaveusergroupNewAndEditAtTheUserLimit() throws Exception {
		// The user limit is 1, so the group is the domain's only account.
		domain("new", "uat-grp.test", 1, -1);
		String[] group = { "password", "g", "enable", "true", "max_mailbox_size", "10", "max_mailbox_msgs", "10",
				"realname", "Team", "remaincopy", "true", "replacercpt", "false" };
		// A group has usertype G and keeps its member addresses as one comma-separated string.
		Resp r = JettyFixture.post("mailmain?type=msaveusergroup", concat(group, "subtype", "new", "domain",
				"uat-grp.test", "username", "uat-team", "users", "a@uat-grp.test,b@uat-grp.test"));
		assertEquals("info/sgasuccess.html", r.target());
		UserAccount ua = UserAccountAdmin.getUserAccount("uat-grp.test", "uat-team");
		assertEquals("G", ua.usertype);
		assertEquals("a@uat-grp.test,b@uat-grp.test", ua.m_Group.users);
		assertEquals("true", ua.m_Group.remaincopy);

		// the domain holds one account, the group itself: an edit must not count it again
		r = JettyFixture.post("mailmain?type=msaveusergroup", concat(group, "subtype", "edit", "domain",
				"uat-grp.test", "username", "uat-team", "users", "c@uat-grp.test"));
		assertEquals("info/sgasuccess.html", r.target());
		assertEquals("c@uat-grp.test", UserAccountAdmin.getUserAccount("uat-grp.test", "uat-team").m_Group.users);
	}

	/**
	 * Returns a new array holding a's items followed by b's, used to add subtype and names to the
	 * shared group fields.
	 */
	static String[] concat(String[] a, String... b) {
		List l = new ArrayList();
		for (String s : a) l.add(s);
		for (String s : b) l.add(s);
		return (String[]) l.toArray(new String[0]);
	}

	/** Opens the registration page in a new session and returns the code it shows. */
	static String regPage() throws Exception {
		// A new session gets its own code, read from the digits in the page's code element.
		JettyFixture.cookie = "";
		Resp page = JettyFixture.get("reguser.jsp");
		assertEquals(200, page.status);
		Matcher m = Pattern.compile("<b id=\"code\">([0-9]+)</b>").matcher(page.body);
		assertTrue(m.find());
		return m.group(1);
	}

	static Resp register(String code, String username) throws Exception {
		// The domain is sent as "Root"; the account lands in root.
		return JettyFixture.post("mailmain?type=reguser", "username", username, "password", "rp", "domain", "Root",
				"first_name", "Reg", "city", "Town", "randomnumber", code, "agree", "true");
	}

	@Test
	public void reguserThroughTheRegistrationPage() throws Exception {
		String code = regPage();
		// A wrong code is refused, the right one is accepted once, and reusing it for another name
		// is refused.
		assertEquals("info/randnomatch.html", register(code + "1", "uat-reg1").target());
		assertEquals("info/regsus.html", register(code, "uat-reg1").target());
		assertEquals("info/randnomatch.html", register(code, "uat-reg1b").target());
		UserAccount ua = UserAccountAdmin.getUserAccount("root", "uat-reg1");
		assertEquals("Town", ua.m_UserProfile.city);
		assertEquals(100, ua.max_mailbox_size); // the DEFAULT block of domain root
		assertEquals("main.html", loginAs("uat-reg1", "rp", "root").target());
		UserAccountAdmin.deleteUserFromName("root", new String[] { "uat-reg1" });
		// a user name that is also a charset name
		assertEquals("info/regsus.html", JettyFixture.post("mailmain?type=reguser", "username", "latin1", "password", "rp",
				"domain", "root", "first_name", "J\u00f6rg", "randomnumber", regPage()).target());
		assertEquals("J\u00f6rg", UserAccountAdmin.getUserAccount("root", "latin1").m_UserProfile.first_name);
		UserAccountAdmin.deleteUserFromName("root", new String[] { "latin1" });
	}

	@Test
	public void reguserQueuedThenAgreedByTheAdmin() throws Exception {
		File conf = new File(JettyFixture.root(), "conf/webmail.conf");
		byte[] saved = Files.readAllBytes(conf.toPath());
		String id = null, id2 = null;
		try {
			// With direct registration off, each registration is queued as a RegTask and no
			// account directory is made.
			assertEquals("info/sesuccess.html", JettyFixture.post("mailmain?type=savetmc", "WM_REGUSER_DIRECT", "false").target());
			assertEquals("info/regsus.html", register(regPage(), "uat-reg2").target());
			assertEquals("info/regsus.html", register(regPage(), "uat-reg2").target());
			assertFalse(new File(accounts, "root/uat-reg2").exists());
			List ids = new ArrayList();
			// Both registrations of uat-reg2 are queued as separate tasks with their own ids.
			for (Object t : AllTask.m_TMReg.m_alTask)
				if (((RegTask) t).m_ua.username.equals("uat-reg2")) ids.add(((RegTask) t).m_Id);
			assertEquals(2, ids.size());
			id = (String) ids.get(0);
			id2 = (String) ids.get(1);

			JettyFixture.login();
			// Agreeing the first task creates the account with the posted password and removes the
			// task.
			assertEquals("info/regtaskagreesus.html", JettyFixture.post("mailmain?type=mregtaskagree", "id", id).target());
			assertEquals("rp", UserAccountAdmin.getUserAccount("root", "uat-reg2").password);
			assertNull(AllTask.m_TMReg.findTask(id));

			// a plain user approves nothing; a task whose account can't be made stays queued
			assertEquals("main.html", loginAs("uat-reg2", "rp", "root").target());
			assertEquals("info/loginfail.html", JettyFixture.post("mailmain?type=mregtaskagree", "id", id2).target());
			assertNotNull(AllTask.m_TMReg.findTask(id2));
			JettyFixture.login();
			// The account now exists, so agreeing the second task fails with sufail and the task
			// stays.
			assertEquals("info/sufail.html", JettyFixture.post("mailmain?type=mregtaskagree", "id", id2).target());
			assertNotNull(AllTask.m_TMReg.findTask(id2));
		} finally {
			// Removes the leftover task, logs the postmaster in again (the cookie may be the
			// user's), resets the setting in memory and on disk, and deletes the user.
			AllTask.m_TMReg.delTask(new String[] { id2 });
			JettyFixture.login();
			JettyFixture.post("mailmain?type=savetmc", "WM_REGUSER_DIRECT", "true");
			Files.write(conf.toPath(), saved);
			UserAccountAdmin.deleteUserFromName("root", new String[] { "uat-reg2" });
		}
	}

	/**
	 * Collects the user names of a list in its order.
	 */
	static List names(UserAccountList ual) {
		List l = new ArrayList();
		for (Object o : ual.alUserAccount) l.add(((UserAccount) o).username);
		return l;
	}

	@Test
	public void userAccountListSortsAndDeletesRemove() throws Exception {
		domain("new", "uat-list.test", -1, -1);
		user("new", "uat-list.test", "uat-c", "p", 20);
		user("new", "uat-list.test", "uat-a", "p", 30);
		user("new", "uat-list.test", "uat-b", "p", 10);
		String md = MailMain.s_config.getMailDirPath();
		// Sizes are 20 for uat-c, 30 for uat-a and 10 for uat-b; sort 0 gives name order, 2
		// ascending size, and 3 matches the order the accounts were added.
		int[] sorts = { 0, 2, 3 };
		String[] expect = { "[uat-a, uat-b, uat-c]", "[uat-b, uat-c, uat-a]", "[uat-c, uat-a, uat-b]" };
		for (int i = 0; i < sorts.length; i++) {
			UserAccountList ual = new UserAccountList();
			ual.init(md, "uat-list.test", 0, "", -1, -1, sorts[i]);
			assertEquals(expect[i], names(ual).toString());
		}

		// all domains, past a plain file in the mail directory; sorted by domain
		File plain = new File(accounts, "uat-plain.xml");
		// An empty plain file in the accounts directory must be skipped when all domains are
		// listed.
		new FileOutputStream(plain).close();
		try {
			UserAccountList ual = new UserAccountList();
			ual.init(md, "", 0, "", -1, -1, 1);
			int dirs = 0;
			// The total must equal the number of user directories inside all domain directories.
			for (File d : accounts.listFiles())
				if (d.isDirectory()) for (File u : d.listFiles()) if (u.isDirectory()) dirs++;
			assertEquals(dirs, ual.m_iTotalUser);
			assertEquals(ual.alUserAccount.size(), ual.m_iCurTotalUser);
			assertTrue(names(ual).containsAll(java.util.Arrays.asList("postmaster", "uat-a", "uat-b", "uat-c")));
			for (int i = 0; i < ual.alUserAccount.size(); i++) {
				UserAccount ua = (UserAccount) ual.alUserAccount.get(i);
				// Only postmaster of root is flagged as system account, and domains never decrease
				// along the list.
				assertEquals(ua.m_domain.equals("root") && ua.username.equals("postmaster"), ua.beSystemAccount);
				if (i > 0) assertTrue(((UserAccount) ual.alUserAccount.get(i - 1)).m_domain.compareTo(ua.m_domain) <= 0);
			}
			// every type, one page of two over all domains, counting all of them
			UserAccountList all = new UserAccountList(), page = new UserAccountList();
			// The page of two holds two accounts, while its current total counts all accounts the
			// full list returns.
			all.init(md, "", 2, "", -1, -1, -1);
			page.init(md, "", 2, "", 1, 2, -1);
			assertEquals(2, page.alUserAccount.size());
			assertEquals(all.alUserAccount.size(), page.m_iCurTotalUser);
		} finally {
			plain.delete();
		}

		// deleteUser takes full addresses, deleteUserFromName bare names; both delete the account
		// directories and leave uat-c.
		UserAccountAdmin.deleteUser("uat-list.test", new String[] { "uat-a@uat-list.test" });
		UserAccountAdmin.deleteUserFromName("uat-list.test", new String[] { "uat-b" });
		assertFalse(new File(accounts, "uat-list.test/uat-a").exists());
		assertFalse(new File(accounts, "uat-list.test/uat-b").exists());
		assertNotNull(UserAccountAdmin.getUserAccount("uat-list.test", "uat-c"));
	}
}
