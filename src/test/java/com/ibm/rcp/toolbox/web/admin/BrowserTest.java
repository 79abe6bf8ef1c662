/*
 * Exercises the catalog features that run in the workbench's embedded browser: opening the catalog
 * view or an external browser, filling the publish form, and the install-this-tool action. Every
 * workbench call goes through ui, which runs it synchronously on the display thread. Every wait
 * goes through await, which polls for up to 20 seconds. openCatalog points the catalog at the
 * local server and opens its view, and field reads values back from the loaded page.
 */
package com.ibm.rcp.toolbox.web.admin;

import static com.ibm.rcp.toolbox.web.admin.CatalogTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.rcp.toolbox.internal.management.FragmentManagement;
import com.ibm.rcp.toolbox.web.admin.ui.InstallThisToolActionDelegate;
import com.ibm.rcp.ui.browser.BrowserFactory;
import com.ibm.rcp.ui.browser.EmbeddedBrowser;
import com.ibm.rcp.ui.browser.launcher.BrowserLauncher;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The jobs run in the host's embedded browser. */
public class BrowserTest {

	/**
	 * Uses the first workbench window's active page.
	 */
	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	private static EmbeddedBrowser browser(String id) {
		// getView(false) does not restore a view that is not yet created, so this is called only
		// after the view has been opened.
		return ui(() -> (EmbeddedBrowser) page().findViewReference(BrowserFactory.VIEW_ID, id).getView(false));
	}

