package com.ibm.rcp.toolbox.web.admin;

import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.ui.launcher.SwitcherService;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The activator controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.rcp.toolbox.web.admin"; //$NON-NLS-1$
	
	/** Logger for this plugin */
	private static Logger _logger = null;

	// The shared instance
	private static Activator plugin;

	private ResourceBundle resourceBundle;
	private BundleContext context;
	private ServiceTracker switcherServiceTracker;

	/**
	 * The constructor
	 */
	public Activator() {
		// The shared instance is set at construction, so getDefault works before start has run.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// The context is kept before super.start because getResourceBundle and getSwitcherService
		// both read it. Until start runs, both see a null context.
		this.context = context;
		super.start(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// set the webCatalogUrlShutdownValue to that of webCatalogUrl on shutdown
		IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
		// On shutdown the current webCatalogUrl is copied to webCatalogUrlShutdownValue. A missing
		// webCatalogUrl stores an empty string.
		prefs.put(WebCatalogUtils.CATALOG_URL_SHUTDOWN_VALUE, prefs.get(WebCatalogUtils.CATALOG_URL, "")); //$NON-NLS-1$
		// From here on getDefault returns null. getResourceString dereferences getDefault, so it
		// must not be called after stop.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}
	
	/**
	 * Returns the string from the plugin's resource bundle, or 'key' if not
	 * found.
	 */
	public static String getResourceString(String key) {
		ResourceBundle bundle = Activator.getDefault().getResourceBundle();
		try {
			// A null bundle or a missing key yields the key itself, so callers get text back
			// instead of an exception.
			return (bundle != null) ? bundle.getString(key) : key;
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Returns a formatted string from the plugin's resource bundle, or 'key' if
	 * not found.
	 */
	public static String getResourceString(String key, String[] arguments) {
		String strResult = getResourceString(key);
		// The pattern is the resolved text, or the key when that is missing. For example, "Failed
		// {0}" with {"x"} gives "Failed x". Single quotes in the text act as MessageFormat
		// escapes.
		MessageFormat formatter = new MessageFormat(strResult);
		strResult = formatter.format(arguments);
		return strResult;
	}

	/**
	 * Accessor to the resource bundle
	 * 
	 * @return The current resource bundle
	 */

	public ResourceBundle getResourceBundle() {
		// The bundle is loaded lazily. While context is null it stays null and is retried on the
		// next call.
		if (resourceBundle == null && context != null) {
			Bundle bundle = context.getBundle();
			if (bundle != null) {
				resourceBundle = Platform.getResourceBundle(bundle);
			}
		}
		return resourceBundle;
	}

	/**
	 * Get the SwitcherService
	 * 
	 * @return a SwitcherService instance
	 */
	public SwitcherService getSwitcherService() {
		// The tracker is created and opened on the first call and reused after that. getService
		// gives null while no SwitcherService is registered.
		if (switcherServiceTracker == null) {
			switcherServiceTracker = new ServiceTracker(context,
					SwitcherService.class.getName(), null);
			switcherServiceTracker.open();
		}
		if (switcherServiceTracker != null) {
			return (SwitcherService) switcherServiceTracker.getService();
		}
		return null;
	}
	
	public static Logger getLogger() {
		if (_logger == null) {
			// The resource bundle name works out to "com.ibm.rcp.toolbox.web.admin.admin".
			_logger = Logger.getLogger(Activator.class.getPackage().getName(), 
					PLUGIN_ID + ".admin");  //$NON-NLS-1$
		}
		return _logger;
	}
}
