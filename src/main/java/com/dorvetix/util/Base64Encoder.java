/*
 * Encodes bytes as Base64 with CRLF line breaks, either a whole array at once or streamed from one
 * file to another. Both paths run through the private encode; the streaming path calls it once per
 * chunk and passes bLast only for the final chunk.
 */
package com.dorvetix.util;

import java.io.RandomAccessFile;

public class Base64Encoder {
	private static final byte[] ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
	private int m_iMaxLineLen = 76;
	private boolean m_bSuppressFinalNewline = false;

	// output characters per line, rounded down to whole groups of 4; 0 = no line breaks
	public void setMaxLineLen(int i) {
		m_iMaxLineLen = i;
	}

	public void setSuppressFinalNewline(boolean b) {
		m_bSuppressFinalNewline = b;
	}

	public byte[] encode(byte[] in) {
		ByteBuffer bb = new ByteBuffer();
		encode(in, 0, in.length, bb, true);
		return bb.getBuffer();
	}

	// encodes len bytes (a whole number of lines unless bLast) into bb
	private void encode(byte[] in, int off, int len, ByteBuffer bb, boolean bLast) {
		// E.g. 76 stays 76 and 10 becomes 8, so a line always holds whole four-character groups.
		int perLine = m_iMaxLineLen / 4 * 4;
		int col = 0;
		byte[] q = new byte[4];
		for (int i = off; i < off + len; i += 3) {
			int n = Math.min(3, off + len - i);
			// Packs up to three bytes into 24 bits; missing bytes count as zero and their symbols
			// become = padding.
			int v = (in[i] & 0xff) << 16 | (n > 1 ? (in[i + 1] & 0xff) << 8 : 0) | (n > 2 ? in[i + 2] & 0xff : 0);
			q[0] = ALPHA[v >> 18 & 63];
			q[1] = ALPHA[v >> 12 & 63];
			q[2] = n > 1 ? ALPHA[v >> 6 & 63] : (byte) '=';
			q[3] = n > 2 ? ALPHA[v & 63] : (byte) '=';
			bb.add(q, 0, 4);
			col += 4;
			if (perLine > 0 && col >= perLine && (i + 3 < off + len || !bLast || !m_bSuppressFinalNewline)) {
				bb.append("\r\n");
				col = 0;
			}
		}
		if (bLast && col > 0 && !m_bSuppressFinalNewline)
			bb.append("\r\n");
	}

	// encodes the rest of in and appends it to out
	public void encode_file_buf(RandomAccessFile in, RandomAccessFile out) throws Exception {
		int perLine = m_iMaxLineLen / 4 * 4;
		// A whole number of lines per chunk keeps the breaks aligned across chunks: 76 gives 19
		// groups of 3 bytes, and 57 times 64 is 3648 bytes.
		int chunk = (perLine > 0 ? perLine / 4 * 3 : 3) * 64;
		byte[] bs = new byte[chunk];
		ByteBuffer bb = new ByteBuffer();
		int n;
		while (true) {
			n = 0;
			int r;
			while (n < chunk && (r = in.read(bs, n, chunk - n)) > 0)
				n += r;
			// A full chunk that ends exactly at the end of the file is caught by the pointer
			// check, so the final newline rule still applies.
			boolean bLast = n < chunk || in.getFilePointer() >= in.length();
			bb.clear();
			encode(bs, 0, n, bb, bLast);
			out.write(bb.getBuffer());
			if (bLast)
				break;
		}
	}
}
