/*
 * Holds one web user's session state (login name and password, domain, mailboxes keyed by
 * generated ids, filters, replies, addresses, profile and account) and manages the user's files
 * under mailDir/domain/uid. A usedspace file caches a byte count and a message count, and a
 * messageid file holds the last issued message id. Writers coordinate through lock files at
 * mailServer/locks/<kind>/uid.domain, taken with createNewFile, which succeeds for only one
 * caller, and released by deleting the file. Each Lock call must be paired with its UnLock,
 * because the pop3 and msgid locks wait without limit while the file exists. account must be set
 * before the space or file manager methods are used.
 */
package com.dorvetix.web;

import com.dorvetix.util.SysConts;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserAddrBook;
import com.dorvetix.util.UserProfile;
import com.dorvetix.util.UserSignature;
import com.dorvetix.util.UserSpace;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UserInfo {
	private String uid = "";
	private String pwd = "";		
	/**
	 * Next candidate mailbox id. The constructor starts it at 1, and newMailbox keeps it ahead of
	 * the ids in use.
	 */
	private int num = 0;
	
	public int items = 12;
	public boolean is_virtual = false;
	public String mail_username = "";
	public String mail_domain = "";
	public boolean is_first = false;
	public String str_cn = "";				
	public String cur_sharename = "";
	
	public String domain = "";
	public String ip = "";
	public Hashtable mailboxs;
	public Vector v_filter ;
	public Hashtable h_replymsg ;
	public UserSignature us_signature;
	public Hashtable h_addr ;
	public String question = "";
	public String answer = "";
	public UserProfile profile;
	public UserAccount account;
	
	public UserInfo(){
		mailboxs = new Hashtable();
		v_filter = new Vector();
		h_replymsg = new Hashtable();
		h_addr = new Hashtable();
		num = 1;
	}
	
	/**
	 * Never returns less than 1, even if the public field was set lower directly. setItems
	 * likewise ignores values below 1 and keeps the old value.
	 */
	public int getItems() {
		if (items < 1){
			return 1;
		}
		return items;
	}
	public void setItems(int i) {
		if (i < 1){
			return ;
		}
		items = i;
	}	
	public String getUid() {
		if (uid == null){
			return uid;
		}
		return uid;
	}
	public void setUid(String str) {
		uid = str;
	}
	public void setPwd(String str){
		pwd = str;
	}
	/**
	 * A null password is reported as the empty string, though setPwd stores null as given.
	 */
	public String getPwd() {
		if (pwd == null){
			return "";
		}
		return pwd;
	}
	
	public Mailbox getMailbox(String id){
		// The guard is needed because Hashtable throws NullPointerException for a null key.
		if (id == null){
			return null;
		}
				
		return (Mailbox)mailboxs.get(id);				
	}
	
	/**
	 * Iterates over a clone so that removing from mailboxs does not disturb the enumeration.
	 * Mailboxes named "pub" are kept. Each removal lowers num, so with ids 1 (pub), 2 and 3, num
	 * drops from 4 to 2 and the next mailbox gets id "2"; newMailbox passes over an id that a kept
	 * mailbox still holds.
	 */
	public void clearMailbox(){		
		Hashtable temp_hash = (Hashtable)mailboxs.clone();
		Enumeration xenum = temp_hash.keys();
		Mailbox mb = null;
		String key = "";
		while (xenum.hasMoreElements()){
			 key = (String)xenum.nextElement();
			 mb = (Mailbox)temp_hash.get(key);
			 if (mb.name.equals("pub")){
			 	continue;
			 }
			 mailboxs.remove(key);
			 num --;
		}
	}
	
	public Mailbox newMailbox(String mailboxname){
		if (mailboxname == null){
			return null;
		}			
		Mailbox mb = new Mailbox();
		// Ids still held, such as those kept by clearMailbox, are passed over. With "1" and "2"
		// present and num at 2, num moves to 3, the mailbox gets "3", and num ends at 4.
		while (mailboxs.containsKey(String.valueOf(num)))
			num ++;
		mb.id = String.valueOf(num);
		num ++;
		mb.name = mailboxname;		
		mailboxs.put(mb.id,mb);
		return mb;
	}	
	
	public String getDefaultMailAddress(){
		return new StringBuffer(String.valueOf(uid)).append("@").append(domain).toString();
	}
	
	public UserAddrBook getAddrBook(){
		UserAddrBook ab = null;
		StringBuffer sfAddressXml =	new StringBuffer(MailMain.s_config.getMailDirPath()) 
							.append(SysConts.FILE_SEPARATOR)
							.append(domain) 
							.append(SysConts.FILE_SEPARATOR) 						
							.append(uid)
							.append(SysConts.FILE_SEPARATOR)
							.append("address.xml");
		// A new address book is created and initialised from domain and user id on every call;
		// nothing is cached here.
		ab = new UserAddrBook();
		ab.init(domain,getUid());
		
		return ab;
	}
	
	/**
	 * Recounts usage from Maildir and overwrites usedspace under the pop3 lock, whatever the file
	 * held. A negative account limit means no limit and becomes -1. Usage is stored as kilobytes
	 * times 1024, so 5000 counted bytes are written as 4096. Errors are swallowed.
	 */
	public void resetUserSpace(){
		UserSpace us = new UserSpace();
		
		if (account.max_mailbox_size < 0){
			us.iTotalSize = -1;
		}else{
			us.iTotalSize = account.max_mailbox_size;
		}
		
		if (account.max_mailbox_msgs < 0){
			us.iTotalMsg = -1;
		}else{
			us.iTotalMsg = account.max_mailbox_msgs;
		}	
		
		us.iUnusedSize = us.iTotalSize;
		us.iUsedSize = 0;
		us.iPrecUnusedSize = 100;
		us.iPrecUsedSize = 0;
		
		try{
			//Recompute User Mailbox From Dir
			GetMailboxSizeFromDir(us);
			//加锁
			LockUserPop3();
			//写信息到usedspace文件
			WriteUserSpace(us.iUsedSize*1024,us.iMsgNum);
			//解锁			
			UnLockUserPop3();
		}catch (Exception e){
		}			
	}
	
	/**
	 * Reads usage from usedspace if it exists. Otherwise it counts Maildir and writes the file
	 * under the pop3 lock. A caller already holding the pop3 lock must not reach that branch, or
	 * LockUserPop3 waits on the caller's own file.
	 */
	public UserSpace getUserSpace(){
		UserSpace us = new UserSpace();
		
		if (account.max_mailbox_size < 0){
			us.iTotalSize = -1;
		}else{
			us.iTotalSize = account.max_mailbox_size;
		}
		
		if (account.max_mailbox_msgs < 0){
			us.iTotalMsg = -1;
		}else{
			us.iTotalMsg = account.max_mailbox_msgs;
		}	
		
		us.iUnusedSize = us.iTotalSize;
		us.iUsedSize = 0;
		us.iPrecUnusedSize = 100;
		us.iPrecUsedSize = 0;
	
		String strCFPath = new StringBuffer(MailMain.s_config.getMailDirPath())
																	.append(SysConts.FILE_SEPARATOR)
																	.append(domain)
																	.append(SysConts.FILE_SEPARATOR)
																	.append(uid)
																	.append(SysConts.FILE_SEPARATOR)
																	.append("usedspace").toString();
		try{
			//if usespace is not exists
			//readfrom dir
			RandomAccessFile raf = null;
			File fcfpath = new File(strCFPath);
			if (fcfpath.exists()){				
				raf = new RandomAccessFile(strCFPath,"r");
				int iTemp = Util.ReadOSInt(raf,MailMain.s_config.getOSEngian());
				us.iUsedSize = iTemp /1024;
				iTemp = Util.ReadOSInt(raf,MailMain.s_config.getOSEngian());
				us.iMsgNum = iTemp;
			}else{
				//Recompute User Mailbox From Dir
				GetMailboxSizeFromDir(us);
				//加锁
				LockUserPop3();
				//写信息到usedspace文件
				WriteUserSpace(us.iUsedSize*1024,us.iMsgNum);
				//解锁			
				UnLockUserPop3();
			}
										
			// With a limit of 1000 KB and 250 KB used, f is 0.25, giving 25 percent used, 75
			// percent unused and 750 KB free. The cast truncates, so 0.259 gives 25. Without a
			// limit, all three derived values are -1.
			if (us.iTotalSize < 0){
				us.iUnusedSize = -1;	
				us.iPrecUsedSize = -1;
				us.iPrecUnusedSize = -1;
			}else{			
					us.iUnusedSize = us.iTotalSize - us.iUsedSize;
					float f = 0;
					f = us.iUsedSize;
					f = f / us.iTotalSize;
					us.iPrecUsedSize = (int)(f*100);
					us.iPrecUnusedSize = 100 - us.iPrecUsedSize;
			}				
			
			if (raf != null) raf.close();
		}catch (Exception e){
			//if usedspace occur error,
			//Recompute User Mailbox From Dir
			GetMailboxSizeFromDir(us);			
		}
		
		return us;			
	}
	/**
	 * Counts regular files exactly one level down, in each subfolder of Maildir such as
	 * Maildir/cur, so files directly in Maildir or in deeper folders are not counted. Files of
	 * 1500 and 700 bytes give 2200 bytes, stored as 2 KB and 2 messages. A missing Maildir gives 0
	 * and 0.
	 */
	private void GetMailboxSizeFromDir(UserSpace us) {
		int iSize = 0;
		int iNum = 0;		
		String strMaildir = new StringBuffer(MailMain.s_config.getMailDirPath())
																		.append(SysConts.FILE_SEPARATOR)
																		.append(domain)
																		.append(SysConts.FILE_SEPARATOR)
																		.append(uid)
																		.append(SysConts.FILE_SEPARATOR)
																		.append("Maildir").toString();
		long iUsedSize = 0;
		int iMsgNum = 0;		
		File fMaildir = new File(strMaildir);
		File fFolder = null;
		File fMsg = null;
		
		if (fMaildir.isDirectory()){
			File[] fFolders = fMaildir.listFiles();	
			if (fFolders != null) {
				for (int i=0;i<fFolders.length;i++){
					fFolder = fFolders[i];
					if (fFolder.isDirectory()){
						File[] fMsgs = fFolder.listFiles();
						for (int j=0;j<fMsgs.length;j++){
							fMsg = fMsgs[j];
							if (fMsg.isFile()){
								iUsedSize += fMsg.length();
								iMsgNum ++;
							}
						}
					}
				}
			}
		} 
		
		us.iUsedSize = (int)(iUsedSize / 1024);
		us.iMsgNum = iMsgNum;
	}
	/**
	 * Takes the size in bytes and writes both values from the start of the file in the configured
	 * byte order, creating the file if needed. Negative inputs are written as 0. It takes no lock,
	 * so resetUserSpace, getUserSpace and WriteUserSpace_check take the pop3 lock around it.
	 */
	public void WriteUserSpace(int iSize,int iNum){
		String strCFPath = new StringBuffer(MailMain.s_config.getMailDirPath())
																	.append(SysConts.FILE_SEPARATOR)
																	.append(domain)
																	.append(SysConts.FILE_SEPARATOR)
																	.append(uid)
																	.append(SysConts.FILE_SEPARATOR)
																	.append("usedspace").toString();
		try{
			RandomAccessFile raf = new RandomAccessFile(strCFPath,"rw");
			if (iSize<0) iSize = 0;
			if (iNum<0) iNum =0;
			Util.WriteOSInt(raf,MailMain.s_config.getOSEngian(),iSize);
			Util.WriteOSInt(raf,MailMain.s_config.getOSEngian(),iNum);			
			raf.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 1 or 2 when judgeMore refuses the message. Otherwise it records the added size and
	 * one more message and returns 0. The usage is read again and written under the pop3 lock; the
	 * first read, before the lock, writes a missing usedspace file (taking the lock for that).
	 */
	public int WriteUserSpace_check(long iModSize,int iModNum){
		UserSpace us = getUserSpace();
		//加锁
		LockUserPop3();
		us = getUserSpace();
		// Bytes are rebuilt from kilobytes. For example, 3 KB used plus a 2000-byte message gives
		// 5072 bytes, checked as 4 KB with one more message. If judgeMore returns 0, 5072 is
		// written.
		int iSize = us.iUsedSize * 1024;
		int iNum = us.iMsgNum;
		long iFutureSize = (us.iUsedSize * 1024 + iModSize);
		int iFutureNum = us.iMsgNum + 1;
		int iRet = us.judgeMore(iFutureSize/1024,iFutureNum);
		if (iRet == 1){
			UnLockUserPop3();
			return 1;
		}
		else if (iRet == 2){
			UnLockUserPop3();
			return 2;
		}
		iSize += iModSize;
		iNum ++;
		WriteUserSpace(iSize,iNum);
		//解锁			
		UnLockUserPop3();
		return 0;
	}
	
	/**
	 * Returns the next id but stores it only when peek is 0, so any other value previews the id.
	 * Stored 41 gives 42, stored 0 gives 1, and 2147483646 wraps to 1. The msgid lock makes
	 * concurrent callers read and update the counter one at a time.
	 */
	public int GetNextMSGID(int peek){
		try{
			while (!LockUserMsgID()) 
			{
				Thread.sleep(1000);
			}
		}catch (Exception e){}
		int iTemp = 0;
		String strCFPath = new StringBuffer(MailMain.s_config.getMailDirPath())
																	.append(SysConts.FILE_SEPARATOR)
																	.append(domain)
																	.append(SysConts.FILE_SEPARATOR)
																	.append(uid)
																	.append(SysConts.FILE_SEPARATOR)
																	.append("messageid").toString();
		try{
			RandomAccessFile raf = new RandomAccessFile(strCFPath,"rw");
			iTemp = Util.ReadOSInt(raf,MailMain.s_config.getOSEngian());
			if (iTemp == 0) {
				iTemp = 1;
			}else{
				iTemp ++;
				if (iTemp > 2147483646) {	
					iTemp = 1;
				}
			}
			
			if (peek == 0){
				// The read moved the file position past the stored value, so seek(0) makes the
				// write replace it.
				raf.seek(0);
				Util.WriteOSInt(raf,MailMain.s_config.getOSEngian(),iTemp);
			}
			raf.close();
		}catch (Exception e){}
		
		UnLockUserMsgID();
		return iTemp;
	}
	/**
	 * Waits in 100 ms steps, with no limit, while the lock file exists, then creates it. It
	 * returns true in every case, even when creation throws.
	 */
	public boolean LockUserPop3(){
		String strCFPath = new StringBuffer(MailMain.s_config.getMailServerPath())
																	.append(SysConts.FILE_SEPARATOR)
																	.append("locks")
																	.append(SysConts.FILE_SEPARATOR)
																	.append("pop3")
																	.append(SysConts.FILE_SEPARATOR)
																	.append(uid)
																	.append(".")																																	
																	.append(domain).toString();		
		File f = new File(strCFPath);
		try { 
			while (!f.createNewFile()) {
				Thread.sleep(100);
			}
			return true;
		}catch (Exception e){
			
		}
		return true;
	}	
	public void UnLockUserPop3(){
		String strCFPath = new StringBuffer(MailMain.s_config.getMailServerPath())
																	.append(SysConts.FILE_SEPARATOR)
																	.append("locks")
																	.append(SysConts.FILE_SEPARATOR)
																	.append("pop3")
																	.append(SysConts.FILE_SEPARATOR)
																	.append(uid)
																	.append(".")
																	.append(domain).toString();											
		File f = new File(strCFPath);
		try{
			// A missing file means there is nothing to release; otherwise deletion is retried
			// every 100 ms until it succeeds.
			while (!f.exists()){
				return ;
			}
			while (!f.delete()){
				Thread.sleep(100);			
			}
			return ;
		}catch (Exception e){
			
		}
	}	
	public boolean LockUserInout(){	
		String strCFPath = new StringBuffer(MailMain.s_config.getMailServerPath())
																	.append(SysConts.FILE_SEPARATOR)
																	.append("locks")
																	.append(SysConts.FILE_SEPARATOR)
																	.append("inout")
																	.append(SysConts.FILE_SEPARATOR)
																	.append(uid)
																	.append(".")
																	.append(domain).toString();																																										
										
		File f = new File(strCFPath);		
		try { 
				// a lock older than 12 seconds is treated as stale
				long l1 = f.lastModified();
				long l2 = System.currentTimeMillis();	
				// With no lock file, lastModified gives 0, so this holds and the delete does
				// nothing.
				if (l2 > l1 + 12000){
					f.delete();
				}
				f = new File(strCFPath);	
				// The age is checked once on entry. If the file was newer than 12 seconds, this
				// loop waits for its removal with no limit.
				while (!f.createNewFile()) { 
					Thread.sleep(100);
				}
		}catch (Exception e){			
			
		}
		return true;
	}	
	
	public void UnLockUserInout(){
		String strCFPath = new StringBuffer(MailMain.s_config.getMailServerPath())
																	.append(SysConts.FILE_SEPARATOR)
																	.append("locks")
																	.append(SysConts.FILE_SEPARATOR)
																	.append("inout")
																	.append(SysConts.FILE_SEPARATOR)
																	.append(uid)
																	.append(".")
																	.append(domain).toString();		
		File f = new File(strCFPath);		
		// Deletion is tried once, unlike UnLockUserPop3, which retries.
		if (f.exists()){
			f.delete();
		}
	}	

	/**
	 * Follows the same protocol as LockUserPop3 on the locks/msgid file: it waits without limit
	 * and returns true.
	 */
	public boolean LockUserMsgID(){
		String strCFPath = new StringBuffer(MailMain.s_config.getMailServerPath())
																	.append(SysConts.FILE_SEPARATOR)
																	.append("locks")
																	.append(SysConts.FILE_SEPARATOR)
																	.append("msgid")
																	.append(SysConts.FILE_SEPARATOR)
																	.append(uid)
																	.append(".")																																	
																	.append(domain).toString();		
		File f = new File(strCFPath);
		try { 
			while (!f.createNewFile()) {
				Thread.sleep(100);
			}
			return true;
		}catch (Exception e){
			
		}
		return true;
	}	
	public void UnLockUserMsgID(){
		String strCFPath = new StringBuffer(MailMain.s_config.getMailServerPath())
																	.append(SysConts.FILE_SEPARATOR)
																	.append("locks")
																	.append(SysConts.FILE_SEPARATOR)
																	.append("msgid")
																	.append(SysConts.FILE_SEPARATOR)
																	.append(uid)
																	.append(".")
																	.append(domain).toString();											
		File f = new File(strCFPath);
		if (f.exists()){
			f.delete();
		}
	}	
	/**
	 * The file manager is available only when enabled both globally and in the user's module
	 * settings.
	 */
	public boolean EnableFileManager(){
		if (! MailMain.s_config.b_FM_ENABLE ){
			return false;			//file manager global not enable
		}else if (!this.account.m_UserModule.fm_enable){
			return false;			//current user file manager not enable.
		}else{
			return true;
		}
	}
	/**
	 * For example, domain "example.org" and uid "bob" give mailDir/example.org/bob; getDomainPath
	 * stops at mailDir/example.org.
	 */
	public String getUserPath(){
		return new StringBuffer(MailMain.s_config.getMailDirPath())
															.append(SysConts.FILE_SEPARATOR)
															.append(domain)
															.append(SysConts.FILE_SEPARATOR)
															.append(uid).toString();
	}
	public String getDomainPath(){
		return new StringBuffer(MailMain.s_config.getMailDirPath())
															.append(SysConts.FILE_SEPARATOR)
															.append(domain).toString();
	}
}
