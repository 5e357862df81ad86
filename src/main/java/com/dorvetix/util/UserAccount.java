/*
 * Holds one mail account's settings and moves them between a per-user XML file, an `account`
 * database table and a new on-disk mailbox tree. The two `init` methods read the XML file and
 * `mysqlInit` reads the table, each then attaching the profile, group and module objects.
 * `saveProfile` writes everything back, picking the database or file path from `USER_AUTH_TYPE`.
 * `makeUserAccount` creates the directories, a welcome message and folder.xml before saving.
 * `checkDomainSize` enforces the domain's user-count and total-mailbox limits, reading the shared
 * `bNew` flag that the save paths set first.
 */
package com.dorvetix.util;

import com.dorvetix.i18n.Resource;
import com.dorvetix.mime.Message;
import com.dorvetix.web.CustomMessageAdmin;
import com.dorvetix.web.Domain;
import com.dorvetix.web.DomainList;
import com.dorvetix.web.MailMain;
import com.dorvetix.web.MailSession;
import com.dorvetix.web.UserInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

public class UserAccount{
	public String username = "";
	
	public String password = "";
	
	/**
	 * The value "G" makes the init, load and save paths also handle a `Group` stored alongside the
	 * account.
	 */
	public String usertype = "";
	public String enable = "";
	public String enable_smtp = "";
	public String enable_pop3 = "";
	public String enable_imap4 = "";
	public String enable_webaccess = "";
	public String enable_localdomain = "";
	public String enable_sms = "";
	/**
	 * The limits stay 0 when the stored text is missing or not a number. A negative
	 * `max_mailbox_size` makes `checkDomainSize` return 1 unless the domain has no total limit.
	 */
	public int max_mailbox_size = 0;
	public int max_mailbox_msgs = 0;
	/**
	 * Defaults to the moment of construction. It is replaced only when `init` can parse the stored
	 * `modifytime` attribute.
	 */
	public Date ModifyTime = new Date();
	
	/**
	 * The account XML path that `save` rewrites. It is set by `init` or by `makeUserAccount`.
	 */
	public String m_File = "";
	/**
	 * Neither `init` method sets this, so a caller of the file path must set it first. It feeds
	 * `getUserPath`, the profile, module and group, and the domain checks.
	 */
	public String m_domain = "";
	public UserProfile m_UserProfile = null;
	public UserModule m_UserModule = null;
	public boolean beSystemAccount = false; 
	
	public Group m_Group = null;
		
	public void init( String filename, String profilefile, String modulefile ) throws Exception{
		init( filename );
		
		/* get profile */
		m_UserProfile = new UserProfile();
		// The profile and module get the identity just read from the account file before their own
		// files are parsed.
		m_UserProfile.username = username;
		m_UserProfile.domain = m_domain;
		m_UserProfile.init( profilefile );
				
		// The group file is found through `getUserPath`, so `m_domain` and `username` must already
		// be correct here.
		if( usertype.equals( "G" ) ){
			m_Group = new Group();
			m_Group.domain = m_domain;
			m_Group.username = username;
			m_Group.init( new StringBuffer().append( getUserPath() ).append("group.xml").toString() );
		}
		
		
		/* get module */
		m_UserModule = new UserModule();
		m_UserModule.username = username;
		m_UserModule.domain = m_domain;
		m_UserModule.init( modulefile );
		
	}
	
