/*
 * Stand-in for the SDX document class, which no registry serves: it only holds the content that
 * the lots hand it (a DOM, or a stream of the document's bytes). Members are those the callers use.
 */
package fr.quanenix.culture.sdx.document;

import java.io.InputStream;

import org.w3c.dom.Document;

public class XMLDocument {

	private Document dom;

	private InputStream stream;

	public XMLDocument() {
	}

	public void setContent(Document dom) {
		this.dom = dom;
	}

	public void setContent(InputStream stream) {
		this.stream = stream;
	}
}
