/* Host stand-in (see README, stubs/): the host's toolbox preference page. The provider's delegate
   fills it; below, the categories of the catalog are listed for the user to tick. */
package com.ibm.rcp.toolbox.admin.host;

import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.GetCatalogCategoriesJob;
import com.ibm.rcp.toolbox.admin.IPreferencePageDelegate;
import com.ibm.rcp.toolbox.admin.PolicyUtil;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.service.prefs.BackingStoreException;

public class ToolboxPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	public static final String ID = "com.ibm.rcp.toolbox.admin.preferences"; //$NON-NLS-1$
	static final String USER_CATEGORIES = "userCatalogCategoriesToInstall"; //$NON-NLS-1$

	private IPreferencePageDelegate delegate;
	private GetCatalogCategoriesJob categoriesJob;
	private Table categories;
	private boolean categoriesListed;

	public void init(IWorkbench workbench) {
	}

	protected Control createContents(Composite parent) {
		Composite page = new Composite(parent, SWT.NONE);
		page.setLayout(new GridLayout(3, false));
		delegate = CatalogManager.getProvider().getPreferencePageDelegate(this);
		delegate.createContents(page);
		Label label = new Label(page, SWT.NONE);
		label.setText("Categories to install:"); //$NON-NLS-1$
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		categories = new Table(page, SWT.CHECK | SWT.BORDER);
		categories.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		loadCategories();
		return page;
	}

	/** Runs the provider's categories job; its categories are then listed. */
	private void loadCategories() {
		final GetCatalogCategoriesJob job = CatalogManager.getProvider().getGetCatalogCategoriesJob();
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(final IJobChangeEvent event) {
				categories.getDisplay().asyncExec(new Runnable() {
					public void run() {
						listCategories(job, event.getResult());
					}
				});
			}
		});
		job.schedule();
	}

	private void listCategories(GetCatalogCategoriesJob job, IStatus status) {
		if (categories.isDisposed()) {
			return;
		}
		categoriesJob = job;
		categories.removeAll();
		categoriesListed = false;
		setMessage(null);
		if (status.getCode() == -1) {
			setMessage(status.getMessage(), WARNING);
			return;
		}
		List chosen = Arrays.asList(PolicyUtil.getAdminPreferences().get(USER_CATEGORIES, "") //$NON-NLS-1$
				.split(",")); //$NON-NLS-1$
		for (Object category : job.getCategories()) {
			TableItem item = new TableItem(categories, SWT.NONE);
			item.setText((String) category);
			item.setChecked(chosen.contains(category));
		}
		categoriesListed = true;
	}

	/** The delegate sets the error message when its fields change; the page follows its validity. */
	public void setErrorMessage(String message) {
		super.setErrorMessage(message);
		if (delegate != null) {
			setValid(delegate.isValid());
		}
	}

	public boolean performOk() {
		if (!delegate.performOK()) {
			return false;
		}
		IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
		if (delegate.isDirty()) {
			delegate.storeValues(prefs);
		}
		if (categoriesListed) {
			StringBuilder chosen = new StringBuilder();
			for (TableItem item : categories.getItems()) {
				if (item.getChecked()) {
					chosen.append(chosen.length() == 0 ? "" : ",").append(item.getText()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			prefs.put(USER_CATEGORIES, chosen.toString());
			if (categoriesJob.shouldRunUpdate()) {
				CatalogManager.getProvider().runUpdate();
			}
		}
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			setErrorMessage(e.getMessage());
			return false;
		}
		return true;
	}

	protected void performApply() {
		delegate.performApply();
		performOk();
		loadCategories();
	}
}
