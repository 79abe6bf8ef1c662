/* Stand-in of the web catalog server, on loopback. It serves a data folder (one folder a category,
   one <name>.xml file a tool): the categories feed, the widget feed, each tool's extension.xml
   (headers Title and Last-modified, 404 when unknown), the publish form, and the catalog pages. */
package com.ibm.rcp.toolbox.admin.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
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

	private static final String[] FORM_INPUTS = { "Title", "Description", "type", "fileUploadXMLText", "thumbnailUploadText", "ThumbName" };

	private final File data;
	private final HttpServer server;

	/** Serves the data folder on the loopback port (0 for a free one). */
	public CatalogServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		StringBuilder out = new StringBuilder();
		String type = "text/html";
		int status = 200;
		if (path.equals("/getCategoriesFeed")) {
			type = "text/xml";
			out.append("<feed>");
			for (File category : categories()) {
				out.append("<entry><title>").append(escape(category.getName())).append("</title></entry>");
			}
			out.append("</feed>");
		} else if (path.equals("/getWidgetFeed")) {
			type = "text/xml";
			List wanted = Arrays.asList(parameter(query, "categories").split(","));
			out.append("<feed>");
			for (File category : categories()) {
				if (wanted.contains(category.getName())) {
					for (File tool : tools(category)) {
						out.append("<entry><title>").append(escape(title(tool))).append("</title><updated>")
								.append(Instant.ofEpochMilli(tool.lastModified())).append("</updated><link href=\"")
								.append(escape(getUrl() + "/" + link(category, tool))).append("\"/></entry>");
					}
				}
			}
			out.append("</feed>");
		} else if (path.equals("/assetSubmission.xsp")) {
			out.append("<html><head><title>Publish to the Catalog</title></head><body><form method=\"post\">");
			for (String id : FORM_INPUTS) {
				out.append("<p>").append(id).append(": <input id=\"").append(id).append("\" name=\"").append(id).append("\"/></p>");
			}
			out.append("<p>Attachment: <span id=\"displayAttachName\"/> Thumbnail: <span id=\"ThumbName\"/></p></form></body></html>");
		} else if (path.endsWith("/extension.xml")) {
			File tool = new File(data, path.substring(1, path.length() - "/extension.xml".length()) + ".xml");
			if (path.contains("..") || !tool.isFile()) {
				status = 404;
			} else {
				type = "text/xml";
				exchange.getResponseHeaders().set("Title", title(tool));
				exchange.getResponseHeaders().set("Last-modified", DateTimeFormatter.RFC_1123_DATE_TIME
						.format(Instant.ofEpochMilli(tool.lastModified()).atZone(ZoneOffset.UTC)));
				out.append(new String(Files.readAllBytes(tool.toPath()), StandardCharsets.UTF_8));
			}
		} else if (path.equals("/") || path.endsWith("/") && new File(data, path).isDirectory() && !path.contains("..")) {
			// the catalog page links each tool from the server root; a category page links relatively
			boolean all = path.equals("/");
			out.append("<html><head><title>").append(all ? "Tool Catalog" : escape(new File(data, path).getName()))
					.append("</title></head><body>");
			for (File category : all ? categories() : new File[] { new File(data, path) }) {
				out.append("<h2><a href=\"/").append(encode(category.getName())).append("/\">")
						.append(escape(category.getName())).append("</a></h2><ul>");
				for (File tool : tools(category)) {
					out.append("<li><a href=\"").append(escape(all ? "/" + link(category, tool) : link(null, tool)))
							.append("\">").append(escape(title(tool))).append("</a></li>");
				}
				out.append("</ul>");
			}
			out.append("</body></html>");
		} else {
			status = 404;
		}
		byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, status == 404 ? -1 : body.length);
		try (OutputStream stream = exchange.getResponseBody()) {
			stream.write(status == 404 ? new byte[0] : body);
		}
	}

	private File[] categories() {
		File[] categories = data.listFiles(File::isDirectory);
		Arrays.sort(categories);
		return categories;
	}

	private static File[] tools(File category) {
		File[] tools = category.listFiles((dir, name) -> name.endsWith(".xml"));
		Arrays.sort(tools);
		return tools;
	}

	private static String title(File tool) {
		return tool.getName().substring(0, tool.getName().length() - ".xml".length());
	}

	/** The tool's URL below the server (category null: below its category page). */
	private static String link(File category, File tool) {
		return (category == null ? "" : encode(category.getName()) + "/") + encode(title(tool)) + "/extension.xml?open";
	}

	private static String parameter(String query, String name) {
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	private static String encode(String segment) {
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
