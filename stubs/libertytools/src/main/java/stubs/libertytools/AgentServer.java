/*
 * A stand-in for the Liberty and Bluemix servers of their tooling, which can't be had: a WTP
 * server whose one HTTP port is where the agent launcher stand-in listens.
 */
package stubs.libertytools;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.model.ServerDelegate;

/**
 * The server of both stand-in server types; it holds no modules.
 */
public class AgentServer extends ServerDelegate {

	private static final String HTTP_PORT = "coderally.httpPort";

	public void setHttpPort(int port) {
		setAttribute(HTTP_PORT, port);
	}

	@Override
	public ServerPort[] getServerPorts() {
		return new ServerPort[] { new ServerPort("http", "HTTP", getAttribute(HTTP_PORT, 0), "http") };
	}

	@Override
	public IStatus canModifyModules(IModule[] add, IModule[] remove) {
		return new Status(IStatus.ERROR, "coderally.stub.libertytools", "The stand-in server holds no modules");
	}

	@Override
	public IModule[] getChildModules(IModule[] module) {
		return new IModule[0];
	}

	@Override
	public IModule[] getRootModules(IModule module) {
		return new IModule[0];
	}

	@Override
	public void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) {
	}
}
