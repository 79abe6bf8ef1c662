/*
 * Supplies the web catalog back end to the toolbox. At startup it schedules a recurring catalog
 * update job and a delayed pallete store initialisation. It reports configuration and identity
 * from the catalog server URL preference. It opens either the catalog or a publish form in a
 * browser. getUpdateJob returns null until earlyPerspectiveStartup has run, because the recurring
 * job is only assigned there, and the preference change delegate relies on that job existing. The
 * job's done listener stores each finish time, which getStartTimeForUpdateJob reads on the next
 * startup. publishToCatalog reads the XML file, opens a perspective and browser, and fills the
 * form from a listener that removes itself once filling succeeds.
 */
package com.ibm.rcp.toolbox.web.admin;

import com.ibm.rcp.managedsettings.ManagedSettings;
import com.ibm.rcp.toolbox.admin.CatalogProvider;
import com.ibm.rcp.toolbox.admin.GetCatalogCategoriesJob;
import com.ibm.rcp.toolbox.admin.IPreferenceChangeDelegate;
import com.ibm.rcp.toolbox.admin.IPreferencePageDelegate;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.admin.ProviderUtils;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.rcp.toolbox.internal.stores.PalleteStore;
import com.ibm.rcp.toolbox.internal.util.FragmentUtils;
import com.ibm.rcp.ui.browser.BrowserFactory;
import com.ibm.rcp.ui.browser.EmbeddedBrowser;
import com.ibm.rcp.ui.browser.EmbeddedBrowserDocumentCompleteEvent;
import com.ibm.rcp.ui.browser.EmbeddedBrowserDocumentCompleteListener;
import com.ibm.rcp.ui.browser.EmbeddedBrowserTitleEvent;
import com.ibm.rcp.ui.browser.EmbeddedBrowserTitleListener;
import com.ibm.rcp.ui.browser.launcher.BrowserLauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;
import org.w3c.dom.html.HTMLDocument;

/**
 * Implementation of the Toolbox catalog provider extension point for the web version
 * of the catalog.
 */
public class WebCatalogProvider extends CatalogProvider {

    /**
     * Used both as the "ID" entry of the config map and as the view id passed to
     * BrowserFactory.launch, so the publish browser is its own view, separate from
     * "browser.catalog".
     */
    private static final String PUBLISH_BROWSER_VIEW_ID = "web.catalog.publish";
    /**
     * This perspective is shown in the catalog window before the publish browser is launched into
     * its page.
     */
    private static final String PUBLISH_BROWSER_PERSPECTIVE_ID =
            "com.ibm.rcp.toolbox.web.admin.ui.WebCatalogPerspective";

    /**
     * These ids are the keys of idToValueMap in publishToCatalog, matched against input elements
     * of the page served at the publish URL.
     */
    private static final String TITLE_ELEMENT_ID = "Title"; //$NON-NLS-1$
    private static final String DESCRIPTION_ELEMENT_ID = "Description"; //$NON-NLS-1$
    private static final String XML_DEFINITION_ELEMENT_ID = "fileUploadXMLText"; //$NON-NLS-1$
    private static final String IMAGE_ELEMENT_ID = "thumbnailUploadText"; //$NON-NLS-1$
    private static final String TYPE_ELEMENT_ID = "type"; //$NON-NLS-1$

    /**
     * Stays null until earlyPerspectiveStartup runs; the done listener reads this field to
     * reschedule the same job instance.
     */
    private UpdateJob recurringUpdateJob = null;
    /**
     * Created on the first request and reused afterwards, with each later request pointing it at
     * the new preference page.
     */
    private WebPreferencePageDelegate preferencePageDelegate;

    /**
     * Created lazily once per provider and registered with ManagedSettings in
     * initializeDefaultPreferences.
     */
    private WebPreferenceChangeDelegate preferenceChangeDelegate;

    private static final String CLASS_NAME = WebCatalogProvider.class.getName();
    private static final String PKG_NAME = WebCatalogProvider.class.getPackage().getName();

    private static final Logger _logger = Logger.getLogger(PKG_NAME);

