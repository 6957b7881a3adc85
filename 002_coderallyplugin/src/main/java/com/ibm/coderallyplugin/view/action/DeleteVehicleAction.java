/*
 * Action that deletes one vehicle configuration after a Yes/No confirmation. The vehicle and its
 * table viewer are captured at construction, so each row needs its own instance. On Yes, run
 * deletes the vehicle through the object returned by VehicleContentProvider.getInstance(), shows a
 * notice, and then removes the vehicle from the viewer. On No, it does nothing.
 */
package com.ibm.coderallyplugin.view.action;

import com.ibm.coderallyplugin.model.EclVehicle;
import com.ibm.coderallyplugin.view.content.VehicleContentProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Implementation of a deleting action for vehicles.
 */
public class DeleteVehicleAction extends Action {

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
	 * Vehicle to delete. The same object is passed to viewer.remove, so it has to match the
	 * element the table holds.
	 */
	EclVehicle vehicle;
	/**
	 * Table whose row is dropped directly once the deletion succeeds; the viewer is never asked to
	 * refresh.
	 */
	TableViewer viewer;
	public DeleteVehicleAction(EclVehicle v, TableViewer viewer){
		vehicle = v;
		this.viewer = viewer;
		setText("Delete");
		setToolTipText("Delete vehicle");
		// IMG_TOOL_DELETE is the workbench's shared delete icon; the workbench must be running
		// when this constructor executes.
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
	}

	@Override
	public void run() {
		// The dialog blocks until answered and yields true only for Yes. The vehicle's alias tells
		// the user which configuration is affected.
		boolean confirm = MessageDialog.openQuestion(null, "Are you sure?", "Are you sure you want to delete the vehicle configuration, '" + vehicle.getAlias() + "'?");
		if (confirm){
			// The stored configuration is deleted before the view changes, so the table never
			// loses a row whose vehicle still exists in the provider.
			VehicleContentProvider.getInstance().deleteVehicle(vehicle);
			MessageDialog.openInformation(null, "Info", "Vehicle deleted.");
			// Removes just this element rather than reloading the table. An exception from
			// deleteVehicle skips this step and leaves the row visible.
			viewer.remove(vehicle);
		}
	}
}
