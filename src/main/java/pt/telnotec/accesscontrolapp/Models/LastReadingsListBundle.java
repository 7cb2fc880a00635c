/*
 * Holds copies of access-validation readings in a Serializable container, with one new record per
 * reading passed to the constructor.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;
import java.util.ArrayList;

public class LastReadingsListBundle implements Serializable {
	public ArrayList<AccessValidationHistory> lastReadings;
	
	public LastReadingsListBundle(ArrayList<AccessValidationHistory> lReadings){
		lastReadings = new ArrayList<AccessValidationHistory>();
		
		for (AccessValidationHistory reading : lReadings) {
			// Each reading is rebuilt with null as the first constructor argument and its other
			// fields copied; a null list throws here.
			lastReadings.add(new AccessValidationHistory(null, reading.tagCode, reading.accessName, reading.state, reading.name, reading.statusMessage, reading.timestamp));
		}
	}
}
