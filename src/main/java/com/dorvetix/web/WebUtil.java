/*
 * Two static path lookups for a servlet request; both return an empty string without reading the
 * request or response.
 */
package com.dorvetix.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebUtil {
	public static String getTempPath(HttpServletRequest request,
			HttpServletResponse response) {
		return "";
	}

	public static String getHrefTempPath(HttpServletRequest request,
			HttpServletResponse response) {
		return "";
	}
}
