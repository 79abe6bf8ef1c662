/*
 * Runs in the background to bring installed tools into line with the web catalog. It reads the
 * admin policy categories and the user's chosen categories, asks WebCatalogUtils for the tools in
 * each, and imports the combined list through FragmentManagement under the catalog.push scope. It
 * then looks up each tool already installed under user.catalog again, removes those that no longer
 * resolve and reimports the rest. Errors go to showErrorDialog, which posts a UIJob so that dialog
 * and status-line work runs on the UI thread. All instances share one static scheduling rule, so
 * two update jobs are not run at the same time.
 */
package com.ibm.rcp.toolbox.web.admin;

import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.rcp.toolbox.internal.management.FragmentManagement;
import com.ibm.rcp.toolbox.internal.util.FragmentUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.progress.UIJob;

public class UpdateJob extends Job { 

	/**
	 * Decides whether showErrorDialog opens a modal dialog; the status-line message is set either
	 * way. It is also passed to WebCatalogUtils.getToolDescriptor.
	 */
	private boolean showErrors = false;
	private static final String PKG_NAME = UpdateJob.class.getPackage().getName();
	private static final Logger _logger = Logger.getLogger(PKG_NAME);
	
	/**
	 * The job is a system job, so it is kept out of the normal progress UI; it has LONG priority
	 * and holds the shared SCHEDULING_RULE.
	 */
	public UpdateJob(String name, boolean showErrors) {
		super(name);
		this.setRule(SCHEDULING_RULE);
		this.setSystem(true);
		this.setPriority(Job.LONG);
		this.showErrors = showErrors;
	}
	
	/**
	 * The family for this job
	 */
	private static final Object FAMILY = new Object();
	
	/**
	 * The scheduling rule for this job
	 */
	public static final ISchedulingRule SCHEDULING_RULE = new ISchedulingRule() {
		// Matching is by identity, so only the shared rule itself is contained; rules held by
		// other jobs are unaffected.
		public boolean contains(ISchedulingRule rule) {
			if (SCHEDULING_RULE == rule) {
				return true;
			}
			return false;	
		}

		// The rule conflicts only with itself, so the job manager runs jobs that hold it one after
		// another.
		public boolean isConflicting(ISchedulingRule rule) {
			if (SCHEDULING_RULE == rule) {
				return true;
			}
			return false;
		}
	};
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		IEclipsePreferences prefs = CatalogManager.getProvider().getPreferences();
		String categoryString = PolicyUtil.getCatalogManagedCategories();
		// Splitting an empty policy string gives the single element "", and that is how "no admin
		// categories" is detected below; for example "a, b" becomes {"a","b"} after trimming.
		String[] categories = categoryString.split(","); //$NON-NLS-1$
		for (int i=0; i<categories.length; i++) {
			categories[i] = categories[i].trim();
		}
		String[] userCategories = prefs.get("userCatalogCategoriesToInstall", "").split(","); //$NON-NLS-1$ //$NON-NLS-2$
		
		String catalogUrl = WebCatalogUtils.getWebCatalogServerUrl();
		
		boolean hasInput = true;
		// Starts as an empty array rather than null, so with no input the import still runs with
		// zero tools and the user.catalog recheck below still happens.
		ToolDescriptor[] docs = new ToolDescriptor[0];
		if (categories.length == 1 && categories[0].length() == 0
				&& userCategories.length == 1 && userCategories[0].length() == 0) {
			hasInput = false;
		} else {
			ArrayList toInstall = new ArrayList();
			ToolDescriptor[] admin = null;
			ToolDescriptor[] user = null;

			// work out the lists from the server, if this fails (such as if the
			// server is down) we won't know what tools are available
			if (categories.length != 1 || categories[0].length() != 0) {
				admin = WebCatalogUtils.getListOfToolsToInstall(categories, false);
				if (admin != null) {
					// The URIs of the admin tools are joined with commas and stored as the
					// policy-controlled widget URLs; for example, two tools with URIs a and b give
					// "a,b". This happens only when the server returned a list.
					StringBuffer controlledServerPaths = new StringBuffer();
					for (int i=0; i<admin.length; i++) {
						toInstall.add(admin[i]);
						if (i == 0) {
							controlledServerPaths.append(admin[i].uri);
						} else {
							controlledServerPaths.append(","); //$NON-NLS-1$
							controlledServerPaths.append(admin[i].uri);
						}
					}

					PolicyUtil.setPolicyControlledWidgetUrls(controlledServerPaths.toString());
				}
			}
			if (userCategories.length != 1
					|| userCategories[0].length() != 0) {
				user = WebCatalogUtils.getListOfToolsToInstall(userCategories, false);
				if (user != null) {
					for (int i = 0; i < user.length; i++) {
						toInstall.add(user[i]);
					}
				}
			}
			// docs is null only when every requested lookup failed; if just one lookup succeeded,
			// docs holds only that lookup's tools.
			if (admin == null && user == null) {
				docs = null;
			} else {
				docs = (ToolDescriptor[])toInstall.toArray(new ToolDescriptor[0]);
			}
		
		}
		
