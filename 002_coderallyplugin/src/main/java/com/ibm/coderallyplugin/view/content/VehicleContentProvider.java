package com.ibm.coderallyplugin.view.content;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.util.json.VehicleJson;
import com.ibm.coderallyplugin.FileUtils;
import com.ibm.coderallyplugin.model.EclVehicle;
import com.ibm.coderallyplugin.model.JsonSerializable;
import com.ibm.coderallyplugin.shell.groups.AiImplementation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Used for loading and saving vehicle data to and from coderally/vehicles.json
 *
 */
public class VehicleContentProvider implements IStructuredContentProvider, JsonMarshaller {
	/** The copyright statement for this class */
	public static final String copyrightStatement = "[Restricted Materials of Acme] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Acme International License Agreement for non warranted Acme\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Acme Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Acme Corp.\nFrom the ILA for non warranted Acme software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Acme provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	private static final Logger log = Logger.getLogger("coderally");
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Resolved once when the class loads. Every instance reads and writes this one file.
	 */
	private static File dataFile = new File(FileUtils.getCoderallyDir(), "vehicles.json");
	private static VehicleContentProvider _instance;
	
	/** All the vehicles stored in coderally */
	@JsonProperty
	private final List<EclVehicle> vehicles = new ArrayList<EclVehicle>();

	
	/**
	 * Get the singleton instance of this class.
	 * @return Singleton instance.
	 */
	public static VehicleContentProvider getInstance() {
		// The instance is created on the first call, and every caller then shares the same vehicle
		// list.
		if (_instance == null) _instance = new VehicleContentProvider();
		return _instance;
	}
	
	private VehicleContentProvider() {
		// Writes an empty store when the file is missing, so unmarshal later finds a
		// {"vehicles":[]} document instead of failing with an IOException.
		if (!dataFile.exists()) marshal();
	}
	
	/**
	 * Remove a vehicle from our model.
	 * This is called from the UI to delete a vehicle.
	 * 
	 * @param v Vehicle to be deleted.
	 */
	public void deleteVehicle(final EclVehicle v) {
		// The change is saved at once. getElements reloads from disk, so an unsaved removal would
		// come back on the next refresh.
		vehicles.remove(v);
		marshal();
	}

	@Override
	public void inputChanged(final Viewer v, final Object oldInput, final Object newInput) {

	}

	@Override
	public void dispose() {

	}
	
	
	/**
	 * Called from the UI to get all vehicles. Called every time the UI is refreshed/updated
	 */
	@Override
	public Object[] getElements(final Object input) {
		// Rereads the file on every refresh. The file, not the in-memory list, decides what the
		// viewer shows.
		return unmarshal().toArray();
		
	}

	@Override
	public void addElement(final JsonSerializable element) {
		// The element is not saved here. The caller must call marshal() before the next
		// getElements or unmarshal, because unmarshal clears the list and reloads it from disk,
		// which drops the addition.
		vehicles.add((EclVehicle) element);
	}

	@Override
	public void marshal() {
		// The list is wrapped under the key "vehicles" because unmarshal only reads a top-level
		// object with that field.
		final Map<String, Object> data = new HashMap<String, Object>();
		data.put("vehicles", vehicles);
		try {
			// Failures are logged and not passed on, so the caller cannot tell whether the file
			// was written.
			mapper.writeValue(dataFile, data);
		} catch (JsonGenerationException e) {
			log.log(Level.WARNING, "Vehicle JsonGenerationException", e);
		} catch (JsonMappingException e) {
			log.log(Level.WARNING, "Vehicle JsonMappingException", e);
		} catch (IOException e) {
			log.log(Level.WARNING, "Vehicle IOException", e);
		}		
	}

