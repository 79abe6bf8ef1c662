/* Host stand-in (see README, stubs/): the host's window switcher service; the stand-in registers none. */
package com.ibm.rcp.ui.launcher;

import org.eclipse.ui.IWorkbenchWindow;

public interface SwitcherService {

	IWorkbenchWindow getDefaultWindow();
}
