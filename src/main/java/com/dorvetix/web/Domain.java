/*
 * Holds one mail domain's settings as public fields and writes them out in three forms: a folder
 * under the mail directory, an XML DOMAIN element, and a row of the domains table. Callers fill
 * the fields directly, then call makeDomain, getXML or mysqlSaveInsert, each of which reads the
 * fields as they stand at that moment. getUserNum reads back the folder that makeDomain creates,
 * counting its entries as the domain's users.
 */
package com.dorvetix.web;

import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Date;

public class Domain{
    /**
     * DomainName is the key in every form: the folder name, the XML NAME attribute and the
     * domains.name column.
     */
    public String  DomainName="";
    public String  HeloDomain="";
    public String  DomainDesc="";
    public int     iUsers=0;
    public boolean bDefault=false;
    public boolean bEnableReg=false;
    /**
     * These enable strings and the two mailbox limits are copied out as given; getXML emits them
     * only when bEnableReg is true, while mysqlSaveInsert always stores them.
     */
    public String  enable="";
    public String  enable_smtp="";
    public String  enable_pop3="";
    public String  enable_imap4="";
    public String  enable_webaccess="";
    public String  enable_localdomain="";
    public int     max_mailbox_size=0;
    public int     max_mailbox_msgs=0;
    public int     total_mailbox_size=0;
    public String  NoteTime="";
    public String  NoteAddress="";
    /**
     * Set at construction; getXML writes it as epoch milliseconds, but mysqlSaveInsert stores the
     * current time instead of this field.
     */
    public Date    ModifyTime=new Date();
    public static final int STATE_ENABLE=1;
    public static final int STATE_DISABLE=2;
    /**
     * Holds STATE_ENABLE (1) or STATE_DISABLE (2) by the constants above, and is written out as
     * that raw integer.
     */
    public int     iState=STATE_ENABLE;
    public boolean bNoteSetDisable=true;
    public boolean makeDomain(){
        // The folder path is the mail directory, a separator and the lowercased name, so
        // "Example.COM" becomes ".../example.com".
        String strDomainPath=new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR).append(DomainName.toLowerCase()).toString();
        File f=new File(strDomainPath);
        try{
            // An existing path, whether file or folder, returns false, so only a call that reaches
            // mkdir reports the domain as made.
            if(f.exists()){
                return false;
            }
            // mkdir creates only the last path segment, so the mail directory itself has to exist
            // already.
            f.mkdir();
            return true;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }
    public static Domain getDomain(String domainname) throws Exception{
        return null;
    }
    public String getXML(){
        StringBuffer sbContent=new StringBuffer();
        // Each attribute takes the field text as is, in double quotes followed by a space;
        // booleans pass through Util.getStr4Bool.
        sbContent.append(new StringBuffer("   <DOMAIN NAME=\"").append(DomainName).append("\" ").toString());
        sbContent.append(new StringBuffer(" HELODOMAIN=\"").append(HeloDomain).append("\" ").toString());
        sbContent.append(new StringBuffer(" NOTETIME=\"").append(NoteTime).append("\" ").toString());
        sbContent.append(new StringBuffer(" NOTEADDRESS=\"").append(NoteAddress).append("\" ").toString());
        sbContent.append(new StringBuffer(" NOTESETDISABLE=\"").append(Util.getStr4Bool(bNoteSetDisable)).append("\" ").toString());
        sbContent.append(new StringBuffer(" USERS=\"").append(String.valueOf(iUsers)).append("\" ").toString());
        sbContent.append(new StringBuffer(" TOTALMAILBOXSIZE=\"").append(String.valueOf(total_mailbox_size)).append("\" ").toString());
        sbContent.append(new StringBuffer(" MODIFYTIME=\"").append(String.valueOf(ModifyTime.getTime())).append("\" ").toString());
        sbContent.append(new StringBuffer(" STATE=\"").append(iState).append("\" ").toString());
        if(bEnableReg){
            sbContent.append(" ENABLEREG=\"true\"");
        }
        else{
            sbContent.append(" ENABLEREG=\"false\"");
        }
        // The DEFAULT attribute also closes the opening tag, so it has to stay the last attribute
        // written.
        if(bDefault){
            sbContent.append(" DEFAULT=\"true\">\r\n");
        }
        else{
            sbContent.append(" DEFAULT=\"false\">\r\n");
        }
        // The nested DEFAULT block of per-account defaults appears only when registration is
        // enabled; otherwise the DOMAIN element has no children.
        if(bEnableReg){
            sbContent.append("      <DEFAULT>\r\n");
            sbContent.append(new StringBuffer("        <enable>").append(enable).append("</enable>\r\n").toString());
            sbContent.append(new StringBuffer("        <enable_smtp>").append(enable_smtp).append("</enable_smtp>\r\n").toString());
            sbContent.append(new StringBuffer("        <enable_pop3>").append(enable_pop3).append("</enable_pop3>\r\n").toString());
            sbContent.append(new StringBuffer("        <enable_imap4>").append(enable_imap4).append("</enable_imap4>\r\n").toString());
            sbContent.append(new StringBuffer("        <enable_webaccess>").append(enable_webaccess).append("</enable_webaccess>\r\n").toString());
            sbContent.append(new StringBuffer("        <enable_localdomain>").append(enable_localdomain).append("</enable_localdomain>\r\n").toString());
            sbContent.append(new StringBuffer("        <max_mailbox_size>").append(String.valueOf(max_mailbox_size)).append("</max_mailbox_size>\r\n").toString());
            sbContent.append(new StringBuffer("        <max_mailbox_msgs>").append(String.valueOf(max_mailbox_msgs)).append("</max_mailbox_msgs>\r\n").toString());
            sbContent.append("      </DEFAULT>\r\n");
        }
        sbContent.append("   </DOMAIN>\r\n");
        return sbContent.toString();
    }
    
