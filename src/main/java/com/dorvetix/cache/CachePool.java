package com.dorvetix.cache;

import java.util.Hashtable;

// shared caches of parsed files, each entry valid for one modification time of its file
public class CachePool {
	public static CacheManager m_cmPublicAddrBook = new CacheManager();
	public static CacheManager m_cmDomainList = new CacheManager();

	public static class CacheManager {
		private Hashtable m_hsObj = new Hashtable();
		private Hashtable m_hsTime = new Hashtable();

		// null if absent or stored for another modification time
		public synchronized Object getCacheObj(String key, long mtime) {
			Long l = (Long) m_hsTime.get(key);
			if (l == null || l.longValue() != mtime)
				return null;
			return m_hsObj.get(key);
		}

		public synchronized void setCacheObj(String key, long mtime, Object obj) {
			m_hsObj.put(key, obj);
			m_hsTime.put(key, Long.valueOf(mtime));
		}

		public synchronized void removeCacheObj(String key) {
			m_hsObj.remove(key);
			m_hsTime.remove(key);
		}
	}
}
