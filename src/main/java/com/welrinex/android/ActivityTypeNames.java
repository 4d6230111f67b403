package com.welrinex.android;

import com.google.android.gms.location.DetectedActivity;

/**
* Names associated with the activity detection API
* 
* This class looks up names for the activity types reported by the activity recognition service.
*/
public final class ActivityTypeNames {
	
	/**
	* Look up the activity type name from code
	*
	* Returns "UNKNOWN" if a name isn't found for the type code.
	*
	* @param activityType One of the activity type codes from DetectedActivity.
	* @return String label for activityType
	*/
	public static String getActivityName(int activityType) {
		
		String name;
			
	    // Codes not listed here, including any added to DetectedActivity later, map to "UNKNOWN"
	    // through the default branch.
	    switch(activityType) {
	        case DetectedActivity.IN_VEHICLE: name = "IN_VEHICLE"; break;
	        case DetectedActivity.ON_BICYCLE: name = "ON_BICYCLE"; break;
	        case DetectedActivity.ON_FOOT: name = "ON_FOOT"; break;
	        case DetectedActivity.STILL: name = "STILL"; break;
	        case DetectedActivity.UNKNOWN: name = "UNKNOWN"; break;
	        case DetectedActivity.TILTING: name = "TILTING"; break;
	        case DetectedActivity.WALKING: name = "WALKING"; break;
	        case DetectedActivity.RUNNING: name = "RUNNING"; break;
	    	default: name = "UNKNOWN"; break;
	    }
	    
		return name;	
	} //end getActivityName

} //end class
