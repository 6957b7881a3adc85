/*
 * Sets up an Eclipse workbench perspective that puts two plug-in views around the editor area when
 * the perspective is first opened. The workbench asks this factory for the initial arrangement,
 * and createInitialLayout places both views by splitting the space the editor area holds at that
 * moment.
 */
package com.ibm.coderallyplugin.perspective;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class DeveloperPerspective implements IPerspectiveFactory {
	/**
	 * Public text constant carried by the class; nothing in the layout code reads it.
	 */
	public static final String copyrightStatement = 
			"[Restricted Materials of Examplesoft] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Examplesoft International License Agreement for non warranted Examplesoft\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Examplesoft Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Examplesoft Corp.\nFrom the ILA for non warranted Examplesoft software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Examplesoft provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	/**
	 * Public identifier for this perspective, equal to the class's fully qualified name, so other
	 * code can refer to it by a constant instead of a literal.
	 */
	public static final String ID = "com.ibm.coderallyplugin.perspective.DeveloperPerspective";

	public DeveloperPerspective() {
		super();
	}

	/**
	 * The Main view is split off the editor area's left side with ratio 0.20, so it takes a fifth
	 * of the width. The Races view is then split off the bottom of the editor area that is left,
	 * not the whole window, so it sits under the editor only. With ratio 0.75 the editor keeps the
	 * top three quarters. Example: 1000 by 600 pixels gives Main 200 wide, an editor 800 wide and
	 * 450 high, and Races 150 high beneath it.
	 */
	@Override
	public void createInitialLayout(IPageLayout layout) {
		/*
		 * create the main layout on the left 
		 */

		// add the main view
		layout.addView("com.ibm.coderallyplugin.view.Main", IPageLayout.LEFT, 0.20f,
					layout.getEditorArea());

		// add the races
		layout.addView("com.ibm.coderallyplugin.view.Races", IPageLayout.BOTTOM, 0.75f,
				layout.getEditorArea());
		
	}
}
