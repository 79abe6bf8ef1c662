/* Host stand-in (see README, stubs/): hands URLs to the system's default browser. */
package com.ibm.rcp.ui.browser.launcher;

import java.util.logging.Logger;

import org.eclipse.swt.program.Program;

public class BrowserLauncher {

	private static final Logger _logger = Logger.getLogger(BrowserLauncher.class.getName());
	private static BrowserLauncher launcher;

	public static synchronized BrowserLauncher getLauncher() {
		if (launcher == null) {
			launcher = new BrowserLauncher();
		}
		return launcher;
	}

	public void launchURLasDefault(String url) {
		boolean launched = Program.launch(url);
		_logger.info((launched ? "Opened in the system browser: " : "No system browser took: ") + url); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