	/**
	 * Reads one account XML file into the fields. Missing strings become "", and unparseable
	 * numbers keep their prior values.
	 */
	public void init( String filename ) throws Exception{
		m_File = new String( filename );
		ConfParam tempCF = new ConfParam();
		// A return of 1 from `Open` is taken as failure and aborts with `AuthFailException` before
		// any field changes.
		if( tempCF.Open( filename ) == 1 )
			throw new AuthFailException( new StringBuffer().append(filename).append( " create account fail" ).toString() );
		
		Param tempParam = tempCF.GetParam( "user" );
		
			// `modifytime` holds epoch milliseconds, the same form `getXML` writes. A missing or
			// non-numeric value falls back to the current time.
			String strDateTemp = tempParam.getAttribte( "modifytime" );
			try{
				ModifyTime = new Date( Long.valueOf(strDateTemp).longValue() );
			}catch( Exception e ){
				ModifyTime = new Date();;
			}
			
			username = tempCF.GetParamString( "user.general.username" );
			if( username == null ) username ="";
			password = tempCF.GetParamString( "user.general.password" );
			if( password == null ) password ="";
			// The stored form is passed through `Password.decode`. `getXML` and `mysqlSave` apply
			// `Password.encode`, so the field holds the decoded value in memory.
			password = Password.decode( password );
			usertype = tempCF.GetParamString( "user.general.usertype" );
			if( usertype == null ) usertype ="";
			
			enable = tempCF.GetParamString( "user.services.enable" );
			if( enable == null ) enable ="";
			enable_smtp = tempCF.GetParamString( "user.services.enable_smtp" );
			if( enable_smtp == null ) enable_smtp ="";			
			enable_pop3 = tempCF.GetParamString( "user.services.enable_pop3" );
			if( enable_pop3 == null ) enable_pop3 ="";			
			enable_imap4 = tempCF.GetParamString( "user.services.enable_imap4" );
			if( enable_imap4 == null ) enable_imap4 ="";						
			enable_webaccess = tempCF.GetParamString( "user.services.enable_webaccess" );
			if( enable_webaccess == null ) enable_webaccess ="";	
			enable_localdomain = tempCF.GetParamString( "user.services.enable_localdomain" );
			if( enable_localdomain == null ) enable_localdomain ="";						
			enable_sms = tempCF.GetParamString( "user.services.enable_sms" );
			if( enable_sms == null ) enable_sms ="";						
			
			String sTemp = tempCF.GetParamString( "user.mailbox.max_mailbox_size" );
			if( sTemp == null ) sTemp ="0";
			try{
				max_mailbox_size = Integer.parseInt( sTemp );
			}catch(Exception e){}
			
			sTemp = tempCF.GetParamString( "user.mailbox.max_mailbox_msgs" );
			if( sTemp == null ) sTemp ="0";
			try{
				max_mailbox_msgs = Integer.parseInt( sTemp );
			}catch(Exception e){}
			
	}
	
