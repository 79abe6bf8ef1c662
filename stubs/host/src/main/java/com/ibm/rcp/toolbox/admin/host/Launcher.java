/* Host stand-in (see README, stubs/): starts Equinox with every bundle beside the framework jar and
   runs the host application ("run", the default, after starting the catalog server stand-in on
   -Dcatalog.port, default 8765, serving -Dcatalog.data, default stubs/catalog) or the tests ("test"). */
package com.ibm.rcp.toolbox.admin.host;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class Launcher {

	public static void main(String[] args) throws Exception {
		boolean test = args.length > 0 && args[0].equals("test"); //$NON-NLS-1$
		File dir = new File(EclipseStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.getParentFile();
		File[] jars = dir.listFiles(new FilenameFilter() {
			public boolean accept(File d, String name) {
				return name.endsWith(".jar"); //$NON-NLS-1$
			}
		});
		Arrays.sort(jars);
		StringBuilder bundles = new StringBuilder();
		for (File jar : jars) {
			String name = jar.getName();
			if (name.startsWith("org.eclipse.osgi-") //$NON-NLS-1$
					|| !test && name.matches(".*(-tests|junit|opentest4j|apiguardian).*")) { //$NON-NLS-1$
				continue;
			}
			bundles.append(bundles.length() == 0 ? "" : ",").append("reference:file:").append(jar.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			bundles.append(name.startsWith("org.apache.felix.scr-") ? "@2:start" //$NON-NLS-1$ //$NON-NLS-2$
					: name.startsWith("org.eclipse.core.runtime-") ? "@start" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		File area = Files.createTempDirectory("toolbox").toFile(); //$NON-NLS-1$
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.bundles", bundles.toString()); //$NON-NLS-1$
		properties.put("eclipse.application", //$NON-NLS-1$
				test ? "com.ibm.rcp.toolbox.admin.tests" : "com.ibm.rcp.toolbox.admin.application"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.configuration.area", new File(area, "configuration").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.user.area", new File(area, "user").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.instance.area", test ? new File(area, "workspace").toURI().toString() //$NON-NLS-1$ //$NON-NLS-2$
				: new File(System.getProperty("toolbox.workspace", //$NON-NLS-1$
						System.getProperty("user.home") + "/.toolbox-workspace")).toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("osgi.clean", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		if (!test) {
			CatalogServer server = new CatalogServer(Integer.getInteger("catalog.port", 8765), //$NON-NLS-1$
					new File(System.getProperty("catalog.data", "stubs/catalog"))); //$NON-NLS-1$ //$NON-NLS-2$
			System.out.println("Catalog server stand-in: " + server.getUrl()); //$NON-NLS-1$
		}
		EclipseStarter.setInitialProperties(properties);
		Object result = EclipseStarter.run(new String[] { "-consoleLog", "-clearPersistedState" }, null); //$NON-NLS-1$ //$NON-NLS-2$
		System.exit(Integer.valueOf(0).equals(result) ? 0 : 1);
	}
}
