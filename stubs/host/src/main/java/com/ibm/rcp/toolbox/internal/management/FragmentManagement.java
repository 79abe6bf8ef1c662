/* Host stand-in (see README, stubs/): the toolbox's installed tools, kept per "providerId|scope" in the admin settings. */
package com.ibm.rcp.toolbox.internal.management;

import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.rcp.toolbox.internal.util.FragmentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class FragmentManagement {

	/**
	 * Makes the scope hold exactly these tools, and marks them managed by the catalog. A tool
	 * without a title keeps the one it had.
	 */
	public static void importConfigurations(ToolDescriptor[] docs, String providerId, String scope)
			throws BackingStoreException {
		Preferences node = PolicyUtil.getAdminPreferences().node("tools") //$NON-NLS-1$
				.node(providerId + "|" + scope); //$NON-NLS-1$
		Preferences managed = PolicyUtil.getAdminPreferences().node("managedUrls"); //$NON-NLS-1$
		Map titles = new HashMap();
		String[] keys = node.keys();
		for (int i = 0; i < keys.length; i++) {
			titles.put(keys[i], node.get(keys[i], "")); //$NON-NLS-1$
		}
		node.clear();
		for (int i = 0; i < docs.length; i++) {
			if (docs[i].uri != null) {
				String key = FragmentUtils.urlEncode(docs[i].uri.toString());
				String title = docs[i].title;
				if (title == null) {
					title = titles.containsKey(key) ? (String) titles.get(key) : docs[i].uri.toString();
				}
				node.put(key, title);
				managed.put(key, scope);
			}
		}
		PolicyUtil.getAdminPreferences().flush();
	}

	/** The URLs of the tools installed in "providerId|scope". */
	public static List getInstalledConfigurations(String providerAndScope) throws BackingStoreException {
		String[] keys = PolicyUtil.getAdminPreferences().node("tools").node(providerAndScope).keys(); //$NON-NLS-1$
		List urls = new ArrayList();
		for (int i = 0; i < keys.length; i++) {
			urls.add(FragmentUtils.urlDecode(keys[i]));
		}
		return urls;
	}
}
