/*
 * Draws each viewer cell as its element's toString text, with the whole text given JFace's counter
 * style so it shows in the counter color rather than the plain foreground. The styled cell label
 * provider base class paints the style ranges that update puts on the cell.
 */
package com.ibm.coderallyplugin.view.label;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * Keeps no state of its own, so every cell is styled the same way whichever column or element it
 * belongs to.
 */
public class LinkLabelProvider extends StyledCellLabelProvider {
	/** The copyright statement for this class */
	public static final String copyrightStatement = "[Restricted Materials of Acme] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Acme International License Agreement for non warranted Acme\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Acme Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Acme Corp.\nFrom the ILA for non warranted Acme software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Acme provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	
	@Override
	public void update(final ViewerCell cell) {
		// Passing the styler to the constructor applies it to the entire string, so the single
		// style range runs from offset 0 to the end of the text.
		final StyledString s = new StyledString(cell.getElement().toString(), StyledString.COUNTER_STYLER);
		cell.setText(s.toString());
		// The text and the ranges must come from the same StyledString, because the ranges are
		// offsets into that exact text; setting only the text would leave the cell unstyled.
		cell.setStyleRanges(s.getStyleRanges());
	}
}
