/* Host stand-in (see README, stubs/): reads the embedded browser out of a selection. */
package com.ibm.rcp.toolbox.internal.util;

import com.ibm.rcp.ui.browser.EmbeddedBrowser;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.w3c.dom.html.HTMLDocument;

public class BrowserHelper {

	public static boolean isBrowserSelection(ISelection selection) {
		return selection instanceof IStructuredSelection
				&& ((IStructuredSelection) selection).getFirstElement() instanceof EmbeddedBrowser;
	}

	/** The page shown by the selected browser, or null. */
	public static HTMLDocument getHTMLDocument(ISelection selection) {
		if (!isBrowserSelection(selection)) {
			return null;
		}
		return ((EmbeddedBrowser) ((IStructuredSelection) selection).getFirstElement()).getHTMLDocument();
	}

	public static boolean isHTML(HTMLDocument doc) {
		return doc.getDocumentElement() != null && "html".equalsIgnoreCase(doc.getDocumentElement().getNodeName()); //$NON-NLS-1$
	}
}