	/**
	 * Loads the account row matching domain and username. It then optionally loads the profile,
	 * loads the group for type "G", and reads a module file when a non-empty path is given.
	 */
	public void mysqlInit( String domain, String username, boolean bInitProfile, String modulefile ) throws Exception{
		Connection conn = DriverManager.getConnection( "jdbc:mellson:dbpool:tm" );
		try{
		
			m_domain = domain;
			String sql = "select domain,username,tpassword , usertype ,enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,enable_localdomain,enable_sms,max_mailbox_size ,max_mailbox_msgs,modifytime from account where domain=? and username=?";
			long l_lasttime = 0;
			PreparedStatement stm = conn.prepareStatement( sql );
			stm.setString( 1, domain );
			stm.setString( 2, username );
			ResultSet rs = stm.executeQuery();
			// At most the first matching row is used. The nested loaders below receive the
			// method's `domain` and `username` arguments, not the values read from the row.
			if(rs.next()){
			
				this.username = rs.getString( "username" );
				if( this.username == null ) this.username ="";
				password = rs.getString( "tpassword" );
				if( password == null ) password ="";
				password = Password.decode( password );
				usertype = rs.getString( "usertype" );
				if( usertype == null ) usertype ="";
				enable = rs.getString( "enable" );
				if( enable == null ) enable ="";
				enable_smtp = rs.getString( "enable_smtp" );
				if( enable_smtp == null ) enable_smtp ="";			
				enable_pop3 = rs.getString( "enable_pop3" );
				if( enable_pop3 == null ) enable_pop3 ="";			
				enable_imap4 = rs.getString( "enable_imap4" );
				if( enable_imap4 == null ) enable_imap4 ="";						
				enable_webaccess = rs.getString( "enable_webaccess" );
				if( enable_webaccess == null ) enable_webaccess ="";	
				enable_localdomain = rs.getString( "enable_localdomain" );
				if( enable_localdomain == null ) enable_localdomain ="";	
				enable_sms = rs.getString( "enable_sms" );
				if( enable_sms == null ) enable_sms ="";
							
				String sTemp = rs.getString( "max_mailbox_size" );
				if( sTemp == null ) sTemp ="0";
				try{
					max_mailbox_size = Integer.parseInt( sTemp );
				}catch(Exception e){}
			
				sTemp = rs.getString( "max_mailbox_msgs" );
				if( sTemp == null ) sTemp ="0";
				try{
					max_mailbox_msgs = Integer.parseInt( sTemp );
				}catch(Exception e){}
			
				// The connection is released before the profile and group loads, which run their
				// own database calls.
				stm.close();
				conn.close();
			
				if( bInitProfile ){
					/* get profile */
					m_UserProfile = new UserProfile();
					m_UserProfile.mysqlInit( domain, username );
				}			
			
				if( usertype.equals( "G" ) ){
					m_Group = new Group();
					m_Group.mysqlInit( domain, username );
				}	
			
				// With no module file, `m_UserModule` stays as it was, possibly null. In that case
				// `saveProfile` cannot be called afterwards.
				if( modulefile != null && ! modulefile.equals("") ){
					m_UserModule = new UserModule();
					m_UserModule.username = username;
					m_UserModule.domain = m_domain;
					m_UserModule.init( modulefile );
				}	
			
				return ;
			}
		
			// No matching row means the account does not exist, reported as `AuthFailException`.
			stm.close();
			conn.close();
			throw new AuthFailException( new StringBuffer().append(username).append("@").append(domain).append( " create account fail" ).toString() );
		}finally{
			conn.close();
		}
	}
	
	/**
	 * Saves the module first, then the account, then the profile and group. A non-zero result from
	 * the account save is returned at once and skips the profile and group, so the module may
	 * already be written when a limit check fails.
	 */
	public int saveProfile( boolean isNew, boolean alreadyCheck )throws Exception{
		int iRet = 0;
		
		m_UserModule.save();
		
		// "AUTHCENTER" stores the account in the database. Any other value writes the XML files.
		if( MailMain.m_tmc.USER_AUTH_TYPE.equals( "AUTHCENTER" ) ){
			iRet = mysqlSave(); 		
			if( iRet != 0 )
				return iRet;
			
			m_UserProfile.mysqlSave();
			if( usertype.equals( "G" ) && m_Group != null ){
				m_Group.mysqlSave();
			}
			
		}else{
			iRet = save( isNew, alreadyCheck );
			if( iRet != 0 )
				return iRet;
			
			m_UserProfile.save();
			if( usertype.equals( "G" ) && m_Group != null )
				m_Group.save();
		}
		
		return 0;
	}
	
	/**
	 * `isNew` sets `bNew` so that `checkDomainSize` counts this account as an addition when it
	 * runs. With `alreadyCheck` true the limits are not checked again.
	 */
	public int save(boolean isNew, boolean alreadyCheck) throws Exception{
		int iRet = 0;
		if( isNew )
			bNew = true;
		else
			bNew = false;	
		
		// Only a positive code from `checkDomainSize` stops the save. That code is returned as is:
		// 1 for size, 2 for a missing domain, 3 for the user count.
		if( !alreadyCheck ) 
			if( ( iRet = checkDomainSize( max_mailbox_size ) )>0 )
				return iRet;
				// The file is deleted and recreated so the new, possibly shorter, content leaves
				// no old bytes behind. Write errors are printed and the method still returns 0.
				try{
					File f = new File( m_File );
					f.delete();
					f.createNewFile();
					RandomAccessFile raf = new RandomAccessFile( m_File, "rw" );
					StringBuffer sbContent = new StringBuffer();
			
					sbContent.append( getXML() );
			
					raf.write( sbContent.toString().getBytes( SysConts.New_FileCharSet ) );
			
					raf.close();
				}catch( Exception e ){
					e.printStackTrace();
				}
		return 0;
	}
	
