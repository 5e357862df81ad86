package com.dorvetix.util;

import com.dorvetix.addressbook.Address;
import com.dorvetix.addressbook.AddressList;
import com.dorvetix.cache.CachePool;
import com.dorvetix.web.MailMain;

import java.io.File;
import java.util.ArrayList;

public class UserAddrBook  {
	
	//公共地址簿
	public AddressList m_PublicAddress=null;
	//域地址簿
	public AddressList m_DomainAddress=null;
	//个人地址簿
	public AddressList m_PersonalAddress=null;
	
	//构造方法
	public UserAddrBook(){
	}
	/**
	 * 初始化
	 */
	public void init(String domain, String username){

		String strListFile = "";
		strListFile = new StringBuffer(String.valueOf(MailMain.s_config.getMailDirPath()))
													.append(SysConts.FILE_SEPARATOR)
													.toString();
		strListFile = new StringBuffer(strListFile)
													.append("address.xml")
													.toString();
		File file = new File(strListFile);
		
		// The public book is cached by file path and modification time. When the file is gone, its
		// cache entry is dropped.
		if(file.exists()){
			//取公共地址簿缓存数据
			m_PublicAddress=(AddressList) CachePool.m_cmPublicAddrBook.getCacheObj(strListFile,file.lastModified());
		}else
			CachePool.m_cmPublicAddrBook.removeCacheObj(strListFile);
		
		// On a cache miss or stale entry the book is rebuilt. It is cached only when the file
		// exists, and the old entry is removed first.
		if(m_PublicAddress==null){
			//读取并保存
			m_PublicAddress=new AddressList();
			
			m_PublicAddress.init(null,null,"public");
			
			if(file.exists()){
				CachePool.m_cmPublicAddrBook.removeCacheObj(strListFile);
				
				CachePool.m_cmPublicAddrBook.setCacheObj(strListFile,file.lastModified(),m_PublicAddress);
			}
		}
		
		//读取域地址 没有在缓存中保存
		if (domain != null){
			
			m_DomainAddress=new AddressList();
			
			m_DomainAddress.init(domain,null,"domain");
		}
		
		//读取个人地址簿
		if (domain != null && username != null){
			
			m_PersonalAddress=new AddressList();
			m_PersonalAddress.init(domain,username,"personal");
		}
		
		
		
		
	}

	/**
	 * 按姓名取地址
	 * @param name 姓名
	 */
	public Address find(String name) {
		
		// name must not be null. The personal book is searched first, then the domain book, then
		// the public book, and the first exact match wins. The personal and domain lists stay null
		// unless init received a non-null domain and username, and are then skipped.
		if(name.trim().equals(""))
			return null;
		
		for (int i = 0; m_PersonalAddress != null && i < m_PersonalAddress.alAddress.size(); i++) {
			Address addr = (Address) m_PersonalAddress.alAddress.get(i);
			if (addr.Name.equals(name))
				return addr;
		}
		
		for (int i = 0; m_DomainAddress != null && i < m_DomainAddress.alAddress.size(); i++) {
			Address addr = (Address) m_DomainAddress.alAddress.get(i);
			if (addr.Name.equals(name))
				return addr;
		}
		
		
		for (int i = 0; i < m_PublicAddress.alAddress.size(); i++) {
			Address addr = (Address) m_PublicAddress.alAddress.get(i);
			if (addr.Name.equals(name))
				return addr;
		}
		
		
		return null;
	}


	/**
	 * Matches are appended in the order public, domain, personal, into a single list.
	 */
	public ArrayList findAddr(String name,String email, String mobile,String tel){
		
		ArrayList alRet=new ArrayList();
		
		m_PublicAddress.findAddr(alRet,name,email,mobile,tel);
		
		
		if (m_DomainAddress != null)
			m_DomainAddress.findAddr(alRet,name,email,mobile,tel);
		
		if (m_PersonalAddress != null)
			m_PersonalAddress.findAddr(alRet,name,email,mobile,tel);
		
		
		
		return alRet;
	}
	
}
