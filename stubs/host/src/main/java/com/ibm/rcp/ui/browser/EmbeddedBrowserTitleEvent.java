/* Host stand-in (see README, stubs/): an event of the embedded browser. */
package com.ibm.rcp.ui.browser;

public class EmbeddedBrowserTitleEvent {

	private final String title;

	public EmbeddedBrowserTitleEvent(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
