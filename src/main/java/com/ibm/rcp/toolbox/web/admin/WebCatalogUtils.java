package com.ibm.rcp.toolbox.web.admin;

import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.rcp.toolbox.internal.util.FragmentUtils;
import com.ibm.rcp.ui.launcher.SwitcherService;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Utility class for getting and setting various web catalog preferences and generally useful
 * methods
 */
public class WebCatalogUtils {

    /**
     * Preference keys in the admin preferences. Renaming one orphans values already stored under
     * the old key.
     */
    public static final String CATALOG_URL = "webCatalogUrl"; //$NON-NLS-1$
    public static final String CATALOG_URL_SHUTDOWN_VALUE = "webCatalogUrlShutdownValue"; //$NON-NLS-1$
    public static final String CATALOG_URL_DEFAULT_VAL = ""; //$NON-NLS-1$
    public static final String CATALOG_PUBLISH_URL = "webCatalogPublishUrl"; //$NON-NLS-1$
    /**
     * URL templates. "<server.url>" is replaced by the decoded server URL, and "<categories>" is
     * filled in by getListOfToolsToInstall.
     */
    public static final String CATALOG_PUBLISH_URL_DEFAULT_VAL =
            "<server.url>/assetSubmission.xsp?action=createDocument"; //$NON-NLS-1$
    public static final String CATALOG_GET_CATEGORIES_URL = "webCatalogGetCategoriesUrl"; //$NON-NLS-1$
    public static final String CATALOG_GET_CATEGORIES_URL_DEFAULT_VAL =
            "<server.url>/getCategoriesFeed?openAgent"; //$NON-NLS-1$
    public static final String CATALOG_GET_WIDGETS_URL = "webCatalogGetWidgetsUrl"; //$NON-NLS-1$
    public static final String CATALOG_GET_WIDGETS_URL_DEFAULT_VAL =
            "<server.url>/getWidgetFeed?openAgent&categories=<categories>"; //$NON-NLS-1$
    /**
     * The key string is kept as stored so saved settings still resolve.
     */
    public static final String CATALOG_UPDATE_INTERVAL = "webCatalogUpdateIterval"; //$NON-NLS-1$
    /**
     * Hours, not milliseconds; see getWebCatalogServerUpdateIntervalInMilSec.
     */
    public static final long CATALOG_UPDATE_INTERVAL_DEFAULT_VAL = 24l; // hours
    public static final String CATALOG_LAST_RUN_UPDATE = "webCatalogLastRunUpdate"; //$NON-NLS-1$
    public static final String PLATFORM_TARGET_PREF = "platformTarget"; //$NON-NLS-1$
    public static final String PLATFORM_TARGET_PREF_DEFAULT_VAL = ""; //$NON-NLS-1$

