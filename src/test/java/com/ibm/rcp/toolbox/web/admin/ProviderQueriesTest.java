/*
 * Checks two provider queries against the admin preferences: whether both the catalog URL and the
 * tool-feed URL are set, and whether a URL belongs to the catalog. The identifier is the decimal
 * hash code of the catalog URL.
 */
package com.ibm.rcp.toolbox.web.admin;

import static com.ibm.rcp.toolbox.web.admin.CatalogTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rcp.toolbox.admin.PolicyUtil;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.jupiter.api.Test;

/** The queries the host makes of the provider. */
public class ProviderQueriesTest {

	private final IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();

	@Test
	public void configuredOnlyWithServerAndFeedUrls() throws Exception {
		String url = useCatalog();
		assertTrue(provider.isConfigured());
		prefs.put("webCatalogGetWidgetsUrl", ""); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(provider.isConfigured());
		prefs.remove("webCatalogGetWidgetsUrl"); //$NON-NLS-1$
		prefs.put("webCatalogUrl", ""); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(provider.isConfigured());
		assertEquals("0", provider.getIndentifier()); //$NON-NLS-1$
		// Restores the catalog URL before the identifier is compared with its hash.
		useCatalog();
		assertEquals(Integer.toString(url.hashCode()), provider.getIndentifier());
	}

	@Test
	public void urlsOfTheCatalog() throws Exception {
		String url = useCatalog();
		// The match ignores case: the upper-cased catalog URL still counts as the catalog's.
		assertTrue(provider.isURLFromCatalog(url.toUpperCase() + "/A/a1/extension.xml?open")); //$NON-NLS-1$
		assertFalse(provider.isURLFromCatalog("http://elsewhere.invalid/A/a1/extension.xml?open")); //$NON-NLS-1$
	}
}
