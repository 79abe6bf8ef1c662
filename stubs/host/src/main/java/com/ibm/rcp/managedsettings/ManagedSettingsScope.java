/* Host stand-in (see README, stubs/): tells which settings the managed-settings update has locked. */
package com.ibm.rcp.managedsettings;

public class ManagedSettingsScope {

	public boolean isReadOnly(String node, String key) {
		return ManagedSettings.locked.contains(node + "/" + key); //$NON-NLS-1$
	}
}
