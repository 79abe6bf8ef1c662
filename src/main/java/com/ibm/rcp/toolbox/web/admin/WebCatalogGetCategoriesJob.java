/*
 * Downloads the web catalog's category feed over HTTP, parses it as XML, and collects the text of
 * each entry's title children into categories; callers read the list through getCategories once
 * the job has run. A bad URL, a missing stream, XML that cannot be parsed and a feed with no
 * entries all end in an OK-severity status that carries code -1 and MAIN_ERROR_MSG, so callers
 * must check the code rather than the severity. shouldRunUpdate returns false for this web-based
 * catalog.
 */
package com.ibm.rcp.toolbox.web.admin;

import com.ibm.rcp.toolbox.admin.GetCatalogCategoriesJob;
import com.ibm.rcp.toolbox.internal.util.ToolboxHttpRequests;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WebCatalogGetCategoriesJob extends GetCatalogCategoriesJob{
	
	/**
	 * Filled by run and not cleared, so running the job a second time adds to the earlier results.
	 */
	List categories = new ArrayList();
	/**
	 * Looked up once, when the class is initialised.
	 */
	private static final String MAIN_ERROR_MSG = Activator.getResourceString("web.catalog.get.categories.error.msg");
	
	public WebCatalogGetCategoriesJob(String name) {
		super(name);
	}
	
	protected IStatus run(IProgressMonitor monitor) {
			
		monitor.beginTask(Activator.getResourceString("web.catalog.get.categories.main.task.name"), IProgressMonitor.UNKNOWN);

		String urlString = WebCatalogUtils.getWebCatalogServerCategoriesUrl();
		InputStream inputStream = null;
		
		try {
			URL url = new URL(urlString);
			// The progress monitor is passed in so the download can be cancelled, and cancellation
			// is checked as soon as the call returns.
			inputStream = ToolboxHttpRequests.getHttpInputStreamWithProgress(url, 0, monitor, new HashMap());
			if (monitor.isCanceled()) {
				monitor.done();
				return Status.CANCEL_STATUS;
			}
			if (inputStream == null) {
				// A failure is reported with OK severity and code -1, not with IStatus.ERROR.
				return new Status(IStatus.OK, Activator.PLUGIN_ID, -1, MAIN_ERROR_MSG, null);
			} else {
				monitor.subTask(Activator.getResourceString("web.catalog.get.categories.subtask"));
				Document dom = getDom(inputStream);
				if (dom != null) {
					// get the list of entries in the document
					NodeList entries = dom.getElementsByTagName("entry"); //$NON-NLS-1$
					if (entries.getLength() == 0) {
						return new Status(IStatus.OK, Activator.PLUGIN_ID, -1, MAIN_ERROR_MSG, null);							
					} else {
						// Only direct children named title count, so an entry without a title adds
						// nothing and an entry with two titles adds two names.
						for (int i = 0; i < entries.getLength(); i++) {
							Node entry = entries.item(i);
							NodeList children = entry.getChildNodes();
							for (int j = 0; j < children.getLength(); j++) {
								Node child = children.item(j);
								if (child.getNodeName().equals("title")) { //$NON-NLS-1$
									// we have a title element
									categories.add(child.getTextContent());	
								}
							}
						}
					}

				} else {
					return new Status(IStatus.OK, Activator.PLUGIN_ID, -1, MAIN_ERROR_MSG, null);	
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return new Status(IStatus.OK, Activator.PLUGIN_ID, -1, MAIN_ERROR_MSG, null);
		} finally {
			// The finally block closes the stream on every path, early returns included; an
			// exception thrown by close is ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					//ignore.
				}
			}
		}
		monitor.done();
		return Status.OK_STATUS;	
	}
	
	public List getCategories() {
		return categories;
	}
	
	/**
	 * Returns null after printing the stack trace for any parse or configuration failure; run
	 * treats null as an error.
	 */
	private Document getDom(InputStream inputStream) {
		Document dom = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			// keep external entities and DTDs out of the parsed feed
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
			dom = builder.parse(inputStream);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// some other exception happened
			e.printStackTrace();
		}
		return dom;
	}
	
	public boolean shouldRunUpdate() {
		// doesn't run update for web based
		return false;
	}
}
