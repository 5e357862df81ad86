package com.dorvetix.api.remote;

import com.dorvetix.util.ConfParam;
import com.dorvetix.util.UserAccount;

public class R_UserAccount
{
	public static String	m_classname="R_UserAccount";
	public UserAccount m_useraccount=null;
	
	public static String ACTION_CreateUserAccount="CreateUserAccount";
	public static String ACTION_DeleteUserAccount="DeleteUserAccount";
	public static String ACTION_ChangeUserPassword="ChangeUserPassword";
	public static String ACTION_GetNewMsgNum="GetNewMsgNum";

	
	public static int createUserAccount(Env env,R_UserAccount ua)
	{

		String strXml= ua.encodeCreateUserAccount(ACTION_CreateUserAccount);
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
	

	public static int deleteUserAccount(Env env,R_UserAccount ua)
	{

		String strXml= ua.encodeCreateUserAccount(ACTION_DeleteUserAccount);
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

	public static int changeUserPassword(Env env,R_UserAccount ua)
	{

		String strXml= ua.encodeCreateUserAccount(ACTION_ChangeUserPassword);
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

	public static int getNewMsgNum(Env env,R_UserAccount ua)
	{

		String strXml= ua.encodeCreateUserAccount(ACTION_GetNewMsgNum);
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
			iRet=Integer.parseInt(strNum);
		}catch(Exception e)
		{
			
		}
		return iRet;


	}
	
	
	
	


	
	private String encodeCreateUserAccount(String actionname)
	{
		StringBuffer sbXml=new StringBuffer();
		if(m_useraccount==null)
			return null;

		sbXml.append("<request>");
		sbXml.append("<class>"+"R_UserAccount"+"</class>");
		sbXml.append("<action>"+actionname+"</action>");		

		
		sbXml.append("<property>");
		
			sbXml.append("<username>"+m_useraccount.username+"</username>");
			sbXml.append("<domain>"+m_useraccount.m_domain+"</domain>");
			sbXml.append("<password>"+m_useraccount.password+"</password>");
			sbXml.append("<usertype>"+m_useraccount.usertype+"</usertype>");
			sbXml.append("<enable>"+m_useraccount.enable+"</enable>");
			sbXml.append("<enable_smtp>"+m_useraccount.enable_smtp+"</enable_smtp>");
			sbXml.append("<enable_pop3>"+m_useraccount.enable_pop3+"</enable_pop3>");
			sbXml.append("<enable_imap4>"+m_useraccount.enable_imap4+"</enable_imap4>");
			sbXml.append("<enable_webaccess>"+m_useraccount.enable_webaccess+"</enable_webaccess>");
			sbXml.append("<enable_localdomain>"+m_useraccount.enable_localdomain+"</enable_localdomain>");
			sbXml.append("<max_mailbox_size>"+(new StringBuffer().append(m_useraccount.max_mailbox_size))+"</max_mailbox_size>");
			sbXml.append("<max_mailbox_msgs>"+(new StringBuffer().append(m_useraccount.max_mailbox_msgs))+"</max_mailbox_msgs>");
			
			if(m_useraccount.m_UserProfile!=null)
			{
				
				sbXml.append("<last_name>"+m_useraccount.m_UserProfile.last_name+"</last_name>");
				sbXml.append("<organiztion>"+m_useraccount.m_UserProfile.organiztion+"</organiztion>");
				sbXml.append("<department>"+m_useraccount.m_UserProfile.department+"</department>");
				sbXml.append("<address>"+m_useraccount.m_UserProfile.address+"</address>");
				sbXml.append("<city>"+m_useraccount.m_UserProfile.city+"</city>");
				
				sbXml.append("<postalcode>"+m_useraccount.m_UserProfile.postalcode+"</postalcode>");
				sbXml.append("<telephone>"+m_useraccount.m_UserProfile.telephone+"</telephone>");
				sbXml.append("<state_province>"+m_useraccount.m_UserProfile.state_province+"</state_province>");
				sbXml.append("<country>"+m_useraccount.m_UserProfile.country+"</country>");
				sbXml.append("<items>"+(new StringBuffer().append(m_useraccount.m_UserProfile.items))+"</items>");

				
			}			
		sbXml.append("</property>");
		
		sbXml.append("</request>");
		return sbXml.toString();
	}
	



	
}
