/*
 * Extends the SAX 1 document handler with startDocument and startElement overloads that each take
 * a Writer and return a Writer.
 */
package com.dorvetix.xml.sax;

import java.io.Writer;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

public interface DocumentHandler extends org.xml.sax.DocumentHandler {

	public Writer startDocument(Writer out) throws SAXException;

	public Writer startElement(String name, AttributeList atts, Writer out)
			throws SAXException;
}
