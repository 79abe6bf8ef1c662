/* Host stand-in (see README, stubs/): runs the test fragment's *Test classes with the JUnit Platform
   in the started host, off the UI thread, prints "N passed, N failed" and exits non-zero on a failure. */
package com.ibm.rcp.toolbox.admin.host;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;

public class TestApplication extends HostApplication {

	private long failed = -1;

	public Object start(IApplicationContext context) throws Exception {
		super.start(context);
		return failed == 0 ? EXIT_OK : Integer.valueOf(1);
	}

	protected void started() {
		new Thread(new Runnable() {
			public void run() {
				try {
					failed = runTests();
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
						public void run() {
							PlatformUI.getWorkbench().close();
						}
					});
				}
			}
		}).start();
	}

	private long runTests() throws Exception {
		Thread.currentThread().setContextClassLoader(TestApplication.class.getClassLoader());
		Bundle bundle = Platform.getBundle("com.ibm.rcp.toolbox.web.admin"); //$NON-NLS-1$
		List<DiscoverySelector> selectors = new ArrayList<DiscoverySelector>();
		for (Enumeration<URL> e = bundle.findEntries("/", "*Test.class", true); //$NON-NLS-1$ //$NON-NLS-2$
				e != null && e.hasMoreElements();) {
			String path = e.nextElement().getPath();
			selectors.add(DiscoverySelectors.selectClass(
					bundle.loadClass(path.substring(1, path.length() - ".class".length()).replace('/', '.')))); //$NON-NLS-1$
		}
		SummaryGeneratingListener listener = new SummaryGeneratingListener();
		LauncherFactory.create(LauncherConfig.builder().enableTestEngineAutoRegistration(false)
				.addTestEngines(new JupiterTestEngine()).build())
				.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(), listener);
		TestExecutionSummary summary = listener.getSummary();
		summary.printFailuresTo(new PrintWriter(System.out), 25);
		System.out.println(summary.getTestsSucceededCount() + " passed, " //$NON-NLS-1$
				+ summary.getTestsFailedCount() + " failed"); //$NON-NLS-1$
		return summary.getTestsFailedCount() + (selectors.isEmpty() ? 1 : 0);
	}
}
