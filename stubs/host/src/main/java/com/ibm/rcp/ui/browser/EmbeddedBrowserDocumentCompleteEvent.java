/* Host stand-in (see README, stubs/): an event of the embedded browser. */
package com.ibm.rcp.ui.browser;

import org.w3c.dom.html.HTMLDocument;

public class EmbeddedBrowserDocumentCompleteEvent {

	private final HTMLDocument document;

	public EmbeddedBrowserDocumentCompleteEvent(HTMLDocument document) {
		this.document = document;
	}

	public HTMLDocument getHTMLDocument() {
		return document;
	}
}
