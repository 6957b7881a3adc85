package com.ibm.coderallyplugin.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.ibm.coderally.client.CodeRallyClient;
import com.ibm.coderally.util.json.AttributeJson;
import com.ibm.coderally.util.json.UserResponseJson;

import java.util.Map;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

/**
 * A game server configured by the user, with the user's name and ids on it. Its fields are stored
 * in servers.json; the transient ones are only known while the workbench runs. All its requests go
 * through the library's {@link CodeRallyClient}.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class Server implements JsonSerializable {

	/**
	 * Whether the server answered its last check; UNKNOWN until it has been checked.
	 */
	public enum ServerStatus {
		ONLINE, OFFLINE, UNKNOWN
	}

	private String alias;
	private String host;
	private int port;
	/** Empty when no user is logged in. */
	private String username = "";
	/** The user's id on the server, -1 when unknown. */
	private int userId = -1;
	/** The account the user signed in with, when the server has sign-in. */
	private String uniqueUserID;
	private String oauthType;
	private String logoutURL;

	private transient ServerStatus serverOnline = ServerStatus.UNKNOWN;
	/**
	 * volatile so callers of getServerOnline see the background thread clear it without taking the
	 * lock.
	 */
	private transient volatile boolean checking;
	private transient Viewer uiParent;

	/**
	 * For reading servers.json.
	 */
	Server() {
	}

	public Server(String alias, String host, int port, String username) {
		this.alias = alias;
		this.host = host;
		this.port = port;
		this.username = username;
	}

	/**
	 * @return the address of the server's application, such as http://127.0.0.1:9080/CodeRallyWeb
	 */
	public String getServerUrl() {
		return (host.startsWith("http") ? host : "http://" + host) + ":" + port + CodeRallyClient.CONTEXT_ROOT;
	}

	/**
	 * Asks the server whether it is up, on the calling thread, and remembers the answer.
	 */
	public boolean isServerOnlineBlocking() {
		boolean online = CodeRallyClient.isServerOnline(getServerUrl());
		serverOnline = online ? ServerStatus.ONLINE : ServerStatus.OFFLINE;
		return online;
	}

	/**
	 * @return the answer of the last check. A call while the status is unknown (at first, and after
	 *         the host or port changed) starts a check in the background, which then refreshes the
	 *         viewer given by {@link #setUiParent(Viewer)}.
	 */
	public synchronized ServerStatus getServerOnline() {
		// The method is synchronized and checking is set before the thread starts, so repeated
		// calls while a check runs start no second thread.
		if (serverOnline == ServerStatus.UNKNOWN && !checking) {
			checking = true;
			new Thread("Code Rally server status") {
				@Override
				public void run() {
					isServerOnlineBlocking();
					// Cleared after the answer is stored, so a later call does not start another
					// check for the same address.
					checking = false;
					// Read once, so the refresh goes to the viewer set when the check ended.
					final Viewer viewer = uiParent;
					if (viewer != null) {
						// Viewer refreshes must run on the UI thread.
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								// The viewer may have been disposed before the UI thread runs
								// this.
								if (!viewer.getControl().isDisposed()) {
									viewer.refresh();
								}
							}
						});
					}
				}
			}.start();
		}
		return serverOnline;
	}

	public void setUiParent(Viewer uiParent) {
		this.uiParent = uiParent;
	}

	/**
	 * Looks the user up on the server, creating it when the name is new.
	 * 
	 * @return the user, or null when the server does not answer.
	 */
	public UserResponseJson fetchUserData(String name) {
		return CodeRallyClient.getUser(getServerUrl(), name);
	}

	/**
	 * Sets the user id from the server, when a user name is set and the server answers.
	 */
	public void acquireUserIdOnCurrThread() {
		// An empty name means no user is logged in.
		if (username != null && !username.equals("")) {
			UserResponseJson user = fetchUserData(username);
			if (user != null) {
				// When the server does not answer, the previous id is kept.
				userId = user.getId();
			}
		}
	}

	/**
	 * @return the choices of the intermediate AI settings, or null when the server is offline.
	 */
	public Map<String, AttributeJson[]> getAiAttributes() {
		return CodeRallyClient.getAiAttributes(getServerUrl());
	}

	/**
	 * @return whether users sign in to this server with an account.
	 */
	public boolean getAuthEnabled() {
		return CodeRallyClient.isAuthEnabled(getServerUrl());
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
		// Back to UNKNOWN so the next getServerOnline checks the new address.
		serverOnline = ServerStatus.UNKNOWN;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
		serverOnline = ServerStatus.UNKNOWN;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUniqueUserID() {
		return uniqueUserID;
	}

	public void setUniqueUserID(String uniqueUserID) {
		this.uniqueUserID = uniqueUserID;
	}

	public String getOAuthType() {
		return oauthType;
	}

	public void setOAuthType(String oauthType) {
		this.oauthType = oauthType;
	}

	public String getLogoutURL() {
		return logoutURL;
	}

	public void setLogoutURL(String logoutURL) {
		this.logoutURL = logoutURL;
	}

	@Override
	public String toString() {
		return alias;
	}
}
