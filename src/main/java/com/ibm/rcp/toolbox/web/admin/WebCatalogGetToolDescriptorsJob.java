/*
 * Builds ToolDescriptor objects from the web catalog in one of two modes, chosen when the job is
 * created. In category mode it downloads an XML feed from the given URL and makes one descriptor
 * per entry from its title, updated and link href. In single-URL mode it reuses a descriptor
 * cached in ToolboxHttpRequests.toolDescriptors, or else requests the URL and builds a descriptor
 * from the response headers. Results collect in tools and are read with getToolDescriptors after
 * the job ends. Detected failures return an OK-severity status with code -2 and an empty message.
 */
package com.ibm.rcp.toolbox.web.admin;

import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.rcp.toolbox.internal.util.ToolboxHttpRequests;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WebCatalogGetToolDescriptorsJob extends Job {

	/**
	 * getToolDescriptors copies this list into an array, which is empty when nothing was found.
	 */
	private List tools = new ArrayList();
	private boolean usingCategory = true;
	private String url = null;
	private boolean showErrors = true;

	/**
	 * useCategories selects the feed mode; showErrors is passed on to
	 * ToolboxHttpRequests.getHttpInputStream.
	 */
	public WebCatalogGetToolDescriptorsJob(String name, String url, boolean useCategories, boolean showErrors) {

		super(name);
		// set the URL, and whether we are importing categories or a single url
		this.url = url;
		usingCategory = useCategories;
		this.showErrors = showErrors;
	}

	protected IStatus run(IProgressMonitor monitor) {

		InputStream inputStream = null;				
			
		try {

			if (usingCategory) {

				inputStream = ToolboxHttpRequests.getHttpInputStream(new URL(url), 0, new HashMap(), showErrors);

				if (inputStream != null) {

					Document dom = getDom(inputStream);

					if (dom != null) {
						// get the parameters in the doc
						NodeList entries = dom.getElementsByTagName("entry"); //$NON-NLS-1$
						for (int j = 0; j < entries.getLength(); j++) {
							Node entry = entries.item(j);
							// A descriptor is added for every entry, even if title, updated or
							// link is absent. A link without an href, or whose href is not a valid
							// URI, leaves uri unset.
							ToolDescriptor descriptor = new ToolDescriptor();

							NodeList children = entry.getChildNodes();
							for (int i = 0; i < children.getLength(); i++) {
								Node child = children.item(i);
								if (child.getNodeName().equals("title")) { //$NON-NLS-1$
									// we have a title element
									descriptor.title = child.getTextContent();
								} else if (child.getNodeName().equals("updated")) {
									descriptor.modified = child.getTextContent();
								} else if (child.getNodeName().equals("link")) {
									NamedNodeMap attributes = child.getAttributes();
									Node node = attributes.getNamedItem("href");

									if (node != null) {
										try {
											descriptor.uri = new URI(node.getNodeValue());
										} catch (URISyntaxException e) {
											e.printStackTrace();
										}
									}
								}
							}
							tools.add(descriptor);
						}

					} else {
						// Unparsable XML and a missing stream are both reported with code -2 and
						// OK severity.
						return new Status(IStatus.OK, Activator.PLUGIN_ID, -2, "", null); //$NON-NLS-1$
					}
				} else {
					return new Status(IStatus.OK, Activator.PLUGIN_ID, -2, "", null); //$NON-NLS-1$
				}

			} else { 
				// check doc cache
				ToolDescriptor descriptor = (ToolDescriptor)ToolboxHttpRequests.toolDescriptors.get(url);
				// A cached descriptor is used as it is, and no network request is made.
				if (descriptor != null) {
					tools.add(descriptor);
				} else {
					// add the "nocount" parameter to the URL
					url = url + "&nocount"; //$NON-NLS-1$
					HttpURLConnection connection = ToolboxHttpRequests.getHttpURLConnection(new URL(url));
					if (connection == null) {
						return new Status(IStatus.OK, Activator.PLUGIN_ID, -2, "", null); //$NON-NLS-1$
					}
					try {
						// Only 404 is handled here. HttpURLConnection.getInputStream throws
						// IOException on other error codes, and the catch below absorbs it,
						// leaving tools without a descriptor for this URL.
						if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
							return new Status(IStatus.OK, Activator.PLUGIN_ID, -2, "", null); //$NON-NLS-1$
						}
						inputStream = connection.getInputStream();

						if (inputStream != null) {
							// The body is parsed only to check that it is XML; the descriptor is
							// built from the response headers, not from the document.
							Document dom = getDom(inputStream);

							if (dom == null) {
								return new Status(IStatus.OK, Activator.PLUGIN_ID, -2, "", null); //$NON-NLS-1$
							}

						}
						String title = connection.getHeaderField("Title"); //$NON-NLS-1$
						// Without a Title header the requested URL is used as the title, and
						// without Last-modified the current time in milliseconds is stored as a
						// decimal string.
						if (title == null) {
							title = url;
						}
						String modified = connection.getHeaderField("Last-modified"); //$NON-NLS-1$
						if (modified == null) {
							modified = Long.toString(new Date().getTime());
						}
						// The descriptor made in this mode has no uri set.
						descriptor = new ToolDescriptor();
						descriptor.modified = modified;
						descriptor.title = title;
						tools.add(descriptor);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (MalformedURLException e) {
			// A malformed URL is only printed; the job still returns OK_STATUS with whatever tools
			// it has already collected.
			e.printStackTrace();
		} finally {
			// Closes the stream from either mode on every path; an exception thrown by close is
			// ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		return Status.OK_STATUS;		
	}
	
	public ToolDescriptor[] getToolDescriptors() {
		return (ToolDescriptor[])tools.toArray(new ToolDescriptor[0]);
	}
	
	/**
	 * Returns null after printing the stack trace for any parse or configuration failure; both
	 * modes treat null as code -2.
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
}
