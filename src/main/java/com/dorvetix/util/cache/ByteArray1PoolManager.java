/*
 * Pool manager whose objects are new one-byte arrays; SINGLETON starts with 30, and setClearObject
 * leaves arrays unchanged.
 */
package com.dorvetix.util.cache;

public class ByteArray1PoolManager extends PoolManager {
	public static final ByteArray1PoolManager SINGLETON = new ByteArray1PoolManager(30);
	
	public ByteArray1PoolManager(int initialPoolSize) {
		super(initialPoolSize);
	}
	
	protected Object createObject() {
		return new byte[1];
	}

	protected void setClearObject(Object v) {
	}

}
