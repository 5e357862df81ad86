/*
 * Builds paths to filter XML files under the configured mail directory and returns a new
 * FilterList for each. Every method follows the same steps. It picks a file name and a nesting
 * level (the mail root, the domain folder or the domain/user folder), joins them with
 * SysConts.FILE_SEPARATOR, creates a FilterList and calls init with the path. The auto-forward and
 * auto-reply helpers go one step further and take the first Filter out of the loaded list, falling
 * back to null. No state is kept between calls, so each call builds its own FilterList.
 */
package com.dorvetix.web;

import com.dorvetix.filter.Filter;
import com.dorvetix.filter.FilterList;
import com.dorvetix.util.SysConts;

public class FilterAdmin {
	
	public FilterAdmin(){
		
	}
	
	/**
	 * iType selects the level. 0 gives <maildir>/filter.xml, 1 gives
	 * <maildir>/<domain>/filter.xml, and any other value, negatives included, gives
	 * <maildir>/<domain>/<user>/filter.xml. strDomain and strUserName are ignored where the chosen
	 * level does not use them.
	 */
	public static FilterList getFilterList( String strDomain, String strUserName, int iType ){
		
		  String strFilterFile	= "";
		  
		  // Read System Filter file
		  if( iType == 0 )
		  {
			  strFilterFile	= new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ))
			                        .append(SysConts.FILE_SEPARATOR).append( "filter.xml" ).toString();
		  }
		  // Read Domain Filter file
		  else if( iType == 1 )
		  { 
			  strFilterFile	= new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ))
			                        .append(SysConts.FILE_SEPARATOR).append( strDomain ).append(SysConts.FILE_SEPARATOR)
			                        .append( "filter.xml" ).toString();
		  }
		  else
		  {
			  strFilterFile	= new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ))
    			                    .append(SysConts.FILE_SEPARATOR).append( strDomain ).append(SysConts.FILE_SEPARATOR)
			                        .append( strUserName ).append(SysConts.FILE_SEPARATOR).append( "filter.xml" ).toString();	
		  }
	  
		  FilterList fl = new FilterList();
		  fl.init( strFilterFile );
		  
		  return fl;
	  }
	 
	/**
	 * A null type is treated as "send". Only the exact, case-sensitive string "send" selects
	 * sendfilter.xml, and any other value, such as "Send" or "rcpt", falls through to
	 * rcptfilter.xml in the mail root.
	 */
	public static FilterList getSysFilterList( String sFilterType ){
	
		 String strFilterFile	= "";
		  
		
		if( sFilterType == null )
			sFilterType = "send";
		
		if( sFilterType.equals( "send" ) )
			strFilterFile	= new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ))
			                    .append(SysConts.FILE_SEPARATOR).append( "sendfilter.xml" ).toString();
		else
			strFilterFile	= new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ))
			.append(SysConts.FILE_SEPARATOR).append( "rcptfilter.xml" ).toString();
		
		
		FilterList fl = new FilterList();
		fl.init( strFilterFile );
		  
		return fl;
	 }
	
	/**
	 * Uses the same send/rcpt selection as getSysFilterList, but for the monitor files
	 * sendmonitor.xml and rcptmonitor.xml in the mail root.
	 */
	public static FilterList getMonitorList( String sFilterType ){
		
		 String strFilterFile	= "";
		  
		
		if( sFilterType == null )
			sFilterType = "send";
		
		if( sFilterType.equals( "send" ) )
			strFilterFile	= new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ))
			                    .append(SysConts.FILE_SEPARATOR).append( "sendmonitor.xml" ).toString();
		else
			strFilterFile	= new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ))
			.append(SysConts.FILE_SEPARATOR).append( "rcptmonitor.xml" ).toString();
		
		
		FilterList fl = new FilterList();
		fl.init( strFilterFile );
		  
		return fl;
	 }
	
	/**
	 * Domain-level counterpart of getSysFilterList: the file sits in <maildir>/<domain>/, with the
	 * same null-to-"send" default and the same case-sensitive match.
	 */
	public static FilterList getDomainFilterList( String strDomain, String sFilterType ){
        
		 String strFilterFile = "";
		
		if( sFilterType == null )
			sFilterType = "send";
	
		if( sFilterType.equals( "send" ) )
		strFilterFile	= new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ))
		                .append(SysConts.FILE_SEPARATOR).append( strDomain )
		                .append(SysConts.FILE_SEPARATOR).append( "sendfilter.xml" ).toString();
		else
			 strFilterFile	= new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ))
			                .append(SysConts.FILE_SEPARATOR).append( strDomain )
			                .append(SysConts.FILE_SEPARATOR).append( "rcptfilter.xml" ).toString();
			
		
		FilterList fl = new FilterList();
		fl.init( strFilterFile );
		  
		return fl;
		
	}
	
	
	/**
	 * Returns the first filter of the user's autoforward.xml list. If reading index 0 throws, for
	 * instance because the list is empty, the exception is swallowed and null is returned, so
	 * callers must check for null.
	 */
	public static Filter getAutoForward( String strDomain, String strUserName ){
		
		 FilterList fl = getAutoForwardList( strDomain, strUserName );
		 
		 Filter tempFilter = null;
		 try{
			 tempFilter = (Filter)fl.alFilter.get( 0 );
		 }catch( Exception e ){
			 
		 }
		 
		 return tempFilter;
	 }
	 
	 public static FilterList getAutoForwardList( String strDomain, String strUserName ){
		  
	  	  String strFilterFile	= "";
	  	  
	  	  // Read User Filter file
	  		  
		  strFilterFile	= new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ))
			                .append(SysConts.FILE_SEPARATOR).append( strDomain )
			                .append(SysConts.FILE_SEPARATOR).append( strUserName )
			                .append(SysConts.FILE_SEPARATOR).append( "autoforward.xml" ).toString();
		
	  	  FilterList fl = new FilterList();
	  	  fl.init( strFilterFile );
	  	  
	  	  return fl;
	}
	
	public static FilterList getAutoReplyList( String strDomain, String strUserName ){
		  
  	  String strFilterFile	= "";
  	  
  	  // Read User Filter file
  		  
	  strFilterFile	= new StringBuffer( String.valueOf( MailMain.s_config.getMailDirPath() ))
		                .append(SysConts.FILE_SEPARATOR).append( strDomain )
		                .append(SysConts.FILE_SEPARATOR).append( strUserName )
		                .append(SysConts.FILE_SEPARATOR).append( "autoreply.xml" ).toString();
	
  	  FilterList fl = new FilterList();
  	  fl.init( strFilterFile );
  	  
  	  return fl;
  	  
	}
	
	/**
	 * Mirrors getAutoForward for autoreply.xml, returning the first entry or null.
	 */
	public static Filter getAutoReply( String strDomain, String strUserName ){
		
		FilterList fl = getAutoReplyList( strDomain, strUserName );
		Filter tempFilter = null;
		try{
			 
		    tempFilter = (Filter)fl.alFilter.get( 0 );
		    
		   }catch( Exception e ){

		 }
		
		return tempFilter;
	}
	 
}
