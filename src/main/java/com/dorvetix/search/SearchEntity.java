/*
 * Carries the fields of one search hit: folder, message ids, subject, content, sender, recipients,
 * attachments and date.
 */
package com.dorvetix.search;

public class SearchEntity {
	public String sFolderCode="";
	public String sMsgid="";
	public String sSubject="";
	public String sContent="";
	public String sFrom="";
	public String sTo="";
	public String sAttachment="";
	public String sMsguid="";
	public String sDate="";
	public SearchEntity() {
	}
}
