/*
 * Client side of the user account API. Each public static method encodes the wrapped UserAccount
 * as request XML for one action, sends it through Env.executeRequest and turns the reply into an
 * int. Action names must match those RemoteAPIServer dispatches on, and XML tags must match the
 * keys R_UserAccount_Server reads.
 */
package com.dorvetix.api.remote;

import com.dorvetix.util.ConfParam;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.Util;

public class R_UserAccount
{
	public static String	m_classname="R_UserAccount";
	/**
	 * When this is null, encodeRequest yields null and every action returns -1 without sending
	 * anything.
	 */
	public UserAccount m_useraccount=null;
	
	public static String ACTION_CreateUserAccount="CreateUserAccount";
	public static String ACTION_DeleteUserAccount="DeleteUserAccount";
	public static String ACTION_ChangeUserPassword="ChangeUserPassword";
	public static String ACTION_GetNewMsgNum="GetNewMsgNum";

	
	/**
	 * Returns 0 for ok, -1 for moresize, -2 for exist, -3 for fail or an unreadable reply, -4 for
	 * moreusers, or executeRequest's own codes 1 to 3. For example, makeUserAccount returning 2 on
	 * the server sends exist, which becomes -2 here. Any other result string counts as 0, and a
	 * missing account also gives -1.
	 */
	public static int createUserAccount(Env env,R_UserAccount ua)
	{

		String strXml= ua.encodeRequest(ACTION_CreateUserAccount);
		if(strXml==null)
			return -1;
		StringBuffer sbReturn=new StringBuffer();
		int iRet=env.executeRequest(strXml,m_classname,ACTION_CreateUserAccount,sbReturn);
		
		if(iRet!=0)
			return iRet;

		String strRes=Env.parseGeneralResponse(sbReturn.toString());
		if(strRes==null)
			return -3;
		if(strRes.toLowerCase().equals("ok"))
			return 0;
		else if(strRes.toLowerCase().equals("moresize"))
			return -1;
		else if(strRes.toLowerCase().equals("exist"))
			return -2;
		else if(strRes.toLowerCase().equals("fail"))
			return -3;
		else if(strRes.toLowerCase().equals("moreusers"))
			return -4;
		else
			return 0;
	}
	

	/**
	 * Returns 0 for ok or any result other than fail. Returns -1 for fail, an unreadable reply or
	 * a missing account, or passes through executeRequest's codes 1 to 3.
	 */
	public static int deleteUserAccount(Env env,R_UserAccount ua)
	{

		String strXml= ua.encodeRequest(ACTION_DeleteUserAccount);
		if(strXml==null)
			return -1;
		StringBuffer sbReturn=new StringBuffer();
		int iRet=env.executeRequest(strXml,m_classname,ACTION_DeleteUserAccount,sbReturn);
		
		if(iRet!=0)
			return iRet;

		String strRes=Env.parseGeneralResponse(sbReturn.toString());
		if(strRes==null)
			return -1;
		
		if(strRes.toLowerCase().equals("ok"))
			return 0;
		else if(strRes.toLowerCase().equals("fail"))
			return -1;
		else
			return 0;
	}

	/**
	 * Uses the same return codes as deleteUserAccount.
	 */
	public static int changeUserPassword(Env env,R_UserAccount ua)
	{

		String strXml= ua.encodeRequest(ACTION_ChangeUserPassword);
		if(strXml==null)
			return -1;
		StringBuffer sbReturn=new StringBuffer();
		int iRet=env.executeRequest(strXml,m_classname,ACTION_ChangeUserPassword,sbReturn);
		
		if(iRet!=0)
			return iRet;

		String strRes=Env.parseGeneralResponse(sbReturn.toString());
		if(strRes==null)
			return -1;
		if(strRes.toLowerCase().equals("ok"))
			return 0;
		else if(strRes.toLowerCase().equals("fail"))
			return -1;
		else
			return 0;
	}
	
	
	public static int deleteUserAccount(Env env,String domain,String username)
	{
		
		
		return 0;
	}

