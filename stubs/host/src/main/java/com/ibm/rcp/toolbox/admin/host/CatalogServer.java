/* Stand-in of the web catalog server, on loopback. It serves a data folder (one folder a category,
   one <name>.xml file a tool): the categories feed, the widget feed, each tool's extension.xml
   (headers Title and Last-modified, 404 when unknown), the publish form, and the catalog pages. */
package com.ibm.rcp.toolbox.admin.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

public class CatalogServer {

	private static final String[] FORM_INPUTS = { "Title", "Description", "type", "fileUploadXMLText", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"thumbnailUploadText", "ThumbName" }; //$NON-NLS-1$ //$NON-NLS-2$

	private final File data;
	private final HttpServer server;

	/** Serves the data folder on the loopback port (0 for a free one). */
	public CatalogServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() { //$NON-NLS-1$
			public void handle(HttpExchange exchange) throws IOException {
				CatalogServer.this.handle(exchange);
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		StringBuilder out = new StringBuilder();
		String type = "text/html"; //$NON-NLS-1$
		int status = HttpURLConnection.HTTP_OK;
		if (path.equals("/getCategoriesFeed")) { //$NON-NLS-1$
			type = "text/xml"; //$NON-NLS-1$
			out.append("<feed>"); //$NON-NLS-1$
			for (File category : categories()) {
				out.append("<entry><title>").append(escape(category.getName())).append("</title></entry>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			out.append("</feed>"); //$NON-NLS-1$
		} else if (path.equals("/getWidgetFeed")) { //$NON-NLS-1$
			type = "text/xml"; //$NON-NLS-1$
			List wanted = Arrays.asList(parameter(query, "categories").split(",")); //$NON-NLS-1$ //$NON-NLS-2$
			out.append("<feed>"); //$NON-NLS-1$
			for (File category : categories()) {
				if (wanted.contains(category.getName())) {
					for (File tool : tools(category)) {
						out.append("<entry><title>").append(escape(title(tool))).append("</title><updated>") //$NON-NLS-1$ //$NON-NLS-2$
								.append(Instant.ofEpochMilli(tool.lastModified())).append("</updated><link href=\"") //$NON-NLS-1$
								.append(escape(getUrl() + "/" + link(category, tool))).append("\"/></entry>"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
			out.append("</feed>"); //$NON-NLS-1$
		} else if (path.equals("/assetSubmission.xsp")) { //$NON-NLS-1$
			out.append("<html><head><title>Publish to the Catalog</title></head><body><form method=\"post\">"); //$NON-NLS-1$
			for (String id : FORM_INPUTS) {
				out.append("<p>").append(id).append(": <input id=\"").append(id).append("\" name=\"").append(id) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						.append("\"/></p>"); //$NON-NLS-1$
			}
			out.append("<p>Attachment: <span id=\"displayAttachName\"/> Thumbnail: <span id=\"ThumbName\"/></p>" //$NON-NLS-1$
					+ "</form></body></html>"); //$NON-NLS-1$
		} else if (path.endsWith("/extension.xml")) { //$NON-NLS-1$
			File tool = new File(data, path.substring(1, path.length() - "/extension.xml".length()) + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!tool.isFile()) {
				status = HttpURLConnection.HTTP_NOT_FOUND;
			} else {
				type = "text/xml"; //$NON-NLS-1$
				exchange.getResponseHeaders().set("Title", title(tool)); //$NON-NLS-1$
				exchange.getResponseHeaders().set("Last-modified", DateTimeFormatter.RFC_1123_DATE_TIME //$NON-NLS-1$
						.format(Instant.ofEpochMilli(tool.lastModified()).atZone(ZoneOffset.UTC)));
				out.append(new String(Files.readAllBytes(tool.toPath()), StandardCharsets.UTF_8));
			}
		} else if (path.equals("/") || path.endsWith("/") && new File(data, path).isDirectory()) { //$NON-NLS-1$ //$NON-NLS-2$
			// the catalog page links each tool from the server root; a category page links relatively
			boolean all = path.equals("/"); //$NON-NLS-1$
			out.append("<html><head><title>").append(all ? "Tool Catalog" : escape(new File(data, path).getName())) //$NON-NLS-1$ //$NON-NLS-2$
					.append("</title></head><body>"); //$NON-NLS-1$
			for (File category : all ? categories() : new File[] { new File(data, path) }) {
				out.append("<h2><a href=\"/").append(encode(category.getName())).append("/\">") //$NON-NLS-1$ //$NON-NLS-2$
						.append(escape(category.getName())).append("</a></h2><ul>"); //$NON-NLS-1$
				for (File tool : tools(category)) {
					out.append("<li><a href=\"").append(escape(all ? "/" + link(category, tool) : link(null, tool))) //$NON-NLS-1$ //$NON-NLS-2$
							.append("\">").append(escape(title(tool))).append("</a></li>"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				out.append("</ul>"); //$NON-NLS-1$
			}
			out.append("</body></html>"); //$NON-NLS-1$
		} else {
			status = HttpURLConnection.HTTP_NOT_FOUND;
		}
		byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		exchange.sendResponseHeaders(status, status == HttpURLConnection.HTTP_NOT_FOUND ? -1 : body.length);
		OutputStream stream = exchange.getResponseBody();
		try {
			stream.write(status == HttpURLConnection.HTTP_NOT_FOUND ? new byte[0] : body);
		} finally {
			stream.close();
		}
	}

	private File[] categories() {
		File[] categories = data.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		Arrays.sort(categories);
		return categories;
	}

	private static File[] tools(File category) {
		File[] tools = category.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml"); //$NON-NLS-1$
			}
		});
		Arrays.sort(tools);
		return tools;
	}

	private static String title(File tool) {
		return tool.getName().substring(0, tool.getName().length() - ".xml".length()); //$NON-NLS-1$
	}

	/** The tool's URL below the server (category null: below its category page). */
	private static String link(File category, File tool) {
		return (category == null ? "" : encode(category.getName()) + "/") + encode(title(tool)) //$NON-NLS-1$ //$NON-NLS-2$
				+ "/extension.xml?open"; //$NON-NLS-1$
	}

	private static String parameter(String query, String name) {
		for (String pair : (query == null ? "" : query).split("&")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (pair.startsWith(name + "=")) { //$NON-NLS-1$
				return pair.substring(name.length() + 1);
			}
		}
		return ""; //$NON-NLS-1$
	}

	private static String encode(String segment) {
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
