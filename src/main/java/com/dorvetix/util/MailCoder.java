package com.dorvetix.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// RFC 2047 header words and mail address parsing
public class MailCoder {
	private static final Pattern WORD = Pattern.compile("=\\?([^?\\s]+)\\?([BbQq])\\?([^?\\s]*)\\?=");

	// text in charset as encoded words ("=?cs?B?...?="); pure ASCII text stays as it is
	public static byte[] ext_encode(byte[] bs, String charset) throws Exception {
		if (bs == null)
			return new byte[0];
		boolean bAscii = true;
		for (int i = 0; i < bs.length && bAscii; i++)
			bAscii = bs[i] >= 32 && bs[i] < 127;
		if (bAscii)
			return bs;
		// words of at most 45 bytes, never splitting a character
		String s = new String(bs, charset);
		Base64Encoder b64 = new Base64Encoder();
		b64.setMaxLineLen(0);
		b64.setSuppressFinalNewline(true);
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			int j = i;
			int n = 0;
			while (j < s.length()) {
				int k = s.offsetByCodePoints(j, 1);
				int len = s.substring(j, k).getBytes(charset).length;
				if (n > 0 && n + len > 45)
					break;
				n += len;
				j = k;
			}
			if (sb.length() > 0)
				sb.append(" ");
			sb.append("=?").append(charset).append("?B?")
					.append(new String(b64.encode(s.substring(i, j).getBytes(charset)), "ISO-8859-1")).append("?=");
			i = j;
		}
		return sb.toString().getBytes("ISO-8859-1");
	}

	// header text with its encoded words decoded
	public static String ext_decode(byte[] bs) {
		if (bs == null)
			return "";
		String s = new String(bs);
		Matcher m = WORD.matcher(s);
		StringBuffer sb = new StringBuffer();
		int last = 0;
		boolean bPrevWord = false;
		while (m.find()) {
			String between = s.substring(last, m.start());
			// white space between two encoded words is dropped
			if (!(bPrevWord && between.trim().equals("")))
				sb.append(between);
			String cs = m.group(1);
			if (cs.indexOf('*') >= 0)
				cs = cs.substring(0, cs.indexOf('*'));
			try {
				byte[] raw = m.group(3).getBytes("ISO-8859-1");
				if (m.group(2).equalsIgnoreCase("B")) {
					raw = new Base64Decoder().decode(raw);
				} else {
					for (int i = 0; i < raw.length; i++)
						if (raw[i] == '_')
							raw[i] = ' ';
					raw = new QuotedPrintableDecoder().decode(raw);
				}
				sb.append(new String(raw, Util.getCharset(cs)));
			} catch (Exception e) {
				sb.append(m.group());
			}
			last = m.end();
			bPrevWord = true;
		}
		sb.append(s.substring(last));
		return sb.toString();
	}

	// the bare address of the first one in a header: "a" <x@y> gives x@y
	public static String getAddressAddr(String header) {
		if (header == null)
			return "";
		int i = header.indexOf('<');
		int j = header.indexOf('>', i + 1);
		if (i >= 0 && j > i)
			return header.substring(i + 1, j).trim();
		String[] ss = header.split("[,;\\s]+");
		for (int k = 0; k < ss.length; k++)
			if (ss[k].indexOf('@') >= 0)
				return StringUtil.supertrim(ss[k], "\"'<>");
		return header.trim();
	}

	// "Name" <a@b.c> or a@b.c; the name is "" when there is none, null is returned for no address
	public static FullMailAddress ParseMailFullAddress(String s) {
		if (s == null)
			return null;
		s = s.trim();
		FullMailAddress fma = new FullMailAddress();
		int i = s.lastIndexOf('<');
		int j = s.indexOf('>', i + 1);
		if (i >= 0 && j > i) {
			fma.m_sAddress = s.substring(i + 1, j).trim();
			String name = StringUtil.supertrim(s.substring(0, i).trim(), "\"");
			fma.m_sName = ext_decode(name.getBytes()).trim();
		} else {
			fma.m_sAddress = StringUtil.supertrim(s, "\"'<>").trim();
			fma.m_sName = "";
		}
		if (fma.m_sAddress.equals(""))
			return null;
		return fma;
	}
}
