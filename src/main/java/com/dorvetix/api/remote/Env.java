/*
 * Sends one API call to a remote server as a form POST and extracts the result from its XML reply.
 * A caller builds an Env with getEnv, then passes it to executeRequest together with the XML body,
 * class and action. The caller then gives the reply text to parseGeneralResponse to read
 * response.result. The stored URL and credentials go out with every request.
 */
package com.dorvetix.api.remote;

import com.dorvetix.util.ConfParam;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class Env 
{
	private String	m_url					="";
	private String	m_username				="";
	private String	m_password				="";



	public static Env getEnv(String url,String username,String password)
	{
		Env env=new Env();
		env.m_password=password;
		env.m_url=url;
		env.m_username=username;
		return env;
	}
	
	/**
	 * Returns 0 on status 200 and replaces sbReturn's contents with the body decoded as
	 * ISO-8859-1. Returns 1 for any other status, 3 for an HttpException and 2 for other I/O
	 * errors, and in those cases sbReturn is left untouched.
	 */
	public int executeRequest(String strXml,String classname,String actionname,StringBuffer sbReturn)
	{
		HttpClient httpClient = new HttpClient();
		PostMethod postMethod = new PostMethod(m_url);	
		int iRet=0;
		try
		{
			NameValuePair[] data = {
					new NameValuePair("type", "api") ,
					new NameValuePair("username", m_username) ,
					new NameValuePair("password", m_password) ,
					new NameValuePair("class", classname),
					new NameValuePair("action", actionname) ,
					new NameValuePair("xml", strXml)
				};
			postMethod.setRequestBody(data);
			
			int statusCode = httpClient.executeMethod(postMethod);
			if (statusCode == HttpStatus.SC_OK)
			{
				 byte[] bs=postMethod.getResponseBody();
				 String strReturn=new String(bs,"iso-8859-1");
				 sbReturn.setLength(0);
				 sbReturn.append(strReturn);
				 iRet= 0;
			}else
			{
				iRet= 1;	
			}

		} catch (HttpException e)
		{
			// HttpException extends IOException in this library, so it must be caught first to be
			// reachable.
			e.printStackTrace();
			iRet= 3;	
		} catch (IOException e)
		{
			e.printStackTrace();
			iRet= 2;		
		} finally
		{
			postMethod.releaseConnection();
		}	
		return iRet;
	}
	
	/**
	 * Null, empty or unparseable text all yield null; otherwise the text under response.result is
	 * returned.
	 */
	public static String parseGeneralResponse(String strReturn)
	{
		if(strReturn==null)
			return null;
		if(strReturn.equals(""))
			return null;
		ConfParam tempCF=new ConfParam();
		if(tempCF.OpenString(strReturn)==1)
			return null;
		return tempCF.GetParamString("response.result");
		
	}

	
}