	/**
	 * Get all vehicles stored in coderally/vehicles.json.
	 * @return List of vehicles loaded from the data file.
	 */
	@Override
	public List<EclVehicle> unmarshal() {
		JsonParser parser = null;
		try {
			final JsonFactory factory = new JsonFactory();
			parser = factory.createJsonParser(dataFile);
			
			// Move to top of file, Object is top element
			parser.nextToken();
			
			// The vehicles are read into a list of their own, which replaces the shared one only
			// once the whole file has been read. If parsing fails partway, the shared list keeps
			// the vehicles of the last complete read, so a later marshal loses none of them.
			final List<EclVehicle> read = new ArrayList<EclVehicle>();
			
			// Iterate top Object elements
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				
				// Iterate Array "vehicles"
				parser.nextToken();
				// The preceding nextToken moved from the field name to its value, and
				// getCurrentName still reports the field name there. Only one token is skipped for
				// any other key, so the file is expected to hold just the "vehicles" field that
				// marshal writes.
				if ("vehicles".equals(parser.getCurrentName())) {
					while (!parser.nextToken().equals(JsonToken.END_ARRAY)) {
						
						// Each token here is the START_OBJECT of one vehicle. Fields missing from
						// the file keep EclVehicle's defaults.
						final EclVehicle vehicle = new EclVehicle();
						
						// Load Vehicle attributes
						while (!parser.nextToken().equals(JsonToken.END_OBJECT)) {
							// The parser is on a FIELD_NAME here, and each next*Value call
							// advances to its value. A non-integer stat becomes 0, and a
							// non-integer AI setting becomes -1.
							final String attribute = parser.getCurrentName();
							
							if (attribute.equals("alias")) vehicle.setAlias(parser.nextTextValue());
							else if (attribute.equals("topSpeed")) vehicle.setTopSpeed(parser.nextIntValue(0));
							else if (attribute.equals("accel")) vehicle.setAccel(parser.nextIntValue(0));
							else if (attribute.equals("weight")) vehicle.setWeight(parser.nextIntValue(0));
							else if (attribute.equals("armor")) vehicle.setArmor(parser.nextIntValue(0));
							else if (attribute.equals("traction")) vehicle.setTraction(parser.nextIntValue(0));
							else if (attribute.equals("turning")) vehicle.setTurning(parser.nextIntValue(0));
							else if (attribute.equals("aiType")) {
								// The stored text must match an AiImplementation.AIType constant
								// exactly. valueOf throws IllegalArgumentException otherwise, and
								// that exception is not one of those caught below.
								vehicle.setAIType(AiImplementation.convertAIType(AiImplementation.AIType.valueOf(parser.nextTextValue())));
							} else if (attribute.equals("libertyServerId")) vehicle.setLibertyServerId(parser.nextTextValue());
						    else if (attribute.equals("isAdvanced")) {
						    	// isAdvanced also sets the AI type. If both it and aiType are
						    	// present, whichever appears later in the object wins.
						    	final boolean isAdv = parser.nextBooleanValue();
						    	vehicle.setAIType(isAdv ? VehicleJson.VehicleAIType.ADVANCED : VehicleJson.VehicleAIType.INTERMEDIATE);
						    }
							else if (attribute.equals("racestartAi")) vehicle.setRacestartAi(parser.nextIntValue(-1));
							else if (attribute.equals("offtrackAi")) vehicle.setOfftrackAi(parser.nextIntValue(-1));
							else if (attribute.equals("opponentAi")) vehicle.setOpponentAi(parser.nextIntValue(-1));
							else if (attribute.equals("checkpointAi")) vehicle.setCheckpointAi(parser.nextIntValue(-1));
							else if (attribute.equals("id")) vehicle.setId(parser.nextIntValue(0));
							else log.log(Level.WARNING, "Unrecognized attribute in vehicle store. Vehicles may not be retrieved as expected.");
						}
						// A vehicle is added only after its closing brace has been reached.
						read.add(vehicle);
					}
				}
			}
			vehicles.clear();
			vehicles.addAll(read);
		} catch (final JsonParseException e) {
			log.log(Level.WARNING, "Json parsing exception", e);
		} catch (final JsonMappingException e) {
			log.log(Level.WARNING, "Json mapping exception", e);
		} catch (final IOException e) {
			log.log(Level.WARNING, "IO Exception", e);
		} finally {
			// The file is closed also when it could not be read to the end.
			if (parser != null) {
				try {
					parser.close();
				} catch (final IOException e) {
					log.log(Level.WARNING, "IO Exception", e);
				}
			}
		}
	
		
		// Returns the shared field itself, so callers see later clears and reloads.
		return vehicles;
	}
}
