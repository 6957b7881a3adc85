/*
 * Toolbar action that opens the add dialog for vehicle or server configurations. The constructor
 * stores both marshallers and a refresh callback. Each run passes them, with the current default
 * type, to the window returned by AddWindow.getInstance, parented to the active workbench shell.
 * setDefaultType may be called at any time before run to change which type the dialog starts on.
 * Until it is called, the dialog starts on VEHICLE.
 */
package com.ibm.coderallyplugin.view.action;

import com.ibm.coderallyplugin.shell.AddWindow;
import com.ibm.coderallyplugin.view.content.JsonMarshaller;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Action to add new items to the Code Rally views (e.g. vehicle
 * configurations and server configurations)
 */
public class AddAction extends Action {

	/**
	 * License notice text kept as a public constant on the class; nothing in this action reads it.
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
	 * Type handed to the window on each run; the constructor sets it to VEHICLE, and only
	 * setDefaultType replaces it.
	 */
	private Type defaultType;
	/**
	 * One marshaller for each item type, stored as given and passed to the window unchanged.
	 */
	private JsonMarshaller vehicleMarshaller;
	private JsonMarshaller serverMarshaller;
	/**
	 * Callback passed through to the window; this class never calls it itself.
	 */
	private Runnable refresh;


	/**
	 * Specifies the types of items that can be added
	 */
	public enum Type {
		VEHICLE,
		SERVER
	}
	/**
	 * Constructor for {@link AddAction}
	 */
	public AddAction(JsonMarshaller vm, JsonMarshaller sm, Runnable refresh){
		this.vehicleMarshaller = vm;
		this.serverMarshaller = sm;
		this.refresh = refresh;
		defaultType = Type.VEHICLE;
		// Label and tooltip use the same text. The icon comes from the workbench's shared images,
		// so the workbench must already be running when the action is constructed.
		setText("Add new item");
		setToolTipText("Add new item");
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
	}

	/**
	 * Sets the default type that the {@link AddWindow} will be opened to.
	 * @param d The default type.
	 */
	public void setDefaultType(Type d){
		defaultType = d;
	}

	/**
	 * defaultType is read when the action runs, not when it is built, so a setDefaultType call
	 * made after construction still affects the next open.
	 */
	@Override
	public void run() {
		// The window comes from getInstance rather than a constructor, unlike the edit actions,
		// which build a new window on every run.
		AddWindow window = AddWindow.getInstance(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), defaultType, vehicleMarshaller, serverMarshaller, refresh);
		window.open();
	}
}
