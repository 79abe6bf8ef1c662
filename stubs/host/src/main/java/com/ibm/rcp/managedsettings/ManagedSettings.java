/* Host stand-in (see README, stubs/): the managed-settings update, which applies an administrator's
   settings file (key=value lines for the admin node) in one batch and locks the keys it sets. */
package com.ibm.rcp.managedsettings;

import com.ibm.rcp.toolbox.admin.PolicyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class ManagedSettings {

	private static final List listeners = new ArrayList();

	/** "node/key" of every setting an update has set. */
	static final Set locked = new HashSet();

	public static synchronized void addUpdateJobChangeListener(IJobChangeListener listener) {
		listeners.add(listener);
	}

	/** Schedules the update that applies the settings file; the listeners follow its job. */
	public static synchronized Job update(final File settings) {
		Job job = new Job("Managed settings update") { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				Properties values = new Properties();
				try {
					InputStream in = new FileInputStream(settings);
					try {
						values.load(in);
					} finally {
						in.close();
					}
					IEclipsePreferences prefs = PolicyUtil.getAdminPreferences();
					for (Iterator it = values.stringPropertyNames().iterator(); it.hasNext();) {
						String key = (String) it.next();
						locked.add(PolicyUtil.NODE + "/" + key); //$NON-NLS-1$
						prefs.put(key, values.getProperty(key));
					}
					prefs.flush();
				} catch (Exception e) {
					return new Status(IStatus.ERROR, PolicyUtil.NODE, e.toString(), e);
				}
				return Status.OK_STATUS;
			}
		};
		for (int i = 0; i < listeners.size(); i++) {
			job.addJobChangeListener((IJobChangeListener) listeners.get(i));
		}
		job.schedule();
		return job;
	}
}