    /**
     * Computes the first delay, builds a self-rescheduling update job and shortens the delay to
     * one minute when the catalog URL or categories changed since the last startup. It also queues
     * the pallete store creation and returns an empty map.
     */
    public Map earlyPerspectiveStartup() {
        long initialDelay = getStartTimeForUpdateJob();
        // runUpdate passes its showResultDialog argument in this same position, so the recurring
        // background run here uses false.
        recurringUpdateJob = new UpdateJob(Activator.getResourceString("update.job"), false); //$NON-NLS-1$
        recurringUpdateJob.addJobChangeListener(new IJobChangeListener() {

            public void aboutToRun(IJobChangeEvent event) {
                // Do nothing
            }

            public void awake(IJobChangeEvent event) {
                // Do nothing
            }

            // Runs after every completion of the recurring job, so the job repeats for the whole
            // session. The finish time is stored first, so a restart measures its delay from this
            // moment. The interval is reread on each pass, so a changed interval applies from the
            // next schedule.
            public void done(IJobChangeEvent event) {
                WebCatalogUtils.setWebCatalogServerLastUpdate(new Date().getTime());
                recurringUpdateJob.schedule(WebCatalogUtils.getWebCatalogServerUpdateIntervalInMilSec());
            }

            public void running(IJobChangeEvent event) {
                // Do nothing
            }

            public void scheduled(IJobChangeEvent event) {
                // Do nothing
            }

            public void sleeping(IJobChangeEvent event) {
                // Do nothing
            }

        });

        // Both checks run before the job is scheduled, so a change made between sessions forces an
        // early run.
        boolean changedCatalogURL = WebCatalogUtils.hasWebCatalogServerUrlChanged();
        boolean changedCategories = PolicyUtil.hasCategoriesChanged();

        if (changedCatalogURL) {
            // clear all URL's saved for the managed fragment...it is a new
            // catalog and the fragments were culled
            FragmentUtils.removeAllManagedUrls();
        }

        if (changedCatalogURL || changedCategories) {
            // if we changed either catalog url or categories to install,
            // run the update job as soon as we can
            Activator.getLogger().finest(
                    "The catalog url or the categories changed since last startup. " //$NON-NLS-1$
                            + "Need to run an update."); //$NON-NLS-1$
            // Overrides the computed delay. For example, with a 24-hour interval and a last run
            // one hour ago, the job starts after 60 s instead of about 23 h.
            initialDelay = 60000;
        }

        // run the update job after initialDelay
        recurringUpdateJob.schedule(initialDelay);

        // getInstance is called only for its effect of creating the store; the returned instance
        // is discarded.
        Job initPalleteStoreOnTimer = new Job("initPalleteStoreJob") { //$NON-NLS-1$

            protected IStatus run(IProgressMonitor monitor) {
                PalleteStore.getInstance();
                return Status.OK_STATUS;
            }
        };

        // Delay of 30 * 1000 = 30,000 ms, i.e. 30 seconds after this method runs.
        initPalleteStoreOnTimer.schedule(30 * 1000);

        // Nothing is ever added to this map.
        return new HashMap();
    }

    /**
     * Returns the remaining part of the interval since the last stored run, with a floor of one
     * minute. With a 24 h interval (86,400,000 ms) and a run 20 h ago (72,000,000 ms), it gives
     * 14,400,000 ms (4 h). A run 30 h ago gives a negative value, which is raised to 60,000. With
     * no stored run (0), it waits one full interval.
     */
    private long getStartTimeForUpdateJob() {
        long startTime = 0L;

        long updateInterval = WebCatalogUtils.getWebCatalogServerUpdateIntervalInMilSec();
        long lastUpdate = WebCatalogUtils.getWebCatalogServerLastUpdate();

        if (lastUpdate == 0) {
            // first time we have run
            startTime = updateInterval;
        }
        else {
            long currentTime = new Date().getTime();
            long timeSinceLastUpdate = (currentTime - lastUpdate);

            startTime = updateInterval - timeSinceLastUpdate;

            if (startTime < 60000) {
                startTime = 60000; // Just run in a minute because we missed our last schedule
            }
        }
        return startTime;
    }

    /**
     * Equal catalog URLs give equal identifiers, because the identifier is String.hashCode of the
     * decoded URL written in decimal.
     */
    public String getIndentifier() {
        // the identifier is the hash code of the catalog URL
        String webCatalogServerUrl = WebCatalogUtils.getWebCatalogServerUrl();
        return Integer.toString(webCatalogServerUrl.hashCode());
    }

    /**
     * Each call returns a new, unscheduled job; the caller must schedule it.
     */
    public GetCatalogCategoriesJob getGetCatalogCategoriesJob() {
        return new WebCatalogGetCategoriesJob(Activator
                .getResourceString("web.catalog.get.categories.job")); //$NON-NLS-1$
    }

