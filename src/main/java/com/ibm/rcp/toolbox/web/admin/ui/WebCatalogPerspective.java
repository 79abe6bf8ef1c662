/*
 * Supplies a perspective layout that only hides the editor area and adds no views.
 */
package com.ibm.rcp.toolbox.web.admin.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class WebCatalogPerspective implements IPerspectiveFactory
{

	public void createInitialLayout(IPageLayout layout)
    {
		layout.setEditorAreaVisible(false);
    }

}
