package com.ibm.coderallyplugin.view.action;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerPort;

/**
 * Helpers for the WTP servers of the Liberty and Bluemix types, which run an agent vehicle's AI.
 */
public class WebUtils {

	/**
	 * The ids of the Liberty and Bluemix server types start with this prefix. The real tooling of
	 * those servers is not to be had; its stand-in bundle in stubs/ declares its server types with
	 * ids under this prefix (for example coderally.stub.server.liberty and
	 * coderally.stub.server.bluemix).
	 */
	public static final String SERVER_TYPE_ID_PREFIX = "coderally.stub.server.";

	public static boolean isLibertyOrBluemixServer(String serverTypeId) {
		// Case-sensitive prefix test. A null id throws NullPointerException.
		return serverTypeId.startsWith(SERVER_TYPE_ID_PREFIX);
	}

	/**
	 * The URL of the project's application on the server: http://host:port/project + path, with the
	 * server's host and its HTTP port, and the project's name as the context root.
	 * 
	 * @return the URL, or null while nothing answers there (or the server has no HTTP port).
	 */
	public static String computeDefaultURL(String path, IServer server, IProject project) {
		// Only the first HTTP port is tried. A failure there returns null without looking at the
		// others.
		for (ServerPort port : server.getServerPorts(new NullProgressMonitor())) {
			if ("http".equalsIgnoreCase(port.getProtocol())) {
				String url = "http://" + server.getHost() + ":" + port.getPort() + "/" + project.getName() + path;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Up to 5 s to connect plus 5 s to read, so a call can block for about 10 s.
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					// Any answer, whatever its status, means the application's server is up.
					connection.getResponseCode();
					connection.disconnect();
					return url;
				} catch (IOException e) {
					return null;
				}
			}
		}
		return null;
	}
}
