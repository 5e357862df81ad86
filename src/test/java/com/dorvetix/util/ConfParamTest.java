package com.dorvetix.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

public class ConfParamTest {

	private static File write(String content, String charset) throws Exception {
		File f = File.createTempFile("conf", ".xml");
		f.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(content.getBytes(charset));
		fos.close();
		return f;
	}

	// account.xml as UserAccount.getXML writes it (version-less declaration, values unescaped) is read back by init
	@Test
	public void accountXmlRoundTrip() throws Exception {
		UserAccount ua = new UserAccount();
		ua.username = "tom&jerry";
		ua.password = "p<w>&\u5bc6";
		ua.enable_sms = "true";
		ua.max_mailbox_size = 20;
		ua.ModifyTime = new Date(1234567890123L);
		String xml = ua.getXML();
		assertTrue(xml.startsWith("<?xml encoding=\""));
		UserAccount rd = new UserAccount();
		rd.init(write(xml, SysConts.New_FileCharSet).getPath());
		assertEquals("tom&jerry", rd.username);
		assertEquals("p<w>&\u5bc6", rd.password);
		assertEquals("true", rd.enable_sms);
		assertEquals(20, rd.max_mailbox_size);
		assertEquals(1234567890123L, rd.ModifyTime.getTime());
	}

	// folder.xml as FolderAdmin.save writes it: repeated elements with attributes, read the way MessageAdmin does
	@Test
	public void folderXmlAttributesAndPaths() throws Exception {
		String xml = "<?xml encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n<folderlist>\r\n"
				+ "   <folder folderindex=\"1\" foldercode=\"new\" foldername=\"\u6536\u4ef6\u7bb1\"/>\r\n"
				+ "   <folder folderindex=\"2\" foldercode=\"f1\" foldername=\"work\" imapname=\"Work\"  sub=\"true\"/>\r\n"
				+ "</folderlist>\r\n";
		ConfParam cf = new ConfParam();
		assertEquals(0, cf.Open(write(xml, SysConts.New_FileCharSet).getPath()));
		Vector v = cf.GetParamVt("folderlist.folder");
		assertEquals(2, v.size());
		Param p0 = (Param) v.get(0), p1 = (Param) v.get(1);
		assertEquals("\u6536\u4ef6\u7bb1", p0.getAttribte("foldername"));
		assertNull(p0.getAttribte("imapname"));
		assertEquals("Work", p1.getAttribte("imapname"));
		assertEquals("true", p1.getAttribte("sub"));
		assertEquals(0, cf.GetParamVt("folderlist.folder.x").size());
		assertNull(cf.GetParamString("folderlist.none"));
		assertEquals(1, cf.Open(new File(System.getProperty("java.io.tmpdir"), "no-such-conf.xml").getPath()));
	}

	// the declared charset is honoured; nested values and markup inside a value survive
	@Test
	public void declaredCharsetAndNestedValues() throws Exception {
		String xml = "<?xml encoding=\"GBK\"?>\r\n<signature>\r\n   <sign name=\"\u7b7e\u540d\">\r\nHi <b>\u4f60\u597d</b>&nbsp;!\r\n   </sign>\r\n"
				+ "<general><items>15</items></general></signature>\r\n";
		ConfParam cf = new ConfParam();
		assertEquals(0, cf.Open(write(xml, "GBK").getPath()));
		Param p = (Param) cf.GetParamVt("signature.sign").get(0);
		assertEquals("\u7b7e\u540d", p.getAttribte("name"));
		assertEquals("Hi <b>\u4f60\u597d</b>&nbsp;!", p.ParamValue);
		assertEquals("15", cf.GetParamString("signature.general.items"));
		assertEquals(0, cf.OpenString("<response><result>0</result></response>"));
		assertEquals("0", cf.GetParamString("response.result"));
		assertEquals(1, cf.OpenString("<response><result>"));
	}
}
