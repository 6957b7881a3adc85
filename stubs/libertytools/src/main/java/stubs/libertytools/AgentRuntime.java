/*
 * A stand-in for the Liberty and Bluemix runtimes of their tooling, which can't be had: the
 * runtimes need nothing set up (no installation folder), so they keep the defaults.
 */
package stubs.libertytools;

import org.eclipse.wst.server.core.model.RuntimeDelegate;

/**
 * The runtime of both stand-in runtime types.
 */
public class AgentRuntime extends RuntimeDelegate {
}
