package com.dorvetix.util;

import java.util.ArrayList;
import java.util.Hashtable;

// one element of a file read by ConfParam
public class Param {
	public String ElementName = "";
	public String ParamValue = "";
	public ArrayList alSubParam = new ArrayList();
	public Hashtable hsAttribute = new Hashtable();

	// null when absent
	public String getAttribte(String name) {
		return (String) hsAttribute.get(name);
	}
}
