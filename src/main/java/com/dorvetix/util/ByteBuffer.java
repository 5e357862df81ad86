/*
 * Growable byte array that collects the Base64 output; getBuffer returns a copy trimmed to the
 * bytes written.
 */
package com.dorvetix.util;

// growable byte array
public class ByteBuffer {
	private byte[] m_buf = new byte[1024];
	private int m_size = 0;

	/**
	 * Keeps the allocated array for reuse.
	 */
	public void clear() {
		m_size = 0;
	}

	public int size() {
		return m_size;
	}

	private void ensure(int len) {
		if (m_size + len <= m_buf.length)
			return;
		// Doubles until the data fits: with 1024 bytes of capacity and 1000 used, adding 3000
		// grows it to 4096.
		int n = m_buf.length * 2;
		while (n < m_size + len)
			n *= 2;
		byte[] bs = new byte[n];
		System.arraycopy(m_buf, 0, bs, 0, m_size);
		m_buf = bs;
	}

	public void add(byte[] bs, int off, int len) {
		if (bs == null || len <= 0)
			return;
		ensure(len);
		System.arraycopy(bs, off, m_buf, m_size, len);
		m_size += len;
	}

	public void append(byte[] bs) {
		if (bs != null)
			add(bs, 0, bs.length);
	}

	public void append(String s) {
		if (s != null)
			append(s.getBytes());
	}

	public byte get(int i) {
		return m_buf[i];
	}

	public void remove(int pos, int len) {
		if (pos < 0 || pos >= m_size || len <= 0)
			return;
		// A range running past the end is clipped, and the tail after it shifts left over it.
		if (pos + len > m_size)
			len = m_size - pos;
		System.arraycopy(m_buf, pos + len, m_buf, pos, m_size - pos - len);
		m_size -= len;
	}

	public byte[] getBuffer() {
		byte[] bs = new byte[m_size];
		System.arraycopy(m_buf, 0, bs, 0, m_size);
		return bs;
	}
}
