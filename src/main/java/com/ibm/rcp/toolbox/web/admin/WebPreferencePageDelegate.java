package com.ibm.rcp.toolbox.web.admin;

import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.ibm.rcp.toolbox.admin.IPreferencePageDelegate;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * This Class handles the user's preferences related to the web catalog.
 */
public class WebPreferencePageDelegate implements IPreferencePageDelegate
{

    private StyledText serverText;

    private String origServerSetting;

    private Combo updateIntervalCombo;

    private long origUpdateInterval;

    private PreferencePage prefPage;

	/**
	 * The page is kept so the server field's listener can set or clear its error message.
	 */
	public WebPreferencePageDelegate(PreferencePage prefPage) {
		this.prefPage = prefPage;
    }

	public void createContents(Composite page)
    {
		// Used to ask whether an administrator has locked each setting; a locked setting's control
		// is disabled.
		ManagedSettingsScope mss = new ManagedSettingsScope();
		
        // create the URL line
        Label serverLabel = new Label(page, SWT.NONE);
        serverLabel.setText(Activator.getResourceString("catalog.server.url"));
        serverText = new StyledText(page, SWT.SINGLE | SWT.BORDER);
        // Remembered so isDirty can compare against it; storeValues moves it to the value just
        // saved.
        origServerSetting = WebCatalogUtils.getWebCatalogServerUrl();
        serverText.setText(origServerSetting);
        GridData gdata = new GridData( GridData.FILL_HORIZONTAL );
        serverText.setLayoutData(gdata);

        // A disabled field is also skipped by storeValues, so a locked URL is never written.
        if (mss.isReadOnly("com.ibm.rcp.toolbox.admin", WebCatalogUtils.CATALOG_URL)) {
            serverText.setEnabled(false);
        }

        // add a modify listener so we can determine if the Apply button
        // should be enabled or disabled
        serverText.addModifyListener(new ModifyListener() {

			// An empty field sets an empty error message, and any text clears it.
			public void modifyText(ModifyEvent e)
            {
                // enable / disable apply button
                if (!isPatialComplete()) {
                    prefPage.setErrorMessage( null );
                } else {
                    prefPage.setErrorMessage( "" );
                }
            }
        });

        // create and add the "Edit Account" button
        Button editAccountButton = new Button(page, SWT.PUSH);
        editAccountButton.setText(Activator.getResourceString("edit.account.button"));
        editAccountButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                // nothing to do on default selection
            }

            /**
             * Opens the accounts preference dialog so we can edit
             * user credentials.
             */
            public void widgetSelected(SelectionEvent e)
            {
                PreferenceDialog accountsDialog = PreferencesUtil.createPreferenceDialogOn(
                                                                                 PlatformUI.getWorkbench()
                                                                                         .getActiveWorkbenchWindow()
                                                                                         .getShell(),
                                                                                 "com.ibm.rcp.accounts.ui.MainPage", //$NON-NLS-1$
                                                                                 null,
                                                                                 null);
                accountsDialog.open();
            }
        });

        // create the update interval line
        Label updateIntervalLabel = new Label(page, SWT.NONE);
        updateIntervalLabel.setText(Activator.getResourceString("catalog.server.update.period"));

        // create the drop-down list of update periods
        updateIntervalCombo = new Combo(page, SWT.READ_ONLY);
        // TODO: Figure out Min and Max
        String[] items = new String[24 * 7]; // max = every hour per week
        for (int i = 0; i < items.length; i++) {
            // TODO: per item, add text for "hours"
            items[i] = Integer.toString(i + 1);
        }
        updateIntervalCombo.setItems(items);

        // get the current update interval setting
        origUpdateInterval = WebCatalogUtils.getWebCatalogServerUpdateInterval();
        // Items start at "1", so the index is one less than the interval; for example, 6 selects
        // index 5.
        updateIntervalCombo.select((int) origUpdateInterval - 1);

        if (mss.isReadOnly("com.ibm.rcp.toolbox.admin", WebCatalogUtils.CATALOG_UPDATE_INTERVAL))
        {
            updateIntervalCombo.setEnabled(false);
        }

        // set the layout of the combo box
        gdata = new GridData();
        gdata.horizontalSpan = 2;
        gdata.widthHint = 75;
        updateIntervalCombo.setLayoutData(gdata);

    }

	public boolean isDirty()
    {
        // Item texts are plain decimal strings, so a string compare with Long.toString matches the
        // stored number.
        if (serverText.getText().equals(origServerSetting) &&
                    updateIntervalCombo.getItem(updateIntervalCombo.getSelectionIndex()).equals(Long.toString(origUpdateInterval))) {
            return false;
        }
        return true;
    }

    public void performApply()
    {
        // we don't need to do anything in this routine
    }

    public boolean performOK()
    {
    	return true;
    }

    public boolean storeValues(IEclipsePreferences preferences)
    {
        boolean rc = false;

        // Only writable fields are saved, and the result is true if at least one of them was.
        if (serverText.isEnabled()) {
            String defaultUrl = 
                  com.ibm.rcp.toolbox.admin.Activator.getDefault().getPluginPreferences().getDefaultString(
                                                                                 WebCatalogUtils.CATALOG_URL);

            // if the new URL matches the default, we will clear the existing saved
            // preference.  Otherwise we will save it
            if (serverText.getText().equals(defaultUrl)) {
                // Removing the key rather than storing a copy of the default means a later change
                // to the default still applies.
                preferences.remove(WebCatalogUtils.CATALOG_URL);
            } else {
                preferences.put(WebCatalogUtils.CATALOG_URL, serverText.getText());
            }

            // reset the old setting to the new one
            origServerSetting = serverText.getText();
            rc = true;
        }

        if (updateIntervalCombo.getEnabled()) {
            // see if the update interval matches the default
            long defaultInterval =
                    com.ibm.rcp.toolbox.admin.Activator.getDefault().getPluginPreferences().getDefaultLong(
                                                         WebCatalogUtils.CATALOG_UPDATE_INTERVAL);
            long curInterval =
                    Long.parseLong(updateIntervalCombo.getItem(updateIntervalCombo.getSelectionIndex()));
            // A value equal to the default is removed rather than stored, the same as the URL.
            if (curInterval == defaultInterval) {
                // match, remove any saved preference
                preferences.remove(WebCatalogUtils.CATALOG_UPDATE_INTERVAL);
            } else {
                // no match, so write the new value to the preferences
                preferences.putLong(WebCatalogUtils.CATALOG_UPDATE_INTERVAL, curInterval);
            }
            // set new saved preference
            origUpdateInterval = curInterval;
            rc = true;
        }

        return rc;
    }

	public boolean isValid()
    {
        // Any character counts as content, so a URL made only of spaces still passes.
        if (serverText.getText().length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * We've enabled the page's OK button even if only a portion of the page
     * data has been completed.  If we try to hit that button before the page
     * data is valid, we need to catch that fact so the Apply button remains
     * active until we complete the page's data.  This routine determines if we
     * can't proceed because the data is inconsistent.
     * 
     * @return true if page data is inconsistent
     */
    public boolean isPatialComplete()
    {
        // check to see if the server field has any data in it
        boolean foundData = false;

        // Returns true only when the server field is empty.
        if (serverText.getText().length() > 0) {
            foundData = true;
        }

        return (!foundData);
    }

	/* (non-Javadoc)
	 * @see com.ibm.rcp.toolbox.admin.IPreferencePageDelegate#setPreferencePage(org.eclipse.jface.preference.PreferencePage)
	 */
	public void setPreferencePage(PreferencePage page) {
		 this.prefPage = page;
	}
}
