/*
 * Maps a domain, user and folder name onto directories under the configured mail root, and runs
 * web-mail operations on the message files there: counting, listing, paging, reading, moving,
 * deleting, resending, and copying to report boxes. Every method rebuilds its path from
 * MailMain.s_config using one of three layouts. A folder accepted by Folder.beBox and the
 * SOMETIME_BOX folder sit directly under the user directory, and any other folder sits under the
 * user's Maildir directory. Folder and message names pass isFileName before they are appended.
 * Moves, and deletes in Maildir folders, record each change through inoutMsg, and deletes also
 * write the new used size and message count back through the user info while holding its POP3
 * lock.
 */
package com.dorvetix.web;

import com.dorvetix.mime.HeaderPair;
import com.dorvetix.mime.Message;
import com.dorvetix.mime.MsgDateComparator;
import com.dorvetix.mime.MsgFile;
import com.dorvetix.mime.MsgFileIDComparator;
import com.dorvetix.mime.MsgFileSizeComparator;
import com.dorvetix.mime.SubjectComparator;
import com.dorvetix.util.ConfParam;
import com.dorvetix.util.MailCoder;
import com.dorvetix.util.Param;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.UserSpace;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds only static methods and no fields, so every call works from its arguments and the shared
 * configuration.
 */
public class MessageAdmin {

    public static void noop() {
    }

    /**
     * Accepts a name only when it is non-null, holds no forward slash, backslash or NUL character,
     * and is neither . nor .., so that it stays a single path element when appended. For example
     * Sent and 1234.msg pass, while ../x, a/b and .. fail. An empty string passes.
     */
    static boolean isFileName( String name ){
        return name != null && name.indexOf( '/' ) < 0 && name.indexOf( '\\' ) < 0
            && name.indexOf( '\0' ) < 0 && !name.equals( "." ) && !name.equals( ".." );
    }

    
    /**
     * Counts the entries in a folder's directory, subdirectories included, using the same three
     * path layouts as the readers below. It returns 0 for a rejected folder name, a missing path,
     * a path that is a plain file, or any exception raised while listing.
     */
    public static int getMsgCount( String strDomain, String strUserName,
                                  String strFolder ){
        if( !isFileName( strFolder ) ) return 0;
        String strMailFolderPath =null;
        // Box folders live directly under the user directory, not under Maildir.
        if( Folder.beBox( strFolder ) ){
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                .append( SysConts.FILE_SEPARATOR ).append( strFolder ).toString();
        }
        else  if( strFolder.equals( Folder.SOMETIME_BOX) ){
                       strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                           .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                           .append( SysConts.FILE_SEPARATOR ).append( Folder.SOMETIME_BOX ).toString();
        }
        else{
            // Any other name is treated as a subfolder of the user's Maildir directory.
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
              .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
              .append( SysConts.FILE_SEPARATOR ).append( "Maildir" ).append( SysConts.FILE_SEPARATOR )
              .append( strFolder ).toString();
        }
        int iRet =0;
        try{
            File f = new File( strMailFolderPath );
            if( f.exists() && f.isDirectory() ) {
                iRet = f.list().length;
            }            
        }
        catch(Exception e){
        }
        return iRet;        
    }
    
    public static boolean hasAttach( Message mp ){
        return mp.hasAttach();
    }
    
