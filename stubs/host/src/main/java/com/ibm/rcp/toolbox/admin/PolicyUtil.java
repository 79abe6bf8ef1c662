/* Host stand-in (see README, stubs/): the administrator's toolbox settings. */
package com.ibm.rcp.toolbox.admin;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class PolicyUtil {

	public static final String NODE = "com.ibm.rcp.toolbox.admin"; //$NON-NLS-1$
	public static final String CATEGORIES = "catalogCategoriesToInstall"; //$NON-NLS-1$
	static final String CATEGORIES_SHUTDOWN_VALUE = "catalogCategoriesToInstallShutdownValue"; //$NON-NLS-1$

	public static IEclipsePreferences getAdminPreferences() {
		return InstanceScope.INSTANCE.getNode(NODE);
	}

	/** The categories whose tools the administrator installs for everyone, comma-separated. */
	public static String getCatalogManagedCategories() {
		return getAdminPreferences().get(CATEGORIES, ""); //$NON-NLS-1$
	}

	public static void setPolicyControlledWidgetUrls(String urls) {
		getAdminPreferences().put("policyControlledWidgetUrls", urls); //$NON-NLS-1$
	}

	/** True when the categories differ from those stored when the host last exited. */
	public static boolean hasCategoriesChanged() {
		IEclipsePreferences prefs = getAdminPreferences();
		return !prefs.get(CATEGORIES, "").equals(prefs.get(CATEGORIES_SHUTDOWN_VALUE, "")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
