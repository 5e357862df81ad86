/*
 * A mutable holder for one long value, which a callee can set for its caller to read.
 */
package com.dorvetix.util;

public class LongObj {
	public long l = 0;
}
