/*
 * Builds a UserInfo for a user of a mail domain from that user's stored account, profile and
 * signature; auth also checks the password and the web-access flag. Each part is loaded through
 * its mysqlInit method when MailMain.m_tmc.USER_AUTH_TYPE is "AUTHCENTER", or else from an XML
 * file in <mail dir>/<domain>/<uid>/. If the account cannot be loaded, the call returns null,
 * while profile and signature failures are ignored. Login calls auth and keeps the result as the
 * session's user.
 */
package com.dorvetix.web;

import com.dorvetix.log.Log;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserModule;
import com.dorvetix.util.UserProfile;
import com.dorvetix.util.UserSignature;

public class InnerAuth implements Auth {
	public InnerAuth() {

	}

	public UserInfo auth(String uid, String pwd, String domain) {
		// uid and domain become directory names in the paths below. So null is returned before any
		// file is touched when either one is null, empty, "." or "..", or holds a slash, backslash
		// or NUL.
		if (!isPathName(uid) || !isPathName(domain))
			return null;
		UserInfo userinfo = new UserInfo();
		userinfo.setUid(uid);
		userinfo.is_first = true;
		userinfo.domain = domain;
		// Full address form, e.g. uid "info" and domain "root" give "info@root".
		userinfo.str_cn = new StringBuffer().append(uid).append("@").append(domain).toString();
		//init UserAccount
		String strCFPath = new StringBuffer().append(MailMain.s_config.getMailDirPath()).
						   append(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).
						   append(uid).append(SysConts.FILE_SEPARATOR).append("account.xml").toString();
		String strModulePath = new StringBuffer().append(MailMain.s_config.getMailDirPath()).
							   append(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).
							   append(uid).append(SysConts.FILE_SEPARATOR).append("module.xml").toString();
		userinfo.account = new UserAccount();
		try {
		   // Any exception in this block, including one from the module file, logs event 1201 at
		   // debug level and makes the whole call return null.
		   if (MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER")) {
			  userinfo.account.mysqlInit(domain,uid,false,strModulePath);
		   }else {
			  userinfo.account.init(strCFPath);
			  userinfo.account.m_UserModule = new UserModule();
			  userinfo.account.m_UserModule.init(strModulePath);
		   }
		} catch (Exception e) {
			MailMain.s_log.log("0", Log.LOG_LEV_DEBUG, 1201,e.getMessage());
			e.printStackTrace();
			return null;
		}
		// Set after loading, so the account always carries the uid and domain this call was given.
		userinfo.account.m_domain = domain;
		userinfo.account.username = uid;

		// Exact, case-sensitive string match against the stored password; any difference returns
		// null.
		if (!userinfo.account.password.equals(pwd))return null;
		// Only the value "false", in any letter case, blocks web login; any other value lets it
		// through.
		if (userinfo.account.enable_webaccess.toLowerCase().equals("false"))
			return null;
		//init UserProfile
		strCFPath = new StringBuffer().append(MailMain.s_config.getMailDirPath()).append(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).append(uid).append(SysConts.FILE_SEPARATOR).append("profile.xml").toString();
		userinfo.profile = new UserProfile();
		try {
		// An exception from either loader is swallowed, leaving the fresh UserProfile as it
		// stands, and the login still succeeds.
		if (MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER")) {
			   userinfo.profile.mysqlInit(domain,uid);
		}else
		userinfo.profile.init(strCFPath);
		} catch (Exception e) {
		}
		// Copies the profile's items into the UserInfo, so they are whatever the new UserProfile
		// holds when loading failed.
		userinfo.setItems(userinfo.profile.items);

		//init UserSignature
		strCFPath = new StringBuffer().append(MailMain.s_config.getMailDirPath()).
					append(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).append(uid).
					append(SysConts.FILE_SEPARATOR).append("signature.xml").toString();
		userinfo.us_signature = new UserSignature();
		try {
		// As with the profile, a failure to load the signature is ignored and the object is kept
		// as constructed.
		if (MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER")) {
			userinfo.us_signature.mysqlInit(domain,uid);
		}else
			userinfo.us_signature.init(strCFPath);
		} catch (Exception e) {
		}

		return userinfo;
	}

	/**
	 * 根据uid和domain创建UserInfo，不校验密码。
	 * @param uid String
	 * @param domain String
	 * @return UserInfo
	 */
	public UserInfo createUserInfo(String uid, String domain) {
		// Same path-segment check as auth. The steps below repeat auth's loading, without its
		// password and web-access checks.
		if (!isPathName(uid) || !isPathName(domain))
			return null;
		UserInfo userinfo = new UserInfo();
		userinfo.setUid(uid);
		userinfo.is_first = true;
		userinfo.domain = domain;
		userinfo.str_cn = new StringBuffer().append(uid).append("@").append(domain).toString();
		//init UserAccount
		String strCFPath = new StringBuffer().append(MailMain.s_config.getMailDirPath()).
						   append(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).
						   append(uid).append(SysConts.FILE_SEPARATOR).append("account.xml").toString();
		String strModulePath = new StringBuffer().append(MailMain.s_config.getMailDirPath()).
							   append(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).
							   append(uid).append(SysConts.FILE_SEPARATOR).append("module.xml").toString();
		userinfo.account = new UserAccount();
		try {
		   if (MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER")) {
			  userinfo.account.mysqlInit(domain,uid,false,strModulePath);
		   }else {
			  userinfo.account.init(strCFPath);
			  userinfo.account.m_UserModule = new UserModule();
			  userinfo.account.m_UserModule.init(strModulePath);
		   }
		} catch (Exception e) {
			MailMain.s_log.log("0", Log.LOG_LEV_DEBUG, 1201,e.getMessage());
			e.printStackTrace();
			return null;
		}
		userinfo.account.m_domain = domain;
		userinfo.account.username = uid;

		//init UserProfile
		strCFPath = new StringBuffer().append(MailMain.s_config.getMailDirPath()).append(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).append(uid).append(SysConts.FILE_SEPARATOR).append("profile.xml").toString();
		userinfo.profile = new UserProfile();
		try {
		if (MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER")) {
			   userinfo.profile.mysqlInit(domain,uid);
		}else
		userinfo.profile.init(strCFPath);
		} catch (Exception e) {
		}
		userinfo.setItems(userinfo.profile.items);

		//init UserSignature
		strCFPath = new StringBuffer().append(MailMain.s_config.getMailDirPath()).
					append(SysConts.FILE_SEPARATOR).append(domain).append(SysConts.FILE_SEPARATOR).append(uid).
					append(SysConts.FILE_SEPARATOR).append("signature.xml").toString();
		userinfo.us_signature = new UserSignature();
		try {
		if (MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER")) {
				userinfo.us_signature.mysqlInit(domain,uid);
		}else
				userinfo.us_signature.init(strCFPath);
		} catch (Exception e) {
		}

		return userinfo;
	}

	/**
	 * True only for a non-empty name usable as one path segment: not "." or "..", and free of '/',
	 * '\\' and NUL.
	 */
	private static boolean isPathName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	public void update(UserInfo userinfo) {
	}

	/**
	 * Login calls this after a successful auth with the cn, time and client IP; here nothing is
	 * recorded.
	 */
	public void log(String cn, long l_time, String ip) {
	}

	public void saveMailbox(UserInfo ui) {
	}

}
