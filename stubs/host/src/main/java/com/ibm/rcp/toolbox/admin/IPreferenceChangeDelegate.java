/* Host stand-in (see README, stubs/): told of every admin preference change and of managed-settings batches. */
package com.ibm.rcp.toolbox.admin;

import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public interface IPreferenceChangeDelegate extends IJobChangeListener {

	void propertyChanged(PropertyChangeEvent event);
}
