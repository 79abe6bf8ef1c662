/* Host stand-in (see README, stubs/): edits the installed tools and the URLs the catalog manages. */
package com.ibm.rcp.toolbox.internal.util;

import com.ibm.rcp.toolbox.admin.PolicyUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class FragmentUtils {

	public static void removeAllManagedUrls() {
		try {
			PolicyUtil.getAdminPreferences().node("managedUrls").clear(); //$NON-NLS-1$
			PolicyUtil.getAdminPreferences().flush();
		} catch (BackingStoreException e) {
			Logger.getLogger(FragmentUtils.class.getName()).log(Level.WARNING, e.getMessage(), e);
		}
	}

	public static void removeManagerUrlTags(String[] urls) {
		Preferences managed = PolicyUtil.getAdminPreferences().node("managedUrls"); //$NON-NLS-1$
		for (int i = 0; i < urls.length; i++) {
			managed.remove(urlEncode(urls[i]));
		}
	}

	/** Removes the URLs from the scope of every provider. */
	public static void removeUrlsFromScope(String[] urls, String scope) throws BackingStoreException {
		Preferences tools = PolicyUtil.getAdminPreferences().node("tools"); //$NON-NLS-1$
		String[] names = tools.childrenNames();
		for (int n = 0; n < names.length; n++) {
			if (names[n].endsWith("|" + scope)) { //$NON-NLS-1$
				for (int i = 0; i < urls.length; i++) {
					tools.node(names[n]).remove(urlEncode(urls[i]));
				}
			}
		}
		PolicyUtil.getAdminPreferences().flush();
	}

	public static String urlEncode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	public static String urlDecode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
