/*
 * Parses an entry string into an action flag, type, folder code and message id.
 */
package com.dorvetix.search;

public class InoutEntity {
	String sType="mail";		//邮件正文或附件
	int iAction=0;				//删除或添加
	String sFolderCode="";
	String sMsgid="";
	public InoutEntity() {
	}
	
	/**
	 * For "-mail_F1@42": action 1, type "mail", folder "F1", msgid "42"; the first character is
	 * always skipped, any other first character gives action 0, and null, missing "_" or misplaced
	 * "@" return null.
	 */
	public static InoutEntity parseInoutEntity(String strEntity) {
		try {
			InoutEntity tempEntity=new InoutEntity();
			if(strEntity==null) return null;
			String strTemp=strEntity.substring(0,1);
			if(strTemp.equals("-")) {
				tempEntity.iAction=1;
			}else {
				tempEntity.iAction=0;
			}
			int i=0;
			int j=0;
			i=strEntity.indexOf("_");
			if(i<0) {
				return null;
			}
			tempEntity.sType=strEntity.substring(1,i);
			j=strEntity.indexOf("@");
			tempEntity.sFolderCode=strEntity.substring(i+1,j);
			tempEntity.sMsgid=strEntity.substring(j+1);
			return tempEntity;
		}catch(Exception e) {
			return null;
		}
	}
}
