/*
 * Server side of the user account API. Each static method parses the request XML with ConfParam,
 * reads fields under request.property, acts on the local mail store through UserAccount,
 * UserAccountAdmin or MessageAdmin, and returns reply XML. A return of null means the request
 * could not be handled, and RemoteAPIServer.service then sends the general fail reply. The result
 * strings in these replies are what R_UserAccount maps to its return codes.
 */
package com.dorvetix.api.remote;

import com.dorvetix.util.ConfParam;
import com.dorvetix.util.UserAccount;
import com.dorvetix.util.UserProfile;
import com.dorvetix.web.Folder;
import com.dorvetix.web.MailMain;
import com.dorvetix.web.MessageAdmin;
import com.dorvetix.web.UserAccountAdmin;

import java.util.ArrayList;

public class R_UserAccount_Server extends R_UserAccount
{
	/**
	 * Creates an account from the request; the account type is always U and the profile first name
	 * is taken from username. makeUserAccount's codes 0 to 4 map to ok, moresize, exist, fail and
	 * moreusers. Any other code, or an exception, returns null.
	 */
	public static String doCreateUserAccount(String strXml)
	{
		ConfParam tempCF=new ConfParam();
		if(tempCF.OpenString(strXml)==1)
			return null;
		UserAccount ua=new UserAccount();
		ua.username=tempCF.GetParamString("request.property.username");
		ua.password=tempCF.GetParamString("request.property.password");
		ua.usertype="U";
		ua.m_domain=tempCF.GetParamString("request.property.domain");
		ua.m_UserProfile=new UserProfile();
		ua.m_UserProfile.first_name=tempCF.GetParamString("request.property.username");
		ua.m_UserProfile.last_name=tempCF.GetParamString("request.property.last_name");
		ua.m_UserProfile.organiztion=tempCF.GetParamString("request.property.organiztion");
		ua.m_UserProfile.department=tempCF.GetParamString("request.property.department");
		ua.m_UserProfile.address=tempCF.GetParamString("request.property.address");
		ua.m_UserProfile.city=tempCF.GetParamString("request.property.city");
		ua.m_UserProfile.postalcode=tempCF.GetParamString("request.property.postalcode");
		ua.m_UserProfile.telephone=tempCF.GetParamString("request.property.telephone");
		ua.m_UserProfile.state_province=tempCF.GetParamString("request.property.state_province");
		ua.m_UserProfile.country=tempCF.GetParamString("request.property.country");
		
		try
		{
			ua.m_UserProfile.items=Integer.parseInt(tempCF.GetParamString("request.property.items"));
		}
		catch(Exception ie)
		{
			// A missing or non-numeric items value falls back to 50.
			ua.m_UserProfile.items=50;
		}
		
		
		ua.enable=tempCF.GetParamString("request.property.enable");
		ua.enable_smtp=tempCF.GetParamString("request.property.enable_smtp");
		ua.enable_pop3=tempCF.GetParamString("request.property.enable_pop3");
		ua.enable_imap4=tempCF.GetParamString("request.property.enable_imap4");
		ua.enable_webaccess=tempCF.GetParamString("request.property.enable_webaccess");
		ua.enable_localdomain=tempCF.GetParamString("request.property.enable_localdomain");
		try
		{
			// Unparseable mailbox limits keep whatever value the new UserAccount already holds.
			ua.max_mailbox_size=Integer.parseInt(tempCF.GetParamString("request.property.max_mailbox_size"));
		}catch(Exception e){}
		try
		{
			ua.max_mailbox_msgs=Integer.parseInt(tempCF.GetParamString("request.property.max_mailbox_msgs"));
		}catch(Exception e){}

		int iRet=0;
		try
		{
			iRet= ua.makeUserAccount(MailMain.s_config.getMailDirPath(),
					MailMain.i18n_resmgr.m_DefResource);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		String strReturn=null;
		
		if(iRet==0)
		{
			strReturn=RemoteAPIServer.getGeneralOk();
		}
		else if(iRet==1)
		{
			strReturn="<response><result>moresize</result></response>";
		}
		else if(iRet==2)
		{
			strReturn="<response><result>exist</result></response>";
		}
		else if(iRet==3)
		{
			strReturn="<response><result>fail</result></response>";
		}
		else if(iRet==4)
		{
			strReturn="<response><result>moreusers</result></response>";
		}

		return strReturn;
	}

	public static String doDeleteUserAccount(String strXml)
	{
		ConfParam tempCF=new ConfParam();
		if(tempCF.OpenString(strXml)==1)
			return null;
		String username=tempCF.GetParamString("request.property.username");
		String domain=tempCF.GetParamString("request.property.domain");
		String[] users=new String[1];
		users[0]=new StringBuffer(String.valueOf(username)).append("@").append(domain).toString();
			
		UserAccountAdmin.deleteUser(domain,users);
		// The result of deleteUser is not read, so any request whose XML parses gets ok.
		return RemoteAPIServer.getGeneralOk();
	}


	public static String doChangeUserPassword(String strXml)
	{
		System.out.println("doChangeUserPassword");
		ConfParam tempCF=new ConfParam();
		if(tempCF.OpenString(strXml)==1)
			return null;
		String username=tempCF.GetParamString("request.property.username");
		String domain=tempCF.GetParamString("request.property.domain");
		String password=tempCF.GetParamString("request.property.password");
		UserAccount ua=null;
		ua=UserAccountAdmin.getUserAccount(domain,username);
		
		ua.m_domain=new String(domain);
		// A missing password is stored as an empty one.
		if(password==null)
			password="";
		ua.password=password;
		// 将用户信息写入硬盘
		int iRet=0;
		try
		{
			iRet=ua.saveProfile(false,false);
		}
		catch(Exception e)
		{
			// An exception from saveProfile is reported as fail, the same as a nonzero return.
			iRet=1;
		}

		String strReturn=null;
		if(iRet==0)
		{
			strReturn=RemoteAPIServer.getGeneralOk();
		}
		else
		{
			strReturn=RemoteAPIServer.getGeneralFail();
		}

		return strReturn;
	}

	public static String doGetNewMsgNum(String strXml)
	{
		System.out.println("doGetNewMsgNum");
		ConfParam tempCF=new ConfParam();
		if(tempCF.OpenString(strXml)==1)
			return null;
		String username=tempCF.GetParamString("request.property.username");
		String domain=tempCF.GetParamString("request.property.domain");
		
		
		
		ArrayList hsFolders=MessageAdmin.getFolderList(domain,
				username,
				1);
		Folder tempFolder=null;
		// Reports the iNewMsg count of the folder named new, placed under property.num where the
		// client reads it.
		tempFolder=MessageAdmin.findFolder(hsFolders,"new");
		
		int iNewMsg=tempFolder.iNewMsg;

		
		
		return "<response><result>moreusers</result><property><num>"+iNewMsg+"</num></property></response>";
	}

	

}
