/* Host stand-in (see README, stubs/): the base class of the toolbox's catalog providers. */
package com.ibm.rcp.toolbox.admin;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Subclasses supply every catalog operation; only the preferences lookup and the window lookup
 * have bodies here, and both read the admin node or the running workbench.
 */
public abstract class CatalogProvider {

	/** The admin preferences the provider keeps its settings in. */
	public IEclipsePreferences getPreferences() {
		return PolicyUtil.getAdminPreferences();
	}

	/** The active window, else the first one; null when no window is open. */
	public IWorkbenchWindow getCatalogWindow() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window == null && workbench.getWorkbenchWindowCount() > 0) {
			window = workbench.getWorkbenchWindows()[0];
		}
		return window;
	}

	public abstract Map earlyPerspectiveStartup();

	public abstract String getIndentifier();

	public abstract GetCatalogCategoriesJob getGetCatalogCategoriesJob();

	public abstract IPreferencePageDelegate getPreferencePageDelegate(PreferencePage preferencePage);

	public abstract IPreferenceChangeDelegate getPreferenceChangeDelegate();

	public abstract void initializeDefaultPreferences(IPreferenceStore store);

	public abstract boolean isConfigured();

	public abstract void publishToCatalog(String title, String description, File imageFile, File xmlFile, int type);

	public abstract void runUpdate(long delay, boolean showResultDialog);

	public abstract void runUpdate();

	public abstract URI convertUri(URI uri, String filterString);

	public abstract ToolDescriptor getToolDescriptor(URI uri);

	public abstract boolean isURLFromCatalog(String url);

	public abstract boolean allowsPublish();

	public abstract void openCatalog(IWorkbenchPage page);
}
