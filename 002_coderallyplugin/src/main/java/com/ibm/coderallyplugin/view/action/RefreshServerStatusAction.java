/*
 * Checks whether the server answers and reports the result in a dialog. The check blocks the
 * calling thread. When the server is online, the user id is also fetched again on the same thread
 * before the success message. The refresh callback runs after whichever dialog was shown, so the
 * view is redrawn with any new status or id.
 */
package com.ibm.coderallyplugin.view.action;

import com.ibm.coderallyplugin.model.Server;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class RefreshServerStatusAction extends Action
{
	public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the IBM International License Agreement for non warranted IBM\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright IBM Corporation 2014.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with IBM Corp.\nFrom the ILA for non warranted IBM software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. IBM provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	private Server server;
	/**
	 * Given by the creator of the action, typically to redraw the server view. It runs once per
	 * run() call.
	 */
	private Runnable refresh;
	
	public RefreshServerStatusAction(Server server, Runnable refresh)
	{
		this.server = server;
		this.refresh = refresh;
		setText("Refresh status");
		setToolTipText("Checks if the server is online");
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ELCL_SYNCED));
	}

	@Override
	public void run() 
	{
		// Blocking call. When run() is invoked on the UI thread, the UI waits until the server
		// answers or the check gives up.
		if(server.isServerOnlineBlocking())
		{
			// Leaves the user id alone when no user name is set or the server returns no user.
			server.acquireUserIdOnCurrThread();
			// A null parent is allowed, and the dialog then has no owning window. It is modal, so
			// refresh waits until it is closed.
			MessageDialog.openInformation(null, "Connected to server", "Successfully connected to the server.");
		}
		else
		{
			MessageDialog.openError(null, "Cannot communicate with server", "The client is unable to communicate with the server - "
					+ "it may be offline or unreachable.");
		}
		// Runs on both the online and offline paths, after the dialog is closed.
		refresh.run();
	}
}
