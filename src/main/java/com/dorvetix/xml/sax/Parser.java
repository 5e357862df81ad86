/*
 * Extends the SAX 1 parser with a setter that accepts this package's Writer-taking document
 * handler.
 */
package com.dorvetix.xml.sax;

public interface Parser extends org.xml.sax.Parser {

	public void setDocumentHandler(DocumentHandler handler);
}
