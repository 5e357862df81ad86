package com.dorvetix.util;

public class StringUtil {
	// strips every char of strip from both ends of s
	public static String supertrim(String s, String strip) {
		if (s == null)
			return null;
		int b = 0, e = s.length();
		while (b < e && strip.indexOf(s.charAt(b)) >= 0)
			b++;
		while (e > b && strip.indexOf(s.charAt(e - 1)) >= 0)
			e--;
		return s.substring(b, e);
	}
}
