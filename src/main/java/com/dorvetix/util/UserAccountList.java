/*
 * Loads a list of mail accounts, either from an account database table or by scanning a mail
 * directory laid out as domain folders holding one folder per user. A caller runs init once with a
 * domain, an optional username prefix, a user-type filter, paging bounds and a sort choice. init
 * fills alUserAccount with the requested page and sets the two counters. The totals and size
 * methods then read that list. init appends without clearing alUserAccount, so a second call on
 * the same object adds to the first result.
 */
package com.dorvetix.util;

import com.dorvetix.util.comparator.UADomainComparator;
import com.dorvetix.util.comparator.UAModTimeComparator;
import com.dorvetix.util.comparator.UANameComparator;
import com.dorvetix.util.comparator.UATotalSizeComparator;
import com.dorvetix.web.MailMain;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;

public class UserAccountList {
	
	private String m_File="";

	/**
	 * Holds UserAccount objects for the requested page only, in the order chosen by iSort.
	 */
	public ArrayList alUserAccount=new ArrayList();
	
	/**
	 * Database path: every account in the domain, whatever its type or the key. Directory path:
	 * every user folder in the matching domains, counted before the key filter.
	 */
	public int m_iTotalUser=0;
	
	/**
	 * Accounts that pass the key and type filters across all pages, used to work out page counts.
	 * On the database path it always counts non-G accounts, whatever initType is.
	 */
	public int m_iCurTotalUser=0;
	
	public int m_iStartIndex=0;
	
	/**
	 * Passes forceUseDir as false, so the database is read whenever the auth type is AUTHCENTER.
	 */
	public void init(String mdpath,String domain,int initType,String key,int iStartIndex,int iListNum,int iSort)throws Exception{
		init(mdpath,domain,false,initType,key,iStartIndex,iListNum,iSort);
	}
	
	// escapes a value for use inside a quoted SQL string literal
	private static String sqlEscape(String value){
		// Doubles single quotes and backslashes so the value stays inside the '...' literals built
		// in init.
		return value.replace("\\","\\\\").replace("'","''");
	}
	
