/* Host stand-in (see README, stubs/): a listener of the embedded browser. */
package com.ibm.rcp.ui.browser;

public interface EmbeddedBrowserDocumentCompleteListener {

	void changed(EmbeddedBrowserDocumentCompleteEvent event);
}
