/* Host stand-in (see README, stubs/): creates the provider contributed to the catalogProvider extension point. */
package com.ibm.rcp.toolbox.admin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class CatalogManager {

	private static CatalogProvider provider;

	public static synchronized CatalogProvider getProvider() {
		if (provider == null) {
			IConfigurationElement[] elements = Platform.getExtensionRegistry()
					.getConfigurationElementsFor("com.ibm.rcp.toolbox.admin.catalogProvider"); //$NON-NLS-1$
			try {
				provider = (CatalogProvider) elements[0].createExecutableExtension("class"); //$NON-NLS-1$
			} catch (CoreException e) {
				throw new IllegalStateException(e);
			}
		}
		return provider;
	}
}
