/*
 * Static helpers shared across the program: re-decoding of form text, string replace and split,
 * HTML and file-name escaping, file copying and directory removal, 4-byte integer I/O, charset
 * names, line reading and byte-size text. The methods keep no state, and most report failure
 * through a fallback value such as false, 0, "" or null rather than by throwing.
 */
package com.dorvetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Util {

	// form text arrives decoded with fromEnc; re-decode its bytes with toEnc. null gives ""
	public static String formatRequest(String val, String fromEnc, String toEnc) {
		if (val == null)
			return "";
		try {
			// Example: a posted UTF-8 "é" decoded as ISO-8859-1 arrives as two chars;
			// getBytes("ISO-8859-1") restores C3 A9, and the UTF-8 decode gives "é" back. An
			// unsupported charset name returns val unchanged.
			return new String(val.getBytes(fromEnc), toEnc);
		} catch (Exception e) {
			return val;
		}
	}

	public static String GBToISO(String val, String fromEnc, String toEnc) {
		return formatRequest(val, fromEnc, toEnc);
	}

	// replaces every occurrence of from
	public static String replace(String s, String from, String to) {
		// An empty from would match at the same index forever, hence the early return.
		if (s == null || from == null || from.equals(""))
			return s;
		if (to == null)
			to = "";
		StringBuffer sb = new StringBuffer();
		int i = 0, j;
		// Matches are taken left to right without overlap, so replace("aaa","aa","b") gives "ba".
		while ((j = s.indexOf(from, i)) >= 0) {
			sb.append(s.substring(i, j)).append(to);
			i = j + from.length();
		}
		return sb.append(s.substring(i)).toString();
	}

	private static void copyStream(InputStream in, RandomAccessFile out) throws Exception {
		byte[] bs = new byte[8192];
		int n;
		while ((n = in.read(bs)) != -1)
			out.write(bs, 0, n);
	}

	public static boolean copyFile(String src, String dst) {
		return copyFile(src, dst, 0);
	}

	public static boolean copyFile(File src, File dst) {
		return copyFile(src.getPath(), dst.getPath(), 0);
	}

	// dst is (re)created with src's bytes from offset on
	public static boolean copyFile(String src, String dst, long offset) {
		RandomAccessFile out = null;
		try {
			File f = new File(dst);
			// A "rw" RandomAccessFile keeps the old bytes past what is written, so an existing dst
			// is deleted first to leave no stale tail.
			if (f.exists())
				f.delete();
			out = new RandomAccessFile(f, "rw");
			boolean b = copyFile(src, out, offset);
			out.close();
			return b;
		} catch (Exception e) {
			try {
				if (out != null)
					out.close();
			} catch (Exception e1) {
			}
			return false;
		}
	}

	// appends src's bytes from offset on at dst's current position
	public static boolean copyFile(String src, RandomAccessFile dst, long offset) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(src);
			if (offset > 0)
				in.skip(offset);
			// Writes at dst's current file pointer and never closes dst, which stays the caller's
			// to close.
			copyStream(in, dst);
			in.close();
			return true;
		} catch (Exception e) {
			try {
				if (in != null)
					in.close();
			} catch (Exception e1) {
			}
			return false;
		}
	}

	public static boolean catFile(RandomAccessFile dst, File src) {
		return copyFile(src.getPath(), dst, 0);
	}

	// appends src line by line, every line ending written as CRLF
	public static boolean catFile_ByLine(RandomAccessFile dst, File src) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(src);
			java.io.BufferedInputStream bin = new java.io.BufferedInputStream(in);
			ByteBuffer bb = new ByteBuffer();
			int c, last = -1;
			// A CR is put before each LF not already preceded by one, so "a\nb\r\n" becomes
			// "a\r\nb\r\n", and a lone CR is copied as it is. last carries over across buffer
			// flushes, so a CRLF split between two flushes gets no extra CR.
			while ((c = bin.read()) != -1) {
				if (c == '\n' && last != '\r')
					bb.add(new byte[] { 13 }, 0, 1);
				bb.add(new byte[] { (byte) c }, 0, 1);
				last = c;
				if (bb.size() >= 8192) {
					dst.write(bb.getBuffer());
					bb.clear();
				}
			}
			dst.write(bb.getBuffer());
			in.close();
			return true;
		} catch (Exception e) {
			try {
				if (in != null)
					in.close();
			} catch (Exception e1) {
			}
			return false;
		}
	}

	// deletes f, a directory with everything under it
	public static boolean deleteDir(File f) {
		// Recurses through cleanDir. The result is false for a null or missing f, and also when
		// something inside could not be removed, since deleting a non-empty directory fails.
		if (f == null || !f.exists())
			return false;
		if (f.isDirectory())
			cleanDir(f);
		return f.delete();
	}

	public static boolean deleteDir(String path) {
		if (path == null)
			return false;
		return deleteDir(new File(path));
	}

	// deletes what f holds, not f itself
	public static void cleanDir(File f) {
		// listFiles gives null for a non-directory or on an I/O error, and then nothing is
		// deleted.
		File[] fs = f.listFiles();
		if (fs == null)
			return;
		for (int i = 0; i < fs.length; i++)
			deleteDir(fs[i]);
	}

	// tokens between sep, trimmed, empty ones dropped
	public static Vector splitV(String s, String sep) {
		Vector v = new Vector();
		if (s == null)
			return v;
		int i = 0, j;
		String t;
		while (true) {
			// Example: splitV(" a,,b ,", ",") gives [a, b], because the empty middle token and the
			// empty tail are dropped.
			j = s.indexOf(sep, i);
			t = (j < 0 ? s.substring(i) : s.substring(i, j)).trim();
			if (!t.equals(""))
				v.add(t);
			if (j < 0)
				break;
			i = j + sep.length();
		}
		return v;
	}

	public static String[] split(String s, String sep) {
		Vector v = splitV(s, sep);
		String[] ss = new String[v.size()];
		v.copyInto(ss);
		return ss;
	}

	// escapes & < > "; bBr turns line ends into <br>, bSpace keeps spaces and tabs
	public static String htmlspecialchars(String s, boolean bBr, boolean bSpace) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		char c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			// With bBr, CRLF becomes one <br> and a lone CR or LF becomes one each, so "a\r\nb"
			// gives "a<br>b".
			case '\r':
				if (bBr) {
					if (i + 1 < s.length() && s.charAt(i + 1) == '\n')
						i++;
					sb.append("<br>");
				} else
					sb.append(c);
				break;
			case '\n': sb.append(bBr ? "<br>" : "\n"); break;
			case ' ': sb.append(bSpace ? "&nbsp;" : " "); break;
			case '\t': sb.append(bSpace ? "&nbsp;&nbsp;&nbsp;&nbsp;" : "\t"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// plain text body as HTML
	public static String formatTextPlain(String s, boolean bSpace) {
		return htmlspecialchars(s, true, bSpace);
	}

	// chars a file name cannot hold become '_'
	public static String filespecialchars(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		char c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			sb.append("\\/:*?\"<>|\r\n\t".indexOf(c) >= 0 ? '_' : c);
		}
		return sb.toString();
	}

	// 4 bytes; endian 0 = big, 1 = little. 0 at end of file
	public static int ReadOSInt(RandomAccessFile raf, int endian) {
		byte[] bs = new byte[4];
		try {
			if (raf.read(bs) != 4)
				return 0;
		} catch (Exception e) {
			return 0;
		}
		int i = 0;
		// Endian 0 reads bs[0] as the high byte: bytes 01 02 03 04 give 0x01020304, while endian 1
		// gives 0x04030201. A short read returns 0, the same as a stored zero.
		for (int k = 0; k < 4; k++)
			i |= (bs[endian == 0 ? k : 3 - k] & 0xff) << (8 * (3 - k));
		return i;
	}

	public static void WriteOSInt(RandomAccessFile raf, int endian, int v) {
		byte[] bs = new byte[4];
		// The unsigned shift places the sign bits in the top byte; a write error is printed, not
		// thrown.
		for (int k = 0; k < 4; k++)
			bs[endian == 0 ? k : 3 - k] = (byte) (v >>> (8 * (3 - k)));
		try {
			raf.write(bs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getStr4Bool(boolean b) {
		return b ? "true" : "false";
	}

	public static boolean getBool4String(String s) {
		return s != null && s.trim().equalsIgnoreCase("true");
	}

	public static int getInt4String(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// "yyyy-M-d" (time after it ignored) or "yyyy MM dd"; null if neither
	public static Date getDateFromString(String s) {
		if (s == null)
			return null;
		String[] fmts = { "yyyy-M-d", "yyyy MM dd" };
		for (int i = 0; i < fmts.length; i++) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(fmts[i]);
				sdf.setLenient(false);
				// parse reads from the start and ignores whatever follows, which is why a time
				// after the date is accepted; non-lenient mode rejects out-of-range fields such as
				// month 13.
				return sdf.parse(s.trim());
			} catch (Exception e) {
			}
		}
		return null;
	}

	public static String formatDateNum(String s) {
		if (s != null && s.length() == 1)
			return "0" + s;
		return s;
	}

	public static String getUsername(String addr) {
		if (addr == null)
			return "";
		// Splits at the first '@': "a@b@c" gives user "a" and domain "b@c", and without an '@' the
		// whole text is the user and the domain is "".
		int i = addr.indexOf('@');
		return i < 0 ? addr : addr.substring(0, i);
	}

	public static String getDomain(String addr) {
		if (addr == null)
			return "";
		int i = addr.indexOf('@');
		return i < 0 ? "" : addr.substring(i + 1);
	}

	// the pages are served in New_InCharSet for every language, so forms come back in it
	public static String langToEncoding(String lang) {
		return SysConts.New_InCharSet;
	}

	// MIME charset name to one Java can decode with
	public static String getCharset(String cs) {
		if (cs == null)
			return "ISO-8859-1";
		cs = StringUtil.supertrim(cs.trim(), "\"'");
		String l = cs.toLowerCase();
		// Example: "\"GB2312\"" loses its quotes, lowercases to gb2312 and maps to GBK.
		if (l.equals("gb2312") || l.equals("x-gbk") || l.equals("gb_2312-80") || l.equals("cp936"))
			return "GBK";
		if (l.equals("ks_c_5601-1987"))
			return "EUC-KR";
		// An illegal name makes isSupported throw; that case and any unknown name fall back to
		// ISO-8859-1.
		try {
			if (Charset.isSupported(cs))
				return cs;
		} catch (Exception e) {
		}
		return "ISO-8859-1";
	}

	// one line without its CR/LF, null at end of input
	public static byte[] readNewLine(FileInputStream fis) {
		ByteBuffer bb = new ByteBuffer();
		byte[] b = new byte[1];
		try {
			int n;
			while ((n = fis.read(b)) != -1) {
				if (n == 0)
					continue;
				// A CR is removed only when it comes right before the LF; a read error ends the
				// line just as the end of input does.
				if (b[0] == '\n') {
					if (bb.size() > 0 && bb.get(bb.size() - 1) == '\r')
						bb.remove(bb.size() - 1, 1);
					return bb.getBuffer();
				}
				bb.add(b, 0, 1);
			}
		} catch (Exception e) {
		}
		// Null comes back only when nothing was read at all; a last line without an LF is still
		// returned.
		return bb.size() > 0 ? bb.getBuffer() : null;
	}

	public static String formatbytesString(long l) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double d = l;
		int i = 0;
		// Example: 1536 is divided once to 1.5 and prints "1.5 KB", while 1023 prints "1023 B";
		// division stops at TB.
		while (d >= 1024 && i < units.length - 1) {
			d /= 1024;
			i++;
		}
		if (i == 0)
			return l + " B";
		return new java.text.DecimalFormat("0.##").format(d) + " " + units[i];
	}

	// the key under which value is stored
	public static String findHsKey(Hashtable hs, Object value) {
		// Linear scan; when several keys hold equal values, the one returned follows Hashtable's
		// unspecified key order. A null value matches nothing and gives null.
		Enumeration e = hs.keys();
		Object k;
		while (e.hasMoreElements()) {
			k = e.nextElement();
			if (hs.get(k).equals(value))
				return (String) k;
		}
		return null;
	}
}