	/**
	 * Returns the count under response.property.num. Any transport error, unparseable reply, or
	 * missing or fail result gives -1 rather than executeRequest's own code.
	 */
	public static int getNewMsgNum(Env env,R_UserAccount ua)
	{

		String strXml= ua.encodeRequest(ACTION_GetNewMsgNum);
		if(strXml==null)
			return -1;
		StringBuffer sbReturn=new StringBuffer();
		int iRet=env.executeRequest(strXml,m_classname,ACTION_GetNewMsgNum,sbReturn);
		
		if(iRet!=0)
			return -1;

		ConfParam tempCF=new ConfParam();
		if(tempCF.OpenString(sbReturn.toString())==1)
			return -1;
		String strRes=tempCF.GetParamString("response.result");
		if(strRes==null||strRes.toLowerCase().equals("fail"))
			return -1;

		String strNum=tempCF.GetParamString("response.property.num");
		iRet=0;
		try
		{
			// A missing or non-numeric num throws and leaves iRet at 0, so 0 may also mean the
			// count was unreadable; a num of 7 returns 7.
			iRet=Integer.parseInt(strNum);
		}catch(Exception e)
		{
			
		}
		return iRet;


	}
	
	
	
	


	
	/**
	 * Builds a request element holding class, action and a property block with every account
	 * field. Text fields are escaped with Util.htmlspecialchars and the mailbox limits are written
	 * as plain numbers. Each tag becomes the key request.property.<tag> on the server, so renaming
	 * one here needs the same change there.
	 */
	private String encodeRequest(String actionname)
	{
		StringBuffer sbXml=new StringBuffer();
		if(m_useraccount==null)
			return null;

		sbXml.append("<request>");
		sbXml.append("<class>"+"R_UserAccount"+"</class>");
		sbXml.append("<action>"+actionname+"</action>");		

		
		sbXml.append("<property>");
		
			sbXml.append("<username>"+Util.htmlspecialchars(m_useraccount.username,false,false)+"</username>");
			sbXml.append("<domain>"+Util.htmlspecialchars(m_useraccount.m_domain,false,false)+"</domain>");
			sbXml.append("<password>"+Util.htmlspecialchars(m_useraccount.password,false,false)+"</password>");
			sbXml.append("<usertype>"+Util.htmlspecialchars(m_useraccount.usertype,false,false)+"</usertype>");
			sbXml.append("<enable>"+Util.htmlspecialchars(m_useraccount.enable,false,false)+"</enable>");
			sbXml.append("<enable_smtp>"+Util.htmlspecialchars(m_useraccount.enable_smtp,false,false)+"</enable_smtp>");
			sbXml.append("<enable_pop3>"+Util.htmlspecialchars(m_useraccount.enable_pop3,false,false)+"</enable_pop3>");
			sbXml.append("<enable_imap4>"+Util.htmlspecialchars(m_useraccount.enable_imap4,false,false)+"</enable_imap4>");
			sbXml.append("<enable_webaccess>"+Util.htmlspecialchars(m_useraccount.enable_webaccess,false,false)+"</enable_webaccess>");
			sbXml.append("<enable_localdomain>"+Util.htmlspecialchars(m_useraccount.enable_localdomain,false,false)+"</enable_localdomain>");
			sbXml.append("<max_mailbox_size>"+(new StringBuffer().append(m_useraccount.max_mailbox_size))+"</max_mailbox_size>");
			sbXml.append("<max_mailbox_msgs>"+(new StringBuffer().append(m_useraccount.max_mailbox_msgs))+"</max_mailbox_msgs>");
			
			// Profile tags are added only when a profile is attached; first_name is never sent,
			// because the server sets it from username.
			if(m_useraccount.m_UserProfile!=null)
			{
				
				sbXml.append("<last_name>"+Util.htmlspecialchars(m_useraccount.m_UserProfile.last_name,false,false)+"</last_name>");
				sbXml.append("<organiztion>"+Util.htmlspecialchars(m_useraccount.m_UserProfile.organiztion,false,false)+"</organiztion>");
				sbXml.append("<department>"+Util.htmlspecialchars(m_useraccount.m_UserProfile.department,false,false)+"</department>");
				sbXml.append("<address>"+Util.htmlspecialchars(m_useraccount.m_UserProfile.address,false,false)+"</address>");
				sbXml.append("<city>"+Util.htmlspecialchars(m_useraccount.m_UserProfile.city,false,false)+"</city>");
				
				sbXml.append("<postalcode>"+Util.htmlspecialchars(m_useraccount.m_UserProfile.postalcode,false,false)+"</postalcode>");
				sbXml.append("<telephone>"+Util.htmlspecialchars(m_useraccount.m_UserProfile.telephone,false,false)+"</telephone>");
				sbXml.append("<state_province>"+Util.htmlspecialchars(m_useraccount.m_UserProfile.state_province,false,false)+"</state_province>");
				sbXml.append("<country>"+Util.htmlspecialchars(m_useraccount.m_UserProfile.country,false,false)+"</country>");
				sbXml.append("<items>"+(new StringBuffer().append(m_useraccount.m_UserProfile.items))+"</items>");

				
			}			
		sbXml.append("</property>");
		
		sbXml.append("</request>");
		return sbXml.toString();
	}
	



	
}