	/**
	 * Scans every element with the tag for a matching id attribute. An input answers its value
	 * attribute, any other tag answers its text content, and no match answers null. The DOM is
	 * read inside ui because the document belongs to the display thread.
	 */
	private static String field(EmbeddedBrowser browser, String tag, String id) {
		return ui(() -> {
			NodeList nodes = browser.getHTMLDocument().getElementsByTagName(tag);
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				if (id.equals(element.getAttribute("id"))) { //$NON-NLS-1$
					return tag.equals("input") ? element.getAttribute("value") : element.getTextContent(); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return null;
		});
	}

	private static EmbeddedBrowser openCatalog() throws Exception {
		useCatalog();
		ui(() -> {
			provider.openCatalog(page());
			return null;
		});
		EmbeddedBrowser browser = browser("browser.catalog"); //$NON-NLS-1$
		// The view's title is taken as the sign that the view is open and its content is set.
		await(() -> ui(browser::getPartName).equals("Tool Catalog")); //$NON-NLS-1$
		return browser;
	}

	@Test
	public void publishFillsTheFormInTheCatalogPerspective() throws Exception {
		useCatalog();
		File xml = File.createTempFile("tool", ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		// The file is written with a trailing newline, which the form field is expected not to
		// keep.
		Files.writeString(xml.toPath(), "<extension title=\"Weather\"/>\n"); //$NON-NLS-1$
		File image = File.createTempFile("thumb", ".png"); //$NON-NLS-1$ //$NON-NLS-2$
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		ui(() -> {
			// An empty description is passed, so the form's Description is expected to fall back
			// to the title, and type 2 is expected back as the string "2".
			provider.publishToCatalog("Weather", "", image, xml, 2); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		});
		assertEquals("com.ibm.rcp.toolbox.web.admin.ui.WebCatalogPerspective", ui(() -> page().getPerspective().getId())); //$NON-NLS-1$
		assertFalse(ui(() -> page().isEditorAreaVisible()));
		EmbeddedBrowser browser = browser("web.catalog.publish"); //$NON-NLS-1$
		// The document is null until the page has loaded, so it is tested before the field is
		// read.
		await(() -> browser.getHTMLDocument() != null && "Weather".equals(field(browser, "input", "Title"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("Weather", field(browser, "input", "Description")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("<extension title=\"Weather\"/>", field(browser, "input", "fileUploadXMLText")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The three image bytes 1, 2, 3 encode to AQID, the text the form field must carry.
		assertEquals(Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3 }), field(browser, "input", "thumbnailUploadText")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(image.getName(), field(browser, "input", "ThumbName")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(image.getName(), field(browser, "span", "ThumbName")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("2", field(browser, "input", "type")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void catalogOpensInTheBrowserOrTheSystemBrowser() throws Exception {
		openCatalog();
		assertEquals("Tool Catalog", BrowserFactory.getBrowserConfigMap("browser.catalog").get("title")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		List<String> launched = new ArrayList<>();
		// Collects every message the launcher logs, which is how the external launch is observed.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				launched.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger(BrowserLauncher.class.getName()).addHandler(handler);
		// With no page given, the catalog is expected to open in the system browser. The log
		// message is expected to end with the catalog's root URL. This call is made off the
		// display thread.
		provider.openCatalog(null);
		await(() -> launched.stream().anyMatch(message -> message.endsWith(" " + url("")))); //$NON-NLS-1$ //$NON-NLS-2$
		// The handler is detached so that later launches do not feed this list.
		Logger.getLogger(BrowserLauncher.class.getName()).removeHandler(handler);
	}

	@Test
	public void actionIsEnabledOnlyOnABrowserSelection() throws Exception {
		EmbeddedBrowser browser = openCatalog();
		InstallThisToolActionDelegate delegate = new InstallThisToolActionDelegate();
		// An empty Action subclass whose only job is to record the enabled state the delegate
		// sets.
		Action action = new Action() {
		};
		delegate.selectionChanged(action, new StructuredSelection("text")); //$NON-NLS-1$
		assertFalse(action.isEnabled());
		delegate.selectionChanged(action, new StructuredSelection(browser));
		assertTrue(action.isEnabled());
		delegate.selectionChanged(action, null);
		assertFalse(action.isEnabled());
	}

	@Test
	public void installsTheFirstToolLinkOfThePage() throws Exception {
		EmbeddedBrowser browser = openCatalog();
		IAction install = ui(() -> ((ActionContributionItem) browser.getViewSite().getActionBars().getToolBarManager()
				.find("com.ibm.rcp.toolbox.web.admin.installThisTool")).getAction()); //$NON-NLS-1$
		// Each pair is a page path and the tool that page's first tool link should install: the
		// root page yields A/a1 and the B category page yields B/b1.
		String[][] pages = { { "/", "A/a1" }, { "/B/", "B/b1" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (String[] rootedThenRelative : pages) {
			// Importing an empty list empties the user.catalog scope, so the check below sees only
			// the tool this page installed.
			FragmentManagement.importConfigurations(new ToolDescriptor[0], provider.getIndentifier(), "user.catalog"); //$NON-NLS-1$
			String url = url(rootedThenRelative[0]);
			ui(() -> {
				browser.setUrl(url);
				return null;
			});
			await(() -> ui(() -> browser.getHTMLDocument().getURL().equals(url) && install.isEnabled()));
			ui(() -> {
				install.run();
				return null;
			});
			assertEquals(List.of(toolUrl(rootedThenRelative[1])), installed("user.catalog")); //$NON-NLS-1$
		}

		ui(() -> {
			// This page has no tool link, so running the action must raise the error dialog whose
			// labels hold the error message.
			browser.setUrl(url("/assetSubmission.xsp?action=createDocument")); //$NON-NLS-1$
			return null;
		});
		await(() -> ui(() -> browser.getHTMLDocument().getURL().contains("assetSubmission"))); //$NON-NLS-1$
		ui(() -> {
			install.run();
			return null;
		});
		assertTrue(awaitShellAndClose(Activator.getResourceString("InstallThisToolActionDelegate.ErrorTitle")) //$NON-NLS-1$
				.contains(Activator.getResourceString("InstallThisToolActionDelegate.ErrorMessage"))); //$NON-NLS-1$
	}
}