    /**
     * Get the server url of the web catalog specified by the administrator in the Toolbox
     * administration preferences
     * 
     * @return the server url
     */
    public static String getWebCatalogServerUrl() {
        // default for the server url value
        String webCatalogUrl = PolicyUtil.getAdminPreferences().get(CATALOG_URL,
                CATALOG_URL_DEFAULT_VAL);
        try {
            // The stored value may be percent-encoded. Decoding also turns '+' into a space.
            webCatalogUrl = URLDecoder.decode(webCatalogUrl, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return webCatalogUrl;
    }

    /**
     * Check if the current value of the catalog url is different from the one saved at shutdown
     * time, that is the last value of the catalog url picked up by Toolbox
     * 
     * @return <code>true</code> if the two values are different, <code>false</code> if they are
     *         equal
     */
    public static boolean hasWebCatalogServerUrlChanged() {
        IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
        String catalogUrl = prefs.get(CATALOG_URL, CATALOG_URL_DEFAULT_VAL);
        String shutdownCatalogUrl =
                prefs.get(CATALOG_URL_SHUTDOWN_VALUE, CATALOG_URL_DEFAULT_VAL);

        // A missing shutdown value reads as the empty default, so any non-empty URL counts as
        // changed. Case is ignored.
        return !catalogUrl.equalsIgnoreCase(shutdownCatalogUrl);
    }

    /**
     * Get the server url string containing all the categories of the web catalog
     * 
     * @return the server url string containing all the categories
     */
    public static String getWebCatalogServerCategoriesUrl() {
        // default for the category server url value
        String webCatalogGetCategoriesUrl = PolicyUtil.getAdminPreferences().get(
                CATALOG_GET_CATEGORIES_URL, CATALOG_GET_CATEGORIES_URL_DEFAULT_VAL);

        // substitute in the server name in the category url template
        String serverUrl = getWebCatalogServerUrl();
        // Order matters: substitute the server, append the platform target, then decode the whole
        // URL.
        webCatalogGetCategoriesUrl =
                webCatalogGetCategoriesUrl.replace("<server.url>", serverUrl); //$NON-NLS-1$

        webCatalogGetCategoriesUrl = addPlatformTargetToUrl(webCatalogGetCategoriesUrl);

        try {
            webCatalogGetCategoriesUrl = URLDecoder.decode(webCatalogGetCategoriesUrl, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return webCatalogGetCategoriesUrl;
    }

    /**
     * Get the server url string containing a list of all the tool descriptors (widgets) between a
     * set of categores to retrieve in the web catalog.
     * 
     * @return the server url string containing all the tool descriptors between the given
     *         categories
     */
    public static String getWebCatalogServerWidgetsUrl() {
        // default for the category server url value
        String webCatalogGetWidgetsUrl = PolicyUtil.getAdminPreferences().get(
                CATALOG_GET_WIDGETS_URL, CATALOG_GET_WIDGETS_URL_DEFAULT_VAL);

        // substitute in the server name in the category url template
        String serverUrl = getWebCatalogServerUrl();
        // "<categories>" is left in place for the caller to fill.
        webCatalogGetWidgetsUrl = webCatalogGetWidgetsUrl.replace("<server.url>", serverUrl); //$NON-NLS-1$

        webCatalogGetWidgetsUrl = addPlatformTargetToUrl(webCatalogGetWidgetsUrl);

        try {
            webCatalogGetWidgetsUrl = URLDecoder.decode(webCatalogGetWidgetsUrl, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return webCatalogGetWidgetsUrl;
    }

    /**
     * Get the server url string to be used by an tool when publishing to the web catalog
     * 
     * @return the server url string containing all the publish url
     */
    public static String getWebCatalogServerPublishUrl() {
        // default for the category server url value
        String webCatalogPublishUrl = PolicyUtil.getAdminPreferences().get(CATALOG_PUBLISH_URL,
                CATALOG_PUBLISH_URL_DEFAULT_VAL);

        // substitute in the server name in the category url template
        String serverUrl = getWebCatalogServerUrl();
        // Unlike the feed URLs, the publish URL gets no platform target.
        webCatalogPublishUrl = webCatalogPublishUrl.replace("<server.url>", serverUrl); //$NON-NLS-1$

        try {
            webCatalogPublishUrl = URLDecoder.decode(webCatalogPublishUrl, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return webCatalogPublishUrl;

    }

    /**
     * Remember if the catalog supports publishing
     * 
     * @param canPublish
     *            true if users can publish
     */
    public static void setWebCatalogServerPublishSupported(boolean canPublish) {
        IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
        // Defaults to false when never set.
        prefs.putBoolean("toolboxcatalogAllowsPublish", canPublish); //$NON-NLS-1$

    }

    /**
     * Returns true if users are allowed to publish to this catalog
     */
    public static boolean getWebCatalogServerPublishSupported() {
        IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
        return prefs.getBoolean("toolboxcatalogAllowsPublish", false); //$NON-NLS-1$
    }

    /**
     * Gets the interval, in hours, at which the web catalog to be updated
     * 
     * @return the interval, in hours, at which the web catalog to be updated
     */
    public static long getWebCatalogServerUpdateInterval() {
        return PolicyUtil.getAdminPreferences().getLong(CATALOG_UPDATE_INTERVAL,
                CATALOG_UPDATE_INTERVAL_DEFAULT_VAL);
    }

    /**
     * Gets the interval, in milliseconds, at which the web catalog to be updated
     * 
     * @return the interval, in milliseconds, at which the web catalog to be updated. An interval
     *         of 0 hours gives 86400000 milliseconds (that is 24 hours)
     */
    public static long getWebCatalogServerUpdateIntervalInMilSec() {
        // Example: 0 gives 86,400,000 ms (24 h), and 6 gives 6 * 3,600,000 = 21,600,000 ms.
        long intervalInHours = getWebCatalogServerUpdateInterval();
        if (intervalInHours == 0)
            return (86400l * 1000l); // every 24 hours
        else
            return (intervalInHours * 3600l * 1000l);
    }

    /**
     * Gets the last date when the update job has run
     * 
     * @return the last date when the update job has run
     */
    public static long getWebCatalogServerLastUpdate() {
        // 0 means the update job has never recorded a run.
        return PolicyUtil.getAdminPreferences().getLong(CATALOG_LAST_RUN_UPDATE, 0);
    }

    /**
     * Sets the last date when the update job has run
     * 
     * @param lastUpdateDate
     *            the last date when the update job has run
     */
    public static void setWebCatalogServerLastUpdate(long lastUpdateDate) {
        PolicyUtil.getAdminPreferences().putLong(CATALOG_LAST_RUN_UPDATE, lastUpdateDate);
    }

    /**
     * Helper method for the web catalog provider. Encapsulates getting tool descriptors of all
     * selected categories in one shot.
     * 
     * @param categories
     *            The selected categories
     * @param showErrors
     *            passed on to the job retrieving the tool descriptors
     * @return Array of tool descriptors coming from the web catalog
     */
    public static ToolDescriptor[] getListOfToolsToInstall(String[] categories, boolean showErrors) {

        // Every category gets a trailing comma, so {"a", "b"} becomes "a,b," before URL-encoding.
        // An empty array gives an empty list.
        StringBuffer categoryList = new StringBuffer();

        for (int i = 0; i < categories.length; i++) {
            categoryList.append(categories[i] + ","); //$NON-NLS-1$
        }

        String urlToCall = getWebCatalogServerWidgetsUrl();
        urlToCall =
                urlToCall.replace("<categories>", FragmentUtils.urlEncode(categoryList.toString())); //$NON-NLS-1$

        WebCatalogGetToolDescriptorsJob webCatalogGetDescriptorsJob =
                new WebCatalogGetToolDescriptorsJob(Activator.getResourceString("get.tool.desc.job"), //$NON-NLS-1$
                        urlToCall, true, showErrors);

        // join blocks the caller until the job ends, so do not call this on the UI thread while
        // the job needs it.
        webCatalogGetDescriptorsJob.schedule();
        try {
            webCatalogGetDescriptorsJob.join();

            // an error occured while trying to retrieve tool descriptors...
            if (webCatalogGetDescriptorsJob.getResult().getCode() != IStatus.OK) {
                // report failure
                return null;
            }
        } catch (InterruptedException e) {
            // After an interrupt the result is not checked, and whatever descriptors the job holds
            // are returned.
            e.printStackTrace();
        }

        return webCatalogGetDescriptorsJob.getToolDescriptors();
    }

    /**
     * Gets current platform target.
     * 
     * @return platform target
     */
    public static String getPlatformTarget() {
        return PolicyUtil.getAdminPreferences().get(PLATFORM_TARGET_PREF,
                PLATFORM_TARGET_PREF_DEFAULT_VAL);
    }

    /**
     * Gets tool descriptor from given URL. Waits for the retrieving job to complete.
     * 
     * @return first tool descriptor retrieved from the given URL
     */
    public static ToolDescriptor getToolDescriptor(String toolDescriptorUrl) {
        return getToolDescriptor(toolDescriptorUrl, true);
    }

    /**
     * Gets tool descriptor from given URL. Waits for the retrieving job to complete.
     * 
     * @param showErrors
     *            passed on to the job retrieving the tool descriptors
     * @return first tool descriptor retrieved from the given URL, or null if none
     */
    public static ToolDescriptor getToolDescriptor(String toolDescriptorUrl, boolean showErrors) {
        // Only the first descriptor is used. Its uri is replaced by the URL that was requested.
        ToolDescriptor toolDescriptor = null;

        WebCatalogGetToolDescriptorsJob webCatalogGetDescriptorsJob =
                new WebCatalogGetToolDescriptorsJob(Activator.getResourceString("get.tool.desc.job"), //$NON-NLS-1$
                        toolDescriptorUrl, false, showErrors);

        webCatalogGetDescriptorsJob.schedule();

        try {
            webCatalogGetDescriptorsJob.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ToolDescriptor[] toolDescriptors = webCatalogGetDescriptorsJob.getToolDescriptors();

        if (toolDescriptors.length > 0) {
            toolDescriptor = toolDescriptors[0];
            try {
                toolDescriptor.uri = new URI(toolDescriptorUrl);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        // an error occured while trying to retrieve tool descriptors...
        else {
            Activator.getLogger().logp(Level.SEVERE, WebCatalogUtils.class.getName(),
                    "getToolDescriptor", "err.could.not.get.tool.descriptor", //$NON-NLS-1$ //$NON-NLS-2$
                    new String[] { toolDescriptorUrl });
        }

        return toolDescriptor;
    }

    /**
     * Appends "&Target=<target>" when a platform target is set. Example: "x?openAgent" with target
     * "abc" becomes "x?openAgent&Target=abc". It assumes a query string already exists, and it
     * skips URLs that already contain "&Target" (case-sensitive).
     */
    private static String addPlatformTargetToUrl(String url) {
        if (url == null || url.length() == 0)
            return url;
        if (url.contains("&Target")) //$NON-NLS-1$
        {
            return url;
        }
        else {
            String platformTarget = getPlatformTarget();
            if (platformTarget != null && platformTarget.length() > 0) {

                url = url + "&Target=" + platformTarget; //$NON-NLS-1$
            }
        }
        return url;
    }

    /**
     * Get the window to open catalog and publish in it
     * 
     * @return the window
     */
    public static IWorkbenchWindow getPrimaryWorkbenchWindow() {
        // Prefers the switcher's default window and otherwise uses the active workbench window.
        // May be null.
        IWorkbenchWindow result = null;
        SwitcherService switcherService = Activator.getDefault().getSwitcherService();
        if (switcherService != null) {
            result = switcherService.getDefaultWindow();
        }
        else {
            result = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        }
        return result;

    }
}
