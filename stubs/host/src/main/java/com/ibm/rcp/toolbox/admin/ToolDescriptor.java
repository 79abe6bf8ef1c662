/* Host stand-in (see README, stubs/): one tool of a catalog. */
package com.ibm.rcp.toolbox.admin;

import java.net.URI;

public class ToolDescriptor {
	public URI uri;
	public String title;
	public String modified;
}
