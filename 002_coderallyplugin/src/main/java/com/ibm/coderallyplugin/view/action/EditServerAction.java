/*
 * Action that opens an edit dialog for one server configuration. The server and an optional
 * refresh callback are fixed at construction. Each run builds a new EditServerWindow, parented to
 * the active workbench window's shell, and opens it. The callback is passed to the window as
 * given, including when it is null.
 */
package com.ibm.coderallyplugin.view.action;

import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.shell.EditServerWindow;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Implementation of an editing action for servers.
 */
public class EditServerAction extends Action {

	/**
	 * License notice text, the same as in the other actions; nothing here reads it.
	 */
	public static final String copyrightStatement =  "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE" + "\n" +
	        "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and" + "\n" +
	        "conditions in the IBM International License Agreement for non warranted IBM" + "\n" +
	        "software (ILA)." + "\n" +
	        "\n" +
	        "Code Rally" + "\n" +
	        "\n" +
	        "© Copyright IBM Corporation 2012." + "\n" +
	        "\n" +
	        "U.S. Government Users Restricted Rights:  Use, duplication or disclosure" +
	        "restricted by GSA ADP Schedule Contract with IBM Corp." + "\n" +
	        "From the ILA for non warranted IBM software:" + "\n" +
	        "" + "\n" +
	        "SOURCE COMPONENTS AND SAMPLE MATERIALS" + "\n" +
	        "" + "\n" +
	        "The Program may include some components in source code form (\"Source" + "\n" +
	        "Components\") and other materials identified as Sample Materials. Licensee" + "\n" +
	        "may copy and modify Source Components and Sample Materials for internal use" + "\n" +
	        "only provided such use is within the limits of the license rights under this" + "\n" +
	        "Agreement, provided however that Licensee may not alter or delete any" + "\n" +
	        "copyright information or notices contained in the Source Components or Sample" + "\n" +
	        "Materials. IBM provides the Source Components and Sample Materials without" + "\n" +
	        "obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER" + "\n" +
	        "EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR" + "\n" +
	        "NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY" + "\n" +
	        "AND FITNESS FOR A PARTICULAR PURPOSE." + "\n" +
	        "" + "\n" +
	        "PROHIBITED USES" + "\n" +
	        "" + "\n" +
	        "Licensee may not use or authorize others to use the Program or any part of" + "\n" +
	        "the Program, alone or in combination with other products, in support of any" + "\n" +
	        "of the following High Risk Activities: design, construction, control, or" + "\n" +
	        "maintenance of nuclear facilities, mass transit systems, air traffic control" + "\n" +
	        "systems, weapons systems, or aircraft navigation or communications, or any" + "\n" +
	        "other activity where program failure could give rise to a material threat of" + "\n" +
	        "death or serious personal injury." + "\n" ;


	/**
	 * Server handed to the edit window as the same object; this class makes no copy.
	 */
	private Server server;
	/**
	 * Null when the one-argument constructor was used; the window receives that null unchanged.
	 */
	private Runnable refresh;

	/**
	 * Constructor for callers that have no callback; it delegates with a null refresh.
	 */
	public EditServerAction(Server s){
		this(s, null);
	}

	public EditServerAction(Server s, Runnable refresh){
		server = s;
		this.refresh = refresh;
		setText("Edit");
		setToolTipText("Edit this item");
		// IMG_OBJ_FILE comes from the workbench's shared images, so construction needs a running
		// workbench.
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FILE));
	}

	/**
	 * A new window is created on every run, unlike AddAction, which obtains its window through
	 * getInstance.
	 */
	@Override
	public void run() {
		// The parent shell is looked up when the action runs, so an active workbench window must
		// exist at that moment.
		EditServerWindow es = new EditServerWindow(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), server, refresh);
		es.open();
	}
}