    /**
     * Returns the one cached delegate. When it already exists, it is retargeted to the page given
     * now instead of being rebuilt.
     */
    public IPreferencePageDelegate getPreferencePageDelegate(PreferencePage preferencePage) {
        if (preferencePageDelegate == null) {
            preferencePageDelegate = new WebPreferencePageDelegate(preferencePage);
        }
        else {
            preferencePageDelegate.setPreferencePage(preferencePage);
        }

        return preferencePageDelegate;
    }

    /**
     * Registers the change delegate with ManagedSettings on every call, then sets defaults for the
     * URL, categories, widgets and interval keys. The publish URL and platform target get no store
     * default here; their getters fall back to their own constants.
     */
    public void initializeDefaultPreferences(IPreferenceStore store) {
        ManagedSettings.addUpdateJobChangeListener(getPreferenceChangeDelegate());

        // create the preference store and set the default values
        store.setDefault(WebCatalogUtils.CATALOG_URL, WebCatalogUtils.CATALOG_URL_DEFAULT_VAL);
        store.setDefault(WebCatalogUtils.CATALOG_GET_CATEGORIES_URL,
                WebCatalogUtils.CATALOG_GET_CATEGORIES_URL_DEFAULT_VAL);
        store.setDefault(WebCatalogUtils.CATALOG_GET_WIDGETS_URL,
                WebCatalogUtils.CATALOG_GET_WIDGETS_URL_DEFAULT_VAL);
        store.setDefault(WebCatalogUtils.CATALOG_UPDATE_INTERVAL,
                WebCatalogUtils.CATALOG_UPDATE_INTERVAL_DEFAULT_VAL);

    }

    /**
     * True only when the server, categories and widgets URLs are all non-null and non-empty; the
     * loop stops at the first failing value.
     */
    public boolean isConfigured() {
        boolean isConfigured = true;
        String[] values = new String[3];
        values[0] = WebCatalogUtils.getWebCatalogServerUrl();
        values[1] = WebCatalogUtils.getWebCatalogServerCategoriesUrl();
        values[2] = WebCatalogUtils.getWebCatalogServerWidgetsUrl();

        for (int i = 0; i < values.length; i++) {
            if (values[i] == null || values[i].length() == 0) {
                isConfigured = false;
                break;
            }
        }

        return isConfigured;
    }

