/*
 * createObject makes an empty com.dorvetix.util.ByteBuffer, and setClearObject casts its argument
 * to that type and calls clear on it. Passing any other type throws ClassCastException.
 */
package com.dorvetix.util.cache;

import com.dorvetix.util.ByteBuffer;

/**
 * Pool of com.dorvetix.util.ByteBuffer instances; SINGLETON pre-creates 30.
 */
public class ByteBufferPoolManager extends PoolManager {
	public static final ByteBufferPoolManager SINGLETON = new ByteBufferPoolManager(30);
	
	public ByteBufferPoolManager(int initialPoolSize) {
		super(initialPoolSize);
	}
	
	protected Object createObject() {
		return new ByteBuffer();
	}

	protected void setClearObject(Object v) {
		ByteBuffer bb = (ByteBuffer) v;
		bb.clear();
	}

}