		// With no admin categories, the stored list of policy-controlled widget URLs is emptied.
		if (categories.length == 1 && categories[0].length() == 0) {
			PolicyUtil.setPolicyControlledWidgetUrls(""); //$NON-NLS-1$
		}
		
		
		try {
			if (docs != null) {
				String providerId = CatalogManager.getProvider().getIndentifier();
				FragmentManagement.importConfigurations(docs, providerId, "catalog.push"); //$NON-NLS-1$
				List installedDocs = FragmentManagement.getInstalledConfigurations(providerId + "|" + "user.catalog"); //$NON-NLS-1$ //$NON-NLS-2$
				String[] installedArr = (String[])installedDocs.toArray(new String[installedDocs.size()]);
				ArrayList newDocs = new ArrayList();
				ArrayList missingDocs = new ArrayList();
				for (int i = 0; i < installedArr.length; i++) {
					// Each installed URL is resolved again against the server; a null descriptor
					// puts the URL in missingDocs instead of newDocs.
					ToolDescriptor descriptor = WebCatalogUtils.getToolDescriptor(installedArr[i], showErrors);
					if (descriptor != null) {
						newDocs.add(descriptor);
					} else {
						missingDocs.add(installedArr[i]);
					}
				}
				String[] missingArr = (String[])missingDocs.toArray(new String[0]);
				// Missing URLs lose their manager URL tags and their place in the user.catalog
				// scope, and only the ones that still resolve are imported again under
				// user.catalog.
				FragmentUtils.removeManagerUrlTags(missingArr);
				FragmentUtils.removeUrlsFromScope(missingArr, "user.catalog"); //$NON-NLS-1$
				FragmentManagement.importConfigurations((ToolDescriptor[])newDocs.toArray(new ToolDescriptor[0]), providerId, "user.catalog"); //$NON-NLS-1$
			}
			if (hasInput && docs == null) {
				showErrorDialog(Activator.getResourceString("update.fail.err.getting.docs", new String[] {catalogUrl}));
			}
			// A probe job that requests the publish URL: publishing counts as supported only on
			// HTTP 200, and a connection that is not HTTP gives false. An exception only logs a
			// warning and leaves the flag unchanged.
			Job testPublish = new Job("testPublish") { //$NON-NLS-1$
				protected IStatus run(IProgressMonitor monitor) {
					try {
						String publishUrl = WebCatalogUtils.getWebCatalogServerPublishUrl();
						URL url = new URL(publishUrl);
						URLConnection conn = url.openConnection();
						boolean supported = false;
						if (conn instanceof HttpURLConnection) {
							supported = ((HttpURLConnection)conn).getResponseCode() == HttpURLConnection.HTTP_OK;
							((HttpURLConnection)conn).disconnect();
						}
						WebCatalogUtils.setWebCatalogServerPublishSupported(supported);
					} catch (Exception e) {
						_logger.log(Level.WARNING, Activator.getResourceString("update.err.publish.url"));
					}
					return Status.OK_STATUS;
				}
			};
			// Starts after a 2000 ms delay; it has no scheduling rule of its own, so the update
			// rule does not hold it back.
			testPublish.schedule(2000);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception thrown while importing is shown to the user together with its message.
			showErrorDialog(Activator.getResourceString("err.updating.toolbox", new String[] { e.getMessage() }));
		}
		
		// Runs at the end of every run, including after a caught failure.
		System.setProperty("showWidgetsUpdateProgress", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Always reports OK; failures show only through the dialog and the status line.
		return Status.OK_STATUS;
	}
	
	@Override
	public boolean belongsTo(Object family) {
		// FAMILY is private, so belongsTo is true only for that one private object.
		if (FAMILY == family) {
			return true;
		}
		return false;
	}
	
	/**
	 * Check that update job should go ahead
	 * 
	 * @return true if update job should run
	 */
	public boolean shouldRun() {
		// Also false after the plugin has stopped, because Activator.stop clears the shared
		// instance.
		if (!PlatformUI.isWorkbenchRunning() || Activator.getDefault() == null) {
			return false;
		}
		if (!CatalogManager.getProvider().isConfigured()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Shows an error message dialog and status
	 * 
	 * @param statusDetails The status details
	 */
	private void showErrorDialog(final String statusDetails) {
		UIJob job = new UIJob(Activator.getResourceString("update.err.job")) { //$NON-NLS-1$
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// The dialog depends on showErrors, but the status-line message is set whenever
				// the primary window is a WorkbenchWindow that has a status line manager.
				if (showErrors) {
					String[] buttons = new String[] { IDialogConstants.OK_LABEL };
					new MessageDialog(Display.getDefault().getActiveShell(),
							Activator.getResourceString("update.err.dialog.title"), null, //$NON-NLS-1$
							statusDetails, MessageDialog.ERROR, buttons, 0).open();
				}
				IWorkbenchWindow window = WebCatalogUtils.getPrimaryWorkbenchWindow();
				if (window instanceof WorkbenchWindow) {
					StatusLineManager slm = ((WorkbenchWindow)window).getStatusLineManager();
					if (slm != null) {
						slm.setMessage(statusDetails);
					}
				}
				return Status.OK_STATUS;
			}			
		};
		job.schedule();
	}
	
}
