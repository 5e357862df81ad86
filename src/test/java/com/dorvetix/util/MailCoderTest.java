package com.dorvetix.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class MailCoderTest {

	// a non-ASCII subject becomes ASCII encoded words and decodes back, also when split into several words
	@Test
	public void encodedWordsRoundTrip() throws Exception {
		String[] subjects = { "\u4f60\u597d world", "Re: " + "\u4e2d\u6587\u90ae\u4ef6\u4e3b\u9898".repeat(5) };
		String[] charsets = { "UTF-8", "GBK" };
		for (int i = 0; i < subjects.length; i++) {
			for (int k = 0; k < charsets.length; k++) {
				byte[] bs = MailCoder.ext_encode(subjects[i].getBytes(charsets[k]), charsets[k]);
				String enc = new String(bs, "ISO-8859-1");
				assertTrue(enc, enc.startsWith("=?" + charsets[k] + "?B?"));
				for (int j = 0; j < bs.length; j++)
					assertTrue(bs[j] > 31 && bs[j] < 127);
				assertEquals(subjects[i], MailCoder.ext_decode(bs));
			}
		}
		assertEquals("plain", new String(MailCoder.ext_encode("plain".getBytes(), "UTF-8")));
		assertEquals("Re: caf\u00e9 \u00c3 ok", MailCoder.ext_decode("Re: =?iso-8859-1?Q?caf=E9_=C3?= ok".getBytes()));
	}

	@Test
	public void parseAddresses() {
		FullMailAddress fma = MailCoder.ParseMailFullAddress(" \"Name\" <a@b.c>");
		assertEquals("Name", fma.m_sName);
		assertEquals("a@b.c", fma.m_sAddress);
		fma = MailCoder.ParseMailFullAddress("a@b.c");
		assertEquals("", fma.m_sName);
		assertEquals("a@b.c", fma.m_sAddress);
		assertNull(MailCoder.ParseMailFullAddress("  "));
		assertEquals("x@y.z", MailCoder.getAddressAddr("\"X\" <x@y.z>, other@y.z"));
	}
}
