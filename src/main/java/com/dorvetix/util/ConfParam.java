package com.dorvetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// reads the XML files; values are looked up by paths such as "user.general.username"
public class ConfParam {
	private Param m_Root = null;

	private static final Pattern DECL = Pattern.compile("^\\s*<\\?xml[^>]*?\\?>");
	private static final Pattern ENC = Pattern.compile("encoding\\s*=\\s*[\"']([^\"']+)[\"']");
	// a start tag; an attribute value ends at the quote before the next attribute or the tag's end, so it may hold " < >
	private static final Pattern OPEN = Pattern.compile("<([A-Za-z_][\\w.:-]*)((?:\\s+[\\w.:-]+\\s*=\\s*\"[^\\r\\n]*?\"(?=\\s+[\\w.:-]+\\s*=|\\s*/?>))*)\\s*(/?)>");
	private static final Pattern ATTR = Pattern.compile("([\\w.:-]+)\\s*=\\s*\"([^\\r\\n]*?)\"(?=\\s+[\\w.:-]+\\s*=|\\s*$)");
	private static final Pattern ENTITY = Pattern.compile("&(lt|gt|amp|quot|apos|#[0-9]+|#[xX][0-9A-Fa-f]+);");

	// 0 ok, 1 failure
	public int Open(String filename) {
		try {
			File f = new File(filename);
			byte[] bs = new byte[(int) f.length()];
			FileInputStream fis = new FileInputStream(f);
			int n = 0, r;
			while (n < bs.length && (r = fis.read(bs, n, bs.length - n)) > 0)
				n += r;
			fis.close();
			// the declaration is ASCII in any charset the files use
			String head = new String(bs, 0, Math.min(n, 200), "ISO-8859-1");
			String cs = SysConts.New_FileCharSet;
			Matcher m = DECL.matcher(head);
			if (m.find()) {
				Matcher me = ENC.matcher(m.group());
				if (me.find())
					cs = Util.getCharset(me.group(1));
			}
			return OpenString(new String(bs, 0, n, cs));
		} catch (Exception e) {
			return 1;
		}
	}

	public int OpenString(String xml) {
		m_Root = null;
		if (xml == null)
			return 1;
		// the declaration may lack version=, and values are written unescaped
		String s = DECL.matcher(xml).replaceFirst("");
		if (s.length() > 0 && s.charAt(0) == '\uFEFF')
			s = s.substring(1);
		try {
			Matcher m = OPEN.matcher(s);
			Param p = new Param();
			if (!m.find() || element(s, m, p) < 0)
				return 1;
			m_Root = p;
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	// the element whose start tag m found, up to its matching end tag; the index after that tag, -1 if there is none
	private static int element(String s, Matcher m, Param p) {
		p.ElementName = m.group(1);
		Matcher ma = ATTR.matcher(m.group(2));
		while (ma.find())
			p.hsAttribute.put(ma.group(1), decode(ma.group(2)));
		if (m.group(3).length() > 0)
			return m.end();
		Matcher mt = Pattern.compile("<(/?)" + Pattern.quote(p.ElementName) + "(?:\\s[^>]*?)?(/?)>").matcher(s);
		int depth = 1, from = m.end();
		while (depth > 0) {
			if (!mt.find(from))
				return -1;
			from = mt.end();
			if (mt.group(1).length() > 0)
				depth--;
			else if (mt.group(2).length() == 0)
				depth++;
		}
		String inner = s.substring(m.end(), mt.start());
		// a start tag that is never closed, or text such as <a@b>, stays part of the value
		Matcher mc = OPEN.matcher(inner);
		int at = 0;
		while (at < inner.length() && mc.find(at)) {
			Param sub = new Param();
			int end = element(inner, mc, sub);
			if (end < 0) {
				at = mc.start() + 1;
				continue;
			}
			p.alSubParam.add(sub);
			at = end;
		}
		// a value with markup in it (e.g. an HTML signature) keeps its markup as written
		p.ParamValue = (p.alSubParam.size() > 0 ? inner : decode(inner)).trim();
		return mt.end();
	}

	private static String decode(String s) {
		if (s.indexOf('&') < 0)
			return s;
		StringBuffer sb = new StringBuffer();
		Matcher m = ENTITY.matcher(s);
		while (m.find()) {
			String e = m.group(1);
			int c = e.equals("lt") ? '<' : e.equals("gt") ? '>' : e.equals("amp") ? '&' : e.equals("quot") ? '"' : e.equals("apos") ? '\''
					: e.charAt(1) == 'x' || e.charAt(1) == 'X' ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(c))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// every element at exactly that path, in file order; empty if none
	public Vector GetParamVt(String path) {
		Vector v = new Vector();
		if (m_Root == null || path == null)
			return v;
		String[] ss = path.split("\\.");
		if (!ss[0].equals(m_Root.ElementName))
			return v;
		collect(m_Root, ss, 1, v);
		return v;
	}

	private static void collect(Param p, String[] ss, int k, Vector v) {
		if (k == ss.length) {
			v.add(p);
			return;
		}
		for (int i = 0; i < p.alSubParam.size(); i++) {
			Param sub = (Param) p.alSubParam.get(i);
			if (sub.ElementName.equals(ss[k]))
				collect(sub, ss, k + 1, v);
		}
	}

	public Param GetParam(String path) {
		Vector v = GetParamVt(path);
		return v.size() > 0 ? (Param) v.get(0) : null;
	}

	// text of the first element at path, null if there is none
	public String GetParamString(String path) {
		Param p = GetParam(path);
		return p == null ? null : p.ParamValue;
	}
}
