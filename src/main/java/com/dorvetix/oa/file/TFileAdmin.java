/*
 * Static request handlers for a user's web file store: each checks for a logged-in user and loads
 * that user's file set from fileset.xml through getTFileSet. uploadFile writes each uploaded file
 * under a generated disk name inside the directory named by the curpath parameter, checks the
 * quota, records the file in the set and saves it. The lookup methods map curpath plus a file name
 * to a disk path or display name, and getCurpath computes a new curpath from one navigation step.
 * Many failures send a redirect to an info page and return null or 1, so callers must not write a
 * response afterwards.
 */
package com.dorvetix.oa.file;

import com.dorvetix.util.SysConts;
import com.dorvetix.util.Util;
import com.dorvetix.web.MailMain;
import com.dorvetix.web.MailSession;
import com.dorvetix.web.MultipartRequest;
import com.dorvetix.web.ServerConf;
import com.dorvetix.web.UploadMoreException;
import com.dorvetix.web.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TFileAdmin
{
    /**
     * Builds mailDir/domain/uid/file and loads its fileset.xml into a new TFileSet only when that
     * directory exists; otherwise it redirects to the missing-path page and returns null, as it
     * also does after a login redirect.
     */
    public static TFileSet  getTFileSet ( HttpServletRequest request , HttpServletResponse response )
    throws ServletException, IOException
    {
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        ms.update();
        
        UserInfo userinfo = (UserInfo)hs.getAttribute("userinfo");
        if ( userinfo == null )
        {
            response.sendRedirect("info/loginfail.html");
            return null;
        }
        
        String strFileFileName = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath()))
                                                               .append(SysConts.FILE_SEPARATOR)
                                                               .append(userinfo.domain)
                                                               .append(SysConts.FILE_SEPARATOR)
                                                               .append(userinfo.getUid())
                                                               .append(SysConts.FILE_SEPARATOR)
                                                               .append("file").toString();
        File file = new File(strFileFileName);
        if ( file.exists() && file.isDirectory() )
        {
            strFileFileName = new StringBuffer(String.valueOf(strFileFileName))
                                               .append(SysConts.FILE_SEPARATOR)
                                               .append("fileset.xml").toString();
            TFileSet tfs = new TFileSet();
            tfs.init(strFileFileName);
            return tfs;
        }
        
        response.sendRedirect("info/notfilepath.html");
        return null;
    }
    
    /**
     * Returns 0 after redirecting to the success page and 1 after any failure redirect; the
     * success page is also sent when the request holds no files, since the loop then does not run.
     */
    public static int uploadFile(HttpServletRequest request , HttpServletResponse response)
    throws ServletException, IOException
    {
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        ms.update();
        
        UserInfo userinfo = (UserInfo)hs.getAttribute("userinfo");
        if ( userinfo == null )
        {
            response.sendRedirect("info/loginfail.html");
            return 1;
        }
        
        // Checks login and loads the set again; a null means a redirect was already sent.
        TFileSet fs = getTFileSet(request,response);
        if (fs == null)
            return 1;
        String strTempPath = new StringBuffer(MailMain.s_config.getMailServerPath()).append(SysConts.FILE_SEPARATOR).append("temp").toString();
        
        try
        {
            // -1 means no upload size limit
            int iTemp = 0;
            if (ServerConf.i_FM_MAX_UPLOAD_FILESIZE <=0 )
                iTemp = -1;
            else
                iTemp = 1024*1024*ServerConf.i_FM_MAX_UPLOAD_FILESIZE;
            MultipartRequest req = null;
            try
			{
                req = new MultipartRequest(request,strTempPath,iTemp);
			}
            catch (UploadMoreException e)
			{
				// Thrown when the request exceeds the size limit, so the user sees the no-space
				// page.
				response.sendRedirect("info/fmnospace.html");
                return 1;
			}

            String  strCurpath = req.getParameter("curpath");
            // curpath is converted with the server OS and the session encoding before it is used
            // to find the target directory.
            strCurpath = Util.formatRequest(strCurpath, MailMain.s_os, ms.encoding);

            Enumeration files = req.getFileNames();
            while(files.hasMoreElements())
            {
                String name = (String) files.nextElement();
                File tempfile = req.getFile(name);

                // The target directory is looked up again for every file, and all files of one
                // request go to the same curpath.
                TPath path = fs.findPath(strCurpath, "path");
                String curpath =  path.getRealPath(userinfo.domain, userinfo.getUid());
                String strUploadPath = new StringBuffer(String.valueOf(curpath)).append(SysConts.FILE_SEPARATOR).toString();

                // The file is stored on disk under a unique name (the time in milliseconds and a
                // serial number, as for the server's temp files), and the user's file name is
                // kept only in the file set.
                String randFileName = new File(MailMain.s_config.getServerTempFile()).getName();
                String filename = tempfile.getName();

                File fbp = new File(new StringBuffer(String.valueOf(strUploadPath)).append(randFileName).toString());
                // Each early exit below deletes the uploaded temp file before redirecting.
                if (fbp.exists())
                {
                    tempfile.delete();
                    response.sendRedirect("info/fileexist.html");
                    return 1;
                }
                if(!fbp.createNewFile())
                {
                    tempfile.delete();
                    response.sendRedirect("info/filefail.html");
                    return 1;
                }

                // used size is in KB, the quota fm_size in MB
                int iUsedSize = fs.getUsedSize(userinfo.domain,userinfo.getUid());
                int iSize =userinfo.account.m_UserModule.fm_size;
                // The length is read before the temp file is deleted and is stored as the file's
                // size.
                long lTempLength = tempfile.length();
                // A quota of 0 allows no upload at all, and a negative quota skips the size check,
                // since only positive values are compared.
                if (iSize == 0)
                {
                     tempfile.delete();
                     response.sendRedirect("info/fmnospace.html");
                     return 1;
                }
                if (iSize > 0)
                {
                    // Example: 1000 KB used plus a 50000-byte upload is 1074000 bytes, above a 1
                    // MB quota of 1048576, so it is rejected; the long casts keep quotas of 2048
                    // MB and more from overflowing int.
                    if ((long)(iUsedSize)*1024 + lTempLength > (long)iSize*1024*1024)
                    {
                        tempfile.delete();
                        response.sendRedirect("info/fmnospace.html");
                        return 1;
                    }
                }
                Util.copyFile(tempfile,fbp);

                tempfile.delete();
                
                TFile tf = new TFile();
                // id is the name on disk, while name and desc keep the user's original file name.
                tf.id = randFileName;
                tf.name = filename;
                tf.desc = filename;
                tf.modifytime = fbp.lastModified();
                tf.length = lTempLength;
                path.alFile.add(tf);
                // Saves after each file, so files already added stay recorded even if a later one
                // fails.
                fs.save();
            }
        }
        catch(Exception e)
        {
        	// Any exception, including one from copying or saving, ends with the generic
        	// upload-failure page.
        	e.printStackTrace();
            response.sendRedirect("info/fileuploadfail.html");
            return 1;
        }

        response.sendRedirect("info/fileuploadsus.html");
        return 0;
    }
    
    /**
     * Looks up curpath + "/" + filename in the set and returns that file's location on disk;
     * returns null if the user is not logged in, the set cannot be loaded, or no such file is
     * listed, the last case without any redirect.
     */
    public static String getRealFilePath(String filename,
                                          HttpServletRequest request , HttpServletResponse response)
    throws ServletException, IOException
    {
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        ms.update();
        
        UserInfo userinfo = (UserInfo)hs.getAttribute("userinfo");
        if ( userinfo == null )
        {
            response.sendRedirect("info/loginfail.html");
            return null;
        }
        
        String  strCurpath = request.getParameter("curpath");
        strCurpath = Util.formatRequest(strCurpath, MailMain.s_os, ms.encoding);
        strCurpath = new StringBuffer(String.valueOf(strCurpath)).append("/").append(filename).toString();
        
        TFileSet fs = getTFileSet(request,response);
        if (fs == null)
            return null;
        TFile tf = fs.findFile(strCurpath);
        
        if (tf == null)
            return null;
        
        return tf.getRealPath(userinfo.domain,userinfo.getUid());
    }
    
    /**
     * Works like getRealFilePath, but resolves curpath itself as a directory entry with findPath.
     */
    public static String getRealPath(HttpServletRequest request , HttpServletResponse response)
    throws ServletException, IOException
    {
        HttpSession hs = request.getSession(true);
        String session_id = hs.getId();
        MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
        ms.update();
        
        UserInfo userinfo = (UserInfo)hs.getAttribute("userinfo");
        if ( userinfo == null )
        {
            response.sendRedirect("info/loginfail.html");
            return null;
        }
        
        String  strCurpath = request.getParameter("curpath");
        strCurpath = Util.formatRequest(strCurpath, MailMain.s_os, ms.encoding);
        
        TFileSet fs = getTFileSet(request,response);
        if (fs == null)
            return null;
        TPath tp = fs.findPath(strCurpath,"path");
        
        if (tp == null)
            return null;
        
        return tp.getRealPath(userinfo.domain,userinfo.getUid());
    }
    
    /**
     * Resolves the file the same way as getRealFilePath but returns its stored display name, not a
     * disk path.
     */
    public static String getShowFileName(String filename,
            HttpServletRequest request , HttpServletResponse response)
    throws ServletException, IOException
	{
	    HttpSession hs = request.getSession(true);
	    String session_id = hs.getId();
	    MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
	    ms.update();
	    
	    UserInfo userinfo = (UserInfo)hs.getAttribute("userinfo");
	    if ( userinfo == null )
	    {
	        response.sendRedirect("info/loginfail.html");
	        return null;
	    }
	    
	    String  strCurpath = request.getParameter("curpath");
	    strCurpath = Util.formatRequest(strCurpath, MailMain.s_os, ms.encoding);
	    strCurpath = new StringBuffer(String.valueOf(strCurpath)).append("/").append(filename).toString();
	    
	    TFileSet fs = getTFileSet(request,response);
	    if (fs == null)
	        return null;
	    TFile tf = fs.findFile(strCurpath);
	    
	    if (tf == null)
	        return null;
	    
	    return tf.name;
	}  
    
    /**
     * Computes the next curpath from strings alone, without session or disk access; null or "."
     * keep oldCurpath unchanged.
     */
    public static String getCurpath(String oldCurpath,String subPath)
    {
        String strTemp = "";
        
        if (subPath == null)
            return oldCurpath;
        
        if ( subPath.equals(".") )
            return oldCurpath;
        
        // a single path segment only, no separators
        if ( subPath.indexOf("/") >= 0 )    return oldCurpath;
        if ( subPath.indexOf("\\") >= 0 )   return oldCurpath;
        
        int iIndex = 0;
        
        if ( subPath.equals("..") )
        {
            // ".." drops the last segment, so "/a/b" becomes "/a", while "/a" stays "/a" because
            // its only slash is at index 0.
            iIndex = oldCurpath.lastIndexOf("/");
            if (iIndex > 0)
                strTemp = oldCurpath.substring(0,iIndex);
            else
                strTemp = oldCurpath;
            return strTemp;
        }
        
        // Any other segment is appended, so "/a" and "docs" give "/a/docs".
        strTemp = new StringBuffer(String.valueOf(oldCurpath)).append("/").append(subPath).toString();
        return strTemp;
    }
}
