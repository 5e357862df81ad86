/*
 * Checks that an account written by UserAccount.getXML, with characters special to XML left as
 * they are in the values, is read back unchanged by UserAccount.init from a temporary file.
 */
package com.dorvetix.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Test;

public class ConfParamTest {

	/**
	 * Writes the text in the given charset to a temporary file that is removed when the JVM exits,
	 * and returns it.
	 */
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
		// A millisecond timestamp, so the round trip has to keep the full time and not just
		// seconds.
		ua.ModifyTime = new Date(1234567890123L);
		String xml = ua.getXML();
		assertTrue(xml.startsWith("<?xml encoding=\""));
		UserAccount rd = new UserAccount();
		// The file is written in SysConts.New_FileCharSet, so the non-ASCII password character
		// must survive both that encoding and init's parsing.
		rd.init(write(xml, SysConts.New_FileCharSet).getPath());
		assertEquals("tom&jerry", rd.username);
		assertEquals("p<w>&\u5bc6", rd.password);
		assertEquals("true", rd.enable_sms);
		assertEquals(20, rd.max_mailbox_size);
		assertEquals(1234567890123L, rd.ModifyTime.getTime());
	}
}
