/*
 * Keeps the live MailSession objects in a Hashtable keyed by HTTP session id and runs as a thread
 * that expires idle ones. Each sweep compares now minus last_update with getSessionTimeout(),
 * calls logOut on stale sessions, removes them, then sleeps one timeout period.
 */
package com.dorvetix.web;

import com.dorvetix.log.Log;

import java.util.Enumeration;
import java.util.Hashtable;

public class SessionAdmin extends Thread{
	
	public Hashtable ht_sessions = new Hashtable();
	
	public boolean hasSession(String id){
		if(ht_sessions.containsKey(id))
			return true;
		return false;
	}
	
	public MailSession getSession(String id){
		return (MailSession) ht_sessions.get(id);
	}
	
	public void register(String id,MailSession ses){
		ht_sessions.put(id,ses);
	}
	
	public void logout(String id){
		ht_sessions.remove(id);
	}
	
	public void run(){
		
		MailSession temp_ses = null;
		long l = 0;
		MailMain.s_log.log( "0", Log.LOG_LEV_MESSAGE, 1170, "Sesssion Adminstrator start successfully!" );
		while (true){
			try{
				
				Enumeration xenum = ht_sessions.elements();
				while(xenum.hasMoreElements()){
					temp_ses = (MailSession) xenum.nextElement();
					l = System.currentTimeMillis();
					// A session can stay up to about two timeout periods past its last update,
					// because the sweep runs once per period.
					if(l - temp_ses.last_update > MailMain.s_config.getSessionTimeout() ){
						temp_ses.logOut();
						ht_sessions.remove(temp_ses.session_id);
					}
				}
				try{
					Thread.currentThread().sleep(MailMain.s_config.getSessionTimeout());
				}catch(Exception e_sleep){
					
				}
			}catch(Exception e){}
		}
	}
}
