/*
 * Runs the account, profile, signature, group, domain and backup actions with authentication held
 * in database tables, then queries the tables with SQL to see what each action wrote. Setup
 * removes rows of earlier runs, rebuilds postmaster@root's rows from its files so the admin login
 * works, and creates the domain most tests use. Teardown repeats the cleanup and the reseed,
 * because the profile test rewrites postmaster's rows. `sql` and `one` open a pooled connection
 * per call and bind every parameter as a string.
 */
package com.dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvetix.JettyFixture;
import com.dorvetix.JettyFixture.Resp;
import com.dorvetix.api.remote.Env;
import com.dorvetix.api.remote.R_UserAccount;
import com.dorvetix.util.Password;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserAccountList;
import com.dorvetix.util.UserProfile;
import com.dorvetix.util.UserSignature;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of USER_AUTH_TYPE=AUTHCENTER against MariaDB (pom.xml runs this class in a JVM of its
 * own with that setting). Domains of this class end in .actest; postmaster@root's rows are made
 * from its files before and after.
 */
public class AuthCenterTest {
	/**
	 * Main test domain; its .actest suffix puts its rows in the set `clean` deletes.
	 */
	static final String DOM = "one.actest";

	@BeforeClass
	public static void up() throws Exception {
		JettyFixture.start();
		// The auth type is checked only after a first request has gone through mailmain.
		JettyFixture.get("mailmain?type=index");
		assertEquals("AUTHCENTER", MailMain.m_tmc.USER_AUTH_TYPE);
		// Cleanup runs before any insert, so rows left by an earlier run cannot make the domain or
		// account inserts collide.
		clean();
		seedPostmaster();
		newDomain(DOM);
	}

	@AfterClass
	public static void down() throws Exception {
		clean();
		seedPostmaster();
	}

	@Test
	public void loginReadsTheAccountTable() throws Exception {
		// The admin login's landing page is maintmain.html. Ordinary users land on main.html, as
		// the next login shows.
		assertEquals("maintmain.html", JettyFixture.login().target());
		// a user with a row and no files at all
		sql("insert into account(domain,username,tpassword,usertype,enable_webaccess) values(?,?,?,?,?)",
				DOM, "aclogin", Password.encode("loginpw"), "U", "true");
		JettyFixture.cookie = "";
		Resp r = JettyFixture.post("mailmain?type=login", "uid", "aclogin", "pwd", "loginpw", "domain", DOM);
		assertEquals("main.html", r.target());
	}

	@Test
	public void changepwdUpdatesTheRow() throws Exception {
		JettyFixture.login();
		Resp r = JettyFixture.post("mailmain?type=changepwd", "oldpassword", "postmaster", "newpassword1", "acpw", "newpassword2", "acpw");
		assertEquals("info/cpsuccess.html", r.target());
		// The column holds Password.encode's output, not the plain password.
		assertEquals(Password.encode("acpw"), one("select tpassword from account where domain='root' and username='postmaster'"));
		// Sets the password back so the fixture's admin login keeps working for the tests that
		// follow.
		r = JettyFixture.post("mailmain?type=changepwd", "oldpassword", "acpw", "newpassword1", "postmaster", "newpassword2", "postmaster");
		assertEquals("info/cpsuccess.html", r.target());
		assertEquals(Password.encode("postmaster"), one("select tpassword from account where domain='root' and username='postmaster'"));
	}

	@Test
	public void profileInsertsTheRowOfTheUserAndItsSignatures() throws Exception {
		// Without an existing profile row, the save below has to insert one rather than update it.
		sql("delete from profile where domain='root' and username='postmaster'");
		JettyFixture.login();
		Resp r = JettyFixture.post("mailmain?type=profile", "first_name", "Pat", "city", "Lyon", "items", "30",
				"signtitle1", "work", "sign1", "Pat at work", "signtitle2", "home", "sign2", "Pat", "signtitle3", "", "sign3", "");
		assertEquals("info/spsuccess.html", r.target());
		assertEquals("Pat|Lyon|30", one("select concat(first_name,'|',city,'|',items) from profile where domain='root' and username='postmaster'"));
		assertEquals("Pat at work", one("select content from signature where domain='root' and username='postmaster' and name='work'"));
		// The third signature has an empty title and content, yet it is stored too, giving 3 rows.
		assertEquals("3", one("select count(*) from signature where domain='root' and username='postmaster'"));
		// a title too long for its column fails the save, and the stored signatures stay
		assertEquals("info/error.html", JettyFixture.post("mailmain?type=profile", "items", "30", "signtitle1", "t".repeat(300), "sign1", "x").target());
		// The failed save leaves the earlier "work" signature in place.
		assertEquals("Pat at work", one("select content from signature where domain='root' and username='postmaster' and name='work'"));
	}

