/* Host stand-in (see README, stubs/): installs tools dropped on (or sent to) the toolbox. */
package com.ibm.rcp.toolbox.internal.sidebarpanel;

import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.CatalogProvider;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.rcp.toolbox.internal.management.FragmentManagement;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XMLIntegrationDropAdapter {

	private static final Logger _logger = Logger.getLogger(XMLIntegrationDropAdapter.class.getName());

	/** Adds the catalog tools at these URLs to the provider's user.catalog scope. */
	public static void performDropAction(List<String> urls, boolean fromBrowser) {
		CatalogProvider provider = CatalogManager.getProvider();
		try {
			List docs = new ArrayList();
			List installed = FragmentManagement.getInstalledConfigurations(provider.getIndentifier() + "|user.catalog"); //$NON-NLS-1$
			for (int i = 0; i < installed.size(); i++) {
				ToolDescriptor descriptor = new ToolDescriptor();
				descriptor.uri = new URI((String) installed.get(i));
				docs.add(descriptor);
			}
			for (String url : urls) {
				ToolDescriptor descriptor = null;
				if (provider.isURLFromCatalog(url)) {
					descriptor = provider.getToolDescriptor(provider.convertUri(new URI(url), null));
				}
				if (descriptor == null) {
					_logger.warning("Not a tool of the catalog: " + url); //$NON-NLS-1$
				} else {
					docs.add(descriptor);
				}
			}
			FragmentManagement.importConfigurations((ToolDescriptor[]) docs.toArray(new ToolDescriptor[0]),
					provider.getIndentifier(), "user.catalog"); //$NON-NLS-1$
		} catch (Exception e) {
			_logger.log(Level.WARNING, e.getMessage(), e);
		}
	}
}
