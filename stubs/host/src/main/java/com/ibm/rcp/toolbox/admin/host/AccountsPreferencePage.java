/* Host stand-in (see README, stubs/): the accounts page that "Edit Account" opens; sign-in is not rebuilt. */
package com.ibm.rcp.toolbox.admin.host;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class AccountsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	public void init(IWorkbench workbench) {
	}

	protected Control createContents(Composite parent) {
		Label label = new Label(parent, SWT.WRAP);
		label.setText("Accounts and sign-in belong to the host, which this stand-in does not provide."); //$NON-NLS-1$
		return label;
	}
}
