/*
 * A stand-in for how the Liberty and Bluemix tooling controls its servers, which can't be had:
 * the agent launcher stand-in runs on its own, so the servers hold nothing to publish.
 */
package stubs.libertytools;

import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/**
 * The behaviour of both stand-in server types.
 */
public class AgentServerBehaviour extends ServerBehaviourDelegate {

	@Override
	public void stop(boolean force) {
		// Only marks the server stopped, unlike the Liberty tooling, which stops a running server.
		setServerState(IServer.STATE_STOPPED);
	}
}
