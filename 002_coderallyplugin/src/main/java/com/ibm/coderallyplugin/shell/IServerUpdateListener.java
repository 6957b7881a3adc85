package com.ibm.coderallyplugin.shell;

/**
 * An IServerUpdateListener waits for updates from the server.
 */

public interface IServerUpdateListener {
	/**
	 * Tells the listeners that there is an update.
	 * @param result -- the new username
	 */
	public void update(String result);
}
