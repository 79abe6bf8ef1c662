package com.ibm.rcp.toolbox.web.admin.ui;

import com.ibm.rcp.toolbox.internal.sidebarpanel.XMLIntegrationDropAdapter;
import com.ibm.rcp.toolbox.internal.util.BrowserHelper;
import com.ibm.rcp.toolbox.internal.util.FragmentUtils;
import com.ibm.rcp.toolbox.internal.util.UrlUtils;
import com.ibm.rcp.toolbox.web.admin.Activator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.progress.UIJob;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLDocument;

public class InstallThisToolActionDelegate extends Action implements IWorkbenchWindowActionDelegate, IViewActionDelegate
{
    ISelection selection = null;

    public void run()
    {
    	// Run without a separate action passes this object as the action.
    	run(this);
    }

	public void run(IAction action)
    {
    	runWithEvent(action, null);
    }

	public void runWithEvent(IAction action, Event event)
    {
		// The event is not used. A selection with no HTML document leads to the error dialog.
		installFromBrowser(BrowserHelper.getHTMLDocument(selection));
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
        this.selection = selection;

        // Only enable the action for a structured selection coming from a browser
        if ((selection == null) || !(selection instanceof IStructuredSelection))
        {
        	action.setEnabled( false );
        }
        else if (BrowserHelper.isBrowserSelection(selection))
        {
        	action.setEnabled( true );
        }
        else
        {
        	action.setEnabled( false );
        }
    }

	public void init(IWorkbenchWindow window)
    {
    }

	public void init(IViewPart view)
    {
    }

	public void dispose()
    {
    }

    private void cantFindWidget()
    {
    	// display an error message that no widget could be found at the specified URL
    	UIJob job = new UIJob("InstallThisWidgetJob") //$NON-NLS-1$
        {
            public IStatus runInUIThread(IProgressMonitor monitor)
            {
				String [] dialogButtonLabels = { Activator.getResourceString("ok") }; //$NON-NLS-1$
				MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(),
				                                         Activator.getResourceString("InstallThisToolActionDelegate.ErrorTitle"), //$NON-NLS-1$
				                                         null, // accept the default window image
                                                         Activator.getResourceString("InstallThisToolActionDelegate.ErrorMessage"), //$NON-NLS-1$
                                                         MessageDialog.ERROR, dialogButtonLabels, 0);
				dialog.open();
                
                return Status.OK_STATUS;
            }
        };
        job.schedule();
    }

	private void installFromBrowser(HTMLDocument doc)
    {
		boolean foundExtension = false;
		// A null document and a non-HTML document both end in the error dialog.
		if (doc != null && BrowserHelper.isHTML(doc))
		{
			String url;
			List<String> urls = new ArrayList<String>();
			NodeList nodes = doc.getElementsByTagName("a"); //$NON-NLS-1$
	
			// search for an anchor tag
			for (int i = 0; i < nodes.getLength(); i++) {
	
				Element node = (Element) nodes.item(i);
				// Only the first anchor whose decoded href contains "extension.xml" is installed;
				// the loop stops there.
				url = FragmentUtils.urlDecode(node.getAttribute("href")); 
				// If it has an extension.xml in it, we assume it is a tool and we preserve it
				if (url.contains("extension.xml")) { //$NON-NLS-1$
	
					// if there is no "://" it is a relative URL
					if (url.indexOf("://") == -1) { //$NON-NLS-1$
						String baseURL = null;
						// If begin with a '/', we take the server URL and append it
						if (url.charAt(0) == '/') { 
							baseURL = UrlUtils.getServerURL(doc.getURL());
						} else {
							// Otherwise, the new URL should be the current
							// page path plus the href
							String docUrl = doc.getURL();
							int lastSlash = docUrl.lastIndexOf('/');
							// With no usable slash, the base stays null and the relative href is
							// used as written.
							if (lastSlash > 0) {
								baseURL = docUrl.substring(0, lastSlash + 1);
							}
						}
	
						if (baseURL != null)
							url = baseURL + url;
					}
					try
					{
						URI uri = new URI(url);
						url = uri.normalize().toString();
					}
					catch (URISyntaxException e) 
					{
						// If we can't translate the URL, then we use it as is.
					}
					// Found the first one, add it to the list
					urls.add(url);
	
					XMLIntegrationDropAdapter.performDropAction(urls, true);
					
					foundExtension = true;
					break;
				}
			}
		}
		if (!foundExtension)
		{
			cantFindWidget();
		}
    }
}
