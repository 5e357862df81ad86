/*
 * Pair of strings, mbtype and mbtype_id, both starting empty.
 */
package com.dorvetix.web;

public class MbType {

	public String mbtype = "";
	public String mbtype_id = "";
}
