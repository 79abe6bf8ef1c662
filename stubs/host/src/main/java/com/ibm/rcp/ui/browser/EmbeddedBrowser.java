/* Host stand-in (see README, stubs/): the host's embedded browser, a renderer that is not rebuilt.
   This view loads a page over HTTP, parses it (well-formed pages only) into an HTMLDocument, tells
   its listeners, and shows the page plainly: its text, links and form fields. */
package com.ibm.rcp.ui.browser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLDocument;

public class EmbeddedBrowser extends ViewPart implements ISelectionProvider {

	private final List documentCompleteListeners = new ArrayList();
	private final List titleListeners = new ArrayList();
	private final List selectionListeners = new ArrayList();
	private Text text;
	private HTMLDocument document;
	private int loads;

	public void createPartControl(Composite parent) {
		text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		getSite().setSelectionProvider(this);
	}

	public void setFocus() {
		text.setFocus();
	}

	public void addDocumentCompleteListener(EmbeddedBrowserDocumentCompleteListener listener) {
		documentCompleteListeners.add(listener);
	}

	public void removeDocumentCompleteListener(EmbeddedBrowserDocumentCompleteListener listener) {
		documentCompleteListeners.remove(listener);
	}

	public void addTitleListener(EmbeddedBrowserTitleListener listener) {
		titleListeners.add(listener);
	}

	/** The page shown, null before one has loaded. */
	public HTMLDocument getHTMLDocument() {
		return document;
	}

	void showTitle(String title) {
		setPartName(title);
	}

	/** Loads the page in the background; a later call supersedes a load still under way. */
	public void setUrl(final String url) {
		final int load = ++loads;
		final Display display = text.getDisplay();
		new Thread(new Runnable() {
			public void run() {
				HTMLDocument loaded = null;
				try {
					loaded = parse(url);
				} catch (Exception e) {
					Logger.getLogger(EmbeddedBrowser.class.getName()).log(Level.WARNING, url + ": " + e); //$NON-NLS-1$
				}
				final HTMLDocument page = loaded;
				display.asyncExec(new Runnable() {
					public void run() {
						if (load == loads && !text.isDisposed()) {
							show(page);
						}
					}
				});
			}
		}).start();
	}

	private void show(HTMLDocument page) {
		document = page;
		if (page != null) {
			Object[] listeners = documentCompleteListeners.toArray();
			for (int i = 0; i < listeners.length; i++) {
				((EmbeddedBrowserDocumentCompleteListener) listeners[i])
						.changed(new EmbeddedBrowserDocumentCompleteEvent(page));
			}
			listeners = titleListeners.toArray();
			for (int i = 0; i < listeners.length; i++) {
				((EmbeddedBrowserTitleListener) listeners[i]).changed(new EmbeddedBrowserTitleEvent(page.getTitle()));
			}
			StringBuilder out = new StringBuilder(page.getTitle()).append("\n\n"); //$NON-NLS-1$
			render(page.getDocumentElement(), out);
			text.setText(out.toString());
		}
		Object[] listeners = selectionListeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			((ISelectionChangedListener) listeners[i]).selectionChanged(new SelectionChangedEvent(this, getSelection()));
		}
	}

	private static void render(Node node, StringBuilder out) {
		if (node.getNodeType() == Node.TEXT_NODE) {
			out.append(node.getNodeValue().replaceAll("\\s+", " ")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!(node instanceof Element) || node.getNodeName().equalsIgnoreCase("head")) { //$NON-NLS-1$
			return;
		}
		Element element = (Element) node;
		String tag = element.getTagName().toLowerCase();
		if (tag.equals("input")) { //$NON-NLS-1$
			String value = element.getAttribute("value"); //$NON-NLS-1$
			out.append(" [").append(value.length() > 60 ? value.substring(0, 60) + "..." : value) //$NON-NLS-1$ //$NON-NLS-2$
					.append("] "); //$NON-NLS-1$
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			render(child, out);
		}
		if (tag.equals("a")) { //$NON-NLS-1$
			out.append(" <").append(element.getAttribute("href")).append('>'); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (tag.matches("p|div|li|h\\d|br|tr|form")) { //$NON-NLS-1$
			out.append('\n');
		}
	}

	/** The page at the URL as an HTMLDocument whose getURL is that URL. */
	static HTMLDocument parse(final String url) throws Exception {
		// This stub parses pages as strict XML, while a browser engine accepts ordinary HTML. A
		// page with, say, an unclosed br tag makes this throw. setUrl then logs the failure and
		// show gets null: the old text stays, document-complete and title listeners are not
		// called, and getHTMLDocument returns null from then on.
		final Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url);
		return (HTMLDocument) Proxy.newProxyInstance(EmbeddedBrowser.class.getClassLoader(),
				new Class[] { HTMLDocument.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("getURL")) { //$NON-NLS-1$
							return url;
						}
						if (method.getName().equals("getTitle")) { //$NON-NLS-1$
							NodeList titles = dom.getElementsByTagName("title"); //$NON-NLS-1$
							return titles.getLength() > 0 ? titles.item(0).getTextContent() : url;
						}
						try {
							return method.invoke(dom, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.remove(listener);
	}

	public ISelection getSelection() {
		return new StructuredSelection(this);
	}

	public void setSelection(ISelection selection) {
	}
}
