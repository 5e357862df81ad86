/*
 * Writes chosen domains' mail directories into a zip archive and restores such an archive over the
 * mail directory. backup writes a meta_info entry first, then for each BackupCond calls backupBC,
 * which adds the domain's directory entry and domains.xml and hands each user directory to
 * backupUser. backupUser copies files through readWriteFile. restore extracts entries under the
 * mail directory, wiping each top-level domain directory when its entry arrives. It then merges
 * each restored domains.xml into the domain list and saves user profiles and signatures to files
 * or the database as USER_AUTH_TYPE selects. Both directions read shared settings from
 * MailMain.s_config and MailMain.m_tmc.
 */
package com.dorvetix.backup;

import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserAccountList;
import com.dorvetix.util.UserProfile;
import com.dorvetix.util.UserSignature;
import com.dorvetix.util.Util;
import com.dorvetix.web.Domain;
import com.dorvetix.web.DomainList;
import com.dorvetix.web.MailMain;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Backup
{
	/**
	 * Creates or overwrites strBackupFile and expects lBackupCond to hold one BackupCond per
	 * domain. Listing the same domain twice makes ZipOutputStream throw a ZipException on the
	 * repeated entry name.
	 */
	public void backup(List lBackupCond, String strBackupFile)
		 throws Exception
	{
		BackupCond tempBC = null;
		FileOutputStream f = new FileOutputStream(strBackupFile);
		// The zip stream sits on a buffer over the checksum stream, so the Adler32 checksum covers
		// the compressed bytes as they reach the file.
		CheckedOutputStream csum = new CheckedOutputStream(f,new Adler32());
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(csum));

		out.setComment(new StringBuffer("dorvetix backup at ").append(new Date().toLocaleString()).toString());

		//load domain information
		DomainList dl = new DomainList();
		// The list is loaded once and shared by every backupBC call to look up each domain's
		// definition.
		dl.init(MailMain.s_config.getDomainsPath(), "");

		//write meta data
		ZipEntry ze = new ZipEntry("meta_info");
		// meta_info must stay the first entry, since the archive lister inspects only the first
		// entry when deciding whether a file is a backup.
		out.putNextEntry(ze);
		// The format is "dorvetix_backup/<millis>", for example "dorvetix_backup/1143000000000".
		// BackupList.parseMetaInfo splits it on "/", so the tag must not contain "/".
		out.write(new StringBuffer("dorvetix_backup/")
			.append(String.valueOf(System.currentTimeMillis()))
			.toString().getBytes());
	
		for (int i = 0; i < lBackupCond.size(); i++)
		{
			tempBC = (BackupCond) lBackupCond.get(i);
			backupBC(dl, tempBC, out);
		}

		// Closing the zip stream writes the central directory; without it the archive cannot be
		// read back.
		out.close();
		csum.close();
		f.close();
	}

	private void backupBC(DomainList dl, BackupCond bc, ZipOutputStream out)
		 throws Exception
	{
		// Builds <maildir><separator><domain>, for example <maildir>/example.com.
		String strMaildir = MailMain.s_config.getMailDirPath();
		String strDomainPath = new StringBuffer(String.valueOf(strMaildir))
			.append(System.getProperty("file.separator"))
			.append(bc.domain)
			.toString();
		File fDomain = new File(strDomainPath);
		if (!fDomain.exists() || ! fDomain.isDirectory()) 
		{
			// A domain without a mailbox directory adds nothing to the archive, not even its
			// domains.xml, so restore leaves it alone.
			return;
		}

		//write domain information
		{
			// The directory entry "example.com/" comes before any file of the domain, and restore
			// depends on that order to wipe the old domain directory before writing into it.
			// Wrapping the single domain in a DOMAINS element lets restore load the file with
			// DomainList and take its first element.
			Domain domain = dl.find(bc.domain);
			String strXML = "<DOMAINS>\r\n";
			strXML += domain.getXML();
			strXML += "</DOMAINS>";

			//create domain dir entry
			out.putNextEntry(new ZipEntry(new StringBuffer(String.valueOf(bc.domain)).append("/").toString()));
	
			//create xml file entry
			out.putNextEntry(new ZipEntry(new StringBuffer(String.valueOf(bc.domain)).append("/domains.xml").toString()));
			out.write(strXML.getBytes());
		}

		String userEntry = "";
		// Only subdirectories count as users, so plain files directly under the domain directory
		// are not archived.
		File[] fUserdir = fDomain.listFiles();
		for (int j = 0; j < fUserdir.length; j++)
		{
			if (fUserdir[j].isDirectory()) 
			{
				// Each user gets a directory entry such as "example.com/alice/", which backupUser
				// uses as the prefix of all its own entries.
				userEntry = new StringBuffer(String.valueOf(bc.domain))
					.append("/")
					.append(fUserdir[j].getName())
					.append("/").
					toString();
				out.putNextEntry(new ZipEntry(userEntry));
				backupUser(bc, userEntry, fUserdir[j], out);
			}
		}
	}

	/**
	 * Every subdirectory is a mailbox, and its folder subdirectories are always recorded. Message
	 * files (in the mailbox itself or in its folders), usedspace and messageid are copied only with
	 * bEmail. address.xml is copied only with bAddressBook. Any other file is always copied.
	 */
	private void backupUser(BackupCond bc, String strBaseEntry, File fUserdir, ZipOutputStream out)
		throws Exception
	{
		File[] fUsersub = fUserdir.listFiles();
		String strUsername = fUserdir.getName();
		String strFilename = null;
		// Under TXT, account.xml, profile.xml and signature.xml are copied from disk. Under
		// AUTHCENTER they are rebuilt after the loop, and under any type but TXT the copies on
		// disk are skipped, so a name is never written twice.
		String strAuthType = MailMain.m_tmc.USER_AUTH_TYPE;
		String strTempEntry = null;
		String strMaildirEntry = null;
		String strFolderEntry = null;
		for (int j = 0; j < fUsersub.length; j++)
		{
			strFilename = fUsersub[j].getName();
			// A directory is a mailbox. Its entry, such as "example.com/alice/box/", is written
			// even without bEmail, so restore recreates the empty structure.
			if (! fUsersub[j].isFile()) 
			{
				//backup Email
				strMaildirEntry = new StringBuffer(String.valueOf(strBaseEntry)).append(strFilename).append("/").toString();
				out.putNextEntry(new ZipEntry(strMaildirEntry));
				File[] fFolder = fUsersub[j].listFiles();
				for (int k = 0; k < fFolder.length; k++)
				{
					// a mailbox's own message files, such as those of sometime and spambox
					if (fFolder[k].isFile() && bc.bEmail)
					{
						strTempEntry = new StringBuffer(String.valueOf(strMaildirEntry)).append(fFolder[k].getName()).toString();
						out.putNextEntry(new ZipEntry(strTempEntry));
						readWriteFile(fFolder[k], out);
					}
					// This check is independent of the one above. A folder gets an entry like
					// "example.com/alice/box/sub/", and only its direct files are copied; deeper
					// directories are not descended into.
					if (fFolder[k].isDirectory()) 
					{
						strFilename = fFolder[k].getName();
						strFolderEntry =  new StringBuffer(String.valueOf(strMaildirEntry)).append(strFilename).append("/").toString();
						out.putNextEntry(new ZipEntry(strFolderEntry));
						if (bc.bEmail)
						{
							File[] fMail = fFolder[k].listFiles();
							for (int n = 0; n < fMail.length; n++)
							{
								if (fMail[n].isFile()) 
								{
									strFilename = fMail[n].getName();
									strTempEntry = new StringBuffer(String.valueOf(strFolderEntry)).append(strFilename).toString();
									out.putNextEntry(new ZipEntry(strTempEntry));
									readWriteFile(fMail[n], out);
								}
							}
						}
					}
				}
			}
			else
			{
				if ((strFilename.equals("account.xml")) ||
					(strFilename.equals("profile.xml")) ||
					(strFilename.equals("signature.xml")))
				{
					if (strAuthType.equals("TXT"))
					{
						strTempEntry = new StringBuffer(String.valueOf(strBaseEntry)).append(strFilename).toString();
						out.putNextEntry(new ZipEntry(strTempEntry));
						readWriteFile(fUsersub[j], out);
					}
				}
				else if (strFilename.equals("address.xml"))
				{
					if (bc.bAddressBook)
					{
						strTempEntry = new StringBuffer(String.valueOf(strBaseEntry)).append(strFilename).toString();
						out.putNextEntry(new ZipEntry(strTempEntry));
						readWriteFile(fUsersub[j], out);
					}
				}
				else if (((strFilename.equals("usedspace")) || (strFilename.equals("messageid"))))
				{
					if (bc.bEmail)
					{
						strTempEntry = new StringBuffer(String.valueOf(strBaseEntry)).append(strFilename).toString();
						out.putNextEntry(new ZipEntry(strTempEntry));
						readWriteFile(fUsersub[j], out);
					}
				}
				else
				{
					strTempEntry = new StringBuffer(String.valueOf(strBaseEntry)).append(strFilename).toString();
					out.putNextEntry(new ZipEntry(strTempEntry));
					readWriteFile(fUsersub[j], out);
				}
			}
		}

		// Each record is rebuilt through mysqlInit and getXML under the same entry name the TXT
		// branch copies from disk, so restore finds both layouts in the same places. The bytes use
		// the platform default charset.
		if (strAuthType.equals("AUTHCENTER"))
		{
			String strXML = null;

			//create user account information entry
			UserAccount ua = new UserAccount();
			ua.mysqlInit(bc.domain, strUsername, false, null);
			strXML = ua.getXML();
			strTempEntry = new StringBuffer(String.valueOf(strBaseEntry)).append("account.xml").toString();
			out.putNextEntry(new ZipEntry(strTempEntry));
			out.write(strXML.getBytes());

			//create user profile entry
			UserProfile up = new UserProfile();
			up.mysqlInit(bc.domain, strUsername);
			strXML = up.getXML();
			strTempEntry = new StringBuffer(String.valueOf(strBaseEntry)).append("profile.xml").toString();
			out.putNextEntry(new ZipEntry(strTempEntry));
			out.write(strXML.getBytes());

			//create user signature entry
			UserSignature us =  new UserSignature();
			us.mysqlInit(bc.domain, strUsername);
			strXML = us.getXML();
			strTempEntry = new StringBuffer(String.valueOf(strBaseEntry)).append("signature.xml").toString();
			out.putNextEntry(new ZipEntry(strTempEntry));
			out.write(strXML.getBytes());
		}
	}

	/**
	 * Appends the whole file to the current zip entry in 512-byte chunks. It closes only the file
	 * and leaves out open for the next entry.
	 */
	private void readWriteFile(File f, OutputStream out)
		throws IOException
	{
		byte[] buf = new byte[512];
		int iRead = 0;

		FileInputStream fin = new FileInputStream(f);
 
		while (true)
		{
			iRead = fin.read(buf);
			if (iRead == -1) break;
			else
			{
				out.write(buf,0,iRead);
			}
		}
		
		fin.close();
	}

	/**
	 * Copies the current entry of a ZipInputStream into fout. read returns -1 at the end of that
	 * entry, not of the archive, and in stays open so the caller can move on. An existing fout is
	 * truncated.
	 */
	private void readWriteFile(InputStream in, File fout)
		throws IOException
	{
		byte[] buf = new byte[512];
		int iRead = 0;

		FileOutputStream out = new FileOutputStream(fout);
 
		while (true)
		{
			iRead = in.read(buf);
			if (iRead == -1) break;
			else
			{
				out.write(buf,0,iRead);
			}
		}
		
		out.close();
	}
	
	/**
	 * Restores over the live mail directory: each domain in the archive has its old directory
	 * deleted before its files are extracted.
	 */
	public void restore(String strBackupFile)
		throws Exception
	{
		//unzip file
		FileInputStream fin = new FileInputStream(strBackupFile);
		CheckedInputStream csumi = new CheckedInputStream(fin, new Adler32());
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(csumi));
		ZipEntry ze;
		ArrayList alDomain = new ArrayList();
		// The trailing separator lets an entry name be appended directly.
		String strMaildir = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(System.getProperty("file.separator")).toString();
		// The root and each target path both get a trailing separator before the prefix test. So
		// <maildir>/ matches itself and its children but not a sibling such as <maildir>2/x.
		String strMaildirRoot = new File(strMaildir).getCanonicalPath() + System.getProperty("file.separator");
		byte[] buf = new byte[512];

		while ((ze = zin.getNextEntry()) != null)
		{
			String strEntryName = ze.getName();
			// Zip entry names always use "/", which is replaced on systems with another separator
			// before the File is built.
			String strFilename = new StringBuffer(String.valueOf(strMaildir)).append(strEntryName).toString();

			//replace the '/' to os separator
			if ( !System.getProperty("file.separator").equals("/") )
				strFilename = Util.replace(strFilename, "/", System.getProperty("file.separator"));

			File fTemp = new File(strFilename);

			//skip entries that would land outside the mail directory
			if (!(fTemp.getCanonicalPath() + System.getProperty("file.separator")).startsWith(strMaildirRoot))
				continue;

			if (ze.isDirectory())
			{
				// This is true only when the single "/" is the last character, that is, a
				// top-level entry such as "example.com/". Deeper directories such as
				// "example.com/alice/" are only created, while "example.com" is recorded for the
				// steps below.
				if (strEntryName.indexOf("/") == (strEntryName.length() - 1))
				{
					Util.deleteDir(fTemp);
					alDomain.add(strEntryName.substring(0, strEntryName.length() - 1));
				}
				// mkdir creates only the last level, so the parent must already exist. backup
				// writes every directory entry before anything beneath it.
				fTemp.mkdir();
				continue;
			}

			// createNewFile throws if the parent directory is missing, for example when that
			// directory's entry was skipped.
			fTemp.createNewFile();
			readWriteFile(zin, fTemp);
		}

		zin.close();
		csumi.close();
		fin.close();

		//delete the meta_info
		String strMeta_info = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(System.getProperty("file.separator")).append("meta_info").toString();
		File fTemp = new File(strMeta_info);
		if (fTemp.exists())
			fTemp.delete();

		//put domain information into domains.txt,domains.xml or database
		DomainList orgDL = new DomainList();
		orgDL.init(MailMain.s_config.getDomainsPath(), "");
		DomainList tempDL = null;
		Domain tempDomain = null;
		for (int i = 0; i < alDomain.size(); i++)
		{
			String domainName = (String) alDomain.get(i);
			String domainsFile = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath()))
				.append(System.getProperty("file.separator"))
				.append(domainName)
				.append(System.getProperty("file.separator"))
				.append("domains.xml")
				.toString();
			tempDL = new DomainList();
			tempDL.init(domainsFile, "", "", true);
			// An empty domains.xml leaves the list unchanged; either way the extracted file is
			// deleted below.
			if (tempDL.alDomain.size() > 0)
			{
				tempDomain = (Domain) tempDL.alDomain.get(0);
				if (orgDL.find(domainName) != null)
				{
					orgDL.remove(domainName);
				}
				
				orgDL.alDomain.add(tempDomain);

				//insert the domain into the database
				if (MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER"))
				{
					tempDomain.mysqlSaveInsert(true);
				}
			}

			fTemp = new File(domainsFile);
			if (fTemp.exists())
				fTemp.delete();
		}

		//record domain information
		if (MailMain.m_tmc.USER_AUTH_TYPE.equals("TXT"))
		{
			try
			{
				// An exception while saving the list is caught and dropped, so the user restore
				// below still runs.
				orgDL.save(null, "new");
			}
			catch (Exception e) {}
		}

		//put account,profile,signature information into database
		//put account, profile, signature information into txt or xml file
		UserAccountList ual = null;
		UserAccount ua = null;
		UserSignature us = null;
		// This second pass lists the accounts now on disk for each restored domain and stores
		// every user's profile and signature under the active auth type.
		for (int i = 0; i < alDomain.size(); i++)
		{
			String domainName = (String) alDomain.get(i);
			tempDomain = orgDL.find(domainName);
			ual = new UserAccountList(); 
			ual.init(MailMain.s_config.getMailDirPath(), domainName, true, 2, "", -1, -1, -1);
			for (int k = 0; k < ual.alUserAccount.size(); k++)
			{
				ua = (UserAccount) ual.alUserAccount.get(k);
				ua.saveProfile(true, true);
				us = new UserSignature();
				// Builds the user's directory, for example <maildir>/example.com/alice/, with a
				// trailing separator so file names can be appended.
				String strUserPath = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(System.getProperty("file.separator")).append(domainName).append(System.getProperty("file.separator")).append(ua.username).append(System.getProperty("file.separator")).toString();
				// Under both auth types the signature is first read from the extracted
				// signature.xml.
				us.init(new StringBuffer(strUserPath).append("signature.xml").toString());
				if (MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER"))
				{
					// Under AUTHCENTER the database becomes the only copy, so the extracted XML files
					// are deleted. mysqlSave writes for the user that mysqlInit names, so the
					// signatures read from the file are kept across that call.
					Hashtable hsSign = us.h_signature;
					us.mysqlInit(domainName, ua.username);
					us.h_signature = hsSign;
					us.mysqlSave();
					
					fTemp = new File(new StringBuffer(strUserPath).append("account.xml").toString());
					if (fTemp.exists())
						fTemp.delete();
					fTemp = new File(new StringBuffer(strUserPath).append("profile.xml").toString());
					if (fTemp.exists())
						fTemp.delete();
					fTemp = new File(new StringBuffer(strUserPath).append("signature.xml").toString());
					if (fTemp.exists())
						fTemp.delete();
				}
				else if (MailMain.m_tmc.USER_AUTH_TYPE.equals("TXT"))
				{
					// Under TXT, the signature read from the file is written back through save.
					us.save();
				}
			}
		}
	}

	/**
	 * Walks the entries of an archive at a fixed path, reading each entry's name and comment; any
	 * exception is printed.
	 */
	public static void main(String[] args)
	{
		try
		{
		FileInputStream fin = new FileInputStream("e:\\temp\\tmbackup2006-03-22.zip");
		CheckedInputStream csumi = new CheckedInputStream(fin, new Adler32());
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(csumi));
		ZipEntry ze;

		byte[] buf1 = new byte[512];
		zin.read(buf1);			

		while ((ze = zin.getNextEntry()) != null)
		{
			String s = ze.getName();

			s = ze.getComment();

			s = "";
		}
		}
		catch (Exception e) {e.printStackTrace();}
	}
}
