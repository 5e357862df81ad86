/*
 * Pool manager for 4096-byte heap java.nio ByteBuffers; SINGLETON starts with 30, and clear resets
 * position and limit without erasing contents.
 */
package com.dorvetix.util.cache;

import java.nio.ByteBuffer;

public class NioByteBufferPoolManager extends PoolManager {
	public static final NioByteBufferPoolManager SINGLETON = new NioByteBufferPoolManager(30);
	
	public NioByteBufferPoolManager(int initialPoolSize) {
		super(initialPoolSize);
	}
	
	protected Object createObject() {
		return ByteBuffer.allocate(4096);
	}

	protected void setClearObject(Object v) {
		ByteBuffer bb = (ByteBuffer) v;
		bb.clear();
	}

}
