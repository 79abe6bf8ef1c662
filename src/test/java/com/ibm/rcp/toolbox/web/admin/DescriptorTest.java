/*
 * Checks the descriptor the provider builds for one tool URL. It is built first from the local
 * catalog server, then from a server that sends no extra headers, where fallback values take the
 * headers' place.
 */
package com.ibm.rcp.toolbox.web.admin;

import static com.ibm.rcp.toolbox.web.admin.CatalogTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

import org.junit.jupiter.api.Test;

/** One tool's descriptor. */
public class DescriptorTest {

	@Test
	public void descriptorFromTheToolsHeaders() throws Exception {
		useCatalog();
		ToolDescriptor tool = provider.getToolDescriptor(new URI(toolUrl("A/a2"))); //$NON-NLS-1$
		assertEquals("a2", tool.title); //$NON-NLS-1$
		assertEquals(toolUrl("A/a2"), tool.uri.toString()); //$NON-NLS-1$
		// Only the suffix is checked, since an HTTP date ends in GMT.
		assertEquals("GMT", tool.modified.substring(tool.modified.length() - 3)); //$NON-NLS-1$
		// A tool the server does not hold gives null.
		assertNull(provider.getToolDescriptor(new URI(toolUrl("A/unknown")))); //$NON-NLS-1$
	}

	@Test
	public void withoutHeadersTheUrlAndNowStandIn() throws Exception {
		HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bare.createContext("/", exchange -> { //$NON-NLS-1$
			// Seven is the byte length of the body written next.
			exchange.sendResponseHeaders(200, 7);
			exchange.getResponseBody().write("<tool/>".getBytes()); //$NON-NLS-1$
			exchange.close();
		});
		bare.start();
		String url = "http://" + bare.getAddress().getHostString() + ":" + bare.getAddress().getPort() + "/t?open"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ToolDescriptor tool = provider.getToolDescriptor(new URI(url));
		bare.stop(0);
		// Without headers, the title is the URL with &nocount appended. The modified value is the
		// current time in milliseconds, checked within five seconds.
		assertEquals(url + "&nocount", tool.title); //$NON-NLS-1$
		assertEquals(url, tool.uri.toString());
		assertEquals(System.currentTimeMillis(), Long.parseLong(tool.modified), 5000);
	}
}
