/*
 * Drives the address-book actions of mailmain over HTTP as the logged-in admin, then opens the
 * stored book directly through AddressList to check the result. A fresh admin login runs before
 * each test. Tests remove the entries they make and save the book, so names do not pile up across
 * runs. Some deletes and imported entries stay in postmaster's personal book.
 */
package com.dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorvetix.JettyFixture;
import com.dorvetix.addressbook.Address;
import com.dorvetix.addressbook.AddressFolder;
import com.dorvetix.addressbook.AddressList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs of the address book: saveaddr, deladdr, deladdrfolder, savemailaddr, inaddr. */
public class AddressBookTest {
	@BeforeClass
	public static void up() throws Exception {
		JettyFixture.start();
	}

	@Before
	public void login() throws Exception {
		JettyFixture.login();
	}

	/**
	 * Opens one of the three books. "public" has no domain and no user, "domain" is root's book
	 * with no user, and "personal" is postmaster's book in root.
	 */
	static AddressList book(String type) {
		AddressList al = new AddressList();
		al.init(type.equals("public") ? null : "root", type.equals("personal") ? "postmaster" : null, type);
		return al;
	}

	/**
	 * Saves one entry with a fixed city of Oslo and returns the info page reached. A username is
	 * sent only for the personal book, matching how `book` opens it.
	 */
	static String save(String type, String name, String email) throws Exception {
		return JettyFixture.post("mailmain?type=saveaddr", "foldertype", type, "domain", "root", "username",
				type.equals("personal") ? "postmaster" : "", "name", name, "users", email, "city", "Oslo").target();
	}

	@Test
	public void saveaddrAddsAndEditsInEachBook() throws Exception {
		String[] types = { "public", "domain", "personal" };
		for (int i = 0; i < types.length; i++) {
			String name = "ab-save-" + types[i];
			assertEquals("info/addrsus.html", save(types[i], name, "old@x.org"));
			// Saving the same name again edits the entry. After one deletion, no entry by that
			// name is left under "/", so the second save did not add a duplicate.
			assertEquals("info/addrsus.html", save(types[i], name, "new@x.org"));
			AddressList al = book(types[i]);
			Address a = al.findAddress_idname(name, "/");
			assertEquals("new@x.org", a.EmailAddress);
			assertEquals("Oslo", a.City);
			al.delAddress_id(a.m_id);
			assertNull(al.findAddress_idname(name, "/"));
			// Saves the book with the test entry removed.
			al.save();
		}
	}

	@Test
	public void saveaddrRefusesAnEmptyName() throws Exception {
		assertEquals("info/addrnameempty.html", save("personal", "", "a@x.org"));
	}

	@Test
	public void deladdrRemovesTheGivenIds() throws Exception {
		save("public", "ab-del-1", "d1@x.org");
		save("public", "ab-del-2", "d2@x.org");
		save("public", "ab-del-3", "d3@x.org");
		AddressList al = book("public");
		// deladdr takes several ids in one field, separated by ";".
		String ids = al.findAddress_idname("ab-del-1", "/").m_id + ";" + al.findAddress_idname("ab-del-2", "/").m_id;
		assertEquals("info/addrdelsus.html", JettyFixture.post("mailmain?type=deladdr", "foldertype", "public", "addressid", ids).target());
		al = book("public");
		assertNull(al.findAddress_idname("ab-del-1", "/"));
		assertNull(al.findAddress_idname("ab-del-2", "/"));
		Address a = al.findAddress_idname("ab-del-3", "/");
		al.delAddress_id(a.m_id);
		// The third entry was not named in the request and is still there to delete, so deladdr
		// removed only the given ids.
		al.save();
	}

	@Test
	public void deladdrfolderRemovesTheFolderAndItsEntries() throws Exception {
		AddressList al = book("personal");
		AddressFolder af = new AddressFolder();
		// Ids come from the book itself so the folder and the address do not collide with existing
		// ids.
		af.m_id = al.createId();
		af.Name = "ab-folder";
		al.alFolder.add(af);
		Address a = new Address();
		a.m_id = al.createId();
		a.Name = "ab-in-folder";
		// Files the address under the new folder's id, not under "/", which is why the lookups
		// below pass af.m_id.
		al.addAddress_id(a, af.m_id);
		al.save();
		assertEquals("ab-in-folder", book("personal").findAddress_idname("ab-in-folder", af.m_id).Name);

		assertEquals("info/addrdelfoldersus.html",
				JettyFixture.post("mailmain?type=deladdrfolder", "subtype", "personal", "foldername", "ab-folder").target());
		al = book("personal");
		assertNull(al.findAddressFolder_id(af.m_id));
		// The entry inside the folder is gone as well, not just the folder.
		assertNull(al.findAddress_idname("ab-in-folder", af.m_id));
	}

	@Test
	public void savemailaddrAddsEachSender() throws Exception {
		// the link msgmain.jsp offers carries the From text of the shown mail
		assertEquals("info/savemailaddrsus.html", JettyFixture.post("mailmain?type=savemailaddr",
				"mailaddr", "\"ab Bob\" <ab-bob@y.org>, ab-carol@z.org").target());
		AddressList al = book("personal");
		// The stored address keeps the quoted display form. The entry's name comes from the
		// display text "ab Bob", while for the bare address it comes from the part before "@".
		assertEquals("\"ab Bob\" <ab-bob@y.org>", al.findAddress_idname("ab Bob", "/").EmailAddress);
		assertEquals("ab-carol@z.org", al.findAddress_idname("ab-carol", "/").EmailAddress);
	}

	@Test
	public void inaddrImportsNameAndEmailLines() throws Exception {
		// Three CSV lines: a name and address, a name with text that is not an address, which is
		// skipped, and an empty name, for which "ab-eve" is taken from the address.
		byte[] csv = "ab-dan,ab-dan@d.org\r\nab-skip,no address\r\n,ab-eve@e.org\r\n".getBytes("UTF-8");
		assertEquals("info/addrsus.html",
				JettyFixture.multipart("mailmain?type=inaddr", "file", "book.csv", csv, "charset", "UTF-8").target());
		AddressList al = book("personal");
		assertEquals("ab-dan@d.org", al.findAddress_idname("ab-dan", "/").EmailAddress);
		assertEquals("ab-eve@e.org", al.findAddress_idname("ab-eve", "/").EmailAddress);
		assertNull(al.findAddress_idname("ab-skip", "/"));
	}
}
