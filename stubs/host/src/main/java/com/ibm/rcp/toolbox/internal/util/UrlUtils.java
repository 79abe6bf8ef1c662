/* Host stand-in (see README, stubs/): URL helpers. */
package com.ibm.rcp.toolbox.internal.util;

import java.net.URI;

public class UrlUtils {

	/** scheme://host[:port] of the URL. */
	public static String getServerURL(String url) {
		URI uri = URI.create(url);
		return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
