package com.dorvetix.backup;

import com.dorvetix.web.MailMain;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BackupList
{
	public ArrayList alBackupFile;

	public BackupList()
	{
		alBackupFile = new ArrayList();
	}

	/**
	 * Lists the archives in the backup path. A file counts only if its first entry is "meta_info"
	 * and its first token is "dorvetix_backup".
	 */
	public void init()
		throws Exception
	{
		//get backup file path
		String backuppath = MailMain.s_config.getBackupPath();
		File fBackup = new File(backuppath);

		//list all the files under the backup dir
		File[] flBackup = fBackup.listFiles();
		File tempFile = null;
		// a backup path that is missing or not a directory lists no archives
		for (int i = 0; flBackup != null && i < flBackup.length; i++)
		{
			//check the file whether is a dorvetix backup file
			tempFile = flBackup[i];
			if (tempFile.exists() && tempFile.isFile())
			{
				FileInputStream fin = new FileInputStream(tempFile);
				CheckedInputStream csumi = new CheckedInputStream(fin, new Adler32());
				ZipInputStream zin = new ZipInputStream(new BufferedInputStream(csumi));
				ZipEntry ze;
	
				byte[] buf1 = new byte[512];
				int iRead = 0;
				String zeName = "";
				String[] strRets = null;
				if ((ze = zin.getNextEntry()) != null)
				{
					zeName = ze.getName();
					if (zeName != null)
					{
						if (ze.getName().equals("meta_info"))
						{
							// A single read of up to 512 bytes. meta_info is one short line.
							iRead = zin.read(buf1);			
							if (iRead > 0) 
							{
								strRets = parseMetaInfo(new String(buf1, 0, iRead));
								if ((strRets[0] != null) && strRets[0].equals("dorvetix_backup"))
								{
									//create and fill backup file
									BackupFile bf = new BackupFile();
									bf.filename = tempFile.getName();
									if (strRets[1] != null)
									{
										bf.createTime = new Date(Long.parseLong(strRets[1])).toLocaleString();
									}
									else
									{
										// Without a timestamp, the listing time is shown instead.
										bf.createTime = new Date().toLocaleString();
									}
									bf.size = tempFile.length();

									//add backup file into list
									alBackupFile.add(bf);
								}
							}
						}
					}
				}
				zin.close();
				csumi.close();
				fin.close();
			}
		}
	}

	//meta_info => {create program name}/{timestamp}
	private String[] parseMetaInfo(String meta_info)
	{
		StringTokenizer st = new StringTokenizer(meta_info, "/");
		String[] strRets = new String[2];
		int i = 0;
		while (st.hasMoreElements() && i < 2)
		{
			if (i == 0) strRets[0] = new String(st.nextToken());
			if (i == 1) strRets[1] = new String(st.nextToken());
			i++;
		}

		return strRets;
	}
}