	@Test
	public void msaveuserNewAndEdit() throws Exception {
		JettyFixture.login();
		assertEquals("info/suasuccess.html", saveUser("new", DOM, "acuser", "pw1", "Ann", "50").target());
		assertEquals(Password.encode("pw1") + "|U|50", one("select concat(tpassword,'|',usertype,'|',max_mailbox_size) from account where domain=? and username=?", DOM, "acuser"));
		assertEquals("Ann", one("select first_name from profile where domain=? and username=?", DOM, "acuser"));
		// The home folder with its Maildir is still created on disk, but no account.xml is
		// written, since the account lives in the table.
		assertTrue(new File(JettyFixture.root(), "accounts/" + DOM + "/acuser/Maildir/new").isDirectory());
		assertFalse(new File(JettyFixture.root(), "accounts/" + DOM + "/acuser/account.xml").exists());

		assertEquals("info/suasuccess.html", saveUser("edit", DOM, "acuser", "pw2", "Bob", "70").target());
		assertEquals(Password.encode("pw2") + "|U|70", one("select concat(tpassword,'|',usertype,'|',max_mailbox_size) from account where domain=? and username=?", DOM, "acuser"));
		assertEquals("Bob", one("select first_name from profile where domain=? and username=?", DOM, "acuser"));
	}

	@Test
	public void msavedomainNewAndEdit() throws Exception {
		JettyFixture.login();
		Resp r = saveDomain("new", "two.actest", "smtp.two.actest", "5", "1");
		assertEquals("info/susuccess.html", r.target());
		assertEquals("smtp.two.actest|5|1", one("select concat(helodomain,'|',users,'|',state) from domains where name='two.actest'"));
		assertTrue(new File(JettyFixture.root(), "accounts/two.actest").isDirectory());

		r = saveDomain("edit", "two.actest", "mx.two.actest", "7", "2");
		assertEquals("info/susuccess.html", r.target());
		assertEquals("mx.two.actest|7|2", one("select concat(helodomain,'|',users,'|',state) from domains where name='two.actest'"));
		// Editing updates the one row in place; it does not add a second row for the name.
		assertEquals("1", one("select count(*) from domains where name='two.actest'"));
	}

	@Test
	public void msaveusergroupWritesTheGroupRow() throws Exception {
		JettyFixture.login();
		Resp r = JettyFixture.post("mailmain?type=msaveusergroup", "subtype", "new", "username", "acgroup", "domain", DOM,
				"first_name", "Team", "password", "gpw", "enable", "true", "max_mailbox_size", "10",
				"realname", "The team", "receivecond", "all", "remaincopy", "true", "replacercpt", "false", "users", "a@one.actest,b@one.actest");
		assertEquals("info/sgasuccess.html", r.target());
		// A group is stored in the account table with usertype G, and its own fields go into
		// tgroup.
		assertEquals("G", one("select usertype from account where domain=? and username='acgroup'", DOM));
		assertEquals("The team|true|false|a@one.actest,b@one.actest",
				one("select concat(realname,'|',remaincopy,'|',replacercpt,'|',users) from tgroup where domain=? and username='acgroup'", DOM));
	}

	@Test
	public void domainAdminDeleteRemovesTheDomainsRows() throws Exception {
		JettyFixture.login();
		newDomain("three.actest");
		assertEquals("info/suasuccess.html", saveUser("new", "three.actest", "acu", "pw", "U3", "10").target());
		// The group and signature rows are inserted by hand, so the delete has to clear tables
		// that the form save did not fill.
		sql("insert into tgroup(domain,username,realname) values('three.actest','acg','g')");
		sql("insert into signature(domain,username,name,content) values('three.actest','acu','s','c')");

		DomainAdmin.delete(new String[] { "three.actest" });
		assertEquals("0", one("select count(*) from domains where name='three.actest'"));
		assertEquals("0|0|0|0", one("select concat((select count(*) from account where domain='three.actest'),'|',"
				+ "(select count(*) from profile where domain='three.actest'),'|',(select count(*) from signature where domain='three.actest'),'|',"
				+ "(select count(*) from tgroup where domain='three.actest'))"));
		assertFalse(new File(JettyFixture.root(), "accounts/three.actest").exists());
	}

