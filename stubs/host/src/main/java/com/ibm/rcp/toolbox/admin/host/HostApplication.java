/* Host stand-in (see README, stubs/): the toolbox host's application. It opens a workbench window
   with a "Toolbox" menu, creates the catalog provider, hands it the admin settings, tells it of
   their changes, starts it, and runs the managed-settings update named by -Dtoolbox.managedSettings. */
package com.ibm.rcp.toolbox.admin.host;

import com.ibm.rcp.managedsettings.ManagedSettings;
import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.CatalogProvider;
import com.ibm.rcp.toolbox.admin.PolicyUtil;

import java.io.File;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Builds the workbench through an advisor whose window gets a fixed size, a status line, a title
 * and the Toolbox menu; postStartup wires in the provider and then calls started(). start answers
 * EXIT_OK whatever createAndRunWorkbench returns, and disposes the display afterwards.
 */
public class HostApplication implements IApplication {

	public static final String PERSPECTIVE_ID = "com.ibm.rcp.toolbox.admin.perspective"; //$NON-NLS-1$

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public String getInitialWindowPerspectiveId() {
					return PERSPECTIVE_ID;
				}

				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					return new WorkbenchWindowAdvisor(configurer) {
						public void preWindowOpen() {
							getWindowConfigurer().setInitialSize(new Point(1000, 700));
							getWindowConfigurer().setShowStatusLine(true);
							getWindowConfigurer().setTitle("Toolbox"); //$NON-NLS-1$
						}

						public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer bars) {
							return new ToolboxMenu(bars);
						}
					};
				}

				public void postStartup() {
					final CatalogProvider provider = CatalogManager.getProvider();
					ScopedPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE,
							PolicyUtil.NODE);
					provider.initializeDefaultPreferences(store);
					store.addPropertyChangeListener(new IPropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent event) {
							provider.getPreferenceChangeDelegate().propertyChanged(event);
						}
					});
					provider.earlyPerspectiveStartup();
					if (System.getProperty("toolbox.managedSettings") != null) { //$NON-NLS-1$
						ManagedSettings.update(new File(System.getProperty("toolbox.managedSettings"))); //$NON-NLS-1$
					}
					started();
				}
			});
			return EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	/** Runs once the workbench and the provider have started. */
	protected void started() {
	}

	public void stop() {
	}

	/** The host's "Toolbox" menu. */
	static class ToolboxMenu extends ActionBarAdvisor {

		ToolboxMenu(IActionBarConfigurer configurer) {
			super(configurer);
		}

		protected void fillMenuBar(IMenuManager menuBar) {
			final IWorkbenchWindow window = getActionBarConfigurer().getWindowConfigurer().getWindow();
			MenuManager menu = new MenuManager("&Toolbox"); //$NON-NLS-1$
			menu.add(new Action("Preferences...") { //$NON-NLS-1$
				public void run() {
					PreferencesUtil.createPreferenceDialogOn(window.getShell(), ToolboxPreferencePage.ID, null, null)
							.open();
				}
			});
			menu.add(new Action("Update Now") { //$NON-NLS-1$
				public void run() {
					CatalogManager.getProvider().runUpdate();
				}
			});
			menu.add(new Action("Open Catalog") { //$NON-NLS-1$
				public void run() {
					CatalogManager.getProvider().openCatalog(window.getActivePage());
				}
			});
			menu.add(new Action("Open Catalog in System Browser") { //$NON-NLS-1$
				public void run() {
					CatalogManager.getProvider().openCatalog(null);
				}
			});
			final Action publish = new Action("Publish to Catalog...") { //$NON-NLS-1$
				public void run() {
					new PublishDialog(window.getShell()).open();
				}
			};
			menu.add(publish);
			// Publish is enabled or disabled from allowsPublish each time the menu opens, so a
			// change in the provider shows without rebuilding the menu.
			menu.addMenuListener(new IMenuListener() {
				public void menuAboutToShow(IMenuManager manager) {
					publish.setEnabled(CatalogManager.getProvider().allowsPublish());
				}
			});
			menu.add(ActionFactory.QUIT.create(window));
			menuBar.add(menu);
		}
	}

	/** The host's start perspective: the editor area alone. */
	public static class Perspective implements IPerspectiveFactory {
		public void createInitialLayout(IPageLayout layout) {
		}
	}
}
