package com.ibm.coderallyplugin.view.content;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.autonomous.ClientToAutoAgentRequestJson;
import com.ibm.coderally.autonomous.ClientToAutoAgentResponseJson;
import com.ibm.coderally.autonomous.ClientToAutoAgentResponseJson.NewRaceJson;
import com.ibm.coderally.autonomous.PostRequestStandalone;
import com.ibm.coderally.client.RaceCodeRallyClient;
import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderally.util.json.RaceJson.Status;
import com.ibm.coderally.util.json.VehicleJson;
import com.ibm.coderallyplugin.model.Server;
import com.ibm.coderallyplugin.view.Races;
import com.ibm.coderallyplugin.view.action.WebUtils;
import com.ibm.coderallyplugin.web.CodeRallyEclipseUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;

/**
 * Thread that runs in the background for each active Code Rally Bluemix server. Function is:
 * 1. Wait until the server URL can be computed for the vehicles project.
 * 2. Poll the server for new races.
 * 3. Once new races are found, query full race info for these new races.
 * 
 */
public class AutoAgentRaceUpdateTask extends Thread {

	private static final boolean DEBUG = false;
	
	private volatile boolean threadRunning = true;
	private final IServer cloudServer;
	
	/**
	 * Instances are created only through launchMonitoringThreadForBluemixServersIfNeeded, which
	 * records each thread in activeServers.
	 */
	private AutoAgentRaceUpdateTask(final IServer cloudServer) {
		super(AutoAgentRaceUpdateTask.class.getName());
		// As a daemon, this thread does not keep the JVM alive at shutdown.
		setDaemon(true); // terminate with eclipse
		this.cloudServer = cloudServer;
	}
	
	@Override
	public void run() {
		System.out.println("* A new AutoAgentRaceUpdateTask has spawned for:" + this.cloudServer);
		
		// * STEP 1 Wait and acquire running server URL (blocking call loop)
		final IWorkspaceRoot myWorkspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		// The thread ends at once if this project is missing. threadRunning is cleared so that a
		// later launch can replace it.
		final IProject project = myWorkspaceRoot.getProject("LibertyCodeRallyVehicles");
		if (!project.exists()) {
			this.threadRunning = false;
			return;
		}
		String cloudServerUrl = getAndWaitForCloudServerUrl(project);
		// Either URL is set, or the thread is terminating
		if (!this.threadRunning || cloudServerUrl == null) {
			this.threadRunning = false;
			return;
		}
		URL urlProper;
		try {
			urlProper = new URL(cloudServerUrl + "/AgentLauncher");
		} catch (MalformedURLException e1) {
			this.threadRunning = false;
			e1.printStackTrace();
			return;
		}
		// -1 is below every race id, so the first query asks for all races.
		int lastRaceSeen = -1;
		
		ObjectMapper om = new ObjectMapper();
		om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		
		while (this.threadRunning) {
			/* * STEP 2 Query for new races
			 * 2.a. if failure here, sleep upon failure (i.e. server shutting down)
			 */
			List<NewRaceJson> newRaces = null;
			// Keeps retrying every 5 seconds until a list arrives. Any exception or non-OK reply
			// counts as null.
			while (newRaces == null && this.threadRunning) {
				try {
					newRaces = queryNewRaces(urlProper, lastRaceSeen, om);
				} catch (final Throwable t) {
				}
				// Failed for whatever reason, wait before retrying
				if (newRaces == null) {
					try {
						TimeUnit.SECONDS.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
						threadRunning = false;
					}
				}
			}
			
			if (!this.threadRunning) break;
			
			// The server list is re-read on every poll, so servers added later can be matched.
			Server[] servers = ServerContentProvider.getInstance().getServers();
			
			/* * STEP 3 Dispatch all new races to server */
			
			newRaces = pruneToNewest(newRaces);
			
			final List<RaceJson> newRaceList = new ArrayList<RaceJson>();
			
			for (NewRaceJson raceJson : newRaces) {
				// A race whose fetch fails is skipped, and the rest of the batch is still fetched.
				try {
					// lastRaceSeen advances before the fetch, so a race whose fetch returns null
					// is not requested again.
					if (raceJson.getRaceId() > lastRaceSeen) {
						lastRaceSeen = raceJson.getRaceId();
					}
					RaceJson r = RaceCodeRallyClient.getSpecificRace(raceJson.getServerUrl(), raceJson.getRaceId());
					if (r == null) continue;
					newRaceList.add(r);
					
					// Assign server local field to the new race, purely for tracking down which server we want to watch the race on
					r.setServer(findServer(raceJson.getServerUrl(), servers));
				} catch (final Throwable t) {
					t.printStackTrace();
				}
			}
			if (newRaceList.size() > 0) {
				if (Races.getInstance() != null) Races.getInstance().updateRaces(newRaceList); // Dispatch callbacks
				for (final RaceJson race : newRaceList) {
					// Only races that are pending or in progress are opened for watching; finished
					// races are only passed to Races.
					if (race.getStatus() == Status.IN_PROGRESS ||
							race.getStatus() == Status.PENDING) { // dont bring up in monitor if race completed (dont watch)
						CodeRallyEclipseUtil.watchRace((Server) race.getServer(), race.getId(), false);
					}
				}
			}
			
			// Resleep
			if (!this.threadRunning) break;
			
			try {
				TimeUnit.SECONDS.sleep(15);
			} catch (InterruptedException e) {
				e.printStackTrace();
				threadRunning = false;
			}
			
		}
	}
	
