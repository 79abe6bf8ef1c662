package com.ibm.rcp.toolbox.web.admin;

import static org.junit.jupiter.api.Assertions.fail;

import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.admin.host.CatalogServer;
import com.ibm.rcp.toolbox.internal.management.FragmentManagement;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/** The tests' catalog server stand-in (categories A: a1, a2 and B: b1) and their waits. */
final class CatalogTestSupport {

	static final WebCatalogProvider provider = (WebCatalogProvider) CatalogManager.getProvider();
	private static CatalogServer catalog;

	/** Points the catalog URL at the tests' server and waits for the updates that follow. */
	static String useCatalog() throws Exception {
		if (catalog == null) {
			catalog = startCatalog("A/a1", "A/a2", "B/b1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		PolicyUtil.getAdminPreferences().put("webCatalogUrl", catalog.getUrl()); //$NON-NLS-1$
		awaitUpdates();
		return catalog.getUrl();
	}

	/** A catalog server on a free loopback port serving these tools ("Category/name"). */
	static CatalogServer startCatalog(String... tools) throws Exception {
		File data = Files.createTempDirectory("catalog").toFile(); //$NON-NLS-1$
		for (String tool : tools) {
			new File(data, tool).getParentFile().mkdirs();
			Files.writeString(new File(data, tool + ".xml").toPath(), "<extension/>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new CatalogServer(0, data);
	}

	static String url(String path) {
		return catalog.getUrl() + path;
	}

	static String toolUrl(String tool) {
		return url("/" + tool + "/extension.xml?open"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A loopback URL where no server listens. */
	static String deadUrl() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return catalog.getUrl().replaceFirst(":\\d+$", ":" + socket.getLocalPort()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	static List installed(String scope) throws Exception {
		return FragmentManagement.getInstalledConfigurations(provider.getIndentifier() + "|" + scope); //$NON-NLS-1$
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out"); //$NON-NLS-1$
			}
		}
	}

	/** Waits until no update is waiting or running. */
	static void awaitUpdates() throws InterruptedException {
		Thread.sleep(100);
		await(() -> Stream.of(Job.getJobManager().find(null))
				.noneMatch(job -> job instanceof UpdateJob && job.getState() != Job.SLEEPING));
	}

	/** The job's delay until it wakes, in milliseconds. */
	static long delayOf(Job job) throws Exception {
		java.lang.reflect.Method startTime = Job.class.getSuperclass().getDeclaredMethod("getStartTime"); //$NON-NLS-1$
		startTime.setAccessible(true);
		Object manager = Job.getJobManager();
		return (Long) startTime.invoke(job) - (Long) manager.getClass().getMethod("now").invoke(manager); //$NON-NLS-1$
	}

	static <T> T ui(Callable<T> task) {
		Object[] result = new Object[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return (T) result[0];
	}

	/** Waits for the shell of this title, and answers the texts of its labels. */
	static String awaitShellAndClose(String title) throws InterruptedException {
		Shell[] shell = new Shell[1];
		await(() -> (shell[0] = ui(() -> Stream.of(PlatformUI.getWorkbench().getDisplay().getShells())
				.filter(s -> s.isVisible() && s.getText().equals(title)).findFirst().orElse(null))) != null);
		return ui(() -> {
			String text = text(shell[0]);
			shell[0].close();
			return text;
		});
	}

	static String text(Control control) {
		String text = control instanceof Label ? ((Label) control).getText() + "\n" //$NON-NLS-1$
				: control instanceof CLabel ? ((CLabel) control).getText() + "\n" : ""; //$NON-NLS-1$ //$NON-NLS-2$
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			text += text(child);
		}
		return text;
	}

	/** The first control of that type below the control. */
	static <T extends Control> T find(Control control, Class<T> type) {
		if (type.isInstance(control)) {
			return type.cast(control);
		}
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			T found = find(child, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