	/**
	 * Builds the account XML that `init` parses back. Values are inserted as they are, and the
	 * charset named in the header is the one `save` uses to encode the bytes.
	 */
	public String getXML(){
		StringBuffer sbContent = new StringBuffer();
		sbContent.append( new StringBuffer().append("<?xml encoding=\"").append( SysConts.New_FileCharSet ).append("\"?>\r\n").toString() );			
		sbContent.append( new StringBuffer().append("<user modifytime=\"").append(String.valueOf( ModifyTime.getTime()) ).append("\">\r\n").toString() );				
		
		sbContent.append( "   <general>\r\n" );			
		sbContent.append( new StringBuffer().append("      <username>").append( username ).append("</username>\r\n").toString() );
		
		// The password is written through `Password.encode`. `init` reverses this with
		// `Password.decode`.
		sbContent.append( new StringBuffer().append("      <password>").append( Password.encode( password ) ).append("</password>\r\n").toString() );		

		sbContent.append( new StringBuffer().append("      <usertype>").append( usertype ).append("</usertype>\r\n").toString() );
		sbContent.append( "   </general>\r\n" );					
		
		sbContent.append( "   <services>\r\n" );			
		sbContent.append( new StringBuffer().append("      <enable>").append( enable ).append("</enable>\r\n").toString() );
		sbContent.append( new StringBuffer().append("      <enable_smtp>").append( enable_smtp ).append("</enable_smtp>\r\n").toString() );
		sbContent.append( new StringBuffer().append("      <enable_pop3>").append( enable_pop3 ).append("</enable_pop3>\r\n").toString() );
		sbContent.append( new StringBuffer().append("      <enable_imap4>").append( enable_imap4 ).append("</enable_imap4>\r\n").toString() );
		sbContent.append( new StringBuffer().append("      <enable_webaccess>").append( enable_webaccess ).append("</enable_webaccess>\r\n").toString() );
		sbContent.append( new StringBuffer().append("      <enable_localdomain>").append( enable_localdomain ).append("</enable_localdomain>\r\n").toString() );
		sbContent.append( new StringBuffer().append("      <enable_sms>").append( enable_sms ).append("</enable_sms>\r\n").toString() );
		sbContent.append( "   </services>\r\n" );					
		
		sbContent.append( "   <mailbox>\r\n" );			
		sbContent.append( new StringBuffer().append("      <max_mailbox_size>").append( String.valueOf(max_mailbox_size) ).append("</max_mailbox_size>\r\n").toString() );
		sbContent.append( new StringBuffer().append("      <max_mailbox_msgs>").append( String.valueOf(max_mailbox_msgs) ).append("</max_mailbox_msgs>\r\n").toString() );
		sbContent.append( "   </mailbox>\r\n" );			
		
		
		sbContent.append( "</user>\r\n" );			
		
		return sbContent.toString();
	}
	
	/**
	 * True when the account is being added rather than replaced. `checkDomainSize` reads it to
	 * decide whether to apply the user-count limit and how to total mailbox sizes.
	 */
	public boolean bNew = true;
	