	/**
	 * Prunes races max at 10: the newest ones by id.
	 */
	static List<NewRaceJson> pruneToNewest(List<NewRaceJson> newRaces) {
		if (newRaces.size() > 10) {
			// Prune races max at 10
			Collections.sort(newRaces, new Comparator<NewRaceJson>() {
				@Override
				public int compare(NewRaceJson o1, NewRaceJson o2) {
					// Sorts in descending order by id, so the newest races come first.
					return o2.getRaceId() - o1.getRaceId(); // get latest Races
				}
			});
			
			final List<NewRaceJson> newList = new ArrayList<NewRaceJson>();
			// Only the 10 newest races are kept; older ones in this batch are dropped and
			// never fetched.
			for (int x = 0; (x < 10) && (x < newRaces.size()); x++) {
				newList.add(newRaces.get(x));
			}
			newRaces = newList;				
		}
		return newRaces;
	}

	/**
	 * @return the game server the race's server URL names, or null.
	 */
	static Server findServer(final String serverUrl, final Server[] servers) {
		for (final Server s : servers) {
			// Matching is done by substring on host and port text, and the first
			// matching server wins. A race with no match keeps a null server.
			if (serverUrl.contains(s.getHost()) && 
					serverUrl.contains(Integer.toString(s.getPort()))) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Will loop and wait until the URL is valid (i.e. the server has been brought up and is accessible)
	 * @param project
	 * @return the server URL, or null if the loop is cancelled
	 */
	private String getAndWaitForCloudServerUrl(final IProject project) {
		String cloudServerUrl = null;
		// Polls every 5 seconds until a URL is computed or the thread is stopped; returns null
		// when stopped.
		while (this.threadRunning) {
			cloudServerUrl = WebUtils.computeDefaultURL("", cloudServer, project);
			if (cloudServerUrl != null || !this.threadRunning) {
				break;
			}
			try {
				TimeUnit.SECONDS.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
				threadRunning = false;
			}
		}
		return cloudServerUrl;
	}
	
	/**
	 * Returns null on a non-OK HTTP status or on any JSON or IO error. The caller treats null as
	 * "retry".
	 */
	static List<NewRaceJson> queryNewRaces(final URL postUrl, final int lastRaceSeen, final ObjectMapper om) {
		final ClientToAutoAgentRequestJson request = new ClientToAutoAgentRequestJson();
		request.setCommand(ClientToAutoAgentRequestJson.GET_NEW_RACES);
		request.setLastRaceSeen(lastRaceSeen);
		
		try {
			final String requestStr = om.writeValueAsString(request);
			final PostRequestStandalone postRequest = new PostRequestStandalone(postUrl);
			postRequest.addArgument("action", ClientToAutoAgentRequestJson.ACTION);
			postRequest.addArgument("json", requestStr);
			postRequest.sendRequest();
			// Client sent correctly, examine response
			final int requestResponse = postRequest.getResponseCode();
			if (requestResponse == HttpURLConnection.HTTP_OK) {
				final ClientToAutoAgentResponseJson response = om.readValue(postRequest.getResponse(), ClientToAutoAgentResponseJson.class);
				return response.getNewRaces();
			}
		} catch (JsonGenerationException e1) {
			e1.printStackTrace();
		} catch (JsonMappingException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
		}
		return null;
	}
	
	/**
	 * Sends an agent racing: its launcher enters the races on the game server as the vehicle
	 * (the command {@link ClientToAutoAgentRequestJson#START_RACING}).
	 * @return whether the launcher took the command
	 */
	public static boolean startRacing(final URL postUrl, final String serverUrl, final int userId, final VehicleJson vehicle,
			final List<String> tracks, final int numberOfRaces) {
		final ClientToAutoAgentRequestJson request = new ClientToAutoAgentRequestJson();
		request.setCommand(ClientToAutoAgentRequestJson.START_RACING);
		request.setRacing(serverUrl, userId, vehicle, tracks, numberOfRaces);
		try {
			final PostRequestStandalone postRequest = new PostRequestStandalone(postUrl);
			postRequest.addArgument("action", ClientToAutoAgentRequestJson.ACTION);
			postRequest.addArgument("json", new ObjectMapper().writeValueAsString(request));
			postRequest.sendRequest();
			return postRequest.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Holds various launched threads per BlueMix server
	 */
	private static List<ActiveBMThread> activeServers = new ArrayList<ActiveBMThread>();
	
	/**
	 * Launch all monitoring threads for Bluemix servers if threads are not already running for them.
	 */
	public static void launchMonitoringThreadForBluemixServersIfNeeded() {
		// Only servers whose runtime type id is "com.ibm.cftools.runtime" get a thread.
		IServer[] wtpServers = ServerCore.getServers();
		if (wtpServers != null) {
			for (final IServer server : wtpServers) {
				if (server.getRuntime() != null && server.getRuntime().getRuntimeType() != null
						&& server.getRuntime().getRuntimeType().getId() != null) {
					String runtimeTypeId = server.getRuntime().getRuntimeType().getId();
					if (runtimeTypeId.equalsIgnoreCase("com.ibm.cftools.runtime")) {
						// We have a BM server, launch thread or ensure its already there
						synchronized (activeServers) {
							boolean matchFound = false;
							for (final ActiveBMThread t : activeServers) {
								// Servers are compared by reference. A stopped thread does not
								// count as a match, so a new one is started, and the old entry
								// stays in the list.
								if (t.server == server // Match server
										&& t.thread != null
										&& t.thread.threadRunning) { // Thread is running
									matchFound = true;
									break;
								}
							}
							if (!matchFound) {
								// Create new entry
								ActiveBMThread newEntry = new ActiveBMThread();
								newEntry.server = server;
								newEntry.thread = new AutoAgentRaceUpdateTask(server);
								activeServers.add(newEntry);
								newEntry.thread.start();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * For bookkeeping, associate each launched thread with its server
	 */
	private static class ActiveBMThread {
		AutoAgentRaceUpdateTask thread;
		IServer server;
	}
	
}
