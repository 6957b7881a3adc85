package com.ibm.coderallyplugin.view.content;

import org.eclipse.core.resources.IFile;

/**
 * Interface that defines the contract for AI file manipulation libraries. 
 * These libraries provide an interface for manipulating the files that
 * make up a user's AI.
 *
 */
public interface IAIFile {
	
	/**
	 * Rename the AI with the passed in name.
	 * 
	 * @param name new name of the AI.
	 */
	public abstract void rename(String name);
	
	/**
	 * Get the underlying {@link IFile} that represents the AI.
	 * 
	 * @return file of the AI.
	 */
	public abstract IFile getFile();

	/**
	 * Get the name of the AI.
	 * 
	 * @return name of the AI.
	 */
	public abstract String getName();

	/**
	 * Return the string representation of the path to the AI file.
	 * 
	 * @return path to the AI file.
	 */
	public abstract String getPath();
	
}
