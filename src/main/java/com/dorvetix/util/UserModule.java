/*
 * Holds one user's module settings, which are a file-manager switch and size and a webmail
 * view-source switch. init reads them from a config file through ConfParam, and save writes them
 * back to the same path as XML built by getXML. init must run before save, because save writes to
 * ModuleFile, which only init sets.
 */
package com.dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * 用户模块读取类
 */
public class UserModule {
	
	public String username="";
	public String domain="";
	public int fm_size=5;
	public boolean fm_enable=false;
	public boolean wm_viewsrc=false;	
	public String ModuleFile="";
	
	
	//构造方法
	public UserModule() {}
	
	/**
	 * 初始化用户模块读取类
	 */
	public void init(String filename) throws Exception {
		
		this.ModuleFile=new String(filename);
		
		ConfParam tempCF = new ConfParam();
		
		// An Open result of 1 returns early and keeps the defaults (fm_size 5, both flags false).
		// ModuleFile is already set, so a later save writes those defaults.
		if (tempCF.Open(filename) == 1)
			return;
		
		this.fm_enable=Util.getBool4String(tempCF.GetParamString("module.filemanager.fm_enable"));
		this.fm_size=Util.getInt4String(tempCF.GetParamString("module.filemanager.fm_size"));
		
		this.wm_viewsrc=Util.getBool4String(tempCF.GetParamString("module.webmail.wm_viewsrc"));
		
		
		
	}
	
	public void save() throws Exception{
		
		
		
		try {
			File f = new File(this.ModuleFile);
			// The file is deleted and recreated before writing, so the new content replaces the
			// old rather than overlaying it. Any failure is printed and not thrown.
			f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(this.ModuleFile,"rw");
			StringBuffer sbContent = new StringBuffer();
			sbContent.append(new StringBuffer("<?xml encoding=\"")
									.append(SysConts.New_FileCharSet)
									.append("\"?>\r\n")
									.toString());
			sbContent.append(this.getXML());
			raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
			raf.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The tag nesting mirrors the keys init reads, such as module.filemanager.fm_size, so a saved
	 * file can be read back by init.
	 */
	public String getXML(){
		String strContent = "";
		strContent = new StringBuffer(strContent)
									.append("<module>\r\n")
									.toString();
		
		strContent = new StringBuffer(strContent)
									.append("   <filemanager>\r\n")
									.toString();
		strContent = new StringBuffer(strContent)
									.append("       <fm_enable>")
									.append(Util.getStr4Bool(this.fm_enable))
									.append("</fm_enable>\r\n")
									.toString();
		strContent = new StringBuffer(strContent)
									.append("       <fm_size>")
									.append(
												this.fm_size
												)
									.append("</fm_size>\r\n")
									.toString();
		strContent = new StringBuffer(strContent)
									.append("    </filemanager>\r\n")
									.toString();
		
		
		strContent = new StringBuffer(strContent)
									.append("   <webmail>\r\n")
									.toString();
		strContent = new StringBuffer(strContent)
									.append("       <wm_viewsrc>")
									.append(Util.getStr4Bool(this.wm_viewsrc))
									.append("</wm_viewsrc>\r\n")
									.toString();
		strContent = new StringBuffer(strContent)
									.append("    </webmail>\r\n")
									.toString();
		
		strContent = new StringBuffer(strContent)
									.append("</module>\r\n")
									.toString();
		
		return strContent;
	}
	}
