/*
 * Supplies the icon and text for each EclVehicle row in a table viewer, with the same text and
 * icon in every column. The icon reflects what drives the vehicle: agent vehicles tied to a server
 * get one of two server icons depending on that server's runtime type, and all others get the
 * green default. Images are made through a local resource manager and released when the provider
 * is disposed.
 */
package com.ibm.coderallyplugin.view.label;

import com.ibm.coderally.util.json.VehicleJson;
import com.ibm.coderallyplugin.Activator;
import com.ibm.coderallyplugin.model.EclVehicle;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wst.server.core.IRuntime;

public class VehicleLabelProvider extends LabelProvider implements ITableLabelProvider {
	/** The copyright statement for this class */
	public static final String copyrightStatement = "[Restricted Materials of Acme] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Acme International License Agreement for non warranted Acme\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Acme Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Acme Corp.\nFrom the ILA for non warranted Acme software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Acme provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

	/** Holds the icons handed out, so each is made once and disposed with this provider. */
	private final ResourceManager resources = new LocalResourceManager(JFaceResources.getResources());
	
    @Override
	public String getColumnText(final Object obj, final int index) {
    	// The index is ignored; the text is the inherited getText, which is the element's toString
    	// or an empty string for null.
    	return getText(obj);
    }
    
    @Override
	public Image getColumnImage(final Object obj, final int index) {
        // The index is ignored here too, so the icon is the same in every column.
        return getImage(obj);
    }
    
    @Override
	public Image getImage(final Object obj) {
    	// Set this to be the default image that will be returned
    	String imagePath = "icons/greenvehicleicon.gif";
    	
    	try {
    		final EclVehicle car = (EclVehicle)obj;

    		// Only agent vehicles with a server attached get a server icon; any other AI type, or
    		// an agent without a server, keeps the green default.
    		if (car.getAIType() == VehicleJson.VehicleAIType.AGENT && car.getLibertyServer() != null) {
    			final IRuntime runtime = car.getLibertyServer().getRuntime();
    			// The cloud icon is used only when the runtime type id equals the string tested
    			// here. A missing runtime, runtime type or id, or any other id, falls back to the
    			// other server icon. The checks run left to right, so no getter is called on null.
    			if (runtime == null || runtime.getRuntimeType() == null || runtime.getRuntimeType().getId() == null
    				|| !runtime.getRuntimeType().getId().equals("com.ibm.cftools.runtime")) {
                    imagePath = "icons/wdt-was-lp-16.png";
                } else {
                    imagePath = "icons/cloud_obj.png";
                }
    		} 
    		
    	} catch (final ClassCastException cce) {
    		// A non-vehicle element is reported and drawn with the default icon, since the cast is
    		// the first step and nothing has changed the path yet.
    		System.err.println("class casting in vehicle label provider failed.");
    		cce.printStackTrace();
    		return resources.createImage(Activator.getImageDescriptor(imagePath));
    	}
    	
    	// The images are shared through this provider's resource manager, which disposes them with
    	// the provider.
    	return resources.createImage(Activator.getImageDescriptor(imagePath));
    }

    @Override
	public void dispose() {
    	// Images are released before the base class cleanup runs, and any image returned earlier
    	// becomes unusable.
    	resources.dispose();
    	super.dispose();
    }
}
