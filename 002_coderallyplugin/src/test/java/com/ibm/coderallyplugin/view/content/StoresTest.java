/*
 * Writes the vehicle and server stores to their JSON files in the coderally folder and reads them
 * back with unmarshal. The providers are shared singletons and the files persist between tests, so
 * some tests delete what they added. Other checks cover reading a vehicle file in the older
 * isAdvanced form, deleting through an object that a reread has replaced, and reading a file cut
 * off partway through.
 */
package com.ibm.coderallyplugin.view.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.coderally.util.json.VehicleJson;
import com.ibm.coderallyplugin.FileUtils;
import com.ibm.coderallyplugin.model.EclVehicle;
import com.ibm.coderallyplugin.model.Server;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * vehicles.json and servers.json, in the coderally folder of the user.home the build sets.
 */
class StoresTest {

	@Test
	void vehiclesAreWrittenAndReadBack() throws Exception {
		VehicleContentProvider store = VehicleContentProvider.getInstance();
		EclVehicle agent = new EclVehicle("Agent1");
		// The second and sixth values read back as accel 40 and turning 15.
		agent.setAttributes(0, 40, 20, 0, 25, 15);
		agent.setAIType(VehicleJson.VehicleAIType.AGENT);
		agent.setLibertyServerId("liberty-1");
		EclVehicle intermediate = new EclVehicle("Mid");
		intermediate.setRacestartAi(2);
		intermediate.setOfftrackAi(1);
		intermediate.setOpponentAi(3);
		intermediate.setCheckpointAi(2);
		store.addElement(agent);
		store.addElement(intermediate);
		store.marshal();

		List<EclVehicle> read = store.unmarshal();
		// Exactly two vehicles are expected, so the store must hold no other vehicles when this
		// test starts.
		assertEquals(2, read.size());
		EclVehicle first = read.get(0);
		assertEquals("Agent1", first.getAlias());
		assertEquals(40, first.getAccel());
		assertEquals(15, first.getTurning());
		assertEquals(VehicleJson.VehicleAIType.AGENT, first.getAIType());
		EclVehicle second = read.get(1);
		assertEquals(VehicleJson.VehicleAIType.INTERMEDIATE, second.getAIType());
		assertEquals(3, second.getOpponentAi());
		assertEquals(2, second.getCheckpointAi());

		// A store of an older version marks advanced vehicles with isAdvanced.
		Files.writeString(new File(FileUtils.getCoderallyDir(), "vehicles.json").toPath(),
				"{\"vehicles\":[{\"alias\":\"Old\",\"isAdvanced\":true,\"topSpeed\":5},{\"alias\":\"Older\",\"isAdvanced\":false}]}");
		// isAdvanced true reads as ADVANCED and false as INTERMEDIATE, and other fields such as
		// topSpeed are still read.
		read = store.unmarshal();
		assertEquals(VehicleJson.VehicleAIType.ADVANCED, read.get(0).getAIType());
		assertEquals(5, read.get(0).getTopSpeed());
		assertEquals(VehicleJson.VehicleAIType.INTERMEDIATE, read.get(1).getAIType());
	}

	@Test
	void aVehicleShownBeforeTheStoreWasReadAgainIsDeleted() {
		VehicleContentProvider store = VehicleContentProvider.getInstance();
		store.addElement(new EclVehicle("Gone"));
		store.marshal();
		Object[] shown = store.getElements(null);
		// Another window reads the store, which makes new objects for the same vehicles.
		store.unmarshal();
		// Deleting through an object created before the reread still removes the vehicle, so
		// deletion does not depend on object identity.
		store.deleteVehicle((EclVehicle) shown[shown.length - 1]);
		assertFalse(store.unmarshal().stream().anyMatch(v -> "Gone".equals(v.getAlias())));
	}

	@Test
	void aVehicleFileCutShortLosesNoVehicle() throws Exception {
		VehicleContentProvider store = VehicleContentProvider.getInstance();
		EclVehicle first = new EclVehicle("First");
		store.addElement(first);
		store.addElement(new EclVehicle("Second"));
		store.marshal();
		int stored = store.unmarshal().size();
		// The file as it is while another write is halfway through it.
		File file = new File(FileUtils.getCoderallyDir(), "vehicles.json");
		String whole = Files.readString(file.toPath());
		// Keeps the file only up to the second vehicle's alias, which leaves invalid JSON.
		Files.writeString(file.toPath(), whole.substring(0, whole.indexOf("Second")));

		// The cut file still reads back as the count stored before the cut.
		assertEquals(stored, store.unmarshal().size());
		store.deleteVehicle(first);
		// After deleting First, Second is still in the file, so the cut-off read lost nothing.
		assertTrue(store.unmarshal().stream().anyMatch(v -> "Second".equals(v.getAlias())));
		// Removes the remaining vehicle with a fresh object carrying the same alias.
		store.deleteVehicle(new EclVehicle("Second"));
	}

	@Test
	void serversAreWrittenAndReadBackWithoutTheirRunningState() throws Exception {
		ServerContentProvider store = ServerContentProvider.getInstance();
		Server server = new Server("Local", "127.0.0.1", 9080, "ann");
		server.setUserId(7);
		server.setUniqueUserID("acct-1");
		store.addElement(server);
		store.marshal();

		String json = Files.readString(new File(FileUtils.getCoderallyDir(), "servers.json").toPath());
		// The online state is not written to servers.json.
		assertFalse(json.contains("serverOnline"), json);
		Server read = store.unmarshal().get(0);
		assertEquals("Local", read.getAlias());
		// The URL is rebuilt from the stored host and port under the /CodeRallyWeb root.
		assertEquals("http://127.0.0.1:9080/CodeRallyWeb", read.getServerUrl());
		assertEquals("ann", read.getUsername());
		assertEquals(7, read.getUserId());
		assertEquals("acct-1", read.getUniqueUserID());

		store.deleteServer(read);
		assertEquals(0, store.unmarshal().size());
	}
}
