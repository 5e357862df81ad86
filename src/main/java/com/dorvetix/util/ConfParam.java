package com.dorvetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

// reads the XML files; values are looked up by paths such as "user.general.username"
public class ConfParam {
	private Param m_Root = null;

	private static final Pattern DECL = Pattern.compile("^\\s*<\\?xml[^>]*?\\?>");
	private static final Pattern ENC = Pattern.compile("encoding\\s*=\\s*[\"']([^\"']+)[\"']");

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
		try {
			// the declaration may lack version=, and values are written unescaped
			String s = DECL.matcher(xml).replaceFirst("");
			if (s.length() > 0 && s.charAt(0) == '\uFEFF')
				s = s.substring(1);
			s = s.replaceAll("&(?!(?:amp|lt|gt|quot|apos|#[0-9]+|#[xX][0-9A-Fa-f]+);)", "&amp;");
			s = s.replaceAll("<(?![A-Za-z_/!?])", "&lt;");
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());
			Element el = db.parse(new InputSource(new StringReader(s))).getDocumentElement();
			m_Root = toParam(el);
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	private static Param toParam(Element el) {
		Param p = new Param();
		p.ElementName = el.getTagName();
		NamedNodeMap nm = el.getAttributes();
		for (int i = 0; i < nm.getLength(); i++)
			p.hsAttribute.put(nm.item(i).getNodeName(), nm.item(i).getNodeValue());
		NodeList nl = el.getChildNodes();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
				p.alSubParam.add(toParam((Element) n));
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				sb.append(n.getNodeValue());
		}
		// a value with markup in it (e.g. an HTML signature) keeps its markup
		if (p.alSubParam.size() > 0) {
			sb = new StringBuffer();
			for (int i = 0; i < nl.getLength(); i++)
				markup(nl.item(i), sb);
		}
		p.ParamValue = sb.toString().trim();
		return p;
	}

	private static void markup(Node n, StringBuffer sb) {
		if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
			sb.append(n.getNodeValue());
		} else if (n.getNodeType() == Node.ELEMENT_NODE) {
			sb.append("<").append(n.getNodeName());
			NamedNodeMap nm = n.getAttributes();
			for (int i = 0; i < nm.getLength(); i++)
				sb.append(" ").append(nm.item(i).getNodeName()).append("=\"").append(nm.item(i).getNodeValue()).append("\"");
			NodeList nl = n.getChildNodes();
			if (nl.getLength() == 0) {
				sb.append("/>");
				return;
			}
			sb.append(">");
			for (int i = 0; i < nl.getLength(); i++)
				markup(nl.item(i), sb);
			sb.append("</").append(n.getNodeName()).append(">");
		}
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
