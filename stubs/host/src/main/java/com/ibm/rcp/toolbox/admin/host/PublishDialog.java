/* Host stand-in (see README, stubs/): the host's "Publish to Catalog" dialog. */
package com.ibm.rcp.toolbox.admin.host;

import com.ibm.rcp.toolbox.admin.CatalogManager;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PublishDialog extends Dialog {

	private static final String[] LABELS = { "Title:", "Description:", "Image file:", "XML file:", "Type:" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	private final Text[] fields = new Text[LABELS.length];

	public PublishDialog(Shell parent) {
		super(parent);
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText("Publish to Catalog"); //$NON-NLS-1$
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		for (int i = 0; i < LABELS.length; i++) {
			new Label(area, SWT.NONE).setText(LABELS[i]);
			fields[i] = new Text(area, SWT.BORDER);
			fields[i].setLayoutData(new GridData(400, SWT.DEFAULT));
		}
		fields[4].setText("0"); //$NON-NLS-1$
		return area;
	}

	protected void okPressed() {
		final String title = fields[0].getText();
		final String description = fields[1].getText();
		final File image = fields[2].getText().length() == 0 ? null : new File(fields[2].getText());
		final File xml = new File(fields[3].getText());
		final int type = Integer.parseInt(fields[4].getText().trim());
		super.okPressed();
		CatalogManager.getProvider().publishToCatalog(title, description, image, xml, type);
	}
}
