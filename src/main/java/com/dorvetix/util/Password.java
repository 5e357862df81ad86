/*
 * Turns a password into lowercase hex of its UTF-8 bytes and back, which is the form the account
 * files store; for example, "ab" encodes as "6162".
 */
package com.dorvetix.util;

// how passwords are kept in the account files: hex of the UTF-8 bytes
public class Password {
	public static String encode(String s) {
		if (s == null)
			return "";
		try {
			byte[] bs = s.getBytes("UTF-8");
			StringBuffer sb = new StringBuffer();
			// The mask after the shift keeps a negative byte's high nibble in 0..15, so byte 0xC3
			// gives 'c' and then '3'.
			for (int i = 0; i < bs.length; i++)
				sb.append(Character.forDigit((bs[i] >> 4) & 15, 16)).append(Character.forDigit(bs[i] & 15, 16));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String decode(String s) {
		if (s == null)
			return "";
		// An odd-length or non-hex value is returned as it is, so text that was never encoded
		// passes through.
		if (s.length() % 2 != 0)
			return s;
		try {
			byte[] bs = new byte[s.length() / 2];
			for (int i = 0; i < bs.length; i++) {
				int h = Character.digit(s.charAt(2 * i), 16), l = Character.digit(s.charAt(2 * i + 1), 16);
				if (h < 0 || l < 0)
					return s;
				bs[i] = (byte) (h * 16 + l);
			}
			return new String(bs, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
