/*
 * Builds a fixed in-memory list of five caller records and looks a record up by phone number.
 * getAllCallerDetails makes a new list of new objects on every call, so a caller can change the
 * result without affecting later calls. getCallerDetails rebuilds that whole list on each lookup
 * and scans it in order. No other data source is consulted.
 */
package com.tortavia.ims.dao;

import com.tortavia.ims.bean.CallerDetails;

import java.util.ArrayList;
import java.util.Iterator;

public class CallerDao {

	/**
	 * The order of the adds below is the order of the returned list, which is also the order in
	 * which getCallerDetails searches.
	 */
	public static ArrayList<CallerDetails> getAllCallerDetails() {
		ArrayList<CallerDetails> callerDetailsList = new ArrayList<CallerDetails>();
		CallerDetails callerDetails = new CallerDetails();
		callerDetails.setCallerName("Ravi Kumar");
		callerDetails.setCallerPhoneNo("+915550000001");
		callerDetails.setCallerLocation("India");
		callerDetails.setCallerType("Application Analyst");
		callerDetails.setCallerSubType("Example Corp");
		callerDetailsList.add(callerDetails);
		
		// Assigning a new object is required before each record; reusing the previous one would
		// overwrite the entry already in the list.
		callerDetails = new CallerDetails();
		callerDetails.setCallerName("Priya Das");
		callerDetails.setCallerPhoneNo("+915550000002");
		callerDetails.setCallerLocation("India");
		callerDetails.setCallerType("CEO");
		callerDetails.setCallerSubType("Sample Labs");
		callerDetailsList.add(callerDetails);
		
		callerDetails = new CallerDetails();
        callerDetails.setCallerName("Devise 2");
        callerDetails.setCallerPhoneNo("15555215556");
        callerDetails.setCallerLocation("India");
        callerDetails.setCallerType("Simulator");
        callerDetails.setCallerSubType("Kolkata");
        callerDetailsList.add(callerDetails);
        
        callerDetails = new CallerDetails();
        callerDetails.setCallerName("Devise 1");
        callerDetails.setCallerPhoneNo("15555215554");
        callerDetails.setCallerLocation("India");
        callerDetails.setCallerType("Simulator");
        callerDetails.setCallerSubType("Kolkata");
        callerDetailsList.add(callerDetails);
        
        callerDetails = new CallerDetails();
        callerDetails.setCallerName("Chimney Servicing");
        callerDetails.setCallerPhoneNo("+915550000003");
        callerDetails.setCallerLocation("Kolkata");
        callerDetails.setCallerType("Telecaller");
        callerDetails.setCallerSubType("Chimney Service");
        callerDetailsList.add(callerDetails);
        
		
		return callerDetailsList;
	}

	/**
	 * Returns the first record whose phone number is exactly equal to phoneNo, for example
	 * "15555215554" matches the fourth record. The match is a plain string comparison, so a "+"
	 * prefix or spacing must match. Returns null when nothing matches.
	 */
	public static CallerDetails getCallerDetails(String phoneNo) {
		CallerDetails callerDetails = null;
		Iterator<CallerDetails> iterator = getAllCallerDetails().iterator();
		while (iterator.hasNext()) {
			CallerDetails details = iterator.next();
			// equals is called on the stored number, so a null phoneNo simply never matches and
			// the method returns null.
			if (details.getCallerPhoneNo().equals(phoneNo)) {
				callerDetails = details;
				break;
			}
		}
		return callerDetails;
	}

}