	/**
	 * Inserts or updates the account row and returns 0, or the positive code from
	 * `checkDomainSize` without writing anything.
	 */
	public int mysqlSave()throws Exception{
		int iRet = 0;
		Connection conn = DriverManager.getConnection( "jdbc:mellson:dbpool:tm" );
		try{
		
			String sql = "select domain from account where domain=? and username=?";
			long l_lasttime = 0;
			PreparedStatement stm = conn.prepareStatement( sql );
			stm.setString( 1, m_domain );
			stm.setString( 2, username );
			ResultSet rs = stm.executeQuery();
			// Whether the row exists decides `bNew`. This must happen before `checkDomainSize`,
			// which reads `bNew`.
			bNew = true;
			if(rs.next()){
				bNew = false;
			}
			rs.close();
			stm.close();
			if( ( iRet = checkDomainSize( max_mailbox_size ) )>0 ){
				conn.close();
				return iRet;		
			}
		
			sql = "";
			PreparedStatement ps=null ;
			if( bNew ){
				sql = "insert into account(domain,username,tpassword , usertype ,enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,enable_localdomain,max_mailbox_size ,max_mailbox_msgs,modifytime,enable_sms) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";		
				ps = conn.prepareStatement( sql );
				ps.setString( 1, m_domain );
				ps.setString( 2, username );
			
				ps.setString( 3, Password.encode( password ) );
				ps.setString( 4, usertype );
				ps.setString( 5, enable );
			
				ps.setString( 6, enable_smtp );
				ps.setString( 7, enable_pop3 );
		
				ps.setString( 8, enable_imap4 );
 		
				ps.setString( 9, enable_webaccess );
			
				ps.setString( 10, enable_localdomain );
			
				ps.setInt( 11, max_mailbox_size );
			
				ps.setInt( 12, max_mailbox_msgs );
			
				// The stored `modifytime` is the current time, not the `ModifyTime` field.
				ps.setLong( 13, System.currentTimeMillis() );
			
				ps.setString( 14, enable_sms );
			
				ps.executeUpdate();		
				ps.close();		
			}else{
				sql = "update account set tpassword=?, usertype=? ,enable =?,enable_smtp =?,enable_pop3=? ,enable_imap4=? ,enable_webaccess =?,enable_localdomain =?,max_mailbox_size =?,max_mailbox_msgs=?,modifytime=?,enable_sms =? where domain=? and username=?";
		    
				ps = conn.prepareStatement( sql );

				ps.setString( 1, Password.encode( password ) );
				ps.setString( 2, usertype );
			
				ps.setString( 3, enable );
			
				ps.setString( 4, enable_smtp );
				ps.setString( 5, enable_pop3 );
		
				ps.setString( 6, enable_imap4 );
 		
				ps.setString( 7, enable_webaccess );
			
				ps.setString( 8, enable_localdomain );
			
				ps.setInt( 9, max_mailbox_size );
			
				ps.setInt( 10, max_mailbox_msgs );
			
				ps.setLong( 11, System.currentTimeMillis() );
			
				ps.setString( 12, enable_sms );
			
				ps.setString( 13, m_domain );
				ps.setString( 14, username );
			
				ps.executeUpdate();		
				ps.close();	
			}
			
			conn.close();
			return 0;
		}finally{
			conn.close();
		}
	}
	
	/**
	 * Returns 0 when allowed, 1 when a mailbox-size rule fails, 2 when the domain is not found and
	 * 3 when the domain is already full of users. `thisSize` is the requested per-account limit.
	 */
	private int checkDomainSize( int thisSize )throws Exception{
		// The "root" domain skips every limit.
		if( m_domain.equals( "root" ) )	 return 0;
		
		DomainList dl = new DomainList();
		dl.init( MailMain.s_config.getDomainsPath(), new StringBuffer().append("name='").append( m_domain ).append("'").toString() );
		Domain tempDomain = dl.find( m_domain );
		// The domain list is filtered to this one name, so a null from `find` means the domain is
		// not configured.
		if( tempDomain == null ) return 2;
		
		UserAccountList ual = new UserAccountList();
		ual.init( MailMain.s_config.getMailDirPath(), m_domain, 2, "", -1, -1, -1 );
		
		// A negative `iUsers` means unlimited. With `iUsers` 10 and 10 accounts present, a new
		// account gets 3.
		if( bNew && tempDomain.iUsers >= 0  ){
			if( ual.getTotalAccounts() >= tempDomain.iUsers ) return 3;
		}
		
		// A negative domain total disables the size check entirely.
		if( tempDomain.total_mailbox_size < 0 ) return 0;
		if( max_mailbox_size < 0 ) return 1;
		
		int iRet = ual.getTotalMailBoxSize();
		if( iRet < 0 ) return 1;
		
		// A new account adds its own limit to the current total. For example, 900 used plus 200
		// requested exceeds a total of 1000, so the result is 1. An existing account's new limit
		// takes the place of its stored one in the total.
		if( bNew ){
			if( iRet + thisSize >  tempDomain.total_mailbox_size ) return 1;
		}else{
			// Each stored account whose name matches has its old limit swapped for `thisSize`. For
			// example, a total of 800 with an old limit of 100 and a new one of 300 gives 1000.
			for( int i = 0; i < ual.alUserAccount.size(); i++ ){
				UserAccount tempUA = (UserAccount)ual.alUserAccount.get( i );
				if( tempUA.username.equals( username ) ) iRet = iRet - tempUA.max_mailbox_size + thisSize;
			}
			if( iRet > tempDomain.total_mailbox_size ) return 1;
		}
		
		return 0;
	}
	
