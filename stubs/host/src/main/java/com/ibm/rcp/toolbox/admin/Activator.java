/* Host stand-in (see README, stubs/): the toolbox host bundle; on exit it remembers the categories and saves the admin settings. */
package com.ibm.rcp.toolbox.admin;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	private static Activator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
		prefs.put(PolicyUtil.CATEGORIES_SHUTDOWN_VALUE, PolicyUtil.getCatalogManagedCategories());
		prefs.flush();
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}
}
