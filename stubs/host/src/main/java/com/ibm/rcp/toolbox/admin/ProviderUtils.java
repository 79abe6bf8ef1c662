/* Host stand-in (see README, stubs/): helpers that fill a page of the embedded browser. */
package com.ibm.rcp.toolbox.admin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLDocument;

public class ProviderUtils {

	public static String convertFileToBase64(File file) throws IOException {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
	}

	/** Sets the value of each input named by id; true only when every id was found. */
	public static boolean setDOMInputElements(HTMLDocument doc, Map idToValueMap) {
		boolean all = true;
		for (Iterator it = idToValueMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Element input = find(doc, "input", (String) entry.getKey()); //$NON-NLS-1$
			if (input == null) {
				all = false;
			} else {
				input.setAttribute("value", (String) entry.getValue()); //$NON-NLS-1$
			}
		}
		return all;
	}

	public static void setDOMSpanElement(HTMLDocument doc, String id, String text) {
		Element span = find(doc, "span", id); //$NON-NLS-1$
		if (span != null) {
			span.setTextContent(text);
		}
	}

	private static Element find(HTMLDocument doc, String tag, String id) {
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			if (id.equals(((Element) nodes.item(i)).getAttribute("id"))) { //$NON-NLS-1$
				return (Element) nodes.item(i);
			}
		}
		return null;
	}
}
