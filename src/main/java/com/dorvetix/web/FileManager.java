package com.dorvetix.web;

/**
 * The net disk (com.dorvetix.oa.file). MailMain.init calls init before the server paths are
 * known; each user's file tree is read from <user>/file/fileset.xml when it is used, so there is
 * nothing to set up at start.
 */
public class FileManager {
	public static void init() {
	}
}