    /**
     * Builds the user's folder list from the subdirectories of Maildir. Each one except cur and
     * tmp becomes a Folder whose name and description start as the directory name. folder.xml then
     * overrides the description, IMAP name, subscription flag and index of the names it lists, and
     * the result is sorted with FolderComparator. With iFlag 1 it also counts the read and new
     * messages in each folder from each file's first byte.
     */
    public static ArrayList getFolderList( String strDomain,
                                                String strUserName, int iFlag ) {
        String strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                .append( SysConts.FILE_SEPARATOR ).append( "Maildir" ).toString();

        String strFolderFile =  new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
        .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
        .append( SysConts.FILE_SEPARATOR ).append( "folder.xml" ).toString();
        // Stays 0 when Maildir is missing or not a directory, so the folder loop runs no times and
        // only folder.xml is consulted.
        int iRet = 0;
        int i = 0;
        // Keyed by directory name, so that folder.xml entries can be matched to folders by their
        // foldercode attribute.
        Hashtable hsTemp = new Hashtable();
        Folder tempFolder = null;
        String strFileName = "";        
        RandomAccessFile raf = null;
        
        File[] tempMsgFile=null;
        File tempFolderFile = null;
        try{
            File f = new File( strMailFolderPath );
            File[] fList = f.listFiles();
            if( f.exists() && f.isDirectory() ) {
                iRet = f.list().length;
            }
            for( i = 0; i < iRet; i++ ){
                // Plain files lying directly in Maildir are ignored; only directories become
                // folders.
                if( fList[i].isDirectory() ){
                    strFileName = fList[i].getName();
                    // cur and tmp are skipped; every other subdirectory, new included, is listed
                    // as a folder.
                    if( strFileName.equals( "cur" ) ||
                            strFileName.equals( "tmp" ) ){
                        continue;
                    }
                    tempFolder = new Folder();
                    tempFolder.FolderName = strFileName;
                    tempFolder.FolderDesc = strFileName;
                    // Counting opens every plain file in every folder, which costs one file open
                    // per message. Any other flag value skips the counting, and iTotalMsg,
                    // iReadMsg and iNewMsg then keep whatever values a new Folder starts with.
                    if( iFlag==1 ){
                        try{
                            tempFolderFile = new File( new StringBuffer( strMailFolderPath )
                                                            .append( SysConts.FILE_SEPARATOR ).append( strFileName ).toString() );
                            if( tempFolderFile.exists() && tempFolderFile.isDirectory() ) {
                                tempMsgFile = tempFolderFile.listFiles();
                                for( int m=0; m < tempMsgFile.length; m++ ){
                                    if( tempMsgFile[m].isDirectory() ) continue;
                                    // An empty file makes readByte throw, and the catch below then
                                    // ends counting for the rest of this folder, keeping the
                                    // counts already made.
                                    raf = new RandomAccessFile(tempMsgFile[m], "r" );
                                    tempFolder.iTotalMsg++;
                                    // first byte 'R' marks a read message
                                    byte tempB = raf.readByte();
                                    // Any first byte other than R counts the message as new, so
                                    // for the files that were read iTotalMsg equals iReadMsg plus
                                    // iNewMsg.
                                    if( tempB==(byte)'R' ){
                                        tempFolder.iReadMsg++;
                                    }
                                    else{
                                        tempFolder.iNewMsg++;
                                    }
                                    raf.close(); 
                                }
                            }
                        }
                        catch(Exception efile ){
                            
                        }
                    }
                    
                    // The folder is stored even when counting failed part way, so a folder never
                    // drops out of the list because of an unreadable message.
                    hsTemp.put( tempFolder.FolderName, tempFolder );                    
                }
            }
        }
        catch(Exception e){            
        }
        // folder.xml sits beside Maildir in the user directory. Open returning 0 is taken as
        // success; on any other result the folders keep the values set above.
        ConfParam tempCF = new ConfParam(  );
        String strIndex = "";
        if( tempCF.Open( strFolderFile )==0 ){
            Enumeration enumParam= null;
            Vector vtFolder = null;
            // Each folderlist.folder entry is matched to a directory by its foldercode. Entries
            // with no matching directory are ignored, and directories with no entry keep their
            // defaults.
            vtFolder=tempCF.GetParamVt( "folderlist.folder" );
            enumParam = vtFolder.elements();
            Param tempParam = null;
            String strTemp = null;
            while(enumParam.hasMoreElements()) {
                tempParam = (Param)enumParam.nextElement();
                strTemp = tempParam.getAttribte( "foldercode" );
                tempFolder = (Folder)hsTemp.get( strTemp );
                if( tempFolder!=null ){
                    strTemp = tempParam.getAttribte( "foldername" );
                    strIndex = tempParam.getAttribte( "folderindex" );
                    // A missing attribute leaves the current value in place, so a folder's
                    // description stays its directory name unless foldername is given.
                    if( strTemp != null ){
                        tempFolder.FolderDesc = new String( strTemp );
                    }
                    strTemp =  tempParam.getAttribte( "imapname" );
                    if( strTemp != null ){
                        tempFolder.ImapName = new String( strTemp );
                    }
                    strTemp =  tempParam.getAttribte( "sub" );
                    if( strTemp != null ){
                        // Any value other than true, in any letter case, clears Sub; only a
                        // missing attribute leaves it unchanged.
                        if( strTemp.toLowerCase().equals( "true" ) ){
                            tempFolder.Sub = true;
                        }
                        else{
                            tempFolder.Sub = false;
                        }
                    }
                    // parseInt throws on a missing or non-numeric folderindex, which sets 1000.
                    // For example folderindex 3 gives 3, while abc or no attribute gives 1000.
                    try{
                        tempFolder.FolderIndex = Integer.parseInt( strIndex );
                    }
                    catch(Exception e){
                        tempFolder.FolderIndex = 1000;
                    }
                }
            }            
        }
        // Hashtable enumeration order is unspecified, so the list is sorted explicitly before it
        // is returned.
        ArrayList alFolder = new ArrayList(); 
        Enumeration enumFolder = hsTemp.elements();
        while(enumFolder.hasMoreElements()) {
            tempFolder = (Folder)enumFolder.nextElement();
            alFolder.add( tempFolder );
        }
        Collections.sort(alFolder, new FolderComparator());
        return alFolder;        
    }

    /**
     * Linear search by exact, case-sensitive FolderName that returns the first match, or null when
     * no folder matches.
     */
    public static Folder findFolder( ArrayList alFolder, String name ){
        int iSize = alFolder.size();
        Folder tempFolder = null;
        for( int k=0; k < iSize; k++ ){
            tempFolder = (Folder)alFolder.get( k );
            if( tempFolder.FolderName.equals( name ) ){
                return tempFolder;
            }
        }
        return null;
    }

