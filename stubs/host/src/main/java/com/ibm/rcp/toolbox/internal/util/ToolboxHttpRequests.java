/* Host stand-in (see README, stubs/): the toolbox's HTTP GETs. */
package com.ibm.rcp.toolbox.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;

public class ToolboxHttpRequests {

	private static final Logger _logger = Logger.getLogger(ToolboxHttpRequests.class.getName());

	/** Tool descriptors by URL, for a provider that keeps them. */
	public static Map toolDescriptors = new HashMap();

	/**
	 * The body of a GET, or null when the connection fails or the answer is not 200. The timeout
	 * is in milliseconds, 0 for none.
	 */
	public static InputStream getHttpInputStream(URL url, int timeout, Map headers, boolean showErrors) {
		HttpURLConnection connection = getHttpURLConnection(url);
		if (connection == null) {
			return null;
		}
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
				Map.Entry header = (Map.Entry) it.next();
				connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
			}
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return connection.getInputStream();
			}
			_logger.log(showErrors ? Level.WARNING : Level.FINE,
					url + ": HTTP " + connection.getResponseCode()); //$NON-NLS-1$
		} catch (IOException e) {
			_logger.log(showErrors ? Level.WARNING : Level.FINE, url + ": " + e); //$NON-NLS-1$
		}
		return null;
	}

	public static InputStream getHttpInputStreamWithProgress(URL url, int timeout, IProgressMonitor monitor,
			Map headers) {
		monitor.subTask(url.toString());
		return getHttpInputStream(url, timeout, headers, true);
	}

	/** An unconnected HTTP connection to the URL, or null when it is not an HTTP URL. */
	public static HttpURLConnection getHttpURLConnection(URL url) {
		try {
			URLConnection connection = url.openConnection();
			if (connection instanceof HttpURLConnection) {
				return (HttpURLConnection) connection;
			}
			_logger.log(Level.WARNING, url + ": not an HTTP URL"); //$NON-NLS-1$
		} catch (IOException e) {
			_logger.log(Level.WARNING, url + ": " + e); //$NON-NLS-1$
		}
		return null;
	}
}
