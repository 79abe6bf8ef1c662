/*
 * Checks what a catalog update installs and records: the tools of the admin and user categories,
 * the refresh of user-installed tools, and the error shown when the catalog cannot be reached.
 * After each test the category keys are removed and the catalog URL is reset to the local server.
 */
package com.ibm.rcp.toolbox.web.admin;

import static com.ibm.rcp.toolbox.web.admin.CatalogTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.rcp.toolbox.internal.management.FragmentManagement;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

/** The catalog update, scheduled or run now. */
public class UpdateTest {

	private final IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();

	@AfterEach
	public void reset() throws Exception {
		prefs.remove("catalogCategoriesToInstall"); //$NON-NLS-1$
		prefs.remove("userCatalogCategoriesToInstall"); //$NON-NLS-1$
		useCatalog();
	}

	@Test
	public void adminAndUserCategoriesAreImported() throws Exception {
		useCatalog();
		// Set to false here so that the closing wait shows the provider reporting publishing as
		// allowed after the update.
		prefs.putBoolean("toolboxcatalogAllowsPublish", false); //$NON-NLS-1$
		prefs.put("catalogCategoriesToInstall", "A"); //$NON-NLS-1$ //$NON-NLS-2$
		prefs.put("userCatalogCategoriesToInstall", "B"); //$NON-NLS-1$ //$NON-NLS-2$
		awaitUpdates();
		// Both categories install into catalog.push. Only the admin category's tools become policy
		// controlled, in order and joined by commas.
		assertEquals(Set.of(toolUrl("A/a1"), toolUrl("A/a2"), toolUrl("B/b1")), Set.copyOf(installed("catalog.push"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(toolUrl("A/a1") + "," + toolUrl("A/a2"), prefs.get("policyControlledWidgetUrls", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		await(provider::allowsPublish);
	}

	@Test
	public void userCatalogToolsAreRefreshed() throws Exception {
		useCatalog();
		ToolDescriptor kept = new ToolDescriptor();
		kept.uri = new URI(toolUrl("A/a1")); //$NON-NLS-1$
		ToolDescriptor gone = new ToolDescriptor();
		// A tool the server does not hold, which the refresh should drop.
		gone.uri = new URI(toolUrl("A/gone")); //$NON-NLS-1$
		FragmentManagement.importConfigurations(new ToolDescriptor[] { kept, gone }, provider.getIndentifier(), "user.catalog"); //$NON-NLS-1$
		// After this update, only the tool still on the server remains, and its stored entry holds
		// the title a1.
		provider.runUpdate(0, false);
		awaitUpdates();
		assertEquals(List.of(toolUrl("A/a1")), installed("user.catalog")); //$NON-NLS-1$ //$NON-NLS-2$
		Preferences tools = prefs.node("tools/" + provider.getIndentifier() + "|user.catalog"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("a1", tools.get(tools.keys()[0], null)); //$NON-NLS-1$
	}

	@Test
	public void failingUpdateReportsTheCatalogUrl() throws Exception {
		useCatalog();
		String dead = deadUrl();
		prefs.put("catalogCategoriesToInstall", "A"); //$NON-NLS-1$ //$NON-NLS-2$
		awaitUpdates();
		prefs.put("webCatalogUrl", dead); //$NON-NLS-1$
		awaitUpdates();
		// The scheduled update's failure is shown on the first window's status line, which must
		// mention the unreachable URL.
		await(() -> ui(() -> text(((WorkbenchWindow) PlatformUI.getWorkbench().getWorkbenchWindows()[0])
				.getStatusLineManager().getControl())).contains(dead));

		// When the update is run on demand, the failure is shown in a dialog whose labels must
		// mention the URL.
		provider.runUpdate();
		assertTrue(awaitShellAndClose(Activator.getResourceString("update.err.dialog.title")).contains(dead)); //$NON-NLS-1$
	}
}