    /**
     * Finds the neighbour of strCurId in the folder's sorted file list, for message-by-message
     * navigation. It loads every file as a MsgFile, sorts it with the same comparator choice as
     * the first sort in getMsgList, then scans from the end for the current id. With bNext the
     * result is the entry one index lower, otherwise the entry one index higher. At either end the
     * current id itself comes back, an id that is not found gives the entry at index 0, and an
     * empty folder gives null.
     */
    public static String getNextMsgId( String strDomain, String strUserName,
                                       String strFolder, String strCurId, int SortType,  boolean bNext  ){
        if( !isFileName( strFolder ) ) return null;
        
        String strMailFolderPath = null;
        boolean bSomeTime = false;
        if( Folder.beBox( strFolder ) ){
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                                .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                .append( SysConts.FILE_SEPARATOR ).append( strFolder ).toString();
        }
        else  if( strFolder.equals( Folder.SOMETIME_BOX) ){
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                                .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                .append( SysConts.FILE_SEPARATOR ).append( Folder.SOMETIME_BOX ).toString();
            bSomeTime = true;
        }
        else{
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
              .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
              .append( SysConts.FILE_SEPARATOR ).append( "Maildir" ).append( SysConts.FILE_SEPARATOR )
              .append( strFolder ).toString();
        }
        ArrayList alAllMsgFile=new ArrayList();

        try{
            File f = new File( strMailFolderPath );
            File[] flMsg = f.listFiles();
            String strTempMsgFile = "";
            MsgFile tempMsg = null;
            int i=0, p=0;
            
            // listFiles returns null when the path is missing or not a directory, which leaves the
            // list empty.
            if( flMsg != null ){
                int iLen = flMsg.length;
                for( i=0; i < flMsg.length; i++ ){
                    strTempMsgFile = flMsg[i].getAbsolutePath();
                    
                    tempMsg = new MsgFile();
                    // init receives the absolute path, while the short file name is kept
                    // separately because that name is the message id that pages and the other
                    // methods pass around.
                    tempMsg.init( strTempMsgFile );
                    tempMsg.m_FileShortName = flMsg[i].getName();
                    alAllMsgFile.add( tempMsg );
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // SortType 1 orders by size, and 0 and 2 both order by file id. Any other value keeps the
        // directory listing order, which java.io.File does not fix.
        if( SortType == 1 ){
            Collections.sort(alAllMsgFile,new MsgFileSizeComparator());
        }
        else if( SortType == 0 ){
            Collections.sort(alAllMsgFile,new MsgFileIDComparator());
        }
        else if( SortType == 2 ){
            Collections.sort(alAllMsgFile,new MsgFileIDComparator());
        }
        try{
            MsgFile tempMsg = null;
            int i=-1;
            // Scanning from the end mirrors the downward walk getMsgList uses to build its pages.
            for( i=alAllMsgFile.size()-1; i >=0; i-- ){
                tempMsg = (MsgFile)alAllMsgFile.get( i );
                if( tempMsg.m_FileShortName.equals( strCurId ) ){
                    break;
                }
            }
            // Only reachable when the folder held no files, because otherwise the loop assigns at
            // least one entry.
            if( tempMsg==null ) return null;
            // When the scan runs out, i is -1 and tempMsg holds the entry at index 0, so an
            // unknown id lands on the first entry.
            if( i==-1 ) return tempMsg.m_FileShortName;
            // Example: sorted ids a, b, c with strCurId b give i = 1. With bNext the answer is a
            // (index 0), without it c (index 2). strCurId a with bNext returns a itself.
            if( bNext ){
                if( i==0 ) return tempMsg.m_FileShortName;
                tempMsg=(MsgFile)alAllMsgFile.get( i-1 );
                return tempMsg.m_FileShortName;
            }
            if( i==alAllMsgFile.size()-1 ) return tempMsg.m_FileShortName;
            tempMsg=(MsgFile)alAllMsgFile.get( i+1 );
            return tempMsg.m_FileShortName;
        }
        catch(Exception e){
            return null;
        }        
    }

    
    /**
     * Returns one page of Message objects from a folder. All files are loaded and sorted exactly
     * as in getNextMsgId, and the page is then taken by walking down from index iFrom for at most
     * iItems entries, so iFrom is the index of the page's highest entry. Each entry is loaded
     * through OpenProfile, not Open.
     */
    public static ArrayList getMsgList( String strDomain, String strUserName,
                                       String strFolder, int iFrom, int iItems, int SortType  ){
        // A rejected folder name gives an empty list rather than null, so callers can iterate the
        // result without a check.
        if( !isFileName( strFolder ) ) return new ArrayList();
        
        String strMailFolderPath = null;
        boolean bSomeTime = false;
        if( Folder.beBox( strFolder ) ){
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                                .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                .append( SysConts.FILE_SEPARATOR ).append( strFolder ).toString();
        }
        else  if( strFolder.equals( Folder.SOMETIME_BOX) ){
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                                .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                .append( SysConts.FILE_SEPARATOR ).append( Folder.SOMETIME_BOX ).toString();
            bSomeTime = true;
        }
        else{
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
              .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
              .append( SysConts.FILE_SEPARATOR ).append( "Maildir" ).append( SysConts.FILE_SEPARATOR )
              .append( strFolder ).toString();
        }
        ArrayList hsMailList = new ArrayList();
        ArrayList alAllMsgFile=new ArrayList();

        try{
            File f = new File( strMailFolderPath );
            File[] flMsg = f.listFiles();
            String strTempMsgFile = "";
            MsgFile tempMsg = null;
            int i=0, p=0;
            
            if( flMsg != null ){
                int iLen = flMsg.length;
                for( i=0; i < flMsg.length; i++ ){
                    strTempMsgFile = flMsg[i].getAbsolutePath();
                    
                    tempMsg = new MsgFile();
                    tempMsg.init( strTempMsgFile );
                    tempMsg.m_FileShortName = flMsg[i].getName();
                    alAllMsgFile.add( tempMsg );
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        if( SortType == 1 ){
            Collections.sort(alAllMsgFile,new MsgFileSizeComparator());
        }
        else if( SortType == 0 ){
            Collections.sort(alAllMsgFile,new MsgFileIDComparator());
        }
        else if( SortType == 2 ){
            Collections.sort(alAllMsgFile,new MsgFileIDComparator());
        }
        try{
            File f = new File( strMailFolderPath );
            MsgFile tempMsgFile = null;
            Message tempMsg = null;
            int i=0, p=0;
            // Example: with 10 files, iFrom 9 and iItems 4 yield indexes 9, 8, 7, 6, while iFrom 2
            // yields only 2, 1, 0. An iFrom of 10 or more, or below 0, yields an empty page.
            int iLen =  alAllMsgFile.size();
            // walk backwards from iFrom, taking at most iItems messages
            for( i=iFrom; i <=iLen-1 && i >=0 && p < iItems; i-- ){
                p++;
                tempMsgFile = (MsgFile)alAllMsgFile.get( i );
                // Files in SOMETIME_BOX are opened with type MSG_SENDSOMETIME, and all others with
                // MSG_MAILDIR.
                if( bSomeTime ){
                    tempMsg = new Message( Message.MSG_SENDSOMETIME );
                }
                else{
                    tempMsg = new Message( Message.MSG_MAILDIR );
                }
                tempMsg.OpenProfile( tempMsgFile.m_FileName );
                // The id stored on each message is the bare file name, the same value that getMsg
                // and the other readers take as strMsgId.
                tempMsg.m_iMsgid = tempMsgFile.m_FileShortName;
                hsMailList.add( tempMsg );
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // The page is re-sorted by date for SortType 0 or by subject for 2, but only when it holds
        // more than two messages. Pages of one or two keep the file-list order, and SortType 1
        // always keeps it.
        if( hsMailList.size() > 2 ){
            if( SortType == 0 ){
                Collections.sort(hsMailList, new MsgDateComparator());
            }
            else if( SortType == 2 ){
                Collections.sort(hsMailList, new SubjectComparator());
            }
        }
        
        return hsMailList;
    }
    
    
    /**
     * Opens a single message through Message.Open from the file named strMsgId in the folder's
     * directory. Both names must pass isFileName. The result carries its id and folder name in
     * m_iMsgid and m_Mbtype, and a rejected name or any exception gives null.
     */
    public static Message getMsg( String strDomain, String strUserName,
                                  String strFolder, String strMsgId ){
        if( !isFileName( strFolder ) || !isFileName( strMsgId ) ) return null;
        
        String strMailFolderPath = null;
        boolean bSomeTime = false;
        if( Folder.beBox( strFolder ) ){
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                                .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                .append( SysConts.FILE_SEPARATOR ).append( strFolder )
                                .append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
        }
        else  if( strFolder.equals( Folder.SOMETIME_BOX) ){
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                                .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                .append( SysConts.FILE_SEPARATOR ).append( Folder.SOMETIME_BOX )
                                .append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
            bSomeTime = true;
        }
        else{
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
              .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
              .append( SysConts.FILE_SEPARATOR ).append( "Maildir" ).append( SysConts.FILE_SEPARATOR )
              .append( strFolder ).append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
        }
        try{
            File flMsg = new File( strMailFolderPath );
            String strTempMsgFile = "";
            Message tempMsg = null;
            // getAbsolutePath resolves a relative mail root against the process working directory.
            strTempMsgFile = flMsg.getAbsolutePath();
            if( bSomeTime ){
                tempMsg = new Message( Message.MSG_SENDSOMETIME );
            }
            else{
        Hashtable hsMailList=new Hashtable();
                tempMsg = new Message( Message.MSG_MAILDIR );
            }
            tempMsg.m_iMsgid = strMsgId;
            tempMsg.m_Mbtype= new String( strFolder );
            tempMsg.Open( strTempMsgFile );
            return tempMsg;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the same path and follows the same result rules as getMsg, but loads the message
     * through OpenProfile. resendMsg uses it to reach the message's header list and stored file.
     */
    public static Message getMsgProfile( String strDomain, String strUserName,
                                  String strFolder, String strMsgId ){
        if( !isFileName( strFolder ) || !isFileName( strMsgId ) ) return null;
        
        String strMailFolderPath = null;
        boolean bSomeTime = false;
        if( Folder.beBox( strFolder ) ){
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                                .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                .append( SysConts.FILE_SEPARATOR ).append( strFolder )
                                .append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
        }
        else  if( strFolder.equals( Folder.SOMETIME_BOX) ){
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                                .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                .append( SysConts.FILE_SEPARATOR ).append( Folder.SOMETIME_BOX )
                                .append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
            bSomeTime = true;
        }
        else{
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
              .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
              .append( SysConts.FILE_SEPARATOR ).append( "Maildir" ).append( SysConts.FILE_SEPARATOR )
              .append( strFolder ).append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
        }
        try{
            File flMsg = new File( strMailFolderPath );
            String strTempMsgFile = "";
            Message tempMsg = null;
            strTempMsgFile = flMsg.getAbsolutePath();
            if( bSomeTime ){
                tempMsg = new Message( Message.MSG_SENDSOMETIME );
            }
            else{
        Hashtable hsMailList=new Hashtable();
                tempMsg = new Message( Message.MSG_MAILDIR );
            }
            tempMsg.m_iMsgid = strMsgId;
            tempMsg.m_Mbtype= new String( strFolder );
            tempMsg.OpenProfile( strTempMsgFile );
            return tempMsg;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Re-queues messages by writing each one into the local spool behind a fixed sender and the
     * address taken from its To header. It returns 2 for a null id array, 1 when any spool write
     * raised an IOException, and 0 otherwise. Messages that fail to load or have no To header are
     * skipped without changing the result.
     */
    public static int resendMsg( String strDomain, String strUserName,
                                  String strFolder, String[] msgnums ){

        if( msgnums==null ) return 2;
        String strMsgId = null;
        int iRet = 0;
        Message msg = null;
        for( int i=0; i < msgnums.length; i++ ){
            strMsgId = msgnums[i];
            msg = getMsgProfile( strDomain, strUserName, strFolder, strMsgId );
            if( msg==null ) continue;
            HeaderPair pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("to");
            if( pHP==null ) continue;
            // The spool file name is the current time in milliseconds, the message's place in the
            // list (two passes may fall in the same millisecond) and a fixed suffix.
            String msgfile = (new StringBuffer( String.valueOf((new Date()).getTime()) ))
                       .append( "." ).append( i ).append( ".postmaster.root.wm" ).toString();
            // The file is built in the server temp directory first and copied into the spool only
            // once it is complete and closed, after which the temp copy is removed.
            String targetname =new StringBuffer( MailMain.s_config.getSpoolLocalPath() ).append(SysConts.FILE_SEPARATOR).append(msgfile).toString();
            String tempname = new StringBuffer( MailMain.s_config.getServerTempPath() ).append( SysConts.FILE_SEPARATOR ).append( msgfile ).toString();
            try{
                // write an envelope in front of the message, then hand it to the spool
                RandomAccessFile rfMsg = new RandomAccessFile(tempname, "rw");
                String strFrom ="MAIL FROM: <postmaster@root>\r\n";
                rfMsg.write( strFrom.getBytes() );
                // MailCoder.getAddressAddr reduces the To header's value to a bare address, and
                // the empty line after RCPT TO ends the envelope before the message text.
                strFrom = "RCPT TO: <" + MailCoder.getAddressAddr( pHP.m_pValue ) + ">\r\n\r\n";
                rfMsg.write( strFrom.getBytes() );
                // The copy starts at offset m_i_MsgStart of the stored file rather than at 0, so
                // only the bytes from that offset follow the envelope.
                Util.copyFile( msg.m_MsgFileName, rfMsg, msg.m_i_MsgStart );
                rfMsg.close();
                Util.copyFile(tempname, targetname);
                File f = new File( tempname );
                if( f.exists() ) f.delete();
            }
            catch(IOException e){
                iRet = 1;
            }
        }
        return iRet;
    }
    
    /**
     * Copies the listed Maildir messages into a spambox directory of the account named by
     * ServerConf.SA_SPAMBOX, keeping each file name. It returns 2 for a null array and 0
     * otherwise, including when that account name yields an empty user or domain, or when its
     * spambox path is a plain file. The outcome of each copy is not checked.
     */
    public static int reportSpam( String strDomain, String strUserName,
                                  String strFolder, String[] msgnums ){

        if( msgnums==null ) return 2;
        String strMsgId = null;
        int iRet = 0;
        
        String spamUserName = Util.getUsername(ServerConf.SA_SPAMBOX);
        String spamDomain = Util.getDomain(ServerConf.SA_SPAMBOX);
        if( spamUserName.equals("") || spamDomain.equals( "" ) ) return 0;
        
        String targetPath = new StringBuffer(MailMain.s_config.getMailDirPath())
                            .append(SysConts.FILE_SEPARATOR).append(spamDomain)
                            .append(SysConts.FILE_SEPARATOR).append(spamUserName)
                            .append(SysConts.FILE_SEPARATOR).append("spambox").toString();
        File boxpath = new File( targetPath );
        // spambox is created on first use, but mkdir creates only the last directory, so the spam
        // account's own directory must already exist for this to succeed.
        if( !boxpath.exists() ) boxpath.mkdir();
        else if( !boxpath.isDirectory() ) return 0;
        // The trailing separator lets each message id be appended directly to form the target file
        // name.
        targetPath = new StringBuffer( targetPath ).append(SysConts.FILE_SEPARATOR).toString();
        String strMailFile = "";
        String targetMailFile = "";
        for( int i=0; i < msgnums.length; i++ ){
            strMsgId = msgnums[i];
            // Names are checked per message, so a bad id skips only itself, while a rejected
            // folder name skips every message.
            if( !isFileName( strFolder ) || !isFileName( strMsgId ) ) continue;
            // The source is always built with the Maildir layout, so box folders and SOMETIME_BOX
            // are not read from their own directories here.
            strMailFile = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
              .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
              .append( SysConts.FILE_SEPARATOR ).append( "Maildir" ).append( SysConts.FILE_SEPARATOR )
              .append( strFolder ).append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
            targetMailFile = new StringBuffer(targetPath).append( strMsgId ).toString();
            Util.copyFile(strMailFile, targetMailFile);
        }
        
        return iRet;
    }    

    /**
     * Works the same way as reportSpam, but the copies go to the virusbox directory of the same
     * SA_SPAMBOX account, which is created on first use in the same way.
     */
    public static int reportVirus( String strDomain, String strUserName,
                                  String strFolder, String[] msgnums ){

        if( msgnums==null ) return 2;
        String strMsgId = null;
        int iRet = 0;
        
        String spamUserName = Util.getUsername(ServerConf.SA_SPAMBOX);
        String spamDomain = Util.getDomain(ServerConf.SA_SPAMBOX);
        if( spamUserName.equals("") || spamDomain.equals( "" ) ) return 0;
        
        String targetPath = new StringBuffer(MailMain.s_config.getMailDirPath())
                            .append(SysConts.FILE_SEPARATOR).append(spamDomain)
                            .append(SysConts.FILE_SEPARATOR).append(spamUserName)
                            .append(SysConts.FILE_SEPARATOR).append("virusbox").toString();
        File boxpath = new File( targetPath );
        if( !boxpath.exists() ) boxpath.mkdir();
        else if( !boxpath.isDirectory() ) return 0;
        targetPath = new StringBuffer( targetPath ).append(SysConts.FILE_SEPARATOR).toString();
        String strMailFile = "";
        String targetMailFile = "";
        for( int i=0; i < msgnums.length; i++ ){
            strMsgId = msgnums[i];
            if( !isFileName( strFolder ) || !isFileName( strMsgId ) ) continue;
            strMailFile = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
              .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
              .append( SysConts.FILE_SEPARATOR ).append( "Maildir" ).append( SysConts.FILE_SEPARATOR )
              .append( strFolder ).append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
            targetMailFile = new StringBuffer(targetPath).append( strMsgId ).toString();
            Util.copyFile(strMailFile, targetMailFile);
        }
        
        return iRet;
    }    
    
    /**
     * Returns whatever Message.OpenOrg produces for the stored file, or null for a rejected name
     * or any exception. There is no SOMETIME_BOX case here, so that name takes the Maildir layout
     * and is opened as MSG_MAILDIR.
     */
    public static byte[] getMsgOrg( String strDomain, String strUserName,
                                  String strFolder, String strMsgId ){
        if( !isFileName( strFolder ) || !isFileName( strMsgId ) ) return null;
        
        String strMailFolderPath = null;
        if( Folder.beBox( strFolder ) ){
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                                .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                .append( SysConts.FILE_SEPARATOR ).append( strFolder )
                                .append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
        }
        else{
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
              .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
              .append( SysConts.FILE_SEPARATOR ).append( "Maildir" ).append( SysConts.FILE_SEPARATOR )
              .append( strFolder ).append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
        }
        byte[] bsTemp=null;
        try{
            File flMsg = new File( strMailFolderPath );
            String strTempMsgFile = "";
            Message tempMsg = null;
            strTempMsgFile = flMsg.getAbsolutePath();
            tempMsg = new Message( Message.MSG_MAILDIR );
            tempMsg.m_iMsgid = strMsgId;
            tempMsg.m_Mbtype= new String( strFolder );
            bsTemp = tempMsg.OpenOrg( strTempMsgFile );
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return bsTemp;
    }    
    
    
    /**
     * Opens a message completely through OpenWhole, passing sAttachTempPath on to it. The path and
     * type selection match getMsg, and any nonzero status from OpenWhole, a rejected name or an
     * exception gives null.
     */
    public static Message getMsgWhole( String strDomain, String strUserName,
                                  String strFolder, String strMsgId, String sAttachTempPath ){
        if( !isFileName( strFolder ) || !isFileName( strMsgId ) ) return null;
        
        String strMailFolderPath = null;
        boolean bSomeTime = false;
        if( Folder.beBox( strFolder ) ){
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                                .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                .append( SysConts.FILE_SEPARATOR ).append( strFolder )
                                .append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
        }
        else  if( strFolder.equals( Folder.SOMETIME_BOX) ){
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                                .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                .append( SysConts.FILE_SEPARATOR ).append( Folder.SOMETIME_BOX )
                                .append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
            bSomeTime = true;
        }
        else{
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
              .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
              .append( SysConts.FILE_SEPARATOR ).append( "Maildir" ).append( SysConts.FILE_SEPARATOR )
              .append( strFolder ).append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
        }
        try{
            File flMsg = new File( strMailFolderPath );
            String strTempMsgFile = "";
            Message tempMsg = null;
            strTempMsgFile = flMsg.getAbsolutePath();
            if( bSomeTime ){
                tempMsg = new Message( Message.MSG_SENDSOMETIME );
            }
            else{
                tempMsg = new Message( Message.MSG_MAILDIR );
        Hashtable hsMailList=new Hashtable();
            }
            tempMsg.m_iMsgid = strMsgId;
            tempMsg.m_Mbtype= new String( strFolder );
            // a message that cannot be opened is not found
            if( tempMsg.OpenWhole( strTempMsgFile, sAttachTempPath ) != 0 ) return null;
            return tempMsg;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Works like the five-argument getMsgWhole but opens the message through OpenWholeHref, which
     * also receives sHrefAttachTempPath. A nonzero status again gives null.
     */
    public static Message getMsgWhole( String strDomain, String strUserName,
                                  String strFolder, String strMsgId, String sAttachTempPath,
                                  String sHrefAttachTempPath ){
        if( !isFileName( strFolder ) || !isFileName( strMsgId ) ) return null;
        
        String strMailFolderPath = null;
        boolean bSomeTime = false;
        if( Folder.beBox( strFolder ) ){
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                                .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                .append( SysConts.FILE_SEPARATOR ).append( strFolder )
                                .append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
        }
        else  if( strFolder.equals( Folder.SOMETIME_BOX) ){
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                                .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                .append( SysConts.FILE_SEPARATOR ).append( Folder.SOMETIME_BOX )
                                .append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
            bSomeTime = true;
        }
        else{
            strMailFolderPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
              .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
              .append( SysConts.FILE_SEPARATOR ).append( "Maildir" ).append( SysConts.FILE_SEPARATOR )
              .append( strFolder ).append( SysConts.FILE_SEPARATOR ).append( strMsgId ).toString();
        }
        try{
            File flMsg = new File( strMailFolderPath );
            String strTempMsgFile = "";
            Message tempMsg = null;
            strTempMsgFile = flMsg.getAbsolutePath();
            if( bSomeTime ){
                tempMsg = new Message( Message.MSG_SENDSOMETIME );
            }
            else{
                tempMsg = new Message( Message.MSG_MAILDIR );
        Hashtable hsMailList=new Hashtable();
            }
            tempMsg.m_iMsgid = strMsgId;
            tempMsg.m_Mbtype= new String( strFolder );
            if( tempMsg.OpenWholeHref( strTempMsgFile, sAttachTempPath, sHrefAttachTempPath ) != 0 ) return null;
            return tempMsg;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Lists directories under the mail root as domains, skipping dorvetix.org in any letter case
     * and root. An unreadable root gives an empty table.
     */
    public static Hashtable getDomainList(){
        // Each directory becomes a Domain whose name and description are both the directory name,
        // and the table is keyed by that name.
        String strMailFolderPath = MailMain.s_config.getMailDirPath();
        int iRet = 0;
        Hashtable hsTemp = new Hashtable();
        try{
            File f = new File( strMailFolderPath );
            if( f.exists() && f.isDirectory() ) {
                iRet = f.list().length;
            }
            File[] fList = f.listFiles();
            Domain tempDomain = null;
            String strFileName = "";
            for( int i=0; i < iRet; i++ ){
                if( fList[i].isDirectory() ){
                    strFileName = fList[i].getName();
                    if( strFileName.toLowerCase().equals( "dorvetix.org" ) || strFileName.equals( "root" ) ){
                        continue;
                    }        
                    tempDomain = new Domain();
                    tempDomain.DomainName = strFileName;
                    tempDomain.DomainDesc = strFileName;
                    hsTemp.put( tempDomain.DomainName, tempDomain );                    
                }
            }
            return hsTemp;
        }
        catch(Exception e){            
        }
        return hsTemp;
    }

    /**
     * Works like getDomainList but keeps a directory named root. It also copies bEnableReg and
     * bDefault from the matching entry of domains.xml. Directories that domains.xml does not list
     * keep the Domain defaults for both flags, and any exception prints a trace and returns the
     * domains gathered so far.
     */
    public static Hashtable getAllDomainList(){
        String strMailFolderPath = MailMain.s_config.getMailDirPath();
        // domains.xml is read from the conf directory of the mail server path, not from under the
        // mail root.
        String strDomainsPath = new StringBuffer( MailMain.s_config.getMailServerPath() )
                                    .append( SysConts.FILE_SEPARATOR )
                                    .append( "conf" ).append( SysConts.FILE_SEPARATOR )
                                    .append( "domains.xml" ).toString();
        DomainList dl = new DomainList();
        dl.init( strDomainsPath, "" );
        int iRet = 0;
        Hashtable hsTemp = new Hashtable();
        try{
            File f = new File( strMailFolderPath );
            if( f.exists() && f.isDirectory() ) {
                iRet = f.list().length;
            }
            File[] fList = f.listFiles();
            Domain tempDomain = null;
            Domain tempDomain1 = null;
            String strFileName = "";
            for( int i=0; i < iRet; i++ ){
                if( fList[i].isDirectory() ){
                    strFileName = fList[i].getName();
                    if( strFileName.toLowerCase().equals( "dorvetix.org" ) ){
                        continue;
                    }        
                    tempDomain = new Domain();
                    tempDomain.DomainName = strFileName;
                    tempDomain.DomainDesc = strFileName;
                    // The lookup uses the exact directory name, so the directory's letter case
                    // must match the entry in domains.xml.
                    tempDomain1 = dl.find( strFileName );
                    if( tempDomain1!=null ){
                        tempDomain.bEnableReg = tempDomain1.bEnableReg;
                        tempDomain.bDefault = tempDomain1.bDefault;                        
                    }
                    hsTemp.put( tempDomain.DomainName, tempDomain );                    
                }
            }
            return hsTemp;
        }
        catch(Exception e){            
            e.printStackTrace();
        }
        return hsTemp;
    }    
    
    /**
     * Records a change by creating an empty marker file in the user's inout directory. The file is
     * named by the action, the type, an underscore, the folder code, @ and the message id. For
     * example action +, type mail, folder Sent and id 123 give +mail_Sent@123. An existing marker
     * is left untouched, and any failure, such as a missing inout directory, is ignored.
     */
    public static void inoutMsg( String strDomain, String strUserName,
                                  String strAction, String strType, String strFolderCode, String strMsgId){
        if( !isFileName( strFolderCode ) || !isFileName( strMsgId ) ) return;
        String inoutPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                                   .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                   .append( SysConts.FILE_SEPARATOR ).append( "inout" ).append( SysConts.FILE_SEPARATOR )
                                   .toString();
        String inoutFileName = new StringBuffer( strAction ).append( strType ).append( "_" )
                                     .append( strFolderCode ).append( "@" ).append( strMsgId )
                                     .toString();
        inoutFileName = new StringBuffer( inoutPath ).append( inoutFileName ).toString();
        try{
            File f = new File( inoutFileName );
            if( !f.exists() ) f.createNewFile();
        }catch(Exception e){
            
        }
    }    
    
    /**
     * Moves messages between two Maildir folders. Each file is rewritten into the target folder
     * with a fresh message id, the original is deleted, and the move is recorded through inoutMsg.
     * A move into spam or virus also copies the same ids into the matching report box; since the
     * originals are gone by then, the copies are read from the new folder.
     */
    public static void moveMsg( String strDomain, String strUserName, MailSession ms,
                                String mbid, String org_mbtype,
                                String new_mbtype, String[] msgnums ){
        // A null or blank target, a null id list, a rejected folder name or identical folders end
        // the call before any file is touched.
        if( new_mbtype==null ) return;
        new_mbtype = new_mbtype.trim();
        if( new_mbtype.equals("") ) return;
        if( msgnums==null ) return;
        if( !isFileName( org_mbtype ) || !isFileName( new_mbtype ) ) return;
        // a move into the folder the mail is in would copy each file onto itself, then delete it
        if( org_mbtype.equals( new_mbtype ) ) return;
        String orgPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                           .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                           .append( SysConts.FILE_SEPARATOR ).append( "Maildir" ).append( SysConts.FILE_SEPARATOR )
                           .append( org_mbtype ).append( SysConts.FILE_SEPARATOR ).toString();
        String newPath = new StringBuffer( MailMain.s_config.getMailDirPath() ).append( SysConts.FILE_SEPARATOR )
                                   .append( strDomain ).append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                   .append( SysConts.FILE_SEPARATOR ).append( "Maildir" ).append( SysConts.FILE_SEPARATOR )
                                   .append( new_mbtype ).append( SysConts.FILE_SEPARATOR ).toString();
        String orgFile="";
        String newFile="";
        try{
            String str_num = "";
            int num = 0;
            File tempFile = null;
            // A 512-byte buffer for streaming the rest of the file after the rewritten id.
            byte[] bsTemp = new byte[512];
            RandomAccessFile fis = null, fos = null;
            for( int j = 0; j < msgnums.length; j++ ){
                try{
                    str_num = msgnums[j];
                    if( !isFileName( str_num ) ) continue;
                    orgFile = new StringBuffer( orgPath ).append( str_num ).toString();
                    newFile = new StringBuffer( newPath ).append( str_num ).toString();
                    fis = new RandomAccessFile( orgFile, "r" );
                    // rw mode creates the target when it is absent, and an existing file of the
                    // same name is written from its start without being truncated.
                    fos = new RandomAccessFile(newFile, "rw");
                    int i=0;
                    // copy the flag byte, replace the stored message id with a new one, copy the rest
                    i = fis.read();
                    fos.write( i );
                    // The stored id is read only to move the file position past it; its value is
                    // dropped and replaced with the next id from the session's user info.
                    i = Util.ReadOSInt(fis, MailMain.s_config.getOSEngian());
                    // GetNextMSGID is called once per moved message, so each moved file receives
                    // its own new id.
                    i = ms.userinfo.GetNextMSGID( 0 );
                    Util.WriteOSInt(fos, MailMain.s_config.getOSEngian(), i);
                    while ((i = fis.read(bsTemp)) != -1){
                        fos.write(bsTemp, 0, i);
                    }
                    fis.close();
                    fos.close();
                    // The original is deleted only after both files have closed without an
                    // exception, so a failed copy leaves the source in place and records no inout
                    // markers.
                    tempFile = new File( orgFile );
                    tempFile.delete();
                    // The marker for the target folder is written before the marker for the source
                    // folder.
                    inoutMsg( strDomain, strUserName, "+", "mail", new_mbtype, str_num );
                    inoutMsg( strDomain, strUserName, "-", "mail", org_mbtype, str_num );
                }
                catch(Exception e3){
                    e3.printStackTrace();
                    // a failed open or copy closes what it had opened (closing twice does nothing)
                    try{ if( fis!=null ) fis.close(); if( fos!=null ) fos.close(); }catch(IOException e4){}
                }
            }
            // The report box copy runs once for the whole id list after the loop, including ids
            // whose move failed.
            if( new_mbtype.equals( "spam" ) ){
                reportSpam( strDomain, strUserName, "spam", msgnums );
                return;                
            }
            if( new_mbtype.equals( "virus" ) ){
                reportVirus( strDomain, strUserName, "virus", msgnums );
                return;                
            }
        }
        catch(Exception ee){
            ee.printStackTrace();
        }
    }
    
    
    
    
    /**
     * Deletes the listed files from a folder's directory. For Maildir folders only, it records
     * each deletion and writes back the reduced quota figures. The starting figures come from the
     * session's UserSpace, and each deleted file subtracts its length and one message.
     */
    public static void deleteMsg( String strDomain, String strUserName, MailSession ms,
                                  String mbid, String mbtype, String[] msgnums ){
        if( mbtype==null ) return;
        if( msgnums==null ) return;
        if( !isFileName( mbtype ) ) return;
        String msgPath = null;
        boolean bSomeTime = false;
        if( Folder.beBox( mbtype ) ){
            msgPath = new StringBuffer( MailMain.s_config.getMailDirPath() )
                               .append( SysConts.FILE_SEPARATOR ).append( strDomain )
                               .append( SysConts.FILE_SEPARATOR ).append( strUserName )
                               .append( SysConts.FILE_SEPARATOR ).append( mbtype )
                               .append( SysConts.FILE_SEPARATOR ).toString();
            
        }
        else if( mbtype.equals( Folder.SOMETIME_BOX ) ){
            msgPath = new StringBuffer( MailMain.s_config.getMailDirPath() )
                               .append( SysConts.FILE_SEPARATOR ).append( strDomain )
                               .append( SysConts.FILE_SEPARATOR ).append( strUserName )
                               .append( SysConts.FILE_SEPARATOR ).append( Folder.SOMETIME_BOX )
                               .append( SysConts.FILE_SEPARATOR ).toString();
            bSomeTime = true;
        }
        else{
            msgPath = new StringBuffer( MailMain.s_config.getMailDirPath() )
                                   .append( SysConts.FILE_SEPARATOR ).append( strDomain )
                                   .append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                   .append( SysConts.FILE_SEPARATOR ).append( "Maildir" )
                                   .append( SysConts.FILE_SEPARATOR ).append( mbtype )
                                   .append( SysConts.FILE_SEPARATOR ).toString();
        }
        String msgFile="";
        UserSpace us = ms.userinfo.getUserSpace();
        // iUsedSize is scaled by 1024 before the byte lengths of deleted files are subtracted.
        // Example: iUsedSize 200 gives 204800, and deleting files of 1000 and 2400 bytes leaves
        // 201400 and two fewer messages.
        int iSize = us.iUsedSize* 1024;
        int iNum = us.iMsgNum;
        try{
            String str_num = "";
            int num = 0;
            File tempFile = null;
            for( int j = 0; j < msgnums.length; j++ ){
                try{
                    str_num = msgnums[j];
                    // Each id is checked on its own, so an unusable id skips only that message.
                    if( !isFileName( str_num ) ) continue;
                    msgFile = new StringBuffer( msgPath ).append( str_num ).toString();
                    tempFile = new File( msgFile );
                    // a message already gone (a page that still lists it) is not counted again
                    if( !tempFile.isFile() ) continue;
                    iSize = (int)( iSize - tempFile.length() );
                    iNum--;
                    tempFile.delete();
                    // Deletions from a box folder or SOMETIME_BOX leave no inout marker and do not
                    // change the stored quota.
                    if( !Folder.beBox( mbtype ) && !bSomeTime ){
                        inoutMsg( strDomain, strUserName, "-", "mail", mbtype, str_num );                        
                    }
                }
                catch(Exception e3){
                    e3.printStackTrace();
                }
            }
            // The quota is written once, after every deletion, between LockUserPop3 and
            // UnLockUserPop3.
            if( !Folder.beBox( mbtype ) && !bSomeTime ){
                ms.userinfo.LockUserPop3();
                ms.userinfo.WriteUserSpace( iSize, iNum );
                ms.userinfo.UnLockUserPop3();
            }
        }
        catch(Exception ee){
            ee.printStackTrace();
        }
    }    

    /**
     * Empties a folder by deleting every entry in its directory, taking the names from a directory
     * listing instead of from the caller. It adjusts the quota through the given UserInfo the same
     * way deleteMsg does. There is no SOMETIME_BOX case, so that name takes the Maildir layout,
     * and a missing folder returns at once.
     */
    public static void deleteMsg_Folder( String strDomain, String strUserName, UserInfo userinfo, String mbid, String mbtype ){
        if( mbtype==null ) return;
        if( !isFileName( mbtype ) ) return;
        String msgPath = null;
        if( Folder.beBox( mbtype ) ){
            msgPath = new StringBuffer( MailMain.s_config.getMailDirPath() )
                               .append( SysConts.FILE_SEPARATOR ).append( strDomain )
                               .append( SysConts.FILE_SEPARATOR ).append( strUserName )
                               .append( SysConts.FILE_SEPARATOR ).append( mbtype )
                               .append( SysConts.FILE_SEPARATOR ).toString();            
        }
        else{
            msgPath = new StringBuffer( MailMain.s_config.getMailDirPath() )
                                   .append( SysConts.FILE_SEPARATOR ).append( strDomain )
                                   .append( SysConts.FILE_SEPARATOR ).append( strUserName )
                                   .append( SysConts.FILE_SEPARATOR ).append( "Maildir" )
                                   .append( SysConts.FILE_SEPARATOR ).append( mbtype )
                                   .append( SysConts.FILE_SEPARATOR ).toString();
        }
        File fFolder = new File( msgPath );        
        if( !fFolder.exists() || !fFolder.isDirectory() ) return ;
        File[] fl = fFolder.listFiles();
        // The names come from the directory itself, so no isFileName check is applied to each
        // entry.
        String[] msgnums= new String[fl.length];
        for( int k=0; k < fl.length;k++ ) msgnums[k]=fl[k].getName();
        
        String msgFile="";
        UserSpace us = userinfo.getUserSpace();
        int iSize = us.iUsedSize *1024;
        int iNum = us.iMsgNum;
        try{ 
            String str_num = "";
            int num = 0;
            File tempFile = null;
            for( int j = 0; j < msgnums.length; j++ ){
                try{
                    str_num = msgnums[j];
                    msgFile = new StringBuffer( msgPath ).append( str_num ).toString();
                    tempFile = new File( msgFile );
                    // Every listed entry lowers the size by its length and the count by one, with
                    // no check that it is a plain file.
                    iSize = (int)( iSize - tempFile.length() );
                    iNum--;
                    tempFile.delete();
                    // Only Maildir folders get inout markers and a quota write-back; box folders
                    // are emptied without either.
                    if( !Folder.beBox( mbtype ) ){
                        inoutMsg( strDomain, strUserName, "-", "mail", mbtype, str_num );
                    }
                }
                catch(Exception e3){
                    e3.printStackTrace();
                }
            }
            if( !Folder.beBox( mbtype ) ){                
                userinfo.LockUserPop3();
                userinfo.WriteUserSpace( iSize, iNum );
                userinfo.UnLockUserPop3();
            }
        }
        catch(Exception ee){
            ee.printStackTrace();
        }
    }    


}
