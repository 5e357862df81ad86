/*
 * The constructor fills pool with initialPoolSize objects from the subclass createObject and marks
 * each one free in inUse. getObject returns a new createObject result on every call, and
 * returnObject does nothing.
 */
package com.dorvetix.util.cache;

public abstract class PoolManager {
	Object[] pool;
	
	boolean[] inUse;
	
	public PoolManager(int initialPoolSize) {
		pool = new Object[initialPoolSize];
		inUse = new boolean[initialPoolSize];
		for(int i = pool.length - 1; i >= 0; i--) {
			pool[i] = createObject();
			inUse[i] = false;
		}
	}

	protected abstract Object createObject();
	protected abstract void setClearObject(Object v);
	
	public Object getObject() {
		return createObject();
	}
	
	public void returnObject(Object v) {
		return;
	}
}
