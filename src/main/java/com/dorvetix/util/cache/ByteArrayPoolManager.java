/*
 * Pool manager handing out 1024-byte arrays; SINGLETON starts with 30, and setClearObject leaves
 * returned arrays unchanged.
 */
package com.dorvetix.util.cache;

public class ByteArrayPoolManager extends PoolManager {
	public static final ByteArrayPoolManager SINGLETON = new ByteArrayPoolManager(30);
	
	public ByteArrayPoolManager(int initialPoolSize) {
		super(initialPoolSize);
	}
	
	protected Object createObject() {
		return new byte[1024];
	}

	protected void setClearObject(Object v) {
	}

}
