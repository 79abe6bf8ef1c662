/*
 * Checks the first delay that earlyPerspectiveStartup gives the update job, read from the job
 * manager by reflection, and the rescheduling after an interval change. Before each start-up,
 * firstDelay sets the last-run time and the URL saved at shutdown.
 */
package com.ibm.rcp.toolbox.web.admin;

import static com.ibm.rcp.toolbox.web.admin.CatalogTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rcp.toolbox.admin.PolicyUtil;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.jupiter.api.Test;

/** Start-up scheduling of the recurring update, and the reaction to an interval change. */
public class StartupTest {

	private static final long HOUR = 3600000L;
	private final IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();

	private long firstDelay(long lastUpdate, String shutdownUrl) throws Exception {
		prefs.putLong("webCatalogLastRunUpdate", lastUpdate); //$NON-NLS-1$
		prefs.put("webCatalogUrlShutdownValue", shutdownUrl); //$NON-NLS-1$
		provider.earlyPerspectiveStartup();
		return delayOf(provider.getUpdateJob());
	}

	@Test
	public void firstUpdateDelay() throws Exception {
		String url = useCatalog();
		long now = System.currentTimeMillis();
		// With the default 24-hour interval, a job that never ran waits the full 24 hours. A run
		// 20 hours ago leaves 4 hours. A run 25 hours ago is overdue and waits one minute.
		assertEquals(24 * HOUR, firstDelay(0, url), 5000);
		assertEquals(4 * HOUR, firstDelay(now - 20 * HOUR, url), 5000);
		assertEquals(60000, firstDelay(now - 25 * HOUR, url), 5000);

		prefs.node("managedUrls").put("x", "catalog.push"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Only an hour has passed, but a shutdown URL that differs from the current one also gives
		// one minute, and the managed URLs are cleared.
		assertEquals(60000, firstDelay(now - HOUR, url + "/old"), 5000); //$NON-NLS-1$
		assertEquals(0, prefs.node("managedUrls").keys().length); //$NON-NLS-1$

		prefs.put("catalogCategoriesToInstall", "B"); //$NON-NLS-1$ //$NON-NLS-2$
		awaitUpdates();
		// With admin categories set, start-up an hour after the last run also waits one minute.
		assertEquals(60000, firstDelay(now - HOUR, url), 5000);
		prefs.remove("catalogCategoriesToInstall"); //$NON-NLS-1$
		awaitUpdates();
	}

	@Test
	public void intervalChangeReschedulesAndStamps() throws Exception {
		useCatalog();
		provider.earlyPerspectiveStartup();
		prefs.putLong("webCatalogLastRunUpdate", 0); //$NON-NLS-1$
		prefs.putLong("webCatalogUpdateIterval", 2); //$NON-NLS-1$
		// Setting the interval to 2 reschedules the job to sleep two hours. It also stamps the
		// last run with now, replacing the 0 written above.
		await(() -> provider.getUpdateJob().getState() == Job.SLEEPING);
		assertEquals(2 * HOUR, delayOf(provider.getUpdateJob()), 5000);
		assertEquals(System.currentTimeMillis(), prefs.getLong("webCatalogLastRunUpdate", 0), 5000); //$NON-NLS-1$
		prefs.remove("webCatalogUpdateIterval"); //$NON-NLS-1$
	}
}
