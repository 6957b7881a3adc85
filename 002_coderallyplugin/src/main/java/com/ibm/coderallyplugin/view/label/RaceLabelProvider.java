/*
 * Fills each column of a race table from a RaceJson element, choosing what to show by the cell's
 * column index. The car, time and place columns look up the result of one user in that race, and
 * that user id comes from the race's own server. So races held on different servers each show the
 * result of that server's user. Times arrive in milliseconds and are split into minutes, seconds
 * and hundredths, each padded to two digits by timeToString.
 */
package com.ibm.coderallyplugin.view.label;

import com.ibm.coderally.util.json.RaceJson;
import com.ibm.coderallyplugin.model.Server;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class RaceLabelProvider extends CellLabelProvider {
	/** The copyright statement for this class */
	public static final String copyrightStatement = "[Restricted Materials of Acme] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Acme International License Agreement for non warranted Acme\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Acme Corporation 2012, 2014.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Acme Corp.\nFrom the ILA for non warranted Acme software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Acme provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	
	@Override
	public void update(final ViewerCell cell) {
		// Every element given to this provider must be a RaceJson; any other type throws
		// ClassCastException here.
		final RaceJson race = (RaceJson)cell.getElement();
		// A race with no server has no user of its own, like a server without a login (-1).
		final int userId = race.getServer() == null ? -1 : ((Server) race.getServer()).getUserId();
		
		//
		// TODO: columnIndex is hard coded, use string for column names and do a lookup?
		//
		switch (cell.getColumnIndex()) {
		case 0: // server
			cell.setText(race.getServer() == null ? "N/A" : race.getServer().toString());
			break;
			
		case 1: // id
			cell.setText(String.valueOf(race.getId()));
			break;
			
		case 2: // car
			// With no result for this user the cell shows three dashes; return and break both end
			// the method here, since nothing follows the switch.
			if (race.getResult(userId) == null) {
				cell.setText("---");
				return;
			}
			// A result that carries no car name is shown as the intermediate AI.
			if (race.getResult(userId).getCar() != null)
				cell.setText(race.getResult(userId).getCar());
			else cell.setText("Intermediate AI");
			
			break;
		
		case 3: // status
			cell.setText(race.getStatus().toString());
			break;
			
		case 4: // track
			cell.setText(race.getTrack() == null ? "N/A" : race.getTrack().getName());
			break;
			
		case 5: // time
			if (race.getResult(userId) == null) {
				cell.setText("--");
				return;
			}
			
			// Example: 125340 ms gives minutes 2, seconds (125340-120000)/1000 = 5 and hundredths
			// (5340-5000)/10 = 34, shown as 02:05:34.
			int time = race.getResult(userId).getTime();
			int minutes = time/60000;
			int seconds = (time-(minutes*60000))/1000;
			int hundredths = (time-(minutes*60000)-(seconds*1000))/10;		
		
			// A zero or negative time is shown as all zeros, 00:00:00.
			if(time <= 0) {
				minutes = 0;
				seconds = 0;
				hundredths = 0;
			}
			cell.setText(timeToString(minutes)+":"+timeToString(seconds)+":"+timeToString(hundredths));
			break;
		
		case 6: // place / rt
			
			// Display either "Did Not Finish", "Finished N out of 6", or "-" if race is not finished
			if(race.getStatus().getId() == RaceJson.Status.FINISHED.getId()) {
				// A finished race where this user has no result, or has a result with place -1,
				// counts as not finished; the field size of 6 is fixed in the text.
				if(race.getResult(userId) == null || race.getResult(userId).getPlace() == -1) {
					cell.setText("Did Not Finish");
					return;
				} else {
					cell.setText("Finished " + race.getResult(userId).getPlace() + " out of " + 6);
					return;
				}
			} else {
				cell.setText("-");
				break;
			}
			
		default:
			// Only column indexes above 6 reach this case.
			cell.setText("default-Did Not Finish");
			
			break;
		}				
	}
	
	/**
	 * Pads one time part to two digits: 7 gives 07, 34 stays 34, and 0 or any negative value gives
	 * 00; values of 100 or more, which only minutes can reach, keep all their digits.
	 */
	private String timeToString(int time) {
		String str;
		if(time >= 10) {
			str = Integer.toString(time);			
		}
		else if(time > 0) {
			str = "0"+time;			
		}
		else {
			str = "00";
		}
		
		return str;
	}

}
