/*
 * Keeps a Lucene index for each user and serves search pages from it. service checks the session,
 * then holds the user's inout lock while makeIndex runs. makeIndex turns each mail marker into a
 * delete by key and, when the message file still exists, a fresh document that makeDocument builds
 * from the parsed message. It deletes the markers only after the writer has closed. service then
 * builds a BooleanQuery from the request, searches the same directory, pages the hits through
 * SearchResultSet and writes an HTML table. All index access goes through getDirectory, whose lock
 * files share one directory across users.
 */
package com.dorvetix.search;

import com.dorvetix.mime.Message;
import com.dorvetix.mime.MimeAttach;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;
import com.dorvetix.web.MailMain;
import com.dorvetix.web.MailSession;
import com.dorvetix.web.MessageAdmin;
import com.dorvetix.web.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSLockFactory;
import org.apache.lucene.util.Version;

/**
 * Mail search. Each user has a Lucene index in <user>/searchindex, one document a message, kept
 * in step with the markers <user>/inout/[+-]mail_<folder>@<msgid> that the mail store leaves on
 * every change; the index locks live in <root>/locks/search.
 */
public class Engine {
	// the fields a search looks in
	private static final String[] FIELDS = { "subject", "content", "from", "to", "attachment" };
	/**
	 * This caps the hits handed to SearchResultSet, and the next-page link disappears once the
	 * shown range reaches it.
	 */
	private static final int MAX_RESULTS = 1000;