	/**
	 * Builds mail directory, domain and username joined by the system separator, ending in a
	 * separator. For example "/mail", "ex" and "bob" give "/mail/ex/bob/" on Unix.
	 */
	public String getUserPath(){
		String strDomainsPath = new StringBuffer().append( MailMain.s_config.getMailDirPath() ).append(
								System.getProperty("file.separator") ).append( m_domain ).toString();
		
		return new StringBuffer().append( strDomainsPath ).append(
								System.getProperty("file.separator") ).append( username ).append(System.getProperty("file.separator")).append("").toString();
	}
	
	/**
	 * Creates a new account on disk under `mdpath` and returns 0 on success. It returns 1 for a
	 * size limit, 3 for an unknown domain, 4 for a full domain and 2 when the user directory
	 * already exists. `m_UserProfile` must be set beforehand, because it is dereferenced here.
	 */
	public int makeUserAccount( String mdpath, Resource resource ) throws Exception{
		// Both names become directory names, so anything that is not a single plain path segment
		// is refused.
		if( !isPathName( m_domain ) || !isPathName( username ) )
			throw new AuthFailException( new StringBuffer().append(username).append("@").append(m_domain).append( " create account fail" ).toString() );
		
		String strDomainsPath = new StringBuffer().append( mdpath ).append(
								System.getProperty("file.separator") ).append( m_domain ).toString();
	
		String strAccountPath = new StringBuffer().append( strDomainsPath ).append(
								System.getProperty("file.separator") ).append( username ).append(System.getProperty("file.separator")).append("account.xml").toString();
		
		String strProfilePath = new StringBuffer().append( strDomainsPath ).append(
								System.getProperty("file.separator") ).append( username ).append(System.getProperty("file.separator")).append("profile.xml").toString();
								
		String strFolderPath = new StringBuffer().append( strDomainsPath ).append(
								System.getProperty("file.separator") ).append( username ).append(System.getProperty("file.separator")).append("folder.xml").toString();
		
		String strModulePath = new StringBuffer().append( strDomainsPath ).append(
								System.getProperty("file.separator") ).append( username ).append(System.getProperty("file.separator")).append("module.xml").toString();
		
		
		m_File = new String( strAccountPath );
		
		m_UserProfile.ProfileFile = new String( strProfilePath );
		m_UserProfile.domain = m_domain;
		m_UserProfile.username = username;
			
		if( m_UserModule == null )m_UserModule = new UserModule();
		m_UserModule.ModuleFile = new String( strModulePath );	
		
		// Forces the account to count as an addition in the limit check below.
		bNew = true;

		
		int iRet = 0;
		// The check's codes are renumbered here, for example check code 2 (no domain) becomes 3,
		// leaving 2 for an existing directory.
		iRet =checkDomainSize( max_mailbox_size );
		if(iRet == 1) return 1;
		else if(iRet == 2) return 3;
		else if(iRet == 3) return 4;

		String welcomeSpool = "";
	try{
		String strPath = new StringBuffer().append( strDomainsPath ).append( SysConts.FILE_SEPARATOR ).append( username ).toString();
		File f = new File( strPath );
		
		// An existing user directory ends the method before anything is created or saved.
		if( f.exists() ) return 2;
		f.mkdir();
		
		String strTFile = new StringBuffer().append( strPath ).append( SysConts.FILE_SEPARATOR ).append( "file" ).toString();
		f = new File( strTFile );
		f.mkdir();
		
		strTFile = new StringBuffer().append( strPath ).append( SysConts.FILE_SEPARATOR ).append( "file" ).append( SysConts.FILE_SEPARATOR ).append( "root" ).toString();
		f = new File( strTFile );
		f.mkdir();		
		
		// `strPath` now points at the Maildir, and every folder below is created inside it.
		strPath = new StringBuffer().append( strPath ).append( SysConts.FILE_SEPARATOR ).append( "Maildir" ).toString();
		f = new File( strPath );
		f.mkdir();
		
				
		String strFolder="";
		
		strFolder = new StringBuffer().append( strPath ).append( SysConts.FILE_SEPARATOR ).append( "cur" ).toString();
		f = new File( strFolder );
		f.mkdir();
		
		strFolder = new StringBuffer().append( strPath ).append( SysConts.FILE_SEPARATOR ).append( "del" ).toString();
		f = new File( strFolder );
		f.mkdir();	
		
		strFolder = new StringBuffer().append( strPath ).append( SysConts.FILE_SEPARATOR ).append( "draft" ).toString();
		f = new File( strFolder );
		f.mkdir();
		
		strFolder = new StringBuffer().append( strPath ).append( SysConts.FILE_SEPARATOR ).append( "new" ).toString();
		// The welcome message is written straight into this "new" folder.
		welcomeSpool = strFolder;
		f = new File( strFolder );
		f.mkdir();

		strFolder = new StringBuffer().append( strPath ).append( SysConts.FILE_SEPARATOR ).append( "send" ).toString();
		f = new File( strFolder );
		f.mkdir();
		
		strFolder = new StringBuffer().append( strPath ).append( SysConts.FILE_SEPARATOR ).append( "tmp" ).toString();
		f = new File( strFolder );
		f.mkdir();
		
		strFolder = new StringBuffer().append( strPath ).append( SysConts.FILE_SEPARATOR ).append( "exception" ).toString();
		f = new File( strFolder );
		f.mkdir();
		
		strFolder = new StringBuffer().append( strPath ).append( SysConts.FILE_SEPARATOR ).append( "spam" ).toString();
		f = new File( strFolder );
		f.mkdir();
		
		strFolder = new StringBuffer().append( strPath ).append( SysConts.FILE_SEPARATOR ).append( "virus" ).toString();
		f = new File( strFolder );
		f.mkdir();
		
		// A welcome message is sent only when a custom message named "welcome" exists. It comes
		// from postmaster@root and is addressed to the new account.
		CustomMessageList cml = CustomMessageAdmin.getCustomMessageList();
		CustomMessage cm = cml.find( "welcome" );
		if( cm != null ){	
			UserInfo userinfo = new UserInfo();
			userinfo.domain = m_domain;
			userinfo.setUid( username );
			MailSession ms = new MailSession( "0", userinfo );
			Message tempMsg = new Message( Message.MSG_SPOOLLOCAL );
			tempMsg.setBody( cm.content );
			tempMsg.setFrom( "postmaster@root" );
			tempMsg.setFromUser( "postmaster" );
			tempMsg.setSubject( cm.subject );
			tempMsg.setTo( new StringBuffer().append( username ).append("@").append( m_domain ).toString() );
			tempMsg.setRealTo( new StringBuffer().append( username ).append("@").append( m_domain ).toString() );
			tempMsg.SendMsg( ms, MailMain.s_config.getTempPath(), welcomeSpool, m_domain, Message.SENDTYPE_SAVEMAIL, false );
		}	
			
		}catch( Exception e ){
			// Errors while creating directories or the welcome message are printed only. Creation
			// continues with folder.xml and the save.
			e.printStackTrace();
		}
		
		// Writes the default folder list, with names taken from `resource` in the current locale.
		try{
			File f = new File( strFolderPath );
			f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile( strFolderPath, "rw" );
			StringBuffer sbContent = new StringBuffer();
		
			sbContent.append( new StringBuffer().append("<?xml encoding=\"").append( SysConts.New_FileCharSet ).append("\"?>\r\n").toString() );
			sbContent.append("<folderlist>\r\n");

				// Only the "new" folder maps to the IMAP name INBOX. The first five entries carry
				// an IMAP name and `sub`, while spam and virus have neither.
				sbContent.append( new StringBuffer().append("   <folder folderindex=\"1\" foldercode=\"new\" foldername=\"").append( resource.getString( "mailbox.new" ) ).append("\" imapname=\"INBOX\" sub=\"true\"/>\r\n").toString() );
				sbContent.append( new StringBuffer().append("   <folder folderindex=\"2\" foldercode=\"draft\" foldername=\"").append( resource.getString( "mailbox.draft" ) ).append("\" imapname=\"").append(resource.getString("mailbox.draft")).append("\" sub=\"true\"/>\r\n").toString() );
				sbContent.append( new StringBuffer().append("   <folder folderindex=\"3\" foldercode=\"send\" foldername=\"").append( resource.getString( "mailbox.send" ) ).append("\" imapname=\"").append(resource.getString("mailbox.send")).append("\" sub=\"true\"/>\r\n").toString() );
				sbContent.append( new StringBuffer().append("   <folder folderindex=\"4\" foldercode=\"del\" foldername=\"").append( resource.getString( "mailbox.del" ) ).append("\" imapname=\"").append(resource.getString("mailbox.del")).append("\" sub=\"true\"/>\r\n").toString() );
				sbContent.append( new StringBuffer().append("   <folder folderindex=\"5\" foldercode=\"exception\" foldername=\"").append( resource.getString( "mailbox.exception" ) ).append("\" imapname=\"").append(resource.getString("mailbox.exception")).append("\" sub=\"true\"/>\r\n").toString() );
				sbContent.append( new StringBuffer().append("   <folder folderindex=\"6\" foldercode=\"spam\" foldername=\"").append( resource.getString( "mailbox.spam" ) ).append("\" />\r\n").toString() );				
				sbContent.append( new StringBuffer().append("   <folder folderindex=\"7\" foldercode=\"virus\" foldername=\"").append( resource.getString( "mailbox.virus" ) ).append("\" />\r\n").toString() );
			
			sbContent.append( "</folderlist>" );
		
			raf.write( sbContent.toString().getBytes( SysConts.New_FileCharSet ) );
		
			raf.close();
		}catch( Exception e ){
			e.printStackTrace();
		}
		
		
		
		// `alreadyCheck` is true because the limits were checked above. This writes the module,
		// account, profile and group through the configured store.
		saveProfile( true, true );
		
		return  0;
	}
	
	/**
	 * Accepts only a non-null name that is a single path segment. For example "bob" passes, while
	 * "..", "a/b" or a name containing the platform separator fail.
	 */
	private static boolean isPathName( String name ){
		if( name == null ) return false;
		if( name.equals( "." ) || name.equals( ".." ) ) return false;
		if( name.indexOf( '/' ) >= 0 || name.indexOf( File.separatorChar ) >= 0 ) return false;
		return new File( name ).getName().equals( name );
	}
	
	/**
	 * Only postmaster and nobody in the "root" domain count as system users. A null `domain`
	 * throws `NullPointerException`.
	 */
	public static boolean isSystemUser( String domain, String username ){
		if( domain.equals("root") && username.equals("postmaster") ) return true;
		if( domain.equals("root") && username.equals("nobody") ) return true;
		return false;
	}
}
