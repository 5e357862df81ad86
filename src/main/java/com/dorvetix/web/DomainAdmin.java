/*
 * Deletes and looks up mail domains, choosing between two stores on each call by
 * MailMain.m_tmc.USER_AUTH_TYPE: with "AUTHCENTER" domains live in database tables, otherwise in
 * conf/domains.xml under the mail server path. Deletion removes each domain's folder under the
 * mail directory in both modes, then drops its records from the chosen store. Lookup reads either
 * a DomainList loaded from the database with a name filter or a cached DomainList of the XML file.
 */
package com.dorvetix.web;

import com.dorvetix.cache.CachePool;
import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class DomainAdmin{
    public static void delete(String[] strDomains){
        String strMdPath=new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath())).append(SysConts.FILE_SEPARATOR).toString();
        // In database mode the whole deletion goes to mysqlDelete; any exception is printed and
        // the XML path below is skipped.
        if(MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER")){
            try{
                mysqlDelete(strDomains,strMdPath);
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
            return;
        }
        String strDomainPath="";
        File f=null;
        Domain tempDomain=null;
        String strDomainsPath=new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).append(SysConts.FILE_SEPARATOR).append("conf").append(SysConts.FILE_SEPARATOR).append("domains.xml").toString();
        DomainList dl=new DomainList();
        // The whole XML list is loaded once, edited in memory for every name, and saved once at
        // the end.
        dl.init(strDomainsPath,"");
        for(int i=0;i<strDomains.length;i++){
            strDomainPath=new StringBuffer(strMdPath ).append(strDomains[i]).toString();
            f=new File(strDomainPath);
            try{
                // The folder is removed only for names that pass isDomainDirName, and failures are
                // ignored so the list entry is still dropped.
                if(isDomainDirName(strMdPath,strDomains[i]))
                    Util.deleteDir(f);
            }
            catch(Exception ex){
            }
            // Names with no entry in the list are skipped.
            tempDomain=dl.find(strDomains[i]);
            if(tempDomain!=null){
                dl.alDomain.remove(tempDomain);
            }
        }
        try{
            // The file is written only when at least one name was passed; save errors are
            // swallowed.
            if(strDomains.length>0)
                dl.save(null,"new");
        }
        catch(Exception ex){
        }
    }
    private static void mysqlDelete(String[] strDomains,String strMdPath) throws Exception{
        Connection conn=DriverManager.getConnection("jdbc:mellson:dbpool:tm");
        long l_lasttime=0;
        String sql="";
        String strDomainPath="";
        File f=null;
        // For each name the folder goes first, then rows in five tables: the domain itself and its
        // accounts, profiles, signatures and groups.
        for(int i=0;i<strDomains.length;i++){
            strDomainPath=new StringBuffer(strMdPath ).append(strDomains[i]).toString();
            f=new File(strDomainPath);
            try{
                if(isDomainDirName(strMdPath,strDomains[i]))
                    Util.deleteDir(f);
            }
            catch(Exception ex){
            }
            
            sql="delete from domains where name=?";
            executeDelete(conn,sql,strDomains[i]);
            sql="delete from account where domain=?";
            executeDelete(conn,sql,strDomains[i]);
            sql="delete from profile where domain=?";
            executeDelete(conn,sql,strDomains[i]);
            sql="delete from signature where domain=?";
            executeDelete(conn,sql,strDomains[i]);
            sql="delete from tgroup where domain=?";
            executeDelete(conn,sql,strDomains[i]);
        }
        // Reached only when every delete succeeds.
        conn.close();
    }
    // a domain folder is a direct child of the mail directory
    private static boolean isDomainDirName(String strMdPath,String domain){
        // Null, empty, "." and ".." are refused before any path is built.
        if(domain==null||domain.length()==0||domain.equals(".")||domain.equals(".."))
            return false;
        // getName returns only the last path segment, so a name holding a separator fails: "a/b"
        // yields "b", which differs from "a/b", and deleteDir never runs for it.
        return new File(strMdPath,domain).getName().equals(domain);
    }
    // runs a delete statement whose single parameter is the domain name
    private static void executeDelete(Connection conn,String sql,String domain) throws Exception{
        // The statement is prepared and closed on each call, so one connection serves all five
        // deletes for a domain.
        PreparedStatement ps=conn.prepareStatement(sql);
        ps.setString(1,domain);
        ps.executeUpdate();
        ps.close();
    }
    public static Domain getDomain(String domainname){
        // Null or empty names return null without reading either store.
        if(domainname==null)return null;
        if(domainname.equals(""))return null;
        Domain tempDomain=null;
        DomainList dl=null;
        if(MailMain.m_tmc.USER_AUTH_TYPE.equals("AUTHCENTER")){
           dl=new DomainList();
           // escape the name before embedding it in the where clause
           String safeName=domainname.replace("\\","\\\\").replace("'","''");
           // An empty path and a where-clause fragment load only the matching rows; find then
           // picks the domain from that list by name.
           dl.init("",new StringBuffer(" name='").append(safeName).append("' ").toString());
           tempDomain=dl.find(domainname);
        }
        else{
            String strDomainsPath=new StringBuffer(String.valueOf(MailMain.s_config.getMailServerPath())).append(SysConts.FILE_SEPARATOR).append("conf").append(SysConts.FILE_SEPARATOR).append("domains.xml").toString();
            File file=new File(strDomainsPath);
            // The cache is asked by file path and modification time; when the file is gone its
            // entry is removed instead.
            if(file.exists())
                dl=(DomainList)CachePool.m_cmDomainList.getCacheObj(strDomainsPath,file.lastModified());
            else
                CachePool.m_cmDomainList.removeCacheObj(strDomainsPath);
            // When nothing came back from the cache, the list is read from the file and cached
            // only if the file exists, under its current modification time.
            if(dl==null){
                dl=new DomainList();
                dl.init(strDomainsPath,"");
                if(file.exists())
                    CachePool.m_cmDomainList.setCacheObj(strDomainsPath,file.lastModified(),dl);
            }
            tempDomain=dl.find(domainname);
        }
        return tempDomain;
    }
}
