/*
 * Checks the web-admin plug-in's message lookup and what stopping its bundle writes to the admin
 * preferences. The first test compares a formatted message with a raw bundle entry; the second
 * stops and restarts the live bundle around one preference check.
 */
package com.ibm.rcp.toolbox.web.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rcp.toolbox.admin.PolicyUtil;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** The plug-in's texts and its life cycle. */
public class ActivatorTest {

	@Test
	public void resourceStringsResolveAndFormat() {
		assertEquals("The toolbox could not get the tool lists from the web catalog at http://x.", //$NON-NLS-1$
				Activator.getResourceString("update.fail.err.getting.docs", new String[] { "http://x" })); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Could not get the tool descriptor at {0}.", //$NON-NLS-1$
				Activator.getLogger().getResourceBundle().getString("err.could.not.get.tool.descriptor")); //$NON-NLS-1$
	}

	@Test
	public void stopStoresTheCatalogUrl() throws Exception {
		String url = CatalogTestSupport.useCatalog();
		// Removing the key first means the check below passes only if stopping the bundle writes
		// it again.
		PolicyUtil.getAdminPreferences().remove("webCatalogUrlShutdownValue"); //$NON-NLS-1$
		Bundle bundle = Activator.getDefault().getBundle();
		bundle.stop();
		assertEquals(url, PolicyUtil.getAdminPreferences().get("webCatalogUrlShutdownValue", null)); //$NON-NLS-1$
		// Restarting leaves the plug-in running for the tests that follow.
		bundle.start();
	}
}