	private static String getLockDir() {
		return new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).append(SysConts.FILE_SEPARATOR)
				.append("locks").append(SysConts.FILE_SEPARATOR).append("search").toString();
	}

	/**
	 * The lock directory is created on every call when it is missing, so the index can be opened
	 * on first use.
	 */
	private static FSDirectory getDirectory(UserInfo userinfo) throws IOException {
		File fLock = new File(getLockDir());
		fLock.mkdirs();
		return FSDirectory.open(new File(userinfo.getUserPath(), "searchindex"), new SimpleFSLockFactory(fLock));
	}

	// drops the index locks a stopped run left behind
	public static void cleanLockFile() {
		// This removes the .lock files of every user's index at once, not just one index's.
		File[] fls = new File(getLockDir()).listFiles();
		for (int i = 0; fls != null && i < fls.length; i++) {
			if (fls[i].isFile() && fls[i].getName().endsWith(".lock"))
				fls[i].delete();
		}
	}

	private static boolean isName(String s) {
		// Folder and message ids come from marker file names and are joined into a file path, so
		// only a single plain name is accepted.
		return s != null && !s.equals("") && !s.equals(".") && !s.equals("..") && s.indexOf('/') < 0 && s.indexOf('\\') < 0;
	}

	/**
	 * Applies the user's inout markers to the index (created on first use), then deletes them.
	 * A marker only names the message: its document is dropped, and added again when the
	 * message file is still there. tempDir takes the attachments the parse extracts. The caller
	 * holds the user's inout lock.
	 */
	public static void makeIndex(UserInfo userinfo, String tempDir) throws Exception {
		// Without an inout directory nothing happens, and no index is created either.
		File[] fls = new File(userinfo.getUserPath(), "inout").listFiles();
		if (fls == null)
			return;
		FSDirectory dir = getDirectory(userinfo);
		// This is decided before any writer opens, because opening a writer is what creates the
		// index.
		boolean bCreate = !IndexReader.indexExists(dir);
		Hashtable hsDone = new Hashtable();
		ArrayList alMarker = new ArrayList();
		IndexWriter writer = null;
		try {
			for (int i = 0; i < fls.length; i++) {
				InoutEntity ie = InoutEntity.parseInoutEntity(fls[i].getName());
				if (ie == null || !ie.sType.equals("mail"))
					continue;
				// The writer opens lazily, at the first mail marker, so markers of other types
				// leave the index untouched.
				if (writer == null)
					writer = new IndexWriter(dir, new StandardAnalyzer(Version.LUCENE_29), bCreate, IndexWriter.MaxFieldLength.UNLIMITED);
				String key = new StringBuffer(ie.sFolderCode).append("@").append(ie.sMsgid).toString();
				// Several markers for one message produce the same key and are handled once.
				// Because the document mirrors the file as it is now, the order of those markers
				// and their sign do not matter.
				if (!hsDone.containsKey(key)) {
					writer.deleteDocuments(new Term("key", key));
					Document doc = makeDocument(userinfo, ie.sFolderCode, ie.sMsgid, tempDir);
					if (doc != null)
						writer.addDocument(doc);
					hsDone.put(key, key);
				}
				// Every mail marker, duplicates included, is queued for deletion, while unparsable
				// names and non-mail markers stay on disk.
				alMarker.add(fls[i]);
			}
			// With no mail markers and no index yet, an empty index is still created, so a later
			// search finds one.
			if (writer == null && bCreate)
				writer = new IndexWriter(dir, new StandardAnalyzer(Version.LUCENE_29), true, IndexWriter.MaxFieldLength.UNLIMITED);
			// Closing commits the changes; the writer is set to null so the finally block does not
			// close it again.
			if (writer != null) {
				writer.close();
				writer = null;
			}
		} finally {
			// A writer is still open here only when an exception escaped, and the marker deletion
			// below is then skipped, so the same markers are applied again on the next run.
			if (writer != null)
				writer.close();
			dir.close();
		}
		// the markers go once the index holds their changes
		for (int i = 0; i < alMarker.size(); i++)
			((File) alMarker.get(i)).delete();
	}

	private static Document makeDocument(UserInfo userinfo, String folder, String msgid, String tempDir) {
		if (!isName(folder) || !isName(msgid))
			return null;
		File fMsg = new File(new StringBuffer(userinfo.getUserPath()).append(SysConts.FILE_SEPARATOR).append("Maildir")
				.append(SysConts.FILE_SEPARATOR).append(folder).append(SysConts.FILE_SEPARATOR).append(msgid).toString());
		// When the message file is gone, null is returned and only the delete of the old document
		// takes effect.
		if (!fMsg.isFile())
			return null;
		Message msg = MessageAdmin.getMsgWhole(userinfo.domain, userinfo.getUid(), folder, msgid, tempDir);
		if (msg == null || msg.m_MimePart == null)
			return null;
		// For show type 1, tags are replaced by spaces before indexing, so "<b>hi</b>" becomes "
		// hi ".
		String content = msg.GetShowMsg(tempDir, 1, false, new StringBuffer());
		if (msg.m_iShowType == 1)
			content = content.replaceAll("<[^>]*>", " ");
		Document doc = new Document();
		// key is neither tokenized nor stored, and serves only the exact-term delete in makeIndex;
		// foldercode is untokenized so the folder TermQuery in service matches it whole.
		doc.add(new Field("key", new StringBuffer(folder).append("@").append(msgid).toString(), Field.Store.NO, Field.Index.NOT_ANALYZED));
		doc.add(new Field("foldercode", folder, Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("msgid", msgid, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// msguid and showdate are stored but not indexed, so they come back with hits for display
		// and cannot be searched.
		doc.add(new Field("msguid", String.valueOf(msg.m_iMsgUID), Field.Store.YES, Field.Index.NO));
		doc.add(new Field("subject", nz(msg.getSubject()), Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("from", nz(msg.getFrom()), Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("to", nz(msg.getTo()), Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("content", content, Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("showdate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(msg.m_MessageDate), Field.Store.YES, Field.Index.NO));
		// Only parts flagged IsAttachment are added. In MimePart that means parts without a
		// Content-ID, or with an attachment disposition; each such name becomes its own searchable
		// field value.
		Enumeration xenum = msg.m_hsMimeAttach.elements();
		while (xenum.hasMoreElements()) {
			MimeAttach ma = (MimeAttach) xenum.nextElement();
			if (ma.IsAttachment)
				doc.add(new Field("attachment", ma.FileName, Field.Store.YES, Field.Index.ANALYZED));
		}
		// Extracted attachments are cleared after each message, so they do not pile up across a
		// batch.
		Util.cleanDir(new File(tempDir));
		return doc;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static String param(HttpServletRequest request, String name) {
		return Util.formatRequest(request.getParameter(name), MailMain.s_os, SysConts.New_InCharSet).trim();
	}

	/**
	 * search: "keyword" in any field; adsearch: each of subject, content, from, to, attachment
	 * that is given. Both take "folder" (one folder only) and "start" (the first hit shown).
	 * Writes the page of hits, each linking to showmsg.
	 */
	public static void service(HttpServletRequest request, HttpServletResponse response, boolean advanced) throws ServletException, IOException {
		HttpSession hs = request.getSession(true);
		// Two checks are needed: the session admin must know the session id, and the session must
		// carry a userinfo.
		if (!MailMain.s_sessionadmin.hasSession(hs.getId())) {
			response.sendRedirect("info/nologin.html");
			return;
		}
		UserInfo userinfo = (UserInfo) hs.getAttribute("userinfo");
		if (userinfo == null) {
			response.sendRedirect("info/loginfail.html");
			return;
		}
		MailSession ms = MailMain.s_sessionadmin.getSession(hs.getId());
		ms.update();
		long lStart = System.currentTimeMillis();

		// changes not indexed yet are taken in first
		File fTemp = new File(ms.temp_path, "search");
		fTemp.mkdirs();
		// The lock is held across makeIndex so the markers stay fixed while they are applied.
		// Indexing errors are only printed, and the search then runs on the index as it stands.
		userinfo.LockUserInout();
		try {
			makeIndex(userinfo, fTemp.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			userinfo.UnLockUserInout();
		}
		Util.deleteDir(fTemp);

		StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_29);
		BooleanQuery query = new BooleanQuery();
		StringBuffer sbArgs = new StringBuffer(advanced ? "adsearch" : "search");
		try {
			// A simple search parses the single "keyword" parameter against all FIELDS, while an
			// advanced search parses each field's own parameter against that field only.
			String[] names = advanced ? FIELDS : new String[] { "keyword" };
			for (int i = 0; i < names.length; i++) {
				String v = param(request, names[i]);
				if (v.equals(""))
					continue;
				QueryParser qp = advanced ? new QueryParser(Version.LUCENE_29, names[i], analyzer)
						: new MultiFieldQueryParser(Version.LUCENE_29, FIELDS, analyzer);
				// With AND as the default operator, every word must match; "invoice march"
				// requires both words.
				qp.setDefaultOperator(QueryParser.AND_OPERATOR);
				// escape makes query syntax characters literal, so input such as "a:b" is searched
				// as text. Every clause is MUST, so all given fields must match; if a
				// ParseException occurs, clauses added before it are kept.
				query.add(qp.parse(QueryParser.escape(v)), BooleanClause.Occur.MUST);
				// sbArgs gathers the encoded parameters that the next-page link repeats.
				sbArgs.append("&").append(names[i]).append("=").append(URLEncoder.encode(v, "UTF-8"));
			}
		} catch (ParseException e) {
		}
		String folder = param(request, "folder");
		if (!folder.equals("")) {
			// The folder is matched as one exact term against the untokenized foldercode field.
			query.add(new TermQuery(new Term("foldercode", folder)), BooleanClause.Occur.MUST);
			sbArgs.append("&folder=").append(URLEncoder.encode(folder, "UTF-8"));
		}

		SearchResultSet srs = null;
		FSDirectory dir = getDirectory(userinfo);
		try {
			// With no clause at all, or no index, srs stays null and the page shows "0"; a folder
			// alone counts as a clause.
			if (query.clauses().size() > 0 && IndexReader.indexExists(dir)) {
				IndexSearcher searcher = new IndexSearcher(dir, true);
				Hits hits = searcher.search(query);
				srs = new SearchResultSet(hits, Util.getInt4String(request.getParameter("start")), userinfo.getItems(), MAX_RESULTS);
				searcher.close();
				srs.query = query.toString();
				// usedtime includes the makeIndex run, because lStart was taken before it.
				srs.usedtime = System.currentTimeMillis() - lStart;
			}
		} finally {
			dir.close();
		}

		StringBuffer sb = new StringBuffer("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=")
				.append(SysConts.New_InCharSet).append("\"><title>search</title></head><body>\r\n");
		if (srs == null) {
			sb.append("<p>0</p>\r\n");
		} else {
			// The range is shown 1-based: start 0 and end 20 give "1-20", while an empty page
			// shows "0-0".
			sb.append("<p>").append(srs.start() + (srs.end() > srs.start() ? 1 : 0)).append("-").append(srs.end()).append(" / ")
					.append(srs.length()).append(" (").append(srs.usedtime).append(" ms)</p>\r\n<table>\r\n");
			for (int i = 0; i < srs.reLists.size(); i++) {
				SearchEntity se = (SearchEntity) srs.reLists.get(i);
				sb.append("<tr><td><a href=\"mailmain?type=showmsg&mbid=0&mbtype=").append(URLEncoder.encode(nz(se.sFolderCode), "UTF-8"))
						.append("&msgid=").append(URLEncoder.encode(nz(se.sMsgid), "UTF-8")).append("\">")
						.append(Util.htmlspecialchars(se.sSubject, false, false)).append("</a></td><td>").append(se.sFrom)
						.append("</td><td>").append(se.sDate).append("</td><td>").append(Util.htmlspecialchars(se.sFolderCode, false, false))
						.append("</td><td>").append(Util.htmlspecialchars(se.sAttachment, false, false)).append("</td></tr>\r\n");
			}
			sb.append("</table>\r\n");
			// The link continues at start=end. sbArgs is escaped for the attribute, which turns
			// its "&" into "&amp;" to match the appended "&amp;start=".
			if (srs.end() < srs.length() && srs.end() < MAX_RESULTS)
				sb.append("<a href=\"mailmain?type=").append(Util.htmlspecialchars(sbArgs.toString(), false, false)).append("&amp;start=")
						.append(srs.end()).append("\">&gt;&gt;</a>\r\n");
		}
		sb.append("</body></html>");
		// The declared charset is the same one used to encode the bytes written below.
		response.setContentType(new StringBuffer("text/html;charset=").append(SysConts.New_InCharSet).toString());
		OutputStream os = response.getOutputStream();
		os.write(sb.toString().getBytes(SysConts.New_InCharSet));
		os.close();
	}
}
