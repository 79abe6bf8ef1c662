/* Host stand-in (see README, stubs/): the toolbox palette, built from the installed tools. */
package com.ibm.rcp.toolbox.internal.stores;

import com.ibm.rcp.toolbox.admin.PolicyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class PalleteStore {

	private static PalleteStore instance;

	/** The titles of the installed tools. */
	private final List tools = new ArrayList();

	private PalleteStore() throws BackingStoreException {
		Preferences all = PolicyUtil.getAdminPreferences().node("tools"); //$NON-NLS-1$
		String[] scopes = all.childrenNames();
		for (int s = 0; s < scopes.length; s++) {
			Preferences scope = all.node(scopes[s]);
			String[] keys = scope.keys();
			for (int i = 0; i < keys.length; i++) {
				tools.add(scope.get(keys[i], keys[i]));
			}
		}
		Logger.getLogger(PalleteStore.class.getName()).info("Toolbox palette: " + tools); //$NON-NLS-1$
	}

	public static synchronized PalleteStore getInstance() {
		if (instance == null) {
			try {
				instance = new PalleteStore();
			} catch (BackingStoreException e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}
}
