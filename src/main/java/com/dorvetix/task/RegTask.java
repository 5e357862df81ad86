package com.dorvetix.task;

import com.dorvetix.util.UserAccount;
import com.dorvetix.web.MailMain;

public class RegTask extends Task{
	public UserAccount m_ua=null;
	
	public void process(){
		try{
		int iRet = m_ua.makeUserAccount(MailMain.s_config.getMailDirPath(), MailMain.i18n_resmgr.m_DefResource);
			if (iRet == 3) {
				return;
			}
			if (iRet == 2) {
				return;
			}
			if (iRet == 1) { 
				return;
			}
			if (iRet == 4) {
				return;
			} 
		}catch(Exception e){
			return;
		}
		
		// results 1-4 and an exception leave the task unprocessed; any other outcome marks it processed
		m_bProcess=true;	
	}
}
