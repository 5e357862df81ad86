/*
 * Manages a user's mail folders as directories under <maildir>/<domain>/<user>/Maildir and writes
 * their list to folder.xml beside Maildir. Create, rename and delete first pass the target path
 * through isUnderFolder, which keeps every folder inside Maildir. They then report the outcome as
 * an int code, where 0 means success. Rename and delete report each message file moved out ("-")
 * or in ("+") to MessageAdmin.inoutMsg. Delete also lowers the user's stored usage while holding
 * the POP3 lock.
 */
package com.dorvetix.web;

import com.dorvetix.util.SysConts;
import com.dorvetix.util.UserSpace;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class FolderAdmin{

  public FolderAdmin()
  {
  }

  /**
   * Returns 1 when the old folder is outside Maildir or missing, 2 when the new folder is outside
   * Maildir or the old path is not a directory, and 0 otherwise.
   */
  public static int rename(String strDomain,String strUserName,String oldFolder,String newFolder)
  {
	  String strMailFolderPath	= new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ))
	                                   .append(SysConts.FILE_SEPARATOR).append( strDomain )
	                                   .append(SysConts.FILE_SEPARATOR).append( strUserName ).append( SysConts.FILE_SEPARATOR)
	                                   .append( "Maildir" ).toString();	
	  String oldFolderPath	= new StringBuffer( strMailFolderPath ).append( SysConts.FILE_SEPARATOR)
                                        .append( oldFolder ).toString();
	  String newFolderPath	= new StringBuffer( strMailFolderPath ).append( SysConts.FILE_SEPARATOR)
                                        .append( newFolder ).toString();
	
	  if( !isUnderFolder( strMailFolderPath, oldFolderPath ) )
	  {
		return 1;
	  }
	  if( !isUnderFolder( strMailFolderPath, newFolderPath ) )
	  {
		return 2;
	  }
	  File oldFile = new File(oldFolderPath);
	  if(!oldFile.exists())
	  {
		return 1;
	  }
	  if(!oldFile.isDirectory())
	  {
		return 2;
	  }
	  
	  //Inout Message
	  File[] fls = oldFile.listFiles();
	  // Each plain file in the old folder is reported as removed before the move and reported
	  // again as added under the new name afterwards, so per-message records follow the folder.
	  if( fls != null )
	  {
	    for( int i = 0; i < fls.length; i++ )
	    {
	      if( fls[i].isFile() && !fls[i].getName().equals( "." ) && !fls[i].getName().equals( ".." ) )
	       	MessageAdmin.inoutMsg( strDomain, strUserName, "-", "mail", oldFolder, fls[i].getName() ) ;
	        	
		 }
	  }
	  File newFile = new File(newFolderPath);
	  oldFile.renameTo(newFile);
	
	  //Inout Message
	  fls = newFile.listFiles();
	  if( fls != null )
	  {
	    for( int i = 0; i < fls.length; i++ )
	    {
	      if( fls[i].isFile() && !fls[i].getName().equals( "." ) && !fls[i].getName().equals( ".." ) )
			MessageAdmin.inoutMsg( strDomain, strUserName, "+", "mail", newFolder, fls[i].getName() ) ;
	        	
	    }
	  }
	
	  return 0;
	}

  /**
   * Returns 2 when the name escapes Maildir or mkdir fails, 1 when the path already exists, and 0
   * when the folder was created. mkdir makes only the last level, so a nested name needs its
   * parent to exist.
   */
  public static int add(String strDomain,String strUserName,String newFolder)
  {
	String strMailFolderPath	= new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ))
	                                 .append(SysConts.FILE_SEPARATOR).append( strDomain )
	                                 .append(SysConts.FILE_SEPARATOR).append( strUserName )
	                                 .append( SysConts.FILE_SEPARATOR).append( "Maildir" ).toString();	
	String newFolderPath	= new StringBuffer( strMailFolderPath ).append( SysConts.FILE_SEPARATOR)
                                        .append( newFolder ).toString();
	if( !isUnderFolder( strMailFolderPath, newFolderPath ) )
	{
	  return 2;
	}
	File newFile = new File(newFolderPath);
	if(newFile.exists())
	{
	  return 1;
	}
    if(!newFile.mkdir())
	{
    	return 2;
	}
	return 0;
  	}

  public static int del(UserInfo userinfo, String strDomain,String strUserName,String sFolder)
    {
	  String strMailFolderPath	= new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ))
	  						.append(SysConts.FILE_SEPARATOR).append( strDomain )
	  						.append(SysConts.FILE_SEPARATOR).append( strUserName )
	  						.append( SysConts.FILE_SEPARATOR).append( "Maildir" ).toString();	

    	String newFolderPath	= new StringBuffer( strMailFolderPath ).append( SysConts.FILE_SEPARATOR)
                                                        .append( sFolder ).toString();
	    	
		
  		if( !isUnderFolder( strMailFolderPath, newFolderPath ) )
  		{
  			return 1;
  		}
  		File newFile = new File(newFolderPath);
  		// If the path is missing or is not a directory, listFiles returns null and the size and
  		// count stay at zero.
  		File[] fls = newFile.listFiles();
  		
  		//Folder Size
  		int lSubSize = 0;
  		int iSubNum = 0;
  		if( fls != null )
  		{
  			for( int i = 0; i < fls.length; i++ )
  			{
  				// Only direct plain files are counted; anything inside nested subfolders adds
  				// nothing to lSubSize or iSubNum.
  				if( fls[i].isFile() && !fls[i].getName().equals( "." ) && !fls[i].getName().equals( ".." ) )
  				{
  					//Inout Message
  					MessageAdmin.inoutMsg( strDomain, strUserName, "-", "mail", sFolder, fls[i].getName() ) ;
  					lSubSize += fls[i].length();
  					iSubNum ++ ;
  				}
  			}
  		}
  		
		try
		{
		  Util.deleteDir( newFile );
		}
		catch (Exception e)
		{
		  return 1;
		}
		
		UserSpace us = userinfo.getUserSpace();
		// iUsedSize is multiplied by 1024 to match the byte lengths summed above. For example, 500
		// gives 512000, and deleting files of 1000 and 2000 bytes writes 509000 and a message
		// count two lower.
		int iSize = us.iUsedSize * 1024;
		int iNum = us.iMsgNum;
		
		userinfo.LockUserPop3();
		userinfo.WriteUserSpace( iSize - lSubSize, iNum - iSubNum );
		userinfo.UnLockUserPop3();
		
		return 0;
	}
  
  /**
   * Both paths are canonicalised, which resolves ".." and links, and the target must start with
   * the base plus a separator. So "../x", which resolves to the user directory, and "", which
   * resolves to Maildir itself, both return false, as does any IOException.
   */
  private static boolean isUnderFolder(String strBase, String strPath)
  {
	try
	{
	  String sBase = new File( strBase ).getCanonicalPath();
	  String sPath = new File( strPath ).getCanonicalPath();
	  return sPath.startsWith( sBase + File.separator );
	}
	catch (IOException e)
	{
	  return false;
	}
  }

  /**
   * Rewrites folder.xml from scratch with one <folder> element per list entry, carrying the index,
   * code and name escaped with Util.htmlspecialchars. imapname and sub are written only when
   * ImapName is non-empty. Any exception is printed and not rethrown, so the caller gets no sign
   * of failure.
   */
  public static void save(String strDomain,String strUserName,ArrayList alFolder)
  {
	  try{
		//Get User Folder File
		  String strFolderFile	= new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ))
		                                .append(SysConts.FILE_SEPARATOR).append( strDomain )
		                                .append(SysConts.FILE_SEPARATOR).append( strUserName )
		                                .append( SysConts.FILE_SEPARATOR).append( "folder.xml" ).toString();
			
		  File f = new File( strFolderFile );
		  f.delete();
		  f.createNewFile();
		  
		  RandomAccessFile raf	= new RandomAccessFile( strFolderFile, "rw" );
		 
		  StringBuffer sbContent = new StringBuffer();
		  
		  sbContent.append(new StringBuffer("<?xml encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n").toString());
		  sbContent.append("<folderlist>\r\n");
		  
  		  Folder tempFolder = null;
		  int iSize = alFolder.size();
		  for( int k = 0; k < iSize; k++ )
		  {
		    tempFolder = (Folder)alFolder.get( k );
			sbContent.append(new StringBuffer("   <folder folderindex=\"").append(String.valueOf(tempFolder.FolderIndex)).append("\" foldercode=\"").append(Util.htmlspecialchars(tempFolder.FolderName,false,false)).append("\" foldername=\"").append(Util.htmlspecialchars(tempFolder.FolderDesc,false,false)).append("\"").toString());
	   		
			if( !tempFolder.ImapName.equals( "" ) )
			{
				sbContent.append(new StringBuffer(" imapname=\"").append(Util.htmlspecialchars(tempFolder.ImapName,false,false)).append("\" ").toString());
				if( tempFolder.Sub )
					{
						sbContent.append( " sub=\"true\"" );
					}
				else
				{
					sbContent.append( " sub=\"false\"" );
				}
			}
		    sbContent.append("/>\r\n");
		  }
		  sbContent.append("</folderlist>\r\n");
		  
		  // The text is encoded with SysConts.New_FileCharSet, the same charset named in the XML
		  // header.
		  raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
		  
		  raf.close();
		  
	  }
  	catch(Exception e)
	  {
	  	e.printStackTrace();
	  }
  }
}