    /**
     * Opens the publish URL in a dedicated browser view and, once a page at that exact URL
     * finishes loading, fills its form with the title, description, XML text, base64 thumbnail and
     * type. Any failure is logged and the method returns normally.
     */
    public void publishToCatalog(final String title, final String description,
            final File imageFile, final File xmlFile, final int type) {

        _logger.entering(CLASS_NAME, "publishToCatalog", new Object[] { title, description, //$NON-NLS-1$
                imageFile, xmlFile, new Integer(type) });

        final String url = WebCatalogUtils.getWebCatalogServerPublishUrl();

        // With no publish URL the method only warns and returns, and the exiting trace is not
        // logged.
        if (url == null) {
            _logger.log(Level.WARNING,
                    Activator.getResourceString("err.no.publish.url.specified")); //$NON-NLS-1$

            return;
        }

        // The publish browser shows a toolbar and home button, hides history, bookmarks, URL entry
        // and print, and uses the URL itself as its title.
        Map configMap = new HashMap();
        configMap.put("ID", PUBLISH_BROWSER_VIEW_ID); //$NON-NLS-1$
        configMap.put("initialURL", url); //$NON-NLS-1$
        configMap.put("homeURL", url); //$NON-NLS-1$
        configMap.put("title", url); //$NON-NLS-1$
        configMap.put("showHome", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        configMap.put("useBrowserHome", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        configMap.put("showHistory", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        configMap.put("showToolbar", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        configMap.put("showBookmark", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        configMap.put("showURLEntry", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        configMap.put("showPrint", "false"); //$NON-NLS-1$ //$NON-NLS-2$

        final IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow window = getCatalogWindow();

        // Returns silently, without the exiting trace, when no window is available.
        if (window == null) {
            return;
        }

        // Opened inside the try so that the finally closes it on every path after a successful
        // open.
        BufferedReader is = null;
        try {
            is = new BufferedReader(new InputStreamReader(new FileInputStream(xmlFile), "UTF-8")); //$NON-NLS-1$

            IWorkbenchPage page =
                    workbench.showPerspective(PUBLISH_BROWSER_PERSPECTIVE_ID, window);
            // The buffer length is the file's byte count. UTF-8 never decodes to more chars than
            // bytes, so the text fits. Unused slots stay as NUL chars, which trim() removes. For
            // example, a 10-byte file holding two 2-byte characters decodes to 8 chars plus 2
            // NULs.
            char[] cbuf = new char[(int) xmlFile.length()];
            is.read(cbuf);

            // Declared final so the anonymous listener below can capture it.
            final String xmlDef = new String(cbuf).trim();

            final EmbeddedBrowser browser =
                    BrowserFactory.launch(page, configMap, PUBLISH_BROWSER_VIEW_ID);

            EmbeddedBrowserDocumentCompleteListener docCompleteListener =
                    new EmbeddedBrowserDocumentCompleteListener() {

                        // Fires on every finished document load in this browser; pages from any
                        // other URL are ignored and the listener stays registered.
                        public void changed(EmbeddedBrowserDocumentCompleteEvent event) {
                            // Make sure this document is from the right URL...
                            if (!url.equals(event.getHTMLDocument().getURL())) {
                                return;
                            }

                            // If encoding fails, the warning is logged and the form is filled
                            // without the thumbnail fields.
                            String imageString = null;
                            try {
                                if (imageFile != null) {
                                    imageString = ProviderUtils.convertFileToBase64(imageFile);
                                }
                            } catch (IOException e1) {
                                _logger.log(Level.WARNING, e1.getMessage(), e1);
                            }

                            HTMLDocument doc = event.getHTMLDocument();
                            Map idToValueMap = new HashMap();

                            if (title != null) {
                                idToValueMap.put(TITLE_ELEMENT_ID, title);
                            }

                            // An empty or null description is replaced by the title, so the form's
                            // description field is filled whenever a title exists.
                            if (description != null && description.length() > 0) {
                                idToValueMap.put(DESCRIPTION_ELEMENT_ID, description);
                            }
                            else if (title != null) {
                                idToValueMap.put(DESCRIPTION_ELEMENT_ID, title);
                            }

                            if (xmlDef != null) {
                                idToValueMap.put(XML_DEFINITION_ELEMENT_ID, xmlDef);
                            }

                            if (imageString != null) {
                                idToValueMap.put(IMAGE_ELEMENT_ID, imageString);
                                // "ThumbName" is used both as an input id here and as a span id
                                // after a successful fill.
                                idToValueMap.put("ThumbName", imageFile.getName()); //$NON-NLS-1$
                            }

                            // The type is always sent, as its decimal string.
                            idToValueMap.put(TYPE_ELEMENT_ID, Integer.toString(type));

                            // Only a true result triggers the span updates and the listener
                            // removal. The attachment span always shows "extension.xml", whatever
                            // the XML file is called.
                            if (ProviderUtils.setDOMInputElements(doc, idToValueMap)) {
                                // just set span tag to something reasonable
                                // so is looks like a file was selected
                                ProviderUtils.setDOMSpanElement(doc, "displayAttachName", //$NON-NLS-1$
                                        "extension.xml"); //$NON-NLS-1$

                                if (imageFile != null) {
                                    ProviderUtils.setDOMSpanElement(doc, "ThumbName", //$NON-NLS-1$
                                            imageFile.getName());
                                }

                                // we filled the page as we wanted, we don't need this
                                // listener anymore
                                browser.removeDocumentCompleteListener(this);
                            }
                            // This happens when we are not finished populating the page,
                            // so we won't remove the listener, so we will get this on the
                            // next document complete event
                        }
                    };

            // Registered before setUrl so that the load started by setUrl is observed.
            browser.addDocumentCompleteListener(docCompleteListener);

            browser.setUrl(url);
        } catch (Exception e) {
            // Covers file, perspective and browser failures alike; the finally block below still
            // closes the reader.
            _logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    _logger.warning(e.getLocalizedMessage());
                }
            }
        }

        _logger.exiting(CLASS_NAME, "publishToCatalog"); //$NON-NLS-1$
    }

    /**
     * Each call builds a new job separate from recurringUpdateJob. No done listener is attached
     * here, so it neither reschedules itself nor stores a last-update time through this class.
     */
    public void runUpdate(long delay, boolean showResultDialog) {
        new UpdateJob(Activator.getResourceString("update.job"), showResultDialog) //$NON-NLS-1$
                .schedule(delay);
    }

    /**
     * Runs immediately and shows the result dialog.
     */
    public void runUpdate() {
        runUpdate(0, true);
    }

    /**
     * Returns the URI unchanged; filterString is not used.
     */
    public URI convertUri(URI uri, String filterString) {
        return uri;
    }

    /**
     * Blocks until WebCatalogUtils' descriptor job has finished; returns null when that job yields
     * no descriptor.
     */
    public ToolDescriptor getToolDescriptor(URI uri) {
        return WebCatalogUtils.getToolDescriptor(uri.toString());
    }

    /**
     * Case-insensitive substring test of the configured server URL within the given URL.
     */
    public boolean isURLFromCatalog(String url) {
        boolean result = false;
        if (url.toUpperCase().contains(WebCatalogUtils.getWebCatalogServerUrl().toUpperCase())) {
            result = true;
        }

        return result;
    }

    public boolean allowsPublish() {
        return WebCatalogUtils.getWebCatalogServerPublishSupported();
    }

    public UpdateJob getUpdateJob() {
        return recurringUpdateJob;
    }

    /**
     * Lazily creates one delegate bound to this provider and returns the same instance on every
     * later call.
     */
    public IPreferenceChangeDelegate getPreferenceChangeDelegate() {
        if (preferenceChangeDelegate == null) {
            preferenceChangeDelegate = new WebPreferenceChangeDelegate(this);
        }

        return preferenceChangeDelegate;
    }

    // Open the catalog...
    public void openCatalog(IWorkbenchPage pageAsked) {
        // Read once and shared by both branches, including the UI job that runs later.
        final String url = WebCatalogUtils.getWebCatalogServerUrl();
        // A given page gets an embedded "browser.catalog" view. Without one, a system UI job opens
        // the URL in the default external browser.
        if (pageAsked != null) {
            Map configMap = new HashMap();
            configMap.put("initialURL", url); //$NON-NLS-1$
            configMap.put("homeURL", url); //$NON-NLS-1$
            configMap.put("title", url); //$NON-NLS-1$
            configMap.put("showHome", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            configMap.put("useBrowserHome", "false"); //$NON-NLS-1$ //$NON-NLS-2$
            configMap.put("showHistory", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            configMap.put("showToolbar", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            configMap.put("showBookmark", "false"); //$NON-NLS-1$ //$NON-NLS-2$
            configMap.put("showURLEntry", "false"); //$NON-NLS-1$ //$NON-NLS-2$
            configMap.put("showPrint", "false"); //$NON-NLS-1$ //$NON-NLS-2$

			// launch the tool catalog
			EmbeddedBrowser browserView = BrowserFactory.launch(pageAsked, configMap, "browser.catalog");
			
			// we change the tabtitle of the eclipsebrowser to the swt.browser title.
			browserView.addTitleListener(new EmbeddedBrowserTitleListener() {
				// Fetches, changes and stores back the config map of "browser.catalog", so each
				// new page title becomes the stored title.
				public void changed(EmbeddedBrowserTitleEvent event) {
						
					Map browserConfigMap = BrowserFactory.getBrowserConfigMap("browser.catalog");
					
					// change the title of the configMap
					browserConfigMap.put("title", event.getTitle()); //$NON-NLS-1$
					
					// set the configMap
					BrowserFactory.setBrowserConfigMap("browser.catalog", browserConfigMap);
									
				}
			});
			
        }
        else {
            // runInUIThread runs on the display thread, where the launcher is invoked.
            UIJob job = new UIJob(Activator.getResourceString("open.catalog.job")) { //$NON-NLS-1$

                public IStatus runInUIThread(IProgressMonitor monitor) {

                    BrowserLauncher launcher = null;
                    try {
                        setPriority(Job.INTERACTIVE);
                        launcher = BrowserLauncher.getLauncher();
                        launcher.launchURLasDefault(url);
                    } catch (Exception e) {
                        // A launch failure is returned as an ERROR status carrying the URL in its
                        // message instead of being thrown.
                        return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                                Activator.getResourceString("err.opening.catalog", new String[] { url }), e); //$NON-NLS-1$
                    }
                    return Status.OK_STATUS;
                }
            };
            // As a system job it is not listed in the standard progress views.
            job.setSystem(true);
            job.schedule();
        }

    }
}
