/*
 * Holds one mailbox folder's data as public mutable fields and offers static checks for the folder
 * names the system treats specially.
 */
package com.dorvetix.web;

public class Folder{

  

  public int FolderIndex = 0;
  public String FolderName = "";
  public String FolderDesc = "";
  public String ImapName = "";
  public boolean Sub = false;
  public int iTotalMsg = 0;
  public int iNewMsg = 0;
  public int iReadMsg = 0;
  /**
   * Matches one of the names beBL recognises, so a folder with this name counts as basic.
   */
  public static String SOMETIME_BOX = "sometime";
  
  /**
   * Check is Basic Box
   *
   */
  public static boolean beBL(String strFolder)
  {
	// Compares the lower-cased name against twelve fixed names, so "Draft" and "DRAFT" both return
	// true. A null name throws NullPointerException.
	if( !strFolder.toLowerCase().equals( "cur" ) && !strFolder.toLowerCase().equals( "del" ) &&
		  !strFolder.toLowerCase().equals( "draft" ) && !strFolder.toLowerCase().equals( "new" ) && 
		  !strFolder.toLowerCase().equals( "send" ) && !strFolder.toLowerCase().equals( "tmp" ) &&
		  !strFolder.toLowerCase().equals( "exception" ) && !strFolder.toLowerCase().equals( "spam" ) &&
		  !strFolder.toLowerCase().equals( "virus" ) 
		  && !strFolder.toLowerCase().equals( "spambox" ) 
		  && !strFolder.toLowerCase().equals( "virusbox" ) 
		  && !strFolder.toLowerCase().equals( "sometime" ) )
	{
	  return false;
	}
	else
	{
	  return true;
	}
   }
  
  /**
   * Sys Auto Create Box
   */
  public static boolean beBox(String strFolder)
  {
	if( strFolder.toLowerCase().equals( "spambox" ) || strFolder.toLowerCase().equals( "virusbox" ) )
	{
	  return true;
	}
	return false;
  }
}
