/*
 * Asks the user to confirm, and on Yes clears the Server's unique user id. No request goes to the
 * server, and nothing is marshalled or cleared from the browser here. The login flow is what sets
 * that id, so after this the user must log in again before the id is present.
 */
package com.ibm.coderallyplugin.view.action;

import com.ibm.coderallyplugin.model.Server;

import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class LogoutAction extends Action
{
	public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the IBM International License Agreement for non warranted IBM\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright IBM Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with IBM Corp.\nFrom the ILA for non warranted IBM software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. IBM provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	private final static Logger log = Logger.getLogger("coderally");
	private Server server;
	
	/**
	 * Keeps the Server whose user id the confirmation will clear. The label and icon match those
	 * of the login action.
	 */
	public LogoutAction(Server server)
	{
		this.server = server;
		setText("Logout");
		setToolTipText("Logout of this server");
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_BKMRK_TSK));		
	}

	@Override
	public void run() 
	{

		// getCurrent() returns a display only on the UI thread, so run() must be called there.
		Display display = Display.getCurrent();
		// A fresh shell is created only to parent the confirmation dialog; it is never opened, and
		// it is disposed once the dialog has been answered.
		Shell shell = new Shell(display, SWT.SHELL_TRIM);
		shell.setLayout(new FillLayout());
		// The dialog blocks until answered and returns true only for Yes. The temporary shell is
		// disposed either way, before the answer is acted on.
		boolean confirmed = MessageDialog.openQuestion(shell, "Confirm logout", "This will log you out of the server - are you sure you want to logout?");
		shell.dispose();
		if(confirmed)
		{
			// Only this Server object changes. Saving the change through ServerContentProvider is
			// left to other code.
			server.setUniqueUserID(null);
		}

	}
}