	@Test
	public void restoredBackupPutsTheSignaturesBackIntoTheTable() throws Exception {
		JettyFixture.login();
		newDomain("five.actest");
		assertEquals("info/suasuccess.html", saveUser("new", "five.actest", "acbk", "pw", "Bk", "10").target());
		sql("insert into signature(domain,username,name,content) values('five.actest','acbk','work','Bk at work')");
		// The finally block removes the backup file even when an assertion fails.
		try {
			assertEquals("info/backupsus.html", JettyFixture.post("mailmain?type=mnewbackup", "filename", "ac-bk.zip", "address", "true", "mail", "true").target());
			sql("delete from signature where domain='five.actest'");
			assertEquals("info/restoresus.html", JettyFixture.post("mailmain?type=mrestorebackup", "filename", "ac-bk.zip").target());
			assertEquals("Bk at work", one("select content from signature where domain='five.actest' and username='acbk' and name='work'"));
			// The restore puts the signature into the table and writes no signature.xml into the
			// home folder.
			assertFalse(new File(JettyFixture.root(), "accounts/five.actest/acbk/signature.xml").exists());
		} finally {
			BackupAdmin.delete("ac-bk.zip");
		}
	}

	@Test
	public void deleteUserRemovesTheRowsAndHome() throws Exception {
		JettyFixture.login();
		assertEquals("info/suasuccess.html", saveUser("new", DOM, "acdel1", "pw", "D1", "10").target());
		UserAccountAdmin.deleteUser(DOM, new String[] { "acdel1@" + DOM });
		assertUserGone("acdel1");
	}

	@Test
	public void deleteUserFromNameRemovesTheRowsAndHome() throws Exception {
		JettyFixture.login();
		assertEquals("info/suasuccess.html", saveUser("new", DOM, "acdel2", "pw", "D2", "10").target());
		UserAccountAdmin.deleteUserFromName(DOM, new String[] { "acdel2" });
		assertUserGone("acdel2");
	}

	@Test
	public void userAccountListReadsTheDomainsRows() throws Exception {
		// Name and usertype pairs, read two at a time; the loop steps by 2.
		String[] users = { "acl1", "U", "acl2", "U", "aclg", "G" };
		for (int i = 0; i < users.length; i += 2)
			sql("insert into account(domain,username,tpassword,usertype,max_mailbox_size) values('four.actest',?,'',?,5)", users[i], users[i + 1]);
		UserAccountList ual = new UserAccountList();
		ual.init(MailMain.s_config.getMailDirPath(), "four.actest", 0, "", -1, -1, -1);
		// The total of 3 counts the group. The current total of 2 and the list hold only the two U
		// accounts, in name order.
		assertEquals(3, ual.m_iTotalUser);
		assertEquals(2, ual.m_iCurTotalUser);
		assertEquals(2, ual.alUserAccount.size());
		assertEquals("acl1", ((UserAccount) ual.alUserAccount.get(0)).username);
		assertEquals("acl2", ((UserAccount) ual.alUserAccount.get(1)).username);
	}

	@Test
	public void apiCreateUserAccountWritesTheRows() throws Exception {
		R_UserAccount r = new R_UserAccount();
		r.m_useraccount = new UserAccount();
		r.m_useraccount.username = "acapi";
		r.m_useraccount.m_domain = DOM;
		r.m_useraccount.password = "apipw";
		r.m_useraccount.enable = "true";
		r.m_useraccount.enable_webaccess = "true";
		r.m_useraccount.max_mailbox_size = 20;
		r.m_useraccount.m_UserProfile = new UserProfile();
		r.m_useraccount.m_UserProfile.city = "Oslo";
		r.m_useraccount.m_UserProfile.items = 25;
		// Remote client pointed at the fixture's mailmain with the admin credentials.
		Env env = Env.getEnv("http://127.0.0.1:" + JettyFixture.port + "/mailmain", "admin", "admin");
		assertEquals(0, R_UserAccount.createUserAccount(env, r));
		assertEquals(Password.encode("apipw") + "|U|20", one("select concat(tpassword,'|',usertype,'|',max_mailbox_size) from account where domain=? and username='acapi'", DOM));
		assertEquals("acapi|Oslo|25", one("select concat(first_name,'|',city,'|',items) from profile where domain=? and username='acapi'", DOM));
	}

