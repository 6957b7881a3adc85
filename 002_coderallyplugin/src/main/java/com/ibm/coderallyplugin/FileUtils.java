package com.ibm.coderallyplugin;

import java.io.File;

public class FileUtils {

	/**
	 * @return the folder holding the plug-in's data, "coderally" in the user's home, created if
	 *         missing.
	 */
	public static File getCoderallyDir() {
		File dir = new File(System.getProperty("user.home"), "coderally");
		// An existing folder is kept; the File is returned whether or not mkdirs made it.
		dir.mkdirs();
		return dir;
	}
}
