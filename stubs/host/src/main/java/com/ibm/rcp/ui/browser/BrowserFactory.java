/* Host stand-in (see README, stubs/): opens embedded browser views and keeps their configurations. */
package com.ibm.rcp.ui.browser;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class BrowserFactory {

	public static final String VIEW_ID = "com.ibm.rcp.ui.browser.view"; //$NON-NLS-1$

	private static final Map configMaps = new HashMap();
	private static final Map browsers = new HashMap();

	/** Opens (or brings up) the browser view of this id in the page; it loads the map's initialURL. */
	public static EmbeddedBrowser launch(IWorkbenchPage page, Map configMap, String id) {
		try {
			EmbeddedBrowser browser = (EmbeddedBrowser) page.showView(VIEW_ID, id, IWorkbenchPage.VIEW_ACTIVATE);
			browsers.put(id, browser);
			setBrowserConfigMap(id, configMap);
			if (configMap.get("initialURL") != null) { //$NON-NLS-1$
				browser.setUrl((String) configMap.get("initialURL")); //$NON-NLS-1$
			}
			return browser;
		} catch (PartInitException e) {
			Logger.getLogger(BrowserFactory.class.getName()).log(Level.SEVERE, e.getMessage(), e);
			return null;
		}
	}

	public static Map getBrowserConfigMap(String id) {
		return (Map) configMaps.get(id);
	}

	/** Keeps the map; the browser's tab shows its title. */
	public static void setBrowserConfigMap(String id, Map configMap) {
		configMaps.put(id, configMap);
		EmbeddedBrowser browser = (EmbeddedBrowser) browsers.get(id);
		if (browser != null && configMap.get("title") != null) { //$NON-NLS-1$
			browser.showTitle((String) configMap.get("title")); //$NON-NLS-1$
		}
	}
}
