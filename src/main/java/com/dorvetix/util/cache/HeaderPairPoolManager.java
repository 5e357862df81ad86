/*
 * Pool manager for mime HeaderPair objects; SINGLETON starts with 100, and setClearObject casts
 * its argument and calls HeaderPair.clear.
 */
package com.dorvetix.util.cache;

import com.dorvetix.mime.HeaderPair;

public class HeaderPairPoolManager extends PoolManager {
	public static final HeaderPairPoolManager SINGLETON = new HeaderPairPoolManager(100);
	
	public HeaderPairPoolManager(int initialPoolSize) {
		super(initialPoolSize);
	}
	
	protected Object createObject() {
		return new HeaderPair();
	}

	protected void setClearObject(Object v) {
		HeaderPair hp = (HeaderPair) v;
		hp.clear();
	}

}
