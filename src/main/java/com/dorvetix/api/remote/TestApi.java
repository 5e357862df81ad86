/*
 * Manual driver for the client API. Each method builds an Env and an R_UserAccount holding only
 * the fields its action needs, calls the matching R_UserAccount method and returns its code. main
 * runs only the delete call, so the others must be invoked by hand.
 */
package com.dorvetix.api.remote;

import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserProfile;

public class TestApi
{

	public static void main(String[] args)
	{
		deleteUserAccount();
	}
	
	/**
	 * Fills every field that encodeRequest writes, including a profile, so the create request
	 * carries the full property block.
	 */
	public static int createUserAccount()
	{
		Env env=Env.getEnv("http://localhost:8080/mailmain","admin","admin");
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.username="a56";
		ua.password="a56";
		ua.usertype="U";
		ua.m_domain="a.com";
		ua.m_UserProfile=new UserProfile();
		ua.m_UserProfile.first_name="a55";
		ua.m_UserProfile.last_name="";
		ua.m_UserProfile.organiztion="";
		ua.m_UserProfile.department="";
		ua.m_UserProfile.address="";
		ua.m_UserProfile.city="";
		ua.m_UserProfile.postalcode="";
		ua.m_UserProfile.telephone="";
		ua.m_UserProfile.state_province="";
		ua.m_UserProfile.country="";
		ua.m_UserProfile.items=50;
		ua.enable="true";
		ua.enable_smtp="true";
		ua.enable_pop3="true";
		ua.enable_imap4="true";
		ua.enable_webaccess="true";
		ua.enable_localdomain="false";
		ua.max_mailbox_size=-1;
		ua.max_mailbox_msgs=-1;
		
		return R_UserAccount.createUserAccount(env,rua);
	}
	
	/**
	 * Sets only username and domain, the two fields the server reads for a delete.
	 */
	public static int deleteUserAccount()
	{
		Env env=Env.getEnv("http://localhost:8080/mailmain","admin","admin");
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.username="a2";
		ua.m_domain="a.com";

		return R_UserAccount.deleteUserAccount(env,rua);
	}
	
	public static int changeUserPassword()
	{
		Env env=Env.getEnv("http://localhost:8080/mailmain","admin","admin");
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.username="a56";
		ua.m_domain="a.com";
		ua.password="123";
		return R_UserAccount.changeUserPassword(env,rua);
	}
	
	
	/**
	 * A non-negative result is the new-message count, and -1 means the request failed.
	 */
	public static int getNewMsgNum()
	{
		Env env=Env.getEnv("http://localhost:8080/mailmain","admin","admin");
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.username="a56";
		ua.m_domain="a.com";
		return R_UserAccount.getNewMsgNum(env,rua);
	}
	
}
