/*
 * Parses a multipart/form-data request with Commons FileUpload once, in the constructor. The
 * results go into two tables keyed by field name: text values, and UploadedFile entries telling
 * where each file was written. The getters only read those tables, so they return null for names
 * the request did not carry.
 */
package com.dorvetix.web;

import com.dorvetix.util.SysConts;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * A multipart/form-data request: the text fields, and the files saved into saveDirectory under
 * the base name the client gave. A body over maxPostSize bytes (-1 for no limit) throws
 * UploadMoreException.
 */
public class MultipartRequest {
	/**
	 * Text fields by name; for a repeated name only the first value is kept.
	 */
	private Hashtable parameters = new Hashtable();
	/**
	 * File inputs by field name; a later input with the same name replaces an earlier one.
	 */
	private Hashtable files = new Hashtable();

	public MultipartRequest(HttpServletRequest request, String saveDirectory, int maxPostSize)
			throws IOException, UploadMoreException {
		File dir = new File(saveDirectory);
		if (!dir.isDirectory())
			dir.mkdirs();
		// Field values and part headers, file names included, are decoded with the server's URI
		// encoding, or with the input charset when none is set.
		String enc = MailMain.s_os == null ? SysConts.New_InCharSet : MailMain.s_os;
		// Parts above the factory's size threshold are buffered as temp files in saveDirectory
		// itself.
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory(DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD, dir));
		upload.setSizeMax(maxPostSize < 0 ? -1 : maxPostSize);
		upload.setHeaderEncoding(enc);
		List items = null;
		try {
			items = upload.parseRequest(request);
		} catch (FileUploadBase.SizeLimitExceededException e) {
			throw new UploadMoreException(e.getMessage());
		} catch (FileUploadException e) {
			throw new IOException(e.getMessage());
		}
		Iterator it = items.iterator();
		while (it.hasNext()) {
			FileItem item = (FileItem) it.next();
			String name = item.getFieldName();
			if (item.isFormField()) {
				if (!parameters.containsKey(name))
					parameters.put(name, item.getString(enc));
				continue;
			}
			String orgName = item.getName() == null ? "" : item.getName();
			// old browsers send the whole client path
			String baseName = orgName.substring(Math.max(orgName.lastIndexOf('/'), orgName.lastIndexOf('\\')) + 1).trim();
			if (baseName.equals("") || baseName.equals(".") || baseName.equals("..")) {
				// an empty file input
				files.put(name, new UploadedFile(null, null, null, orgName));
				item.delete();
				continue;
			}
			File f = new File(dir, baseName);
			try {
				// A file already of that name is replaced.
				if (f.exists())
					f.delete();
				item.write(f);
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
			files.put(name, new UploadedFile(dir.getPath(), baseName, item.getContentType(), orgName));
		}
	}

	public String getParameter(String name) {
		return (String) parameters.get(name);
	}

	// the names of the file inputs
	public Enumeration getFileNames() {
		return files.keys();
	}

	// null when the input was left empty
	public File getFile(String name) {
		UploadedFile uf = (UploadedFile) files.get(name);
		return uf == null ? null : uf.getFile();
	}

	public String getOrgFileFullPathName(String name) {
		UploadedFile uf = (UploadedFile) files.get(name);
		return uf == null ? null : uf.getOrgFileFullPathName();
	}

	public String getContentType(String name) {
		UploadedFile uf = (UploadedFile) files.get(name);
		return uf == null ? null : uf.getContentType();
	}
}
