/*
 * Searches the tab-separated log files of one log type for records that fall in a date range,
 * reach at most a given level and match an optional log number and keyword, and returns one page
 * of them. getLog first keeps the files whose names carry a date in range (judgeSuiteFile), then
 * filters each line and counts matches across all files to cut out the page. betweenDate is the
 * inclusive range test for both file names and record dates.
 */
package com.dorvetix.web;

import com.dorvetix.io.ReadLineInput;
import com.dorvetix.log.Log;
import com.dorvetix.util.ByteBuffer;
import com.dorvetix.util.LongObj;
import com.dorvetix.util.StringUtil;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class LogView {

   /**
    * @param args
    */
   public static void main(String[] args) {
	   // Sample query for system records up to level MESSAGE with log number 912, from position 0,
	   // 50 per page; it reads MailMain.s_config to find the logs.
	   getLog("system","","","MESSAGE","912","0","50","");
   }

   /**获得指定日志
     * @param sLogType  日志类型,Log.SYSTEM,Log.AUTHENTICATION
     * @param sStartDate 开始日期，格式为:YYYY MM DD
     * @param sEndDate   结束日期，格式为：YYYY MM DD
     * @param sLevel     日志等级，Log.MESSAGE
     * @param sBugNum    日志编号,可以为空，代表所有的 Log编号。
     * @param sStartPos  从哪条记录开始
     * @param sPerPage   每页显示多少条记录
     * @param sContent   日志内容中的关键字，用于查找
     * @return Hashtable         其中每个键值所代表的对象
     * LogType 日志类型
     * StartDate 开始日期
     * EndDate 结束日期
     * Level 等级
     * BugNum
     * Content
     * StartPos 当前日志记录的起始位置
     * PrvStartPos 上一页的起始位置
     * NumPerPage 每页的显示条数
     * LogFile 为File的Vector，包含了此日志下的日志文件
     * LogRecord 为String的Vector，里面包含了最终符合条件的记录
     * HasNext 判断是否有下一页，在返回结果中为“1”为有，“0”为没有
     */
  public static Hashtable getLog(String sLogType,String sStartDate,String sEndDate,String sLevel,String sBugNum,String sStartPos,String sPerPage,String sContent){

	  //获取日志目录
	  String logPath="";
	  logPath= new StringBuffer().append(MailMain.s_config.getMailServerPath()).append(SysConts.FILE_SEPARATOR).
				 append("logs").append(SysConts.FILE_SEPARATOR).
				 append(sLogType).toString(); //此处sLogType是日志的名字，有system和authentication

	 Date startDate=Util.getDateFromString(sStartDate.trim());
	 Date endDate=Util.getDateFromString(sEndDate.trim());
	 // A null log number or keyword becomes "", which means no filter on that field.
	 if (sBugNum==null) sBugNum="";
		 else sBugNum=sBugNum.trim();
	 if (sContent==null) sContent="";
	 	else sContent=sContent.trim();


	 //获取所有的日志文件
	 File[] fLogs = new File(logPath).listFiles();
	 File tempFile=null;
	 Vector vFile=new Vector();
	 int i=0;
	 // listFiles gives null when the folder is missing or unreadable, and then no file is searched
	 // and the page is empty.
	 for (i = 0; fLogs != null && i < fLogs.length; i++) {
	    tempFile=fLogs[i];
	    if ((judgeSuiteFile(sLogType,startDate,endDate,tempFile))){
	       vFile.add(tempFile);
	    }
	 }

	 //遍历出所有的记录到Vector vLogRecord中去
	 RandomAccessFile fis=null;
	 byte[] bsLine=null;
	 String sLine="";
	 StringTokenizer stLine=null;
	 String sTempSessionId=null;
	 String sTempDate=null;
	 String sTempLevel=null;
	 String sTempBugNum=null;
	 String sTempContent=null;

	 int iStartPos=0;
	 int iPrvStartPos=0;

	 // A start or page size that does not parse keeps its default of 0 or 50.
	 try{
		iStartPos=Integer.parseInt(sStartPos);
	 } catch(Exception e){}
     iPrvStartPos=iStartPos;

	 int iPerPage=50;
	 try{
		iPerPage=Integer.parseInt(sPerPage);
	 } catch(Exception e){}

	 int iCurPos=0;
	 Vector vLogRecord=new Vector();

	 Date tempDate=null;
	 boolean bHasNext=false;
	 boolean bfitContent=false;

	 LongObj lo = new LongObj();
	 Enumeration xenum = vFile.elements();
	 ByteBuffer bb = new ByteBuffer();
	 byte[] temp_bs = new byte[1024];
	 while (xenum.hasMoreElements()) {
	    tempFile = (File) xenum.nextElement();
	    try {
		   fis = new RandomAccessFile(tempFile,"r");
		   bb.clear();
		   // Reading reuses lo, bb and temp_bs for every line, and bb is cleared before each read.
		   bsLine = ReadLineInput.ReadLine(fis, false, lo, bb, temp_bs);
		   while (bsLine != null) {
			  sLine = new String(bsLine,SysConts.New_InCharSet);
			  // Tokens are split from the raw line, while the record stored is the HTML-escaped
			  // copy made next, ready for display.
			  stLine = new StringTokenizer(sLine,"\t");
			  sLine = Util.htmlspecialchars(sLine, true,true);
			  // Lines with fewer than five tab-separated fields are skipped. Only the fifth field
			  // is searched as content, so text after a further tab is not matched.
			  if (stLine.countTokens() > 4) {
				 sTempDate = stLine.nextToken();
				 sTempSessionId = stLine.nextToken();
				 sTempLevel = stLine.nextToken();
				 sTempBugNum = stLine.nextToken();
				 sTempContent = stLine.nextToken();
				 tempDate = Util.getDateFromString(sTempDate);
				 if ( (tempDate != null) && (!sTempSessionId.equals("")) &&
					 (!sTempLevel.equals("")) &&
					 (!sTempBugNum.equals(""))) {
					sTempLevel = StringUtil.supertrim(sTempLevel, "[]");
					sTempBugNum = StringUtil.supertrim(sTempBugNum, "[]");

					//日志文件日期要在要求的日期范围内，要满足记录的等级比要求等级要至少要小于等于该等级的情况
					//即如果要求等级为message,那所有等级不超过message的都要取出记录
					if (betweenDate(tempDate, startDate, endDate) &&
						 (Log.getLevel4String(sTempLevel) <=
						  Log.getLevel4String(sLevel))) {
					   //对查询内容过滤
					   bfitContent=true;
					   if(!(sContent.equals(""))){
					   	  if(sTempContent.indexOf(sContent)==-1)
							 bfitContent=false;
					   }
					   // 对查询的log编号进行过滤
					   if (!sBugNum.equals("")) {
						  if (sBugNum.equals(sTempBugNum)&&bfitContent) {
							 // Paging runs over matches counted across all files: with start 50
							 // and 50 per page, matches 0–49 are skipped, 50–99 are kept, and
							 // match 100 sets HasNext. The break leaves only this file's line
							 // loop, so later files are still opened, but each one stops at its
							 // first match because iCurPos no longer grows.
							 if (iCurPos >= (iStartPos + iPerPage)) {
								bHasNext = true;
								break;
							 }
							 if (iCurPos >= iStartPos) {
								vLogRecord.add(sLine);
							 }
							 iCurPos++;
						  }
					   }else if(bfitContent){
						  if (iCurPos >= (iStartPos + iPerPage)) {
							 bHasNext = true;
							 break;
						  }
						  if (iCurPos >= iStartPos) {
							 vLogRecord.add(sLine);
						  }
						 iCurPos++;
					   }
					}
				 }
			  }
			  bb.clear();
			  bsLine = ReadLineInput.ReadLine(fis, false, lo, bb, temp_bs);
		   }
		   fis.close();
		}
		catch (Exception e) {
		   e.printStackTrace();
		}
	 }

	 //结果输出：
     Hashtable hsReturn=new Hashtable();
     hsReturn.put("LogType",sLogType);
     hsReturn.put("StartDate",sStartDate);
     hsReturn.put("EndDate",sEndDate);
     hsReturn.put("Level",sLevel);
     hsReturn.put("BugNum",sBugNum);
     hsReturn.put("Content",sContent);
     // When HasNext is set, StartPos is the next page's start (start plus page size); otherwise it
     // is the total count of matches. PrvStartPos is the start that was asked for.
     hsReturn.put("StartPos",String.valueOf(iCurPos));
     hsReturn.put("PrvStartPos",String.valueOf(iPrvStartPos));
     hsReturn.put("NumPerPage",sPerPage);
     hsReturn.put("LogFile",vFile);
     hsReturn.put("LogRecord",vLogRecord);
     if (bHasNext) hsReturn.put("HasNext","1");
     else hsReturn.put("HasNext","0");

     return hsReturn;

  }


    /**判断日期date是否在StartDate和EndDate所要求的时间范围内
     * @param date
     * @param StartDate
     * @param EndDate
     */
    private static boolean betweenDate(Date date,Date StartDate,Date EndDate){
 	  // A null bound is open and both bounds are inclusive, e.g. a date equal to EndDate passes.
 	  if ((StartDate==null)&&(EndDate==null)) return true;
	  else if ((StartDate==null)&&(EndDate!=null)){
		 if (date.compareTo(EndDate)<=0) return true;
	  } else if ((StartDate!=null)&&(EndDate==null)){
		 if (date.compareTo(StartDate)>=0) return true;
	  } else{
		 if ((date.compareTo(StartDate)>=0)&&(date.compareTo(EndDate)<=0)) return true;
	  }
	  return false;
 	}

    /**判断文件f名中的日期是否符合时间范围
     * @param f
     */
    private static  boolean judgeSuiteFile(String sLogType,Date StartDate,Date EndDate,File f){
       String sFileName=f.getName();
       String sFileDate="";
       try{
          // The date is the file name with the sLogType prefix and its last four characters cut
          // off. A name too short for that throws and is rejected.
          sFileDate=sFileName.substring(sLogType.length(),sFileName.length()-4);
       } catch(Exception e){
          //所取的文件没有日期的部分（一般日志文件都是以日期命名的），这时就要返回false;
          return false;
       }

       Date fileDate=Util.getDateFromString(sFileDate);
       if (fileDate==null) return false;

       Date tempStartDate=null;
       Date tempEndDate=null;
       if (StartDate!=null)
          tempStartDate=new Date(StartDate.getYear(),StartDate.getMonth(),StartDate.getDate());
       if (EndDate!=null)
          tempEndDate=new Date(EndDate.getYear(),EndDate.getMonth(),EndDate.getDate());

       return betweenDate(fileDate,tempStartDate,tempEndDate);

    }

}