	/**
	 * Both counts are read in one query, so a single "0|0" shows that no account row and no
	 * profile row remain; the home folder must be gone too.
	 */
	static void assertUserGone(String user) throws Exception {
		assertEquals("0|0", one("select concat((select count(*) from account where domain=? and username=?),'|',"
				+ "(select count(*) from profile where domain=? and username=?))", DOM, user, DOM, user));
		assertFalse(new File(JettyFixture.root(), "accounts/" + DOM + "/" + user).exists());
	}

	/**
	 * Saves a user through the admin form with every service enabled. Subtype "new" creates the
	 * account and "edit" changes it.
	 */
	static Resp saveUser(String subtype, String domain, String user, String pw, String firstName, String size) throws Exception {
		return JettyFixture.post("mailmain?type=msaveuser", "subtype", subtype, "username", user, "domain", domain,
				"usertype", "U", "first_name", firstName, "password", pw, "enable", "true", "enable_smtp", "true",
				"enable_pop3", "true", "enable_webaccess", "true", "max_mailbox_size", size, "max_mailbox_msgs", "100",
				"fm_size", "5", "fm_enable", "true");
	}

	/**
	 * Saves a domain through the admin form, with no total size limit and a per-mailbox size of
	 * 10.
	 */
	static Resp saveDomain(String subtype, String domain, String helo, String users, String state) throws Exception {
		return JettyFixture.post("mailmain?type=msavedomain", "subtype", subtype, "domain", domain, "helodomain", helo,
				"users", users, "state", state, "total_mailbox_size", "-1", "enable", "true", "max_mailbox_size", "10");
	}

	/** A domain row and folder made by the program's Domain, open to any number of users and any size. */
	static void newDomain(String name) throws Exception {
		Domain dm = new Domain();
		dm.DomainName = name;
		dm.iUsers = -1;
		dm.total_mailbox_size = -1;
		dm.makeDomain();
		dm.mysqlSaveInsert(true);
	}

	/** postmaster@root's rows made from its files by the program's own saves. */
	static void seedPostmaster() throws Exception {
		// Loads postmaster's account, profile and module files, then writes the profile and
		// account to the tables through the program's own save.
		String home = JettyFixture.root().getPath() + "/accounts/root/postmaster/";
		UserAccount ua = new UserAccount();
		ua.m_domain = "root";
		ua.init(home + "account.xml", home + "profile.xml", home + "module.xml");
		ua.saveProfile(false, true);
		UserSignature us = new UserSignature();
		us.mysqlInit("root", "postmaster");
		// Whatever mysqlInit loaded is dropped, so only the signatures read from signature.xml are
		// saved.
		us.h_signature.clear();
		us.init(home + "signature.xml");
		us.mysqlSave();
	}

	/**
	 * Deletes every .actest row from the four tables keyed by domain, and from domains, which is
	 * keyed by name. Root's rows are not touched, and reseeding restores them.
	 */
	static void clean() throws Exception {
		String[] tables = { "account", "profile", "signature", "tgroup" };
		for (int i = 0; i < tables.length; i++)
			sql("delete from " + tables[i] + " where domain like '%.actest'");
		sql("delete from domains where name like '%.actest'");
	}

	static void sql(String sql, String... args) throws Exception {
		// Each call takes its own connection from the pool and closes it in finally, even when the
		// statement fails.
		Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < args.length; i++)
				ps.setString(i + 1, args[i]);
			ps.executeUpdate();
		} finally {
			conn.close();
		}
	}

	/** The first column of the first row, or null. */
	static String one(String sql, String... args) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < args.length; i++)
				ps.setString(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			// Only the first column of the first row is read, and later rows are ignored.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			conn.close();
		}
	}
}
