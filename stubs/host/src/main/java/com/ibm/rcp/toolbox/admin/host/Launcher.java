/* Host stand-in (see README, stubs/): starts Equinox with every bundle beside the framework jar and
   runs the host application ("run", the default, after starting the catalog server stand-in on
   -Dcatalog.port, default 8765, serving -Dcatalog.data, default stubs/catalog) or the tests ("test"). */
package com.ibm.rcp.toolbox.admin.host;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class Launcher {

	public static void main(String[] args) throws Exception {
		boolean test = args.length > 0 && args[0].equals("test");
		File dir = new File(EclipseStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
		Arrays.sort(jars);
		StringBuilder bundles = new StringBuilder();
		for (File jar : jars) {
			String name = jar.getName();
			if (name.startsWith("org.eclipse.osgi-") || !test && name.matches(".*(-tests|junit|opentest4j|apiguardian).*")) {
				continue;
			}
			bundles.append(bundles.length() == 0 ? "" : ",").append("reference:file:").append(jar.getAbsolutePath());
			bundles.append(name.startsWith("org.apache.felix.scr-") ? "@2:start" : name.startsWith("org.eclipse.core.runtime-") ? "@start" : "");
		}
		File area = Files.createTempDirectory("toolbox").toFile();
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.bundles", bundles.toString());
		properties.put("eclipse.application", test ? "com.ibm.rcp.toolbox.admin.tests" : "com.ibm.rcp.toolbox.admin.application");
		properties.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
		properties.put("osgi.user.area", new File(area, "user").toURI().toString());
		properties.put("osgi.instance.area", test ? new File(area, "workspace").toURI().toString()
				: new File(System.getProperty("toolbox.workspace", System.getProperty("user.home") + "/.toolbox-workspace")).toURI().toString());
		properties.put("osgi.clean", "true");
		if (!test) {
			CatalogServer server = new CatalogServer(Integer.getInteger("catalog.port", 8765), new File(System.getProperty("catalog.data", "stubs/catalog")));
			System.out.println("Catalog server stand-in: " + server.getUrl());
		}
		EclipseStarter.setInitialProperties(properties);
		Object result = EclipseStarter.run(new String[] { "-consoleLog", "-clearPersistedState" }, null);
		System.exit(Integer.valueOf(0).equals(result) ? 0 : 1);
	}
}
