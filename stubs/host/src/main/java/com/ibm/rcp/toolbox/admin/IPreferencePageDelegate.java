/* Host stand-in (see README, stubs/): the provider's part of the toolbox preference page. */
package com.ibm.rcp.toolbox.admin;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;

public interface IPreferencePageDelegate {

	void createContents(Composite page);

	boolean isDirty();

	void performApply();

	boolean performOK();

	boolean storeValues(IEclipsePreferences preferences);

	boolean isValid();

	void setPreferencePage(PreferencePage page);
}
