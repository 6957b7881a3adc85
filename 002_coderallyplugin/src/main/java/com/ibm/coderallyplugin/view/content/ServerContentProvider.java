/*
 * Keeps the game servers in one lazily created instance, filled from servers.json when the file
 * exists at creation time. The file holds a JSON object whose "servers" field is the array, the
 * same shape marshal writes and unmarshal reads. addElement changes only memory, while
 * deleteServer also saves. Both the viewer and background code read copies through getServers.
 */
package com.ibm.coderallyplugin.view.content;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderallyplugin.FileUtils;
import com.ibm.coderallyplugin.model.JsonSerializable;
import com.ibm.coderallyplugin.model.Server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Used for loading and saving game servers to and from coderally/servers.json. The servers are
 * read once, since they carry what is learnt of them while the workbench runs.
 */
public class ServerContentProvider implements IStructuredContentProvider, JsonMarshaller {
	private static final Logger log = Logger.getLogger("coderally");
	private static final ObjectMapper mapper = new ObjectMapper();
	private static ServerContentProvider _instance;

	private final File dataFile = new File(FileUtils.getCoderallyDir(), "servers.json");
	/**
	 * A synchronized list, so a background fetch thread can call getServers while the UI adds or
	 * removes servers; its toArray takes the list's lock and so gives a consistent copy.
	 */
	private final List<Server> servers = Collections.synchronizedList(new ArrayList<Server>());

	/**
	 * Get the singleton instance of this class.
	 */
	public static synchronized ServerContentProvider getInstance() {
		// getInstance is synchronized, so two threads calling it first still create one instance
		// and read the file once.
		if (_instance == null) _instance = new ServerContentProvider();
		return _instance;
	}

	private ServerContentProvider() {
		if (dataFile.exists()) unmarshal();
	}

	public Server[] getServers() {
		// Returns a copy: callers can iterate without the lock, and they do not see later changes.
		return servers.toArray(new Server[0]);
	}

	/**
	 * Removes a server and saves the rest.
	 */
	public void deleteServer(Server server) {
		// Removal uses equals. The file is rewritten even when the server was not in the list.
		servers.remove(server);
		marshal();
	}

	@Override
	public Object[] getElements(Object input) {
		return getServers();
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void addElement(JsonSerializable element) {
		// Nothing is saved here, and duplicates are not checked. The new server reaches
		// servers.json only on the next marshal, for example through deleteServer.
		servers.add((Server) element);
	}

	@Override
	public void marshal() {
		try {
			mapper.writeValue(dataFile, Collections.singletonMap("servers", getServers()));
		} catch (IOException e) {
			log.log(Level.WARNING, "Unable to save servers", e);
		}
	}

	@Override
	public List<Server> unmarshal() {
		try {
			// The list is cleared only after the whole array has been read, so a read error leaves
			// the servers in memory as they were.
			Server[] stored = mapper.readerFor(Server[].class).readValue(mapper.readTree(dataFile).get("servers"));
			servers.clear();
			servers.addAll(Arrays.asList(stored));
		} catch (IOException e) {
			log.log(Level.WARNING, "Unable to read servers", e);
		}
		// Returns the live list, not a copy.
		return servers;
	}
}
