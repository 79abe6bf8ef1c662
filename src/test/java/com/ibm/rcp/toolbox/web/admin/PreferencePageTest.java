/*
 * Drives the host's toolbox preference dialog with the catalog page selected. It covers the
 * category table filled from the feed, the error status for an empty or unreachable feed, URL
 * validation, interval storage, the account button, and a URL locked by managed settings. Each
 * test opens a fresh non-blocking dialog and closes it afterward. Methods run by their Order
 * values so the locking test comes last, because the managed-settings lock set is never cleared
 * and would keep the URL field disabled for every later test.
 */
package com.ibm.rcp.toolbox.web.admin;

import static com.ibm.rcp.toolbox.web.admin.CatalogTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.rcp.managedsettings.ManagedSettings;
import com.ibm.rcp.toolbox.admin.GetCatalogCategoriesJob;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.admin.host.AccountsPreferencePage;
import com.ibm.rcp.toolbox.admin.host.ToolboxPreferencePage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The catalog preference page and its category chooser, as the host builds it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PreferencePageTest {

	private final IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
	private PreferenceDialog dialog;
	private PreferencePage page;

	@BeforeEach
	public void open() throws Exception {
		useCatalog();
		dialog = ui(() -> PreferencesUtil.createPreferenceDialogOn(null, ToolboxPreferencePage.ID, null, null));
		// Without this, open would block the calling thread until the dialog closed.
		dialog.setBlockOnOpen(false);
		ui(dialog::open);
		page = (PreferencePage) dialog.getSelectedPage();
	}

	@AfterEach
	public void close() {
		ui(dialog::close);
	}

	@Test
	public void categoriesOfTheFeedAreListed() throws Exception {
		// find answers the first control of the given type, so each test relies on its control
		// being the first of its kind on the page.
		Table table = ui(() -> find(page.getControl(), Table.class));
		// Two rows are expected because the served tools fall in categories A and B.
		await(() -> ui(table::getItemCount) == 2);
		assertEquals(List.of("A", "B"), ui(() -> Stream.of(table.getItems()).map(TableItem::getText).toList())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void emptyFeedOrDownServerGivesTheErrorStatus() throws Exception {
		// First an empty catalog, then a freed port where nothing listens; both must give code -1
		// and the same message. The URL left behind is reset by the next test's useCatalog.
		for (String url : new String[] { startCatalog().getUrl(), deadUrl() }) {
			prefs.put("webCatalogUrl", url); //$NON-NLS-1$
			GetCatalogCategoriesJob job = provider.getGetCatalogCategoriesJob();
			job.schedule();
			job.join();
			assertEquals(-1, job.getResult().getCode());
			assertEquals(Activator.getResourceString("web.catalog.get.categories.error.msg"), job.getResult().getMessage()); //$NON-NLS-1$
		}
	}

	@Test
	public void emptyUrlIsAnError() {
		StyledText url = ui(() -> find(page.getControl(), StyledText.class));
		ui(() -> {
			url.setText(""); //$NON-NLS-1$
			return null;
		});
		assertFalse(page.isValid());
		assertNotNull(page.getErrorMessage());
	}

	@Test
	public void intervalEqualToTheDefaultIsRemoved() {
		Combo interval = ui(() -> find(page.getControl(), Combo.class));
		ui(() -> {
			// Index 5 is stored as 6, and index 23 leaves no key. This fits index i meaning i+1
			// hours, with 24 hours as the default interval.
			interval.select(5);
			return page.performOk();
		});
		assertEquals(6, prefs.getLong("webCatalogUpdateIterval", 0)); //$NON-NLS-1$
		ui(() -> {
			interval.select(23);
			return page.performOk();
		});
		assertNull(prefs.get("webCatalogUpdateIterval", null)); //$NON-NLS-1$
	}

	@Test
	public void editAccountOpensTheAccountsPage() throws Exception {
		Button editAccount = ui(() -> find(page.getControl(), Button.class));
		// The click is sent asynchronously so this thread stays free to poll while the click opens
		// the accounts page.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> editAccount.notifyListeners(SWT.Selection, null));
		await(() -> ui(dialog::getSelectedPage) instanceof AccountsPreferencePage);
	}

	@Test
	@Order(Integer.MAX_VALUE)
	public void lockedUrlIsDisabledAndNotStored() throws Exception {
		// Closes the dialog opened before this test, so the reopened dialog reads the new lock.
		close();
		String stored = prefs.get("webCatalogUrl", null); //$NON-NLS-1$
		File settings = File.createTempFile("managed", ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
		Files.writeString(settings.toPath(), "webCatalogUrl=" + stored); //$NON-NLS-1$
		ManagedSettings.update(settings).join();
		open();
		StyledText url = ui(() -> find(page.getControl(), StyledText.class));
		assertFalse(ui(url::isEnabled));
		ui(() -> {
			url.setText("http://elsewhere.invalid"); //$NON-NLS-1$
			return page.performOk();
		});
		// The edited text must not be stored while the key is locked.
		assertEquals(stored, prefs.get("webCatalogUrl", null)); //$NON-NLS-1$
	}
}