	public void init(String mdpath,String domain,boolean forceUseDir,int initType,String key,int iStartIndex,int iListNum,int iSort)throws Exception{
		
		UserAccount ua=null;
		
		if(key==null)
			key="";
		
		if(domain==null)
			domain="";
		
		// A key of the form user@domain given with no domain is split at the first @. The text
		// before it becomes the username prefix, and the text after it becomes the domain filter.
		if(key.indexOf("@")!=-1&&domain.equals("")){
			
			String s1="";
			String s2="";
			
			try{
				s1=key.substring(0,key.indexOf("@"));
			}catch(Exception e){}
			
			try{
				s2=key.substring(key.indexOf("@")+1);
			}catch(Exception e){}
			
			key=s1;
			domain=s2;
			
		}
		
		if(domain==null)
			domain="";
		
		m_iStartIndex=iStartIndex;
		
		// forceUseDir makes the directory scan run even when the database mode is configured.
		if(MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER")&&(!forceUseDir)){
			
			Connection conn = DriverManager.getConnection("jdbc:mellson:dbpool:tm");
			
			java.sql.Statement stm = conn.createStatement();
			
			ResultSet rs=null;
			
			long l_lasttime = 0;
			
			String sqlDomain=sqlEscape(domain);
			
			String sqlKey=sqlEscape(key.toLowerCase());
			
			String sql="";
			
			if(domain.equals("")){
				//查询总数
				sql="select count(*) as i from account ";
				
			}else
				//查询总数
				sql=new StringBuffer("select count(*) as i from account where domain='").append(sqlDomain).append("'").toString();

			
			
			rs = stm.executeQuery(sql);
			
			if (rs.next()) 
				m_iTotalUser=rs.getInt("i");
			else
				m_iTotalUser=0;
			
			rs.close();
			
			rs = null;
			
			sql="";
			
			String curtotalsql="";
			
			// The four cases choose between no filter, a domain filter, a prefix filter and both.
			// instr(lcase(username), key)=1 matches usernames that start with the lower-cased key,
			// ignoring case.
			if(key.equals("")){
				if(domain.equals("")){
					sql="select domain,username,tpassword , usertype ,enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,max_mailbox_size ,max_mailbox_msgs,modifytime from account ";
					
					curtotalsql="select count(*) as i from account where usertype !='G'";
				}else{
					sql=new StringBuffer("select domain,username,tpassword , usertype ,enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,max_mailbox_size ,max_mailbox_msgs,modifytime from account where domain='")
							.append(sqlDomain)
							.append("'")
							.toString();
					
					curtotalsql=new StringBuffer("select count(*) as i from account where domain='")
							.append(sqlDomain)
							.append("' and usertype !='G'")
							.toString();
				
				}
			
			}else{
				
				if(domain.equals("")){
					sql=new StringBuffer("select domain,username,tpassword , usertype ,enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,max_mailbox_size ,max_mailbox_msgs,modifytime from account where instr(lcase(username),'")
							.append(sqlKey)
							.append("')=1")
							.toString();
					
					curtotalsql=new StringBuffer("select count(*) as i from account where usertype !='G' and instr(lcase(username),'")
							.append(sqlKey)
							.append("')=1")
							.toString();
				}else{
								
					sql=new StringBuffer("select domain,username,tpassword , usertype ,enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,max_mailbox_size ,max_mailbox_msgs,modifytime from account where domain='")
							.append(sqlDomain)
							.append("' and instr(lcase(username),'")
							.append(sqlKey)
							.append("')=1")
							.toString();
					
					curtotalsql=new StringBuffer("select count(*) as i from account where domain='")
							.append(sqlDomain)
							.append("' and usertype !='G' and instr(lcase(username),'")
							.append(sqlKey)
							.append("')=1")
							.toString();
						
				
				}
				
			}
			
			
			
			//查询当前总数
			
			rs = stm.executeQuery(curtotalsql);
			
			if (rs.next()) 
				m_iCurTotalUser=rs.getInt("i");
			else
				m_iCurTotalUser=0;
			
			rs.close();
			
			rs = null;

			// Type filter: 0 keeps non-G accounts, 1 keeps only G accounts, and any other value
			// adds no type clause. The WHERE-versus-AND choice works because the base query has a
			// WHERE clause exactly when a domain or key was given.
			if(initType == 0){  //用户类型
				if(domain.equals("")&&key.equals("")){
					sql=new StringBuffer(sql).append(" where usertype !='G'").toString();
				}else{
					sql=new StringBuffer(sql).append(" and usertype !='G'").toString();
				}
			}else if(initType == 1){
				if(domain.equals("")&&key.equals("")){
					sql=new StringBuffer(sql).append(" where usertype ='G'").toString();
				}else{
					sql=new StringBuffer(sql).append(" and usertype ='G'").toString();
				}
			}

			// A negative start index loads every matching row. Otherwise, with iStartIndex 20 and
			// iListNum 10, rows 21–30 in username order are returned.
			if(iStartIndex>-1){
				//修改limit
				if(domain.equals("")){
					sql=new StringBuffer(sql)
							.append(" order by username limit ")
							.append(String.valueOf(iListNum))
							.append(" offset ")
							.append(String.valueOf(iStartIndex))
							.toString();	
				}else{
					sql=new StringBuffer(sql)
							.append(" order by username limit ")
							.append(String.valueOf(iListNum))
							.append(" offset ")
							.append(String.valueOf(iStartIndex))
							.toString();
				}
			}
			
			
			
			rs = stm.executeQuery(sql);
				
			String sTemp="";
				
			while (rs.next()) {
					
				ua = new UserAccount();
					
				ua.username = rs.getString("username");
				
				if (ua.username == null) 
					ua.username = "";
								
				ua.m_domain = rs.getString("domain");
				
				if (ua.m_domain == null) 
					ua.m_domain = "";
				
				ua.password = rs.getString("tpassword");
					
				if (ua.password == null) 
					ua.password = "";

				// The stored tpassword column passes through Password.decode before being kept on
				// the account.
				ua.password = Password.decode(ua.password);
					
				ua.usertype = rs.getString("usertype");
				
				if (ua.usertype == null) 
					ua.usertype = "";
				
				ua.enable = rs.getString("enable");
				
				if (ua.enable == null) 
					ua.enable = "";
				
				ua.enable_smtp = rs.getString("enable_smtp");
				
				if (ua.enable_smtp == null) 
					ua.enable_smtp = "";
				
				ua.enable_pop3 = rs.getString("enable_pop3");
				
				if (ua.enable_pop3 == null) 
					ua.enable_pop3 = "";
				
				ua.enable_imap4 = rs.getString("enable_imap4");
				
				if (ua.enable_imap4 == null) 
					ua.enable_imap4 = "";
				
				ua.enable_webaccess = rs.getString("enable_webaccess");
				
				if (ua.enable_webaccess == null) 
					ua.enable_webaccess = "";
				
				// A null size or count becomes 0. An unparsable value leaves the field as
				// UserAccount initialised it.
				sTemp = rs.getString("max_mailbox_size");
				
				if (sTemp == null) 
					sTemp = "0";
				
				try {
						
					ua.max_mailbox_size = Integer.parseInt(sTemp);
					
				} catch (Exception e) {}
					
				sTemp = rs.getString("max_mailbox_msgs");
				
				if (sTemp == null) 
					sTemp = "0";
				
				try {
						
					ua.max_mailbox_msgs = Integer.parseInt(sTemp);
					
				} catch (Exception e) {}
				
				
				if (UserAccount.isSystemUser(ua.m_domain,ua.username)) 
					ua.beSystemAccount = true;
				
				ua.m_UserProfile = new UserProfile();
				
				// A profile that fails to load is ignored, and the account keeps an empty
				// UserProfile.
				try {
					ua.m_UserProfile.mysqlInit(ua.m_domain, ua.username);
				} catch (Exception e) {
				}
					
				alUserAccount.add(ua);
				
			} //end while
			
			stm.close();
			
			conn.close();
			
		}else{
		
			//0:非群组用户 1:群组用户 2:所有用户
			
			File dfAccounts=null;
			
			File[] fsDomain=null;
			
			dfAccounts = new File(mdpath);
			
			// A missing or non-directory mail path returns with the list empty and the counters
			// unchanged.
			if(!dfAccounts.exists()){
				return ;
			}
			
			if(!dfAccounts.isDirectory())
				return ;
			
			fsDomain=dfAccounts.listFiles();
			
			String tempDomain="";
			
			m_iTotalUser=0;
			
			int iCurNum = 0;
			
			for(int ii=0;ii<fsDomain.length;ii++){			
				
				tempDomain=fsDomain[ii].getName();
				
				if(domain.equals("")||domain.equals(tempDomain)){
					
					String strDomainsPath = new StringBuffer(mdpath)
																		.append(SysConts.FILE_SEPARATOR)
																		.append(tempDomain)
																		.toString();
			
					File df = new File(strDomainsPath);
					
					if (!df.exists()) {
						continue ;
					}
					
					if (!df.isDirectory()) {
						continue ;
					}
					
					int iRet = df.list().length;
					
					File fList[] = df.listFiles();
					
					String strUserName;
					
					for (int i = 0; i < iRet; i++) {
						
						if (fList[i].isDirectory()) {
							
							strUserName = fList[i].getName();
								
							if (strUserName.equals(".")
									|| strUserName.equals(".."))
								continue;
							
							// Counted before the key test, so m_iTotalUser includes users filtered
							// out by the prefix.
							m_iTotalUser++;
							
							// Same case-insensitive prefix match as the database query.
							if(!key.equals(""))
								if(!(strUserName.toLowerCase().indexOf(key.toLowerCase())==0))
									continue;
								
							String strAccountPath = new StringBuffer(strDomainsPath)
							.append(SysConts.FILE_SEPARATOR)
							.append(strUserName)
							.append(SysConts.FILE_SEPARATOR)
							.append("account.xml")
							.toString();
							
				
							String strProfilePath = new StringBuffer(strDomainsPath)
							.append(SysConts.FILE_SEPARATOR)
							.append(strUserName)
							.append(SysConts.FILE_SEPARATOR)
							.append("profile.xml")
							.toString();
							
							String strModulePath = new StringBuffer(strDomainsPath)
							.append(SysConts.FILE_SEPARATOR)
							.append(strUserName)
							.append(SysConts.FILE_SEPARATOR)
							.append("module.xml")
							.toString();
							
							ua = new UserAccount();
							
							try {
								
								ua.m_domain = tempDomain;
								
								ua.username = strUserName;
								
								// Reads the account, profile and module files. If this throws, the
								// catch below prints the error, and the user is neither counted
								// nor listed.
								ua.init(strAccountPath,strProfilePath,strModulePath);
								
								
								if (UserAccount.isSystemUser(tempDomain,strUserName))
									ua.beSystemAccount = true;
								
								if (ua.usertype.equals("G") && initType==1) {
									
									m_iCurTotalUser++;
									
									iCurNum++;
									
									if(iStartIndex>-1){
										// iCurNum is the 1-based position among matching users.
										// With iStartIndex 20 and iListNum 10, positions 21–30 are
										// added, the same page the SQL offset gives.
										if(iCurNum-1>=iStartIndex&&iCurNum<=iStartIndex+iListNum){
											
											alUserAccount.add(ua);	
										}
										
									}else{
										
										alUserAccount.add(ua);
									}
									
								} else if(!ua.usertype.equals("G") && initType==0) {
									
									m_iCurTotalUser++;
									
									iCurNum++;
									
									if(iStartIndex>-1){
										if(iCurNum-1>=iStartIndex&&iCurNum<=iStartIndex+iListNum){
											
											alUserAccount.add(ua);	
										}
										
									}else{
										
										alUserAccount.add(ua);
									}
																		
								} else if (initType == 2) {
									
									m_iCurTotalUser++;
									
									iCurNum++;
									
									// initType 2 takes every type. A value other than 0, 1 or 2
									// adds nothing on this path.
									if(iStartIndex<0||(iCurNum-1>=iStartIndex&&iCurNum<=iStartIndex+iListNum))
										alUserAccount.add(ua);
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							} 
						}
						
					}
				}
			}
		}
		
		// Sorting runs after paging, so it orders only the loaded page. Any iSort other than 0–3
		// keeps the query or directory order.
		if(iSort==0){
			Collections.sort(alUserAccount,new UANameComparator());
		}else
		if(iSort==1){
			Collections.sort(alUserAccount,new UADomainComparator());
		}else
		if(iSort==2){
			Collections.sort(alUserAccount,new UATotalSizeComparator());
		}else
		if(iSort==3){
			Collections.sort(alUserAccount,new UAModTimeComparator());
		}
		
	}
	
	public int getTotalMailBoxSize(){
		UserAccount ua=null;
		int iRet=0;
		for(int i=0;i<alUserAccount.size();i++){
			ua=(UserAccount)alUserAccount.get(i);
			// Any account with a negative max_mailbox_size makes the whole result -1. Otherwise
			// the sizes of the loaded page are summed.
			if(ua.max_mailbox_size<0)
				return -1;
			iRet+=ua.max_mailbox_size;
		}
		return iRet;
	}
	
	/**
	 * Size of the loaded page, not m_iTotalUser or m_iCurTotalUser.
	 */
	public int getTotalAccounts(){
		return alUserAccount.size();
	}
	
}
