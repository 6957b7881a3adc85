package civ;

import com.ibm.coderally.api.DefaultCarAI;

/**
 * Text shared by the game's classes.
 */
public class CodeRallyCommon {
	/**
	 * Taken from the API's statement so that both always carry the same text.
	 */
	public static final String copyrightStatement = DefaultCarAI.copyrightStatement;
}
