/*
 * Turns preference changes into catalog update runs, and holds them back while a ManagedSettings
 * update job runs. aboutToRun marks that window. Inside it, URL and category changes only set
 * internalRequireUpdate. done then starts at most one update and resets both flags. Outside the
 * window, each such change starts an immediate update without a result dialog. An interval change
 * instead cancels the provider's recurring job.
 */
package com.ibm.rcp.toolbox.web.admin;

import com.ibm.rcp.toolbox.admin.IPreferenceChangeDelegate;
import com.ibm.rcp.toolbox.internal.util.FragmentUtils;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.jface.util.PropertyChangeEvent;

public class WebPreferenceChangeDelegate implements IPreferenceChangeDelegate {
    private WebCatalogProvider provider = null;
    private boolean internalRequireUpdate = false;
    private boolean multiChangeRunning = false;

    public WebPreferenceChangeDelegate(WebCatalogProvider provider) {
        this.provider = provider;
    }

    public void propertyChanged(PropertyChangeEvent event) {

        final boolean showResultDialog = false;

        String property = event.getProperty();

        // if the url has changed, the current data for the old catalog
        // is stale so scrap everything -- rebuild everything
        if (property.equals(WebCatalogUtils.CATALOG_URL)) {
            // Managed URLs are cleared at once, even when the update itself is held until done.
            FragmentUtils.removeAllManagedUrls();

            if (multiChangeRunning) {
                internalRequireUpdate = true;
            }
            else {
                provider.runUpdate(0, showResultDialog);
            }
        }
        else if (property.equals("catalogCategoriesToInstall")) { //$NON-NLS-1$
            if (multiChangeRunning) {
                internalRequireUpdate = true;
            }
            else {
                provider.runUpdate(0, showResultDialog);
            }
        }
        else if (property.equals("userCatalogCategoriesToInstall")) { //$NON-NLS-1$
            if (multiChangeRunning) {
                internalRequireUpdate = true;
            }
            else {
                provider.runUpdate(0, showResultDialog);
            }
        }
        else if (property.equals(WebCatalogUtils.CATALOG_UPDATE_INTERVAL)) {
            // Needs earlyPerspectiveStartup to have run on the provider first; before that,
            // getUpdateJob returns null.
            provider.getUpdateJob().cancel();
        }
    }

    public void aboutToRun(IJobChangeEvent event) {
        multiChangeRunning = true;
    }

    public void awake(IJobChangeEvent event) {

    }

    public void done(IJobChangeEvent event) {
        // run the update that was deferred while the settings were changing
        if (internalRequireUpdate) {
            provider.runUpdate(0, false);
        }
        // reset everything
        internalRequireUpdate = false;
        multiChangeRunning = false;
    }

    public void running(IJobChangeEvent event) {

    }

    public void scheduled(IJobChangeEvent event) {

    }

    public void sleeping(IJobChangeEvent event) {

    }
}