    /**
     * With deleteBefore set, any existing row of the same name is removed first, so the insert
     * replaces it. Each statement takes effect on its own when the connection is in JDBC's default
     * auto-commit mode. The connection is closed also when a statement throws.
     */
    public void mysqlSaveInsert(boolean deleteBefore) throws Exception{
        // A pooled connection is opened for each call and closed in the finally block below.
        Connection conn=DriverManager.getConnection("jdbc:mellson:dbpool:tm");
        long l_lasttime=0;
        String sql="";
        PreparedStatement ps=null;
        try{
            if(deleteBefore)
            {
                sql="delete from domains where name=?";
                PreparedStatement stm = conn.prepareStatement(sql);
                stm.setString(1,DomainName);
                stm.executeUpdate();
                stm.close();
            }
            // The twenty placeholders match the setter indexes below by position, so a column
            // added here needs its own placeholder and setter at the same index.
            sql="insert into domains(name ,bdefault,users ,license ,modifytime,"+
                "enablereg,enable,enable_smtp,enable_pop3 ,enable_imap4 ,enable_webaccess,"+
                "enable_localdomain,max_mailbox_size,max_mailbox_msgs,total_mailbox_size,"+
                "helodomain,notetime,noteaddress,state,notesetdisable )"+
                "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            ps = conn.prepareStatement(sql);
            ps.setString(1,DomainName);
            ps.setString(2,Util.getStr4Bool(bDefault));
            ps.setInt(3,iUsers);
            // The license column is always stored as an empty string.
            ps.setString(4,"");//license
            // modifytime gets the moment of the insert, not the ModifyTime field.
            ps.setLong(5,System.currentTimeMillis());

            ps.setString(6,Util.getStr4Bool(bEnableReg));
            ps.setString(7,enable);
            ps.setString(8,enable_smtp);
            ps.setString(9,enable_pop3);
            ps.setString(10,enable_imap4);
            ps.setString(11,enable_webaccess);
            ps.setString(12,enable_localdomain);
            ps.setInt(13,max_mailbox_size);
            ps.setInt(14,max_mailbox_msgs);
            ps.setInt(15,total_mailbox_size);
            ps.setString(16,HeloDomain);
            ps.setString(17,NoteTime);
            ps.setString(18,NoteAddress);
            ps.setInt(19,iState);
            ps.setString(20,Util.getStr4Bool(bNoteSetDisable));
            ps.executeUpdate();
            ps.close();
        }
        finally{
            conn.close();
        }
    }
    /**
     * Counts every entry directly inside the domain folder, files and subfolders alike, and
     * returns 0 when the path is missing or is not a folder; the name is used in its given case.
     */
    public int getUserNum(){
        String strDomainPath=new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR).append(DomainName).toString();
        File fDomain=new File(strDomainPath);
        int iNum=0;
        if(fDomain.exists()&&fDomain.isDirectory()){
            iNum=fDomain.listFiles().length;
        }
        return iNum;
    }
}
