/*
 * Decodes Base64 into bytes, accepting both the standard and the URL-safe alphabet, and gathers
 * the output in a ByteBuffer.
 */
package com.dorvetix.util;

public class Base64Decoder {
	// characters outside the alphabet (line breaks, padding) are skipped
	public byte[] decode(byte[] in) {
		ByteBuffer bb = new ByteBuffer();
		byte[] out = new byte[3];
		int v = 0, n = 0, c;
		for (int i = 0; i < in.length; i++) {
			c = in[i];
			if (c >= 'A' && c <= 'Z') c -= 'A';
			else if (c >= 'a' && c <= 'z') c = c - 'a' + 26;
			else if (c >= '0' && c <= '9') c = c - '0' + 52;
			else if (c == '+' || c == '-') c = 62;
			else if (c == '/' || c == '_') c = 63;
			else continue;
			// Each symbol adds 6 bits; four of them make 24 bits, which are split into three
			// bytes.
			v = v << 6 | c;
			if (++n == 4) {
				out[0] = (byte) (v >> 16);
				out[1] = (byte) (v >> 8);
				out[2] = (byte) v;
				bb.add(out, 0, 3);
				v = 0;
				n = 0;
			}
		}
		// Two or three leftover symbols hold 12 or 18 bits and give one or two bytes; a single
		// leftover is dropped.
		if (n == 2) {
			out[0] = (byte) (v >> 4);
			bb.add(out, 0, 1);
		} else if (n == 3) {
			out[0] = (byte) (v >> 10);
			out[1] = (byte) (v >> 2);
			bb.add(out, 0, 2);
		}
		return bb.getBuffer();
	}
}
