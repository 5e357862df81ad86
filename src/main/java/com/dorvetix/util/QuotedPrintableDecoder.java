/*
 * Decodes quoted-printable bytes, which MailCoder uses for Q encoded words.
 */
package com.dorvetix.util;

public class QuotedPrintableDecoder {
	// "=XX" gives a byte, "=" at a line end joins the lines
	public byte[] decode(byte[] in) {
		ByteBuffer bb = new ByteBuffer();
		byte[] b = new byte[1];
		for (int i = 0; i < in.length; i++) {
			if (in[i] == '=') {
				int j = i + 1;
				// Spaces or tabs after "=" followed by CR, LF or CRLF form a soft break, and all
				// of it is dropped.
				while (j < in.length && (in[j] == ' ' || in[j] == '\t'))
					j++;
				if (j < in.length && (in[j] == '\r' || in[j] == '\n')) {
					if (in[j] == '\r' && j + 1 < in.length && in[j + 1] == '\n')
						j++;
					i = j;
					continue;
				}
				// "=41" gives 'A', with hex digits of either case; an "=" without two hex digits
				// after it is kept as a literal byte.
				if (i + 2 < in.length) {
					int h = Character.digit((char) in[i + 1], 16), l = Character.digit((char) in[i + 2], 16);
					if (h >= 0 && l >= 0) {
						b[0] = (byte) (h * 16 + l);
						bb.add(b, 0, 1);
						i += 2;
						continue;
					}
				}
			}
			bb.add(in, i, 1);
		}
		return bb.getBuffer();
	}
}
