/*
 * A stand-in for the Liberty and Bluemix server tooling, which can't be had: where a user would
 * define a Liberty server and a Bluemix one, this creates one of each when WTP loads its servers.
 */
package stubs.libertytools;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.IStartup;

/**
 * Creates (or points again) a Liberty and a Bluemix server at the agent launcher given by the
 * system property {@value #SETTING} as host:port; without it, none.
 */
public class CreateServers implements IStartup {

	static final String SETTING = "coderally.agentLauncher";
	private static final Logger log = Logger.getLogger("coderally");

	public void startup() {
		String launcher = System.getProperty(SETTING);
		if (launcher == null || launcher.lastIndexOf(':') < 0) {
			log.info("No " + SETTING + "=host:port: no Liberty or Bluemix server");
			return;
		}
		String host = launcher.substring(0, launcher.lastIndexOf(':'));
		int port = Integer.parseInt(launcher.substring(launcher.lastIndexOf(':') + 1));
		try {
			create("coderally.stub.liberty", "Liberty Server (" + launcher + ")", "coderally.stub.server.liberty", host, port);
			create("coderally.stub.bluemix", "Bluemix (" + launcher + ")", "coderally.stub.server.bluemix", host, port);
		} catch (CoreException e) {
			log.log(Level.WARNING, "The Liberty and Bluemix servers were not created", e);
		}
	}

	private static void create(String id, String name, String typeId, String host, int port) throws CoreException {
		IServerType type = ServerCore.findServerType(typeId);
		IServer server = ServerCore.findServer(id);
		IServerWorkingCopy copy;
		if (server == null) {
			IRuntimeWorkingCopy runtimeCopy = type.getRuntimeType().createRuntime(id + ".runtime", null);
			runtimeCopy.setName(name);
			IRuntime runtime = runtimeCopy.save(true, null);
			copy = type.createServer(id, null, runtime, null);
		} else {
			copy = server.createWorkingCopy();
		}
		copy.setName(name);
		copy.setHost(host);
		((AgentServer) copy.loadAdapter(AgentServer.class, null)).setHttpPort(port);
		copy.save(true, null);
		log.info("Server " + name + " of type " + typeId);
	}
}
