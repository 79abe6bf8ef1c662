/*
 * Checks how the provider reacts to admin preference changes. A URL change clears the managed URL
 * list at once and triggers an update. A managed-settings batch of several keys triggers a single
 * immediate update. Each test restores the preferences it changed.
 */
package com.ibm.rcp.toolbox.web.admin;

import static com.ibm.rcp.toolbox.web.admin.CatalogTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rcp.managedsettings.ManagedSettings;
import com.ibm.rcp.toolbox.admin.PolicyUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.jupiter.api.Test;

/** Reacting to setting changes. */
public class ChangeDelegateTest {

	private final IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();

	@Test
	public void urlChangeClearsManagedUrlsAndUpdates() throws Exception {
		String url = useCatalog();
		prefs.put("catalogCategoriesToInstall", "A"); //$NON-NLS-1$ //$NON-NLS-2$
		awaitUpdates();
		prefs.node("managedUrls").put("x", "catalog.push"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The upper-cased URL differs as a string, so it counts as a change, yet it still reaches
		// the same server.
		prefs.put("webCatalogUrl", url.toUpperCase()); //$NON-NLS-1$
		// This is checked before any wait, so the clearing must happen during the put itself.
		assertEquals(0, prefs.node("managedUrls").keys().length); //$NON-NLS-1$
		awaitUpdates();
		assertEquals(Set.of(toolUrl("A/a1"), toolUrl("A/a2")), Set.copyOf(installed("catalog.push"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		prefs.remove("catalogCategoriesToInstall"); //$NON-NLS-1$
		useCatalog();
	}

	@Test
	public void managedSettingsBatchRunsOneUpdate() throws Exception {
		useCatalog();
		AtomicInteger updates = new AtomicInteger();
		IJobChangeListener counter = new JobChangeAdapter() {
			public void scheduled(IJobChangeEvent event) {
				// Only zero-delay schedules are counted, so the update job's recurring delayed
				// schedule is not mistaken for an extra update.
				if (event.getJob() instanceof UpdateJob && event.getDelay() == 0) {
					updates.incrementAndGet();
				}
			}
		};
		Job.getJobManager().addJobChangeListener(counter);
		File settings = File.createTempFile("managed", ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
		Files.writeString(settings.toPath(), "catalogCategoriesToInstall=B\nuserCatalogCategoriesToInstall=A\n"); //$NON-NLS-1$
		// Both keys arrive in one job. join waits for that job before the updates are awaited.
		ManagedSettings.update(settings).join();
		awaitUpdates();
		Job.getJobManager().removeJobChangeListener(counter);
		assertEquals(1, updates.get());
		// B comes from the admin categories and A from the user categories, yet both land in
		// catalog.push.
		assertTrue(installed("catalog.push").containsAll(java.util.List.of(toolUrl("B/b1"), toolUrl("A/a1")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		prefs.remove("catalogCategoriesToInstall"); //$NON-NLS-1$
		prefs.remove("userCatalogCategoriesToInstall"); //$NON-NLS-1$
		awaitUpdates();
	}
}
