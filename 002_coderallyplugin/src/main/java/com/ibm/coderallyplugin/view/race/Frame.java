/*
 * Jackson-mapped race frame whose JSON array "pos" becomes the entities to draw for that frame.
 */
package com.ibm.coderallyplugin.view.race;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Frame {
	public static final String copyrightStatement = civ.CodeRallyCommon.copyrightStatement;
	
	@JsonProperty("pos") private RenderEntity[] renderables;

	public RenderEntity[] getRenderables() {
		return renderables;
	}
	
}
